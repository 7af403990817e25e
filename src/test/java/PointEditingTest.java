import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.MenuItem;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Polygon point editing through the real MultiTracer: a square trace drawn with clicks on the
 * drawing canvas is edited in Edit Trace; the change shows in the displayed trace and its
 * permanent copy, and survives a plane change and back.
 */
public class PointEditingTest extends TracerFixture {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  MultiTracer mt;

  @Before
  public void setUp() throws Exception {
    mt = start(analyze(new File(folder.getRoot(), "vol"), 8, 64, 64, 3, false));
    fire(mt, "Contours", "Select Drawing Mode", "Polygon");
    click(mt.bdrawtrace);
    // Tile 1 starts at the insets (25, 25); 1 display pixel per voxel.
    click(35, 35, 0); click(75, 35, 0); click(75, 75, 0);
    key(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
    edt(() -> mt.drawingCanvas.dispatchEvent(new KeyEvent(mt.drawingCanvas, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED)));
    click(35, 75, 0); // Alt was let go: a plain click adds the fourth point
    key(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
    click(35, 75, InputEvent.ALT_DOWN_MASK);
    click(mt.bedittrace);
    assertEquals("35,35 75,35 75,75 35,75", shown());
    mt.contoursNeedSaving = false;
  }

  @After
  public void tearDown() throws Exception {
    closeAll();
  }

  @Test
  public void addsPointOnNearestEdge() throws Exception {
    key(KeyEvent.VK_E, 0); // the edit point menu opens on the canvas
    pick("Add new point");
    click(80, 55, 0);
    assertKept("35,35 75,35 80,55 75,75 35,75");
  }

  @Test
  public void deletesNearestVertex() throws Exception {
    pick("Delete point");
    click(72, 78, 0);
    click(35, 75, 0); // a trace keeps three points
    assertKept("35,35 75,35 35,75");
  }

  @Test
  public void movesNearestVertexByDragging() throws Exception {
    pick("Move point");
    mouse(MouseEvent.MOUSE_PRESSED, 36, 33, 0);
    mouse(MouseEvent.MOUSE_DRAGGED, 37, 32, 0);
    mouse(MouseEvent.MOUSE_DRAGGED, 30, 20, 0);
    mouse(MouseEvent.MOUSE_RELEASED, 30, 20, 0);
    assertKept("30,20 75,35 75,75 35,75");
  }

  /** The edit in the displayed trace and its PermanentPolygon, then after Advance and Go Back. */
  void assertKept(String expected) throws Exception {
    assertEquals(expected, shown());
    assertEquals(expected, text(mt.permregion[mt.selectedregionindex].getLabelledPolygon(mt.tracker, mt.insets.left, mt.insets.top)));
    assertTrue(mt.contoursNeedSaving);
    short plane = mt.tracker.getPlaneNumber();
    fire(mt, "Slice", "Advance");
    assertEquals(plane + 1, mt.tracker.getPlaneNumber());
    fire(mt, "Slice", "Go Back");
    assertEquals(plane, mt.tracker.getPlaneNumber());
    assertEquals(expected, shown());
  }

  String shown() {
    return text(mt.region[mt.selectedregionindex]);
  }

  static String text(Polygon p) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < p.npoints; i++) s.append(i > 0 ? " " : "").append(p.xpoints[i]).append(",").append(p.ypoints[i]);
    return s.toString();
  }

  void pick(String mode) throws Exception {
    for (int i = 0; i < mt.editPointMenu.getItemCount(); i++) {
      MenuItem item = mt.editPointMenu.getItem(i);
      if (item.getLabel().equals(mode)) edt(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, mode)));
    }
  }

  void click(int x, int y, int mods) throws Exception {
    mouse(MouseEvent.MOUSE_CLICKED, x, y, mods);
  }

  /** (x, y) as traces hold points (tile 1 from the insets on); the canvas point is that less the scroll. */
  void mouse(int id, int x, int y, int mods) throws Exception {
    edt(() -> mt.drawingCanvas.dispatchEvent(new MouseEvent(mt.drawingCanvas, id, System.currentTimeMillis(), mods,
        x - mt.scrollPane.getHValue(), y - mt.scrollPane.getVValue(), 1, false, MouseEvent.BUTTON1)));
  }

  void key(int code, int mods) throws Exception {
    edt(() -> mt.drawingCanvas.dispatchEvent(new KeyEvent(mt.drawingCanvas, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), mods, code, KeyEvent.CHAR_UNDEFINED)));
  }
}
