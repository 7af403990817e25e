import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Remembers that Alt was held on the drawing canvas, so the Polygon mode's next click closes the
 * trace; the click clears it again through setAltPressed(false).
 */
public class PolygonKeyAdapter extends KeyAdapter {
  private boolean altPressed = false;

  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ALT || e.isAltDown()) altPressed = true;
  }

  public boolean isAltPressed() {
    return altPressed;
  }

  public void setAltPressed(boolean altPressed) {
    this.altPressed = altPressed;
  }
}
