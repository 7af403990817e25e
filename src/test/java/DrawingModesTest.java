import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.CheckboxMenuItem;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The drawing modes through the real MultiTracer: mouse events on the drawing canvas of a 64 x 64
 * x 5 volume (100, with a 200 square at voxels 20..39) on tile 1 and a reference (50) on tile 2.
 */
public class DrawingModesTest {
  static final String[] MODES = {"Freehand", "Tablet", "Polygon"};
  static final int[][] SQUARE = {{5, 5}, {15, 5}, {15, 15}, {5, 15}};
  MultiTracer mt;

  @Before
  public void setUp() throws Exception {
    File dir = Files.createTempDirectory("draw").toFile();
    byte[] a = new byte[64 * 64 * 5], b = new byte[a.length];
    Arrays.fill(a, (byte) 100);
    Arrays.fill(b, (byte) 50);
    for (int z = 0; z < 5; z++) for (int y = 20; y < 40; y++) for (int x = 20; x < 40; x++) a[z * 4096 + y * 64 + x] = (byte) 200;
    mt = new MultiTracer(new String[] {volume(dir, "a", a), volume(dir, "b", b)});
    edt(() -> {mt.pack(); mt.setVisible(true);});
    for (int i = 0; i < 200 && !(mt.ofileisloaded[0] && mt.ofileisloaded[1] && mt.tracker != null); i++) Thread.sleep(50);
    mt.warnAboutMultipleTraces = false;
    button(mt.retreat);
    button(mt.retreat); // plane 0 of 5, so each mode can take the next plane
  }

  /** An 8-bit Analyze volume written byte by byte; returns the .hdr path. */
  static String volume(File dir, String name, byte[] img) throws Exception {
    ByteBuffer h = ByteBuffer.allocate(348).putInt(0, 348);
    h.putShort(40, (short) 4).putShort(42, (short) 64).putShort(44, (short) 64).putShort(46, (short) 5).putShort(48, (short) 1);
    h.putShort(70, (short) 2).putShort(72, (short) 8).putFloat(80, 1f).putFloat(84, 1f).putFloat(88, 1f).putInt(140, 200);
    Files.write(new File(dir, name + ".hdr").toPath(), h.array());
    Files.write(new File(dir, name + ".img").toPath(), img);
    return new File(dir, name + ".hdr").getPath();
  }

  @After
  public void tearDown() throws Exception {
    edt(() -> {for (Window w : Window.getWindows()) w.dispose();});
  }

  @Test
  public void tracesAContourThatSurvivesAPlaneChange() throws Exception {
    for (String m : MODES) {
      int before = mt.regionindex;
      trace(m, SQUARE);
      assertEquals(before + 1, mt.regionindex);
      assertEquals(m, "30,30 40,30 40,40 30,40", text(mt.region[mt.selectedregionindex]));
      button(mt.advance);
      button(mt.retreat);
      assertEquals(m, "30,30 40,30 40,40 30,40", text(mt.region[before]));
    }
  }

  @Test
  public void refusesATraceOfFewerThan3Points() throws Exception {
    for (String m : MODES) {
      trace(m, new int[][] {{8, 8}, {9, 9}});
      assertEquals(m, "Your trace was deleted because it had less than 3 points.", dialog(5000, false));
      assertEquals(0, mt.regionindex);
      assertNull(mt.region[0]);
    }
  }

  @Test
  public void warnsOnceAboutASecondTraceOfAStructure() throws Exception {
    mt.warnAboutMultipleTraces = true;
    for (String m : MODES) {
      trace(m, SQUARE);
      assertEquals("", dialog(500, false));
      trace(m, SQUARE);
      assertEquals("You now have more than one trace for this structure on this plane", dialog(5000, false));
      assertEquals("", dialog(500, false));
      button(mt.advance);
    }
    trace("Freehand", SQUARE);
    trace("Freehand", SQUARE);
    dialog(5000, true); // "Don't show this message again"
    trace("Freehand", SQUARE);
    assertEquals("", dialog(500, false));
  }

