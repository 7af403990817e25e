/*
 * Drives a running MultiTracer through the TracerFixture helpers on 8-bit 6 x 5 x 4 Analyze
 * volumes written into a temporary folder. Menu items, buttons, keys and the slice field are fired
 * on the event thread, and then the tracker, the widgets and tile 1's image are read back. Each
 * test starts its own program, and tearDown disposes every window so the next test starts without
 * leftovers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import javax.swing.JMenuItem;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Slices, orientation, interpolation, voxels, window menu. */
public class ViewJobsTest extends TracerFixture {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void tearDown() throws Exception {
    closeAll();
  }

  /** Starts with n 8-bit 6 x 5 x 4 volumes, on plane 2. */
  MultiTracer volumes(int n) throws Exception {
    String[] args = new String[n];
    // Files v0, v1, ... of 8 bits, uncompressed. With 4 planes the tracker starts on plane 2.
    for (int k = 0; k < n; k++) args[k] = analyze(new File(folder.getRoot(), "v" + k), 8, 6, 5, 4, false);
    return start(args);
  }

  /**
   * The stored plane data of tile 1, indexed row first. 8-bit file values appear here times 256.
   */
  static int shown(MultiTracer mt, int column, int row) {
    return mt.ovolume[0].im[0].getDataArray()[row][column];
  }

  /**
   * The low byte of the displayed pixel, which is its grey level for a grey image.
   */
  static int grey(MultiTracer mt, int px, int py) {
    return mt.ovolume[0].im[0].getRGB(px, py) & 0xFF;
  }

  static void goTo(MultiTracer mt, int plane) throws Exception {
    // Types the plane into the slice field and presses Enter, as a user would.
    type(mt.slicenumber, "" + plane);
  }

  /** Advance, Go Back, + / -, the slice field, first / last data slice, next annotation. */
  @Test
  public void movesThroughSlices() throws Exception {
    MultiTracer mt = volumes(1);
    fire(mt, "Slice", "Advance");
    assertEquals(3, mt.tracker.getPlaneNumber());
    assertEquals("3", mt.slicenumber.getText());
    // On plane 3, voxel (4, 3) holds 1 + 4 + 6 + 9 = 20, stored as 5120.
    assertEquals(256 * value(4, 3, 3), shown(mt, 4, 3));
    fire(mt, "Slice", "Go Back");
    click(mt.bdecrement);
    assertEquals(1, mt.tracker.getPlaneNumber());
    click(mt.bincrement);
    assertEquals(2, mt.tracker.getPlaneNumber());
    // Plane 57 lies past the last plane, and the field shows 3 instead.
    goTo(mt, 57);
    assertEquals("3", mt.slicenumber.getText());
    // Blanking planes 3 and 0 leaves 1 as the first data slice and 2 as the last.
    for (int p : new int[] {3, 0}) { // blank the end planes as the erasing tools do
      goTo(mt, p);
      edt(() -> {for (short[] row : mt.ovolume[0].im[0].getDataArray()) Arrays.fill(row, (short) 0);});
    }
    goTo(mt, 2);
    fire(mt, "Slice", "Go to First Data Slice");
    assertEquals(1, mt.tracker.getPlaneNumber());
    fire(mt, "Slice", "Go to Last Data Slice");
    assertEquals(2, mt.tracker.getPlaneNumber());
    fire(mt, "Window", "Show Annotations");
    goTo(mt, 1);
    edt(() -> mt.annotationTextArea.setText("note"));
    goTo(mt, 3);
    // From plane 3 the only note, on plane 1, is still found, and its text shows again.
    fire(mt, "Slice", "Go to Next Annotation");
    assertEquals(1, mt.tracker.getPlaneNumber());
    assertEquals("note", mt.annotationTextArea.getText());
  }

