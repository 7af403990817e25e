/**
 * An immutable point or direction in 3-D (mm), with the few operations Ucf needs.
 */
class Vector3D {
  private final double x, y, z;

  Vector3D(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  double getX() {
    return x;
  }

  double getY() {
    return y;
  }

  double getZ() {
    return z;
  }

  Vector3D plus(Vector3D v) {
    return new Vector3D(x + v.x, y + v.y, z + v.z);
  }

  Vector3D minus(Vector3D v) {
    return new Vector3D(x - v.x, y - v.y, z - v.z);
  }

  /**
   * Right-handed: (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1); parallel inputs give the zero vector.
   */
  Vector3D cross(Vector3D v) {
    return new Vector3D(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
  }

  double dot(Vector3D v) {
    return x * v.x + y * v.y + z * v.z;
  }

  double length() {
    return Math.sqrt(dot(this));
  }

  /** The unit vector of this direction. */
  Vector3D normalize() throws UnnormalizableVectorException, UndefinedVectorException {
    double l = length();
    // A NaN or infinite component makes the length NaN or infinite; so do finite components above
    // about 1e154, whose squares overflow.
    if (Double.isNaN(l) || Double.isInfinite(l))
      throw new UndefinedVectorException("vector (" + x + ", " + y + ", " + z + ") is not finite");
    // Only an exact zero throws; a tiny nonzero length still divides.
    if (l == 0)
      throw new UnnormalizableVectorException("vector has zero length");
    // Example: (3, 0, 4) has length 5 and becomes (0.6, 0, 0.8).
    return new Vector3D(x / l, y / l, z / l);
  }
}
