import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Contours > Select Drawing Mode: keeps exactly one of Freehand, Tablet and Polygon checked (the
 * one chosen last, also when it is unchecked again) and installs that mode.
 */
public class MouseAdapterItemListener implements ItemListener {
  private final MultiTracer mt;

  public MouseAdapterItemListener(MultiTracer mt) {
    this.mt = mt;
  }

  public void itemStateChanged(ItemEvent e) {
    Object item = e.getSource();
    mt.selectFreehandAdapter.setState(item == mt.selectFreehandAdapter);
    mt.selectTabletAdapter.setState(item == mt.selectTabletAdapter);
    mt.selectPolygonAdapter.setState(item == mt.selectPolygonAdapter);
    // setMouseAdapter compares with ==, so the literals are passed.
    if (item == mt.selectFreehandAdapter) mt.setWhichMouseAdapterIsChoosen("Freehand");
    else if (item == mt.selectTabletAdapter) mt.setWhichMouseAdapterIsChoosen("Tablet");
    else mt.setWhichMouseAdapterIsChoosen("Polygon");
    mt.setMouseAdapter();
  }
}