  /** Update Ortho Views, Move Cursor to Image 2 and an arrow key move the views and pointer. */
  @Test
  public void movesOrthoViewsAndCursor() throws Exception {
    MultiTracer mt = volumes(2);
    // Puts the cursor end on voxel (4, 3) of tile 1 by adding the canvas insets.
    mt.setEndX(mt.insets.left + 4);
    mt.setEndY(mt.insets.top + 3);
    fire(mt, "Slice", "Update Ortho Views");
    // The ortho views cut through the cursor: ortho1 at its row 3 and ortho2 at its column 4.
    assertEquals(3, mt.ortho1.tracker.getPlaneNumber());
    assertEquals(4, mt.ortho2.tracker.getPlaneNumber());

    Point c = mt.drawingCanvas.getLocationOnScreen();
    fire(mt, "Slice", "Move Cursor to Image", "2");
    // Tile 2 lies one tile width plus one pixel to the right of the same voxel on tile 1.
    Point tile2 = new Point(c.x + mt.insets.left + 4 + mt.tracker.getWidth() + 1, c.y + mt.insets.top + 3);
    waitFor(() -> tile2.equals(MouseInfo.getPointerInfo().getLocation()), "pointer on tile 2");
    waitFor(() -> mt.getEndX() == tile2.x - c.x, "the canvas follows the pointer");
    edt(() -> mt.drawingCanvas.dispatchEvent(new KeyEvent(mt.drawingCanvas, KeyEvent.KEY_PRESSED,
      System.currentTimeMillis(), 0, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED)));
    // The Right arrow key moves the screen pointer one pixel to the right.
    waitFor(() -> new Point(tile2.x + 1, tile2.y).equals(MouseInfo.getPointerInfo().getLocation()), "arrow moves");
  }

  /** The flips mirror the image; the six orientations show the matching file planes. */
  @Test
  public void flipsAndReorients() throws Exception {
    MultiTracer mt = volumes(1);
    // The grey level of pixel (0, 1) in the unflipped view is traced through the flips.
    int w = mt.tracker.getWidth(), h = mt.tracker.getHeight(), g = grey(mt, 0, 1);
    fire(mt, "Orient", "Flip Display Horizontal");
    assertEquals(g, grey(mt, w - 1, 1));
    fire(mt, "Orient", "Flip Display Vertical");
    // The vertical flip sends row 1 of h rows to row h - 2.
    assertEquals(g, grey(mt, w - 1, h - 2));
    fire(mt, "Orient", "Flip Display Horizontal");
    fire(mt, "Orient", "Flip Display Vertical");
    assertEquals(g, grey(mt, 0, 1));
    // For each orientation, the file coordinates shown at column 2 and row 1, with 9 marking the
    // current plane. Orientation 1 swaps x and y compared with orientation 0.
    int[][] file = {{2, 1, 9}, {1, 2, 9}, {2, 9, 1}, {1, 9, 2}, {9, 2, 1}, {9, 1, 2}}; // 9: the plane
    // The order ends on 0, so the view returns to its start.
    for (int o : new int[] {1, 2, 3, 4, 5, 0}) {
      fire(mt, "Orient", mt.orientme[o].getLabel());
      int p = mt.tracker.getPlaneNumber();
      int[] f = file[o].clone();
      for (int i = 0; i < 3; i++) if (f[i] == 9) f[i] = p;
      assertEquals(o, mt.tracker.getOrientation());
      assertEquals(256 * value(f[0], f[1], f[2]), shown(mt, 2, 1));
      // The two ortho views take the even orientations of the other two axis pairs, e.g. 2 and 4
      // when o is 0 or 1.
      assertEquals(2 * ((o / 2 + 1) % 3), mt.ortho1.tracker.getOrientation());
      assertEquals(2 * ((o / 2 + 2) % 3), mt.ortho2.tracker.getOrientation());
    }
  }

