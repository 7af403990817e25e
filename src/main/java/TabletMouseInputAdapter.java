import java.awt.event.MouseEvent;

//============================================================================
//Tablet mouse input adapter
//============================================================================
//
/**
 * For a pen: a click starts a trace, moving the pen (touching or not) adds points, the next click
 * closes it. The other clicks work as in Freehand.
 */
public class TabletMouseInputAdapter extends MultitracerMouseInputAdapter {

 public TabletMouseInputAdapter(MultiTracer m) {super(m);}

 public void mouseClicked(MouseEvent e) {
  if (mt.ofileisloaded[0] == false) return;
  int state = mt.tracingState.getState();
  if (state == MultiTracer.TracingState.TRACING || state == MultiTracer.TracingState.TRACE_EDITING) {
   if (mt.traceon) closeTrace();
   else startTrace(e);
  }
  else applyTool(e);
 }

 public void mouseMoved(MouseEvent e) {
  if (mt.traceon) continueTrace(e.getX(), e.getY());
  else super.mouseMoved(e);
 }

 public void mouseDragged(MouseEvent e) {
  if (mt.traceon) continueTrace(e.getX(), e.getY());
 }
}
//============================================================================
//Tablet mouse input adapter
//End of class
//============================================================================
