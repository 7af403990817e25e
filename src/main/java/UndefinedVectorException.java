/**
 * Thrown when a vector cannot be had at all: a contour without points has no normal, and a
 * vector with a non-finite component has no direction.
 */
class UndefinedVectorException extends Exception {
  UndefinedVectorException(String message) {
    super(message);
  }
}
