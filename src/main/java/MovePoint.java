import java.awt.Point;
import java.awt.event.MouseEvent;

//============================================================================
//Move point
//============================================================================
//
/**
 * Drags a vertex of the selected trace: the first drag takes the vertex nearest to the pointer,
 * every drag puts it under the pointer, until the release ends the move (setAlreadyMoving(false)).
 */
public class MovePoint {
  MultiTracer mt;
  private boolean alreadyMoving = false;
  private int vertex;

  public MovePoint(MultiTracer m) {
    mt = m;
  }

  public void move_mouseDragged(MouseEvent e) {
    LabelledPolygon p = DeletePoint.selectedTrace(mt);
    if (p == null) return;
    Point q = DeletePoint.regionPoint(mt, e);
    if (!alreadyMoving) {
      vertex = DeletePoint.nearestVertex(p, q);
      alreadyMoving = true;
    }
    p.xpoints[vertex] = q.x;
    p.ypoints[vertex] = q.y;
    p.invalidate();
    DeletePoint.renew(mt);
    mt.repaint();
  }

  public boolean getAlreadyMoving() {
    return alreadyMoving;
  }

  public void setAlreadyMoving(boolean moving) {
    alreadyMoving = moving;
  }
}
