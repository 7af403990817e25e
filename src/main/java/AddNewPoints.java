import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;

//============================================================================
//Add new points
//============================================================================
//
/**
 * Inserts a clicked point into the selected trace, on the edge nearest to it (the closing edge
 * from the last vertex back to the first included).
 */
public class AddNewPoints {
  MultiTracer mt;

  public AddNewPoints(MultiTracer m) {
    mt = m;
  }

  public void addPoint(MouseEvent e) {
    LabelledPolygon p = DeletePoint.selectedTrace(mt);
    if (p == null) return;
    Point q = DeletePoint.regionPoint(mt, e);
    // The edge from vertex k to k + 1 nearest to the point.
    int edge = 0;
    double best = Double.MAX_VALUE;
    for (int k = 0; k < p.npoints; k++) {
      int k2 = (k + 1) % p.npoints;
      double d = Line2D.ptSegDistSq(p.xpoints[k], p.ypoints[k], p.xpoints[k2], p.ypoints[k2], q.x, q.y);
      if (d < best) {
        best = d;
        edge = k;
      }
    }
    // Appended, then moved back to just after vertex edge.
    p.addPoint(q.x, q.y);
    for (int j = p.npoints - 1; j > edge + 1; j--) {
      p.xpoints[j] = p.xpoints[j - 1];
      p.ypoints[j] = p.ypoints[j - 1];
    }
    p.xpoints[edge + 1] = q.x;
    p.ypoints[edge + 1] = q.y;
    DeletePoint.renew(mt);
  }
}
