import java.awt.Point;
import java.awt.event.MouseEvent;

//============================================================================
//Delete point
//============================================================================
//
/**
 * Removes the vertex of the selected trace nearest to a click. Also holds what the three point
 * editors share: the clicked point in trace coordinates, the nearest vertex, and the renewal of
 * the permanent copy.
 */
public class DeletePoint {
  MultiTracer mt;

  public DeletePoint(MultiTracer m) {
    mt = m;
  }

  /**
   * A trace keeps at least three points: at three, the click changes nothing.
   */
  public void deletePoint(MouseEvent e) {
    LabelledPolygon p = selectedTrace(mt);
    if (p == null || p.npoints <= 3) return;
    int k = nearestVertex(p, regionPoint(mt, e));
    System.arraycopy(p.xpoints, k + 1, p.xpoints, k, p.npoints - k - 1);
    System.arraycopy(p.ypoints, k + 1, p.ypoints, k, p.npoints - k - 1);
    p.npoints--;
    p.invalidate();
    renew(mt);
  }

  /**
   * The displayed trace being edited, or null when none is selected.
   */
  static LabelledPolygon selectedTrace(MultiTracer mt) {
    if (mt.selectedregionindex < 0) return null;
    return mt.region[mt.selectedregionindex];
  }

  /**
   * The event's canvas point in the coordinates of the displayed traces: scroll added and the
   * origin of the clicked tile taken off, as a trace is placed when it is closed. Traces show on
   * every loaded tile, so any tile can be edited.
   */
  static Point regionPoint(MultiTracer mt, MouseEvent e) {
    int x = e.getX() + mt.scrollPane.getHValue();
    int y = e.getY() + mt.scrollPane.getVValue();
    int colnum = (x - mt.insets.left) / (1 + mt.tracker.getWidth());
    int rownum = (y - mt.insets.top) / (1 + mt.tracker.getHeight());
    return new Point(x - colnum * (1 + mt.tracker.getWidth()), y - rownum * (1 + mt.tracker.getHeight()));
  }

  /**
   * Index of the vertex of p nearest to q (the first of equally near ones).
   */
  static int nearestVertex(LabelledPolygon p, Point q) {
    int nearest = 0;
    long best = Long.MAX_VALUE;
    for (int k = 0; k < p.npoints; k++) {
      long dx = p.xpoints[k] - q.x, dy = p.ypoints[k] - q.y;
      if (dx * dx + dy * dy < best) {
        best = dx * dx + dy * dy;
        nearest = k;
      }
    }
    return nearest;
  }

  /**
   * The permanent copy of the selected trace is built again from the edited display trace, the
   * contours are marked unsaved and the next paint redraws the whole display.
   */
  static void renew(MultiTracer mt) {
    short i = mt.selectedregionindex;
    mt.permregion[i] = new PermanentPolygon(mt.region[i], mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top);
    mt.contoursNeedSaving = true;
    mt.newimage = true;
  }
}
