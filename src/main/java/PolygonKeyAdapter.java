import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Remembers that Alt is held on the drawing canvas, so a Polygon mode click made meanwhile closes
 * the trace; releasing Alt clears it, and so does the click through setAltPressed(false).
 */
public class PolygonKeyAdapter extends KeyAdapter {
  private boolean altPressed = false;

  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ALT || e.isAltDown()) altPressed = true;
  }

  public void keyReleased(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ALT) altPressed = false;
  }

  public boolean isAltPressed() {
    return altPressed;
  }

  public void setAltPressed(boolean altPressed) {
    this.altPressed = altPressed;
  }
}
