/**
 * Maps the file volume onto one displayed plane. The six orientations are those of
 * DataVolumes.in(): 0 plane z, rows y, columns x; 1 plane z, rows x, columns y; 2 plane y, rows z,
 * columns x; 3 plane y, rows x, columns z; 4 plane x, rows z, columns y; 5 plane x, rows y,
 * columns z. Orientations 2k and 2k + 1 share the plane axis (the orientation pair k).
 */
public class PositionTracker {
  /** The current orientation, 0 to 5. */
  public int orientation;

  /** Columns, rows and planes of the orientation. */
  public int x_dim, y_dim, z_dim;

  /** Voxel sizes in mm of the columns, rows and planes. */
  public float x_size, y_size, z_size;

  /** The "Magnify by" value. */
  public double scale_xy;

  /** Display pixels per voxel along the columns and the rows. */
  public double scale_x, scale_y;

  /** {0, width} and {0, height} unflipped, {width, 0} and {height, 0} flipped. */
  public int[] boundsx = new int[2], boundsy = new int[2];

  private Header2 header;
  private int zoomstyle;
  private boolean flipx, flipy, flipz;
  private short plane;

  /**
   * A tracker of the volume of h. previous is the tracker this one replaces, or null: its plane
   * is kept when it still fits, otherwise the tracker starts on the middle plane.
   */
  public PositionTracker(Header2 h, int zoomstyle, int orientation, boolean flipx, boolean flipy,
                         boolean flipz, double scale_xy, PositionTracker previous) {
    this.header = h;
    this.zoomstyle = zoomstyle;
    this.orientation = orientation;
    this.flipx = flipx;
    this.flipy = flipy;
    this.flipz = flipz;
    this.scale_xy = scale_xy;
    recompute();
    if (previous != null && previous.getPlaneNumber() < z_dim)
      plane = previous.getPlaneNumber();
    else
      plane = (short) (z_dim / 2);
  }

  /**
   * Dimensions and sizes from the orientation, scales from the zoom style, bounds from the flips.
   */
  private void recompute() {
    switch (orientation) {
      case 1:
        x_dim = header.y_dim; y_dim = header.x_dim; z_dim = header.z_dim;
        x_size = header.y_size; y_size = header.x_size; z_size = header.z_size;
        break;
      case 2:
        x_dim = header.x_dim; y_dim = header.z_dim; z_dim = header.y_dim;
        x_size = header.x_size; y_size = header.z_size; z_size = header.y_size;
        break;
      case 3:
        x_dim = header.z_dim; y_dim = header.x_dim; z_dim = header.y_dim;
        x_size = header.z_size; y_size = header.x_size; z_size = header.y_size;
        break;
      case 4:
        x_dim = header.y_dim; y_dim = header.z_dim; z_dim = header.x_dim;
        x_size = header.y_size; y_size = header.z_size; z_size = header.x_size;
        break;
      case 5:
        x_dim = header.z_dim; y_dim = header.y_dim; z_dim = header.x_dim;
        x_size = header.z_size; y_size = header.y_size; z_size = header.x_size;
        break;
      default:
        x_dim = header.x_dim; y_dim = header.y_dim; z_dim = header.z_dim;
        x_size = header.x_size; y_size = header.y_size; z_size = header.z_size;
        break;
    }
    // Zoom styles 1, 2, 3 make one display pixel the file's X, Y or Z voxel size / scale_xy
    switch (zoomstyle) {
      case 1:
        scale_x = scale_xy * x_size / header.x_size;
        scale_y = scale_xy * y_size / header.x_size;
        break;
      case 2:
        scale_x = scale_xy * x_size / header.y_size;
        scale_y = scale_xy * y_size / header.y_size;
        break;
      case 3:
        scale_x = scale_xy * x_size / header.z_size;
        scale_y = scale_xy * y_size / header.z_size;
        break;
      default:
        scale_x = scale_xy;
        scale_y = scale_xy;
        break;
    }
    boundsx[0] = flipx ? getWidth() : 0;
    boundsx[1] = flipx ? 0 : getWidth();
    boundsy[0] = flipy ? getHeight() : 0;
    boundsy[1] = flipy ? 0 : getHeight();
  }

  public int getOrientation() {
    return orientation;
  }

  /** The displayed width in pixels. */
  public int getWidth() {
    return (int) (x_dim * scale_x + 0.5);
  }

  /** The displayed height in pixels. */
  public int getHeight() {
    return (int) (y_dim * scale_y + 0.5);
  }

  public short getPlaneNumber() {
    return plane;
  }

  /** Moves to plane p, kept within 0..z_dim - 1. */
  public void setPlaneNumber(short p) {
    plane = (short) Math.max(0, Math.min(z_dim - 1, p));
  }

  /** Advances one plane, staying on the last. */
  public void incrementPlaneNumber() {
    setPlaneNumber((short) (plane + 1));
  }

  /** Goes back one plane, staying on the first. */
  public void decrementPlaneNumber() {
    setPlaneNumber((short) (plane - 1));
  }

  /**
   * A new orientation pair starts on its middle plane; within the pair the plane is kept.
   */
  public boolean changeOrientation(Header2 h, int orientation) {
    if (orientation == this.orientation)
      return false;
    boolean newPair = orientation / 2 != this.orientation / 2;
    header = h;
    this.orientation = orientation;
    recompute();
    if (newPair)
      plane = (short) (z_dim / 2);
    return true;
  }

  public boolean changeZoomstyle(Header2 h, int zoomstyle) {
    if (zoomstyle == this.zoomstyle)
      return false;
    header = h;
    this.zoomstyle = zoomstyle;
    recompute();
    return true;
  }

  public boolean changeMagnification(double scale_xy) {
    if (scale_xy == this.scale_xy)
      return false;
    this.scale_xy = scale_xy;
    recompute();
    return true;
  }

  public boolean changeFlipx(boolean flipx) {
    if (flipx == this.flipx)
      return false;
    this.flipx = flipx;
    recompute();
    return true;
  }

  public boolean changeFlipy(boolean flipy) {
    if (flipy == this.flipy)
      return false;
    this.flipy = flipy;
    recompute();
    return true;
  }

  /** The plane axis flip is only recorded: planes keep their numbers. */
  public boolean changeFlipz(boolean flipz) {
    if (flipz == this.flipz)
      return false;
    this.flipz = flipz;
    return true;
  }
}
