import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Polygon point editing through the real MultiTracer: a square trace drawn with clicks on the
 * drawing canvas is edited in Edit Trace; the change shows in the displayed trace and its
 * permanent copy, and survives a plane change and back.
 */
public class PointEditingTest {
  MultiTracer mt;
  File dir;

  @Before
  public void setUp() throws Exception {
    // An 8-bit Analyze volume, 64 x 64 x 3, big-endian header.
    dir = Files.createTempDirectory("point").toFile();
    String base = new File(dir, "vol").getPath();
    byte[] hdr = new byte[348];
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(hdr);
    b.putInt(0, 348);
    b.putShort(40, (short) 4).putShort(42, (short) 64).putShort(44, (short) 64).putShort(46, (short) 3).putShort(48, (short) 1);
    b.putShort(70, (short) 2).putShort(72, (short) 8);
    b.putFloat(80, 1f).putFloat(84, 1f).putFloat(88, 1f);
    b.putInt(140, 200);
    Files.write(new File(base + ".hdr").toPath(), hdr);
    byte[] img = new byte[64 * 64 * 3];
    java.util.Arrays.fill(img, (byte) 100);
    Files.write(new File(base + ".img").toPath(), img);

    mt = new MultiTracer(new String[] {base + ".hdr"});
    edt(() -> {mt.pack(); mt.setVisible(true);});
    for (int i = 0; i < 200 && !(mt.ofileisloaded[0] && mt.tracker != null); i++) Thread.sleep(50);
    edt(() -> {
      mt.setWhichMouseAdapterIsChoosen("Polygon");
      mt.setMouseAdapter();
      mt.bdrawtrace.doClick();
    });
    // Tile 1 starts at the insets (25, 25); 1 display pixel per voxel.
    click(35, 35, 0); click(75, 35, 0); click(75, 75, 0); click(35, 75, 0);
    key(KeyEvent.VK_ALT, InputEvent.ALT_DOWN_MASK);
    click(35, 75, InputEvent.ALT_DOWN_MASK);
    edt(() -> mt.bedittrace.doClick());
    assertEquals("35,35 75,35 75,75 35,75", shown());
    mt.contoursNeedSaving = false;
  }

  @After
  public void tearDown() throws Exception {
    edt(() -> {for (Frame f : Frame.getFrames()) f.dispose();});
    for (File f : dir.listFiles()) f.delete();
    dir.delete();
  }

  @Test
  public void addsPointOnNearestEdge() throws Exception {
    key(KeyEvent.VK_E, 0); // the edit point menu opens on the canvas
    choose("Add new point");
    click(80, 55, 0);
    assertKept("35,35 75,35 80,55 75,75 35,75");
  }

  @Test
  public void deletesNearestVertex() throws Exception {
    choose("Delete point");
    click(72, 78, 0);
    assertKept("35,35 75,35 35,75");
  }

  @Test
  public void movesNearestVertexByDragging() throws Exception {
    choose("Move point");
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
    edt(() -> mt.advance.dispatchEvent(new ActionEvent(mt.advance, ActionEvent.ACTION_PERFORMED, "")));
    assertEquals(plane + 1, mt.tracker.getPlaneNumber());
    edt(() -> mt.retreat.dispatchEvent(new ActionEvent(mt.retreat, ActionEvent.ACTION_PERFORMED, "")));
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

  void choose(String mode) throws Exception {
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

  static void edt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }
}
