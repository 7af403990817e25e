/**
 * Thrown when a vector of zero length is to be made a unit vector, as for the normal of a
 * contour whose points enclose no area (all on one line or one spot).
 */
class UnnormalizableVectorException extends Exception {
  UnnormalizableVectorException(String message) {
    super(message);
  }
}
