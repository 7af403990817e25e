import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

//============================================================================
//Edit point key adapter
//============================================================================
//
/**
 * The E key on the drawing canvas opens the edit point menu of the Polygon adapter (which shows
 * it only while a trace is being edited).
 */
public class EditPointKeyAdapter extends KeyAdapter {
  private PolygonMouseInputAdapter adapter;

  public EditPointKeyAdapter(PolygonMouseInputAdapter a) {
    adapter = a;
  }

  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_E) adapter.showEditPointMenu();
  }
}