  @Test
  public void editTraceRedrawsPartOfTheSelectedContour() throws Exception {
    for (String m : MODES) {
      trace(m, SQUARE);
      int sel = mt.selectedregionindex;
      button(mt.bedittrace);
      trace(m, new int[][] {{14, 6}, {25, 10}, {16, 14}});
      String merged = "30,30 39,31 50,35 41,39 30,40";
      assertEquals(m, merged, text(mt.region[sel]));
      assertEquals(m, merged, text(mt.permregion[sel].getLabelledPolygon(mt.tracker, 25, 25)));
      assertNull(mt.region[mt.regionindex]);
      button(mt.bdrawtrace);
      button(mt.advance);
    }
  }

  @Test
  public void eraseBlanksAndReplaceRestoresInsideTheTrace() throws Exception {
    for (String m : MODES) {
      trace(m, SQUARE);
      button(mt.beditimage);
      click(0, 10, 10);
      short[][] d = mt.ovolume[0].im[0].getDataArray();
      assertEquals(0, d[10][10]);
      assertEquals(0, d[15][5]); // the outline too
      assertEquals(100 * 256, d[16][16]);
      button(mt.advance);
      button(mt.retreat);
      d = mt.ovolume[0].im[0].getDataArray();
      assertEquals(0, d[10][10]);
      button(mt.breplace);
      click(1, 10, 10);
      assertEquals(50 * 256, d[10][10]);
      assertEquals(50 * 256, d[15][5]);
      assertEquals(100 * 256, d[16][16]);
      button(mt.bdrawtrace);
      button(mt.advance);
    }
  }

  @Test
  public void wandOutlinesTheRegionUnderTheClick() throws Exception {
    for (String m : MODES) {
      mode(m);
      button(mt.bwand);
      int before = mt.regionindex;
      click(m == "Tablet" ? 1 : 0, 30, 33); // Tablet: on the reference volume, all 50
      assertEquals(before + 1, mt.regionindex);
      assertEquals(m == "Tablet" ? new Rectangle(25, 25, 63, 63) : new Rectangle(45, 45, 19, 19), mt.region[before].getBounds());
      assertTrue(mt.wandFrame.isClickEnabled());
    }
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
    CheckboxMenuItem i = m == "Freehand" ? mt.selectFreehandAdapter : m == "Tablet" ? mt.selectTabletAdapter : mt.selectPolygonAdapter;
    edt(() -> {i.setState(true); i.dispatchEvent(new ItemEvent(i, ItemEvent.ITEM_STATE_CHANGED, i, ItemEvent.SELECTED));});
  }

  void click(int tile, int x, int y) throws Exception {
    mouse(MouseEvent.MOUSE_CLICKED, tile, new int[] {x, y}, 0);
  }

  /** A mouse event at voxel v of the tile, wherever the scroll values put the tiles. */
  void mouse(int id, int tile, int[] v, int mods) throws Exception {
    int x = mt.insets.left - mt.scrollPane.getHValue() + tile * 65 + v[0], y = mt.insets.top - mt.scrollPane.getVValue() + v[1];
    edt(() -> mt.drawingCanvas.dispatchEvent(new MouseEvent(mt.drawingCanvas, id, 0, mods, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  void button(Object b) throws Exception {
    edt(() -> {
      if (b instanceof javax.swing.AbstractButton) ((javax.swing.AbstractButton) b).doClick();
      else ((java.awt.MenuItem) b).dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
    });
  }

  /** The text of the message dialog showing within wait ms, which is closed ("" if none); tick
   * checks its box first. */
  static String dialog(long wait, boolean tick) throws Exception {
    for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end; Thread.sleep(50))
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing()) {
          Object m = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
          if (tick) edt(() -> ((JCheckBox) ((JPanel) m).getComponent(1)).doClick());
          edt(w::dispose);
          return m instanceof JPanel ? ((javax.swing.JLabel) ((JPanel) m).getComponent(0)).getText() : (String) m;
        }
    return "";
  }

  static String text(Polygon p) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < p.npoints; i++) s.append(i > 0 ? " " : "").append(p.xpoints[i]).append(",").append(p.ypoints[i]);
    return s.toString();
  }

  static void edt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }
}
