import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Polygon;

/**
 * "Orthogonal View 1": the first volume on the axis one step round from the main view's, its
 * orientation pair (orientation / 2 + 1) % 3, shown in the even orientation of that pair at
 * magnification 1, with the traces of that pair on the shown plane. Its image is the first
 * volume's tracker slot 1. OrthoFrame2 is the same on the other axis, in slot 2.
 */
public class OrthoFrame1 extends Frame {

  private final MultiTracer mt;

  private final DataVolumes[] ovolume;

  /**
   * The tracker slot of the first volume, also the number of steps round from the main pair.
   */
  private final int slot;

  /**
   * Null until the first volume loads.
   */
  PositionTracker tracker = null;

  OrthoFrame1(MultiTracer mt, DataVolumes[] ovolume) {
    this(mt, ovolume, 1);
  }

  OrthoFrame1(MultiTracer mt, DataVolumes[] ovolume, int slot) {
    this.mt = mt;
    this.ovolume = ovolume;
    this.slot = slot;
  }

  /**
   * The even orientation of this view's pair when the main view has orientation o.
   */
  private int orientationFor(int o) {
    return 2 * ((o / 2 + slot) % 3);
  }

  /**
   * After volume n has loaded: the first volume gets a new tracker and the window fits it.
   */
  public void touchVolume(int n) {
    if (n != 0)
      return;
    tracker = new PositionTracker(ovolume[0].myheader[0], mt.zoomstyle, orientationFor(mt.orientation),
      false, false, false, 1.0, tracker);
    ovolume[0].setTracker(slot, tracker);
    reload();
  }

  /**
   * Follows the main view into a new orientation pair, starting on the middle plane.
   */
  public void setOrientation(int orientation) {
    if (tracker != null && tracker.changeOrientation(ovolume[0].myheader[0], orientationFor(orientation)))
      reload();
  }

  /**
   * Follows the main view's Voxels setting.
   */
  public void setZoomStyle(int zoomstyle) {
    if (tracker != null && tracker.changeZoomstyle(ovolume[0].myheader[0], zoomstyle))
      reload();
  }

  /**
   * Shows the plane the tracker is now on.
   */
  public void orthoize() {
    if (tracker == null)
      return;
    ovolume[0].in(slot);
    repaint();
  }

  private void reload() {
    ovolume[0].in(slot);
    pack();
    repaint();
  }

  /**
   * The image and the insets, as arrangeWindows sizes the window.
   */
  public Dimension getPreferredSize() {
    Insets in = getInsets();
    if (tracker == null)
      return new Dimension(in.left + in.right, in.top + in.bottom);
    return new Dimension(in.left + tracker.getWidth() + in.right, in.top + tracker.getHeight() + in.bottom);
  }

  /**
   * The image, then the traces of this pair on the shown plane in their structure colours.
   */
  public void paint(Graphics g) {
    if (tracker == null || ovolume[0] == null || ovolume[0].im[slot] == null)
      return;
    Insets in = getInsets();
    g.drawImage(ovolume[0].im[slot], in.left, in.top, this);
    int pair = tracker.getOrientation() / 2;
    for (int q = 0; q < mt.regionindex; q++) {
      if (mt.permregion[q] == null)
        continue;
      Polygon p = mt.permregion[q].getLabelledPolygon(false, 0, tracker.getPlaneNumber(), tracker, in.left, in.top);
      if (p == null)
        continue;
      g.setColor(mt.structureColors[pair][mt.permregion[q].getIndex()]);
      g.drawPolygon(p);
    }
  }
}
