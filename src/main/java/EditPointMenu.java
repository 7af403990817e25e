import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

//============================================================================
//Edit point menu
//============================================================================
//
/**
 * The popup of Polygon mode that picks how clicks and drags edit the selected trace. Each item
 * sets the edit point mode to its own label; callers compare the mode with ==, so the literals
 * here are the ones they compare with.
 */
public class EditPointMenu extends PopupMenu {
  MultiTracer mt;

  public EditPointMenu(MultiTracer m) {
    super("Edit Point");
    mt = m;
    addMode("Add new point");
    addMode("Delete point");
    addMode("Move point");
    addMode("No choice");
  }

  private void addMode(final String mode) {
    MenuItem item = new MenuItem(mode);
    item.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mt.setEditPointMode(mode);
      }
    });
    add(item);
  }

  /**
   * Back to plain clicks: no point editing.
   */
  public void reset() {
    mt.setEditPointMode("No choice");
  }
}
