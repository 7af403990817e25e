import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** A class which extends WindowAdapter such that on a windowClosing event it doesn't actually immediately quit,
  * but instead calls the tryToQuit method of the MultiTracer specified at construction time.
  *
  * @see MultiTracer
  **/

class MultiTracerWindowAdapter extends WindowAdapter {
  private final MultiTracer tracer;

  MultiTracerWindowAdapter(MultiTracer tr) {
    super();
    this.tracer = tr;
  }

  /**
   * Closing is handed to tryToQuit rather than acted on here.
   */
  public void windowClosing(WindowEvent evt) {
    tracer.tryToQuit();
  } // windowClosing

  /**
   * Redraws the tracer whenever its window is activated again.
   */
  public void windowActivated(WindowEvent evt) {
    tracer.repaint();
  } // windowActivated

} // MultiTracerWindowAdapter
