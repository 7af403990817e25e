import java.awt.event.MouseEvent;

//============================================================================
//Freehand mouse input adapter
//============================================================================
//
/**
 * The default drawing mode: pressing starts a trace, dragging adds points, releasing closes it.
 */
public class FreehandMouseInputAdapter extends MultitracerMouseInputAdapter {

 public FreehandMouseInputAdapter(MultiTracer m) {super(m);}

 /**
  * Starts a trace in states 1 (tracing) and 2 (trace editing).
  */
 public void mousePressed(MouseEvent e) {
  if (mt.ofileisloaded[0] == false) return;
  int state = mt.tracingState.getState();
  if ((state == MultiTracer.TracingState.TRACING || state == MultiTracer.TracingState.TRACE_EDITING) && !mt.traceon) startTrace(e);
 }

 public void mouseDragged(MouseEvent e) {
  if (mt.traceon) continueTrace(e.getX(), e.getY());
 }

 public void mouseReleased(MouseEvent e) {
  if (mt.traceon) closeTrace();
 }

 /**
  * A click erases, replaces or wands in states 3, 4 and 5.
  */
 public void mouseClicked(MouseEvent e) {
  if (mt.ofileisloaded[0] == false) return;
  applyTool(e);
 }
}
//============================================================================
//Freehand mouse input adapter
//End of class
//============================================================================
