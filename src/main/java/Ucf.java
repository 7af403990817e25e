import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

/**
 * Reads the UCF text that MultiTracer.writeAsUCF writes (header tags, then one level per contour:
 * "<level number=>", "<point_num=>", "<contour_data=>" with "x y z" lines in mm, "<end of level>";
 * "<end>") and measures the contours: area, lengths, bounding box, and the volume of the stack of
 * contour planes, whichever axis (x, y or z) the planes lie across.
 */
class Ucf {
  /** Planes closer than this (mm) along the normal are one plane; the text holds 6 decimals. */
  private static final double SAME_PLANE = 1e-5;

  /** The contours in file order, each a Vector3D[] of its points in order. */
  private final Vector contours = new Vector();

  /** Reads the whole text up to its end; malformed text gives an IOException. */
  Ucf(Reader reader) throws IOException {
    BufferedReader in = new BufferedReader(reader);
    int points = 0;
    try {
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        line = line.trim();
        if (line.equals("<point_num=>")) {
          points = Integer.parseInt(in.readLine().trim());
        } else if (line.equals("<contour_data=>")) {
          Vector3D[] contour = new Vector3D[points];
          for (int i = 0; i < points; i++) {
            String[] xyz = in.readLine().trim().split("\\s+");
            contour[i] = new Vector3D(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]),
                Double.parseDouble(xyz[2]));
          }
          contours.addElement(contour);
        }
      }
    } catch (RuntimeException e) { // a missing line or number
      throw new IOException("Not UCF text: " + e, e);
    }
  }

  /**
   * Newell's normal of a contour, taken about its first point: perpendicular to its plane, twice
   * the enclosed area long; the zero vector for a contour that encloses nothing.
   */
  private static Vector3D newell(Vector3D[] p) {
    Vector3D sum = new Vector3D(0, 0, 0);
    for (int i = 1; i + 1 < p.length; i++)
      sum = sum.plus(p[i].minus(p[0]).cross(p[i + 1].minus(p[0])));
    return sum;
  }

  /** Enclosed area of all contours (mm^2), each contour counted once. */
  double getArea() {
    double area = 0;
    for (int i = 0; i < contours.size(); i++)
      area += newell((Vector3D[]) contours.elementAt(i)).length() / 2;
    return area;
  }

  /** Length along the points of all contours (mm). */
  double getOpenLength() {
    return length(false);
  }

  /** Length of all contours including each closing segment (mm). */
  double getClosedLength() {
    return length(true);
  }

  private double length(boolean closed) {
    double length = 0;
    for (int c = 0; c < contours.size(); c++) {
      Vector3D[] p = (Vector3D[]) contours.elementAt(c);
      for (int i = 1; i < p.length; i++)
        length += p[i].minus(p[i - 1]).length();
      if (closed && p.length > 0)
        length += p[0].minus(p[p.length - 1]).length();
    }
    return length;
  }

  /** Smallest x, y and z over all points. */
  Vector3D getMin() {
    return corner(false);
  }

  /** Largest x, y and z over all points. */
  Vector3D getMax() {
    return corner(true);
  }

  private Vector3D corner(boolean max) {
    double x = max ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY, y = x, z = x;
    for (int c = 0; c < contours.size(); c++) {
      Vector3D[] points = (Vector3D[]) contours.elementAt(c);
      for (int i = 0; i < points.length; i++) {
        Vector3D p = points[i];
        x = max ? Math.max(x, p.getX()) : Math.min(x, p.getX());
        y = max ? Math.max(y, p.getY()) : Math.min(y, p.getY());
        z = max ? Math.max(z, p.getZ()) : Math.min(z, p.getZ());
      }
    }
    return new Vector3D(x, y, z);
  }

  /**
   * The contour planes as {position along the normal, summed area} in order of position. The
   * normal is the first contour's; every contour must have one.
   */
  private double[][] planes() throws UnnormalizableVectorException, UndefinedVectorException {
    double[][] each = new double[contours.size()][];
    Vector3D axis = null;
    for (int i = 0; i < each.length; i++) {
      Vector3D[] p = (Vector3D[]) contours.elementAt(i);
      if (p.length == 0)
        throw new UndefinedVectorException("contour " + i + " has no points");
      Vector3D normal = newell(p);
      Vector3D unit = normal.normalize();
      if (axis == null)
        axis = unit;
      each[i] = new double[] {axis.dot(p[0]), normal.length() / 2};
    }
    // insertion sort by position
    for (int i = 1; i < each.length; i++)
      for (int j = i; j > 0 && each[j][0] < each[j - 1][0]; j--) {
        double[] t = each[j];
        each[j] = each[j - 1];
        each[j - 1] = t;
      }
    Vector planes = new Vector();
    for (int i = 0; i < each.length; i++) {
      double[] last = planes.isEmpty() ? null : (double[]) planes.lastElement();
      if (last != null && each[i][0] - last[0] < SAME_PLANE)
        last[1] += each[i][1];
      else
        planes.addElement(each[i]);
    }
    double[][] merged = new double[planes.size()][];
    planes.copyInto(merged);
    return merged;
  }

  /** Sum of the plane areas times the mean plane spacing (mm^3); 0 for fewer than two planes. */
  double getClassicVolume() throws UnnormalizableVectorException, UndefinedVectorException {
    double[][] planes = planes();
    if (planes.length < 2)
      return 0;
    double area = 0;
    for (int i = 0; i < planes.length; i++)
      area += planes[i][1];
    return area * (planes[planes.length - 1][0] - planes[0][0]) / (planes.length - 1);
  }

  /** Sum over neighbouring planes of (A1 + A2) / 2 times their distance (mm^3). */
  double getTrapVolume() throws UnnormalizableVectorException, UndefinedVectorException {
    return slabs(false);
  }

  /** Sum over neighbouring planes of d / 3 (A1 + A2 + sqrt(A1 A2)) (mm^3). */
  double getFrustVolume() throws UnnormalizableVectorException, UndefinedVectorException {
    return slabs(true);
  }

  private double slabs(boolean frustum) throws UnnormalizableVectorException, UndefinedVectorException {
    double[][] planes = planes();
    double volume = 0;
    for (int i = 1; i < planes.length; i++) {
      double a1 = planes[i - 1][1], a2 = planes[i][1], d = planes[i][0] - planes[i - 1][0];
      volume += frustum ? d / 3 * (a1 + a2 + Math.sqrt(a1 * a2)) : d / 2 * (a1 + a2);
    }
    return volume;
  }
}
