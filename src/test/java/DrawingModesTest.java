import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The drawing modes through the real MultiTracer: mouse events on the drawing canvas of a 64 x 64
 * x 5 volume (100, with a 200 square at voxels 20..39) on tile 1 and a reference (50) on tile 2.
 */
public class DrawingModesTest extends TracerFixture {
  static final String[] MODES = {"Freehand", "Tablet", "Polygon"};
  static final int[][] SQUARE = {{5, 5}, {15, 5}, {15, 15}, {5, 15}};
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  MultiTracer mt;

  @Before
  public void setUp() throws Exception {
    mt = start(analyze(new File(folder.getRoot(), "a"), 8, 64, 64, 5, false,
        (x, y, z) -> x >= 20 && x < 40 && y >= 20 && y < 40 ? 200 : 100),
      analyze(new File(folder.getRoot(), "b"), 8, 64, 64, 5, false, (x, y, z) -> 50));
    mt.warnAboutMultipleTraces = false;
    fire(mt, "Slice", "Go Back");
    fire(mt, "Slice", "Go Back"); // plane 0 of 5, so each mode can take the next plane
  }

  @After
  public void tearDown() throws Exception {
    closeAll();
  }

  @Test
  public void tracesAContourThatSurvivesAPlaneChange() throws Exception {
    for (String m : MODES) {
      int before = mt.regionindex;
      trace(m, SQUARE);
      assertEquals(before + 1, mt.regionindex);
      assertEquals(m, "30,30 40,30 40,40 30,40", text(mt.region[mt.selectedregionindex]));
      fire(mt, "Slice", "Advance");
      fire(mt, "Slice", "Go Back");
      assertEquals(m, "30,30 40,30 40,40 30,40", text(mt.region[before]));
    }
  }

  @Test
  public void refusesATraceOfFewerThan3Points() throws Exception {
    for (String m : MODES) {
      trace(m, new int[][] {{8, 8}, {9, 9}});
      assertEquals(m, "Your trace was deleted because it had less than 3 points.", message(false));
      assertEquals(0, mt.regionindex);
      assertNull(mt.region[0]);
    }
  }

  @Test
  public void warnsOnceAboutASecondTraceOfAStructure() throws Exception {
    mt.warnAboutMultipleTraces = true;
    for (String m : MODES) {
      trace(m, SQUARE);
      noMessage();
      trace(m, SQUARE);
      assertEquals("You now have more than one trace for this structure on this plane", message(false));
      noMessage();
      fire(mt, "Slice", "Advance");
    }
    trace("Freehand", SQUARE);
    trace("Freehand", SQUARE);
    message(true); // "Don't show this message again"
    trace("Freehand", SQUARE);
    noMessage();
  }

  @Test
  public void editTraceRedrawsPartOfTheSelectedContour() throws Exception {
    for (String m : MODES) {
      trace(m, SQUARE);
      int sel = mt.selectedregionindex;
      click(mt.bedittrace);
      trace(m, new int[][] {{14, 6}, {25, 10}, {16, 14}});
      String merged = "30,30 39,31 50,35 41,39 30,40";
      assertEquals(m, merged, text(mt.region[sel]));
      assertEquals(m, merged, text(mt.permregion[sel].getLabelledPolygon(mt.tracker, 25, 25)));
      assertNull(mt.region[mt.regionindex]);
      click(mt.bdrawtrace);
      fire(mt, "Slice", "Advance");
    }
  }

  @Test
  public void eraseBlanksAndReplaceRestoresInsideTheTrace() throws Exception {
    for (String m : MODES) {
      trace(m, SQUARE);
      click(mt.beditimage);
      click(0, 10, 10);
      short[][] d = mt.ovolume[0].im[0].getDataArray();
      assertEquals(0, d[10][10]);
      assertEquals(0, d[15][5]); // the outline too
      assertEquals(100 * 256, d[16][16]);
      fire(mt, "Slice", "Advance");
      fire(mt, "Slice", "Go Back");
      d = mt.ovolume[0].im[0].getDataArray();
      assertEquals(0, d[10][10]);
      click(mt.breplace);
      click(1, 10, 10);
      assertEquals(50 * 256, d[10][10]);
      assertEquals(50 * 256, d[15][5]);
      assertEquals(100 * 256, d[16][16]);
      click(mt.bdrawtrace);
      fire(mt, "Slice", "Advance");
    }
  }

  @Test
  public void wandOutlinesTheRegionUnderTheClick() throws Exception {
    for (String m : MODES) {
      mode(m);
      click(mt.bwand);
      assertTrue(mt.wandFrame.isShowing()); // Wand Control shows from the first press
      int before = mt.regionindex;
      click(m == "Tablet" ? 1 : 0, 30, 33); // Tablet: on the reference volume, all 50
      assertEquals(before + 1, mt.regionindex);
      assertEquals(m == "Tablet" ? new Rectangle(25, 25, 63, 63) : new Rectangle(45, 45, 19, 19), mt.region[before].getBounds());
      assertTrue(mt.wandFrame.isClickEnabled());
    }
    // Wand Control re-grows the last trace (the square): a wider range takes in the 100s around it,
    // a narrower one gives the square back, in place of that trace and its permanent copy.
    int traces = mt.regionindex;
    drag(mt.wandFrame.minWandSlider, 100 * 256);
    assertEquals(new Rectangle(25, 25, 63, 63), wandTrace());
    drag(mt.wandFrame.minWandSlider, 200 * 256);
    assertEquals(new Rectangle(45, 45, 19, 19), wandTrace());
    assertEquals(traces, mt.regionindex);
  }