  /** Between two voxels at magnification 2, each interpolation gives its own grey. */
  @Test
  public void interpolates() throws Exception {
    MultiTracer mt = volumes(1);
    type(mt.magnification, "2");
    // Magnification 2 doubles the 6 columns to 12.
    assertEquals(12, mt.ovolume[0].im[0].getWidth());
    fire(mt, "Intensity", "Interpolation", "Nearest Neighbor");
    assertEquals(grey(mt, 0, 0), grey(mt, 1, 0));
    fire(mt, "Intensity", "Interpolation", "Trilinear");
    int linear = grey(mt, 1, 0);
    // Pixel 1 lies between voxels 0 and 1. Nearest neighbour repeats pixel 0, while trilinear
    // gives a grey strictly between its neighbours.
    assertTrue(grey(mt, 0, 0) < linear && linear < grey(mt, 2, 0));
    fire(mt, "Intensity", "Interpolation", "FFT/Chirp-z");
    assertEquals(2, mt.selectedinterp[0]);
    assertNotEquals(linear, grey(mt, 1, 0));
  }

  /** Scale to File Z, the read-outs, Magnify by, List Voxel at Cursor and its Copy. */
  @Test
  public void scalesVoxelsAndListsThem() throws Exception {
    MultiTracer mt = volumes(1);
    fire(mt, "Voxels", "Scale to File Z"); // voxels are 1 x 1 x 2 mm
    // Scaled to the 2 mm z size, the 6 columns of 1 mm show as 6 * 1 / 2 = 3 pixels.
    assertEquals("Display X=3", mt.truedims[0].getLabel());
    assertEquals(3, mt.ovolume[0].im[0].getWidth());
    fire(mt, "Voxels", "Display anisotropically");
    type(mt.magnification, "3");
    // Anisotropic display at magnification 3 shows 6 * 3 = 18 pixels over a field of 6 voxels of 1
    // mm.
    assertEquals("Display X=18", mt.truedims[0].getLabel());
    assertEquals("Display FOV X=6.0 mm", mt.truedims[6].getLabel());
    // Pixel (13, 10) at magnification 3 lies in voxel (4, 3).
    move(mt, 3 * 4 + 1, 3 * 3 + 1);
    fire(mt, "Voxels", "List Voxel at Cursor");
    assertTrue(mt.pointFrame.isShowing());
    // The listed point ends with its column, row and plane.
    assertTrue(mt.pointArea.getText().endsWith("4, 3, 2\n"));
    edt(() -> mt.pointArea.selectAll());
    // The first item of the point window's first menu copies the selected text to the system
    // clipboard.
    click((JMenuItem) mt.pointFrame.getJMenuBar().getMenu(0).getItem(0));
    assertEquals(mt.pointArea.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
  }

  /** Send Main Window to Back, and a note per plane in the Annotations window. */
  @Test
  public void sendsBackAndAnnotates() throws Exception {
    MultiTracer mt = volumes(1);
    fire(mt, "Window", "Send Main Window to Back");
    // Sending the window back also moves the pointer to the window's top-left corner on screen.
    waitFor(() -> mt.getLocationOnScreen().equals(MouseInfo.getPointerInfo().getLocation()), "pointer at the window");
    fire(mt, "Window", "Show Annotations");
    assertTrue(mt.annotationFrame.isShowing());
    edt(() -> mt.annotationTextArea.setText("starts here"));
    fire(mt, "Slice", "Advance");
    assertEquals("", mt.annotationTextArea.getText());
    // Leaving plane 2 stores its note, shows the next plane's empty note and marks the contours as
    // needing saving.
    assertEquals("starts here", mt.annotations[0][2]);
    assertTrue(mt.contoursNeedSaving);
    fire(mt, "Slice", "Go Back");
    assertEquals("starts here", mt.annotationTextArea.getText());
    fire(mt, "Window", "Show Annotations");
    // Show Annotations toggles, so a second choice hides the window.
    assertFalse(mt.annotationFrame.isShowing());
  }
}
