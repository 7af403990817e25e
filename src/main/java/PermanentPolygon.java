/**
 * A trace kept apart from the display: its structure index, orientation pair, plane on that
 * pair's axis, creation time, and points in file voxel coordinates. Pair 0 keeps (x, y), pair 1
 * (x, z), pair 2 (y, z), whichever orientation of the pair the trace was drawn in. The inherited
 * polygon holds the points rounded to whole voxels.
 */
public class PermanentPolygon extends LabelledPolygon {
  private final int pair;
  private final int plane;
  private final long creationTimeMillis;
  /** Voxel sizes in mm of the two in-plane axes. */
  private final float sizeA, sizeB;
  /** The points in voxels along the two in-plane axes. */
  private final double[] a, b;

  /**
   * Takes p's display points less (left, top) back through t's flips, scale and orientation.
   */
  public PermanentPolygon(LabelledPolygon p, int plane, PositionTracker t, int left, int top) {
    super(p.getIndex());
    this.pair = t.getOrientation() / 2;
    this.plane = plane;
    this.creationTimeMillis = System.currentTimeMillis();
    boolean even = t.getOrientation() % 2 == 0;
    sizeA = even ? t.x_size : t.y_size;
    sizeB = even ? t.y_size : t.x_size;
    a = new double[p.npoints];
    b = new double[p.npoints];
    for (int i = 0; i < p.npoints; i++) {
      int px = p.xpoints[i] - left;
      int py = p.ypoints[i] - top;
      // A flipped pixel p shows the voxel of unflipped pixel (bounds[0] - p - 1)
      double column = (t.boundsx[0] != 0 ? t.boundsx[0] - px - 1 : px) / t.scale_x;
      double row = (t.boundsy[0] != 0 ? t.boundsy[0] - py - 1 : py) / t.scale_y;
      a[i] = even ? column : row;
      b[i] = even ? row : column;
      addPoint((int) Math.round(a[i]), (int) Math.round(b[i]));
    }
  }

  /** A copy of q with the points in reverse order. */
  private PermanentPolygon(PermanentPolygon q) {
    super(q.getIndex());
    pair = q.pair;
    plane = q.plane;
    creationTimeMillis = q.creationTimeMillis;
    sizeA = q.sizeA;
    sizeB = q.sizeB;
    a = new double[q.npoints];
    b = new double[q.npoints];
    for (int i = 0; i < q.npoints; i++) {
      a[i] = q.a[q.npoints - 1 - i];
      b[i] = q.b[q.npoints - 1 - i];
      addPoint(q.xpoints[q.npoints - 1 - i], q.ypoints[q.npoints - 1 - i]);
    }
  }

  /**
   * The points in t's display plus (left, top), whatever the plane; null when t shows another
   * orientation pair.
   */
  public LabelledPolygon getLabelledPolygon(PositionTracker t, int left, int top) {
    if (t.getOrientation() / 2 != pair)
      return null;
    boolean even = t.getOrientation() % 2 == 0;
    int[] x = new int[npoints];
    int[] y = new int[npoints];
    for (int i = 0; i < npoints; i++) {
      double px = (even ? a[i] : b[i]) * t.scale_x;
      double py = (even ? b[i] : a[i]) * t.scale_y;
      if (t.boundsx[0] != 0)
        px = t.boundsx[0] - px - 1;
      if (t.boundsy[0] != 0)
        py = t.boundsy[0] - py - 1;
      x[i] = (int) Math.round(px) + left;
      y[i] = (int) Math.round(py) + top;
    }
    return new LabelledPolygon(getIndex(), x, y, npoints);
  }

  /**
   * As getLabelledPolygon(t, left, top), but null unless the trace lies on plane and, when
   * restrict, belongs to structure selectedIndex.
   */
  public LabelledPolygon getLabelledPolygon(boolean restrict, int selectedIndex, int plane,
                                            PositionTracker t, int left, int top) {
    if (plane != this.plane || (restrict && selectedIndex != getIndex()))
      return null;
    return getLabelledPolygon(t, left, top);
  }

  public boolean matches(int index, int pair, int plane) {
    return matches(index, pair) && plane == this.plane;
  }

  public boolean matches(int index, int pair) {
    return index == getIndex() && pair == this.pair;
  }

  public int getPlane() {
    return plane;
  }

  public PermanentPolygon reverse() {
    return new PermanentPolygon(this);
  }

  public long getCreationTimeMillis() {
    return creationTimeMillis;
  }

  /**
   * Fills xa and xb with the in-plane coordinates in mm, voxel i at i times its size: pair 0
   * gives (x, y), pair 1 (x, z), pair 2 (y, z).
   */
  public void getAbsolutePolygon(double[] xa, double[] xb) {
    for (int i = 0; i < npoints; i++) {
      xa[i] = a[i] * sizeA;
      xb[i] = b[i] * sizeB;
    }
  }
}