  /** Drags the slider's thumb to v and lets go, as its UI does; the trace waits for the release. */
  void drag(JSlider s, int v) throws Exception {
    assertTrue(mt.wandFrame.isShowing() && s.isEnabled());
    Rectangle was = wandTrace();
    edt(() -> {s.setValueIsAdjusting(true); s.setValue(v);});
    assertEquals(was, wandTrace());
    edt(() -> s.setValueIsAdjusting(false));
  }

  /** The bounds of the last trace, checked against its permanent copy. */
  Rectangle wandTrace() {
    Rectangle r = mt.region[mt.regionindex - 1].getBounds();
    assertEquals(r, mt.permregion[mt.regionindex - 1].getLabelledPolygon(mt.tracker, 25, 25).getBounds());
    return r;
  }

  @Test
  public void oneDrawingModeIsCheckedAtATime() throws Exception {
    for (String m : new String[] {"Polygon", "Tablet", "Freehand", "Polygon"}) {
      mode(m);
      assertEquals(m, mt.getWhichMouseAdapterIsSet());
      CheckboxMenuItem[] items = {mt.selectFreehandAdapter, mt.selectTabletAdapter, mt.selectPolygonAdapter};
      String checked = "", adapters = "";
      for (CheckboxMenuItem i : items) if (i.getState()) checked += i.getLabel();
      for (MouseListener l : mt.drawingCanvas.getMouseListeners())
        if (l instanceof MultitracerMouseInputAdapter) adapters += l.getClass().getName();
      assertEquals(m, checked);
      assertEquals(m + "MouseInputAdapter", adapters);
    }
  }

  /** Draws through voxel points of tile 1 with the mode's own gestures, in the current state. */
  void trace(String m, int[][] p) throws Exception {
    mode(m);
    int n = p.length - 1;
    if (m == "Freehand") {
      mouse(MouseEvent.MOUSE_PRESSED, 0, p[0], 0);
      for (int i = 1; i <= n; i++) mouse(MouseEvent.MOUSE_DRAGGED, 0, p[i], 0);
      mouse(MouseEvent.MOUSE_RELEASED, 0, p[n], 0);
    } else if (m == "Tablet") {
      mouse(MouseEvent.MOUSE_CLICKED, 0, p[0], 0);
      for (int i = 1; i <= n; i++) mouse(MouseEvent.MOUSE_MOVED, 0, p[i], 0);
      mouse(MouseEvent.MOUSE_CLICKED, 0, p[n], 0);
    } else {
      for (int[] q : p) mouse(MouseEvent.MOUSE_CLICKED, 0, q, 0);
      edt(() -> mt.drawingCanvas.dispatchEvent(new KeyEvent(mt.drawingCanvas, KeyEvent.KEY_PRESSED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED)));
      mouse(MouseEvent.MOUSE_CLICKED, 0, p[0], InputEvent.ALT_DOWN_MASK);
    }
  }

  void mode(String m) throws Exception {
    fire(mt, "Contours", "Select Drawing Mode", m);
  }

  void click(int tile, int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_CLICKED, tile, new int[] {x, y}, 0);
  }

  /** A mouse event at voxel v of the tile, wherever the scroll values put the tiles. */
  void mouse(int id, int tile, int[] v, int mods) throws Exception {
    int x = mt.insets.left - mt.scrollPane.getHValue() + tile * 65 + v[0], y = mt.insets.top - mt.scrollPane.getVValue() + v[1];
    edt(() -> mt.drawingCanvas.dispatchEvent(new MouseEvent(mt.drawingCanvas, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  /** The text of the message box that shows, closed with OK; tick checks its box first. */
  static String message(boolean tick) throws Exception {
    Object m = ((JOptionPane) holds(dialog(c -> c instanceof JOptionPane), c -> c instanceof JOptionPane)).getMessage();
    if (tick) press("Don't show this message again");
    press("OK");
    return m instanceof JPanel ? ((JLabel) ((JPanel) m).getComponent(0)).getText() : (String) m;
  }

  /** No message box shows within half a second. */
  static void noMessage() throws Exception {
    Thread.sleep(500);
    for (Window w : Window.getWindows()) assertFalse(w instanceof JDialog && w.isShowing());
  }

  static String text(Polygon p) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < p.npoints; i++) s.append(i > 0 ? " " : "").append(p.xpoints[i]).append(",").append(p.ypoints[i]);
    return s.toString();
  }
}
