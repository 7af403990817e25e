/*
 * Checks PositionTracker against one header H, a file of 4 x 6 x 10 voxels sized 1, 2 and 3 mm,
 * with a fresh tracker in each test. The tests cover four things: how the six orientations permute
 * the axes, how the zoom styles scale pixels to one file voxel size, how flips and magnification
 * set the bounds, and how the plane number is clamped or carried over from a previous tracker.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PositionTrackerTest {
  // file x = 4, y = 6, z = 10 voxels of 1, 2, 3 mm
  static final Header2 H = new Header2((short)8, (short)4, (short)6, (short)10, 1f, 2f, 3f);

  /**
   * A tracker on H with no previous tracker to carry a plane over from, as the null last argument
   * shows.
   */
  static PositionTracker tracker(int zoomstyle, int orientation, boolean fx, boolean fy, double scale) {
    return new PositionTracker(H, zoomstyle, orientation, fx, fy, false, scale, null);
  }

  @Test public void orientationsPermuteDimsAndSizesAndNewPairsStartMidway() {
    // columns, rows, planes (dims then sizes) of orientations 0..5
    int[][] dims = {{4, 6, 10}, {6, 4, 10}, {4, 10, 6}, {10, 4, 6}, {6, 10, 4}, {10, 6, 4}};
    float[][] sizes = {{1, 2, 3}, {2, 1, 3}, {1, 3, 2}, {3, 1, 2}, {2, 3, 1}, {3, 2, 1}};
    for (int o = 0; o < 6; ++o) {
      // A fresh tracker for each orientation, set to plane 1, so the plane seen after the change
      // comes only from that change.
      PositionTracker t = tracker(0, 0, false, false, 1);
      t.setPlaneNumber((short)1);
      // The change reports true only when the orientation differs from the current 0.
      assertEquals(o != 0, t.changeOrientation(H, o));
      assertEquals(o, t.getOrientation());
      assertArrayEquals(dims[o], new int[] {t.x_dim, t.y_dim, t.z_dim});
      assertArrayEquals(sizes[o], new float[] {t.x_size, t.y_size, t.z_size}, 0);
      // Orientations 0 and 1 keep the file's z planes, so plane 1 stays. The others start midway,
      // e.g. orientation 2 has 6 planes and starts on plane 3.
      assertEquals(o / 2 == 0 ? 1 : dims[o][2] / 2, t.getPlaneNumber());
      assertEquals(dims[o][0], t.getWidth());
      assertEquals(dims[o][1], t.getHeight());
    }
  }

  @Test public void zoomStylesScaleToAFileVoxelSize() {
    PositionTracker t = tracker(0, 0, false, false, 2);
    assertEquals(2, t.scale_x, 1e-9); assertEquals(2, t.scale_y, 1e-9);
    // With scale 2 both scales are 2, so the width is 4 * 2 = 8 and the height is 6 * 2 = 12.
    assertEquals(8, t.getWidth()); assertEquals(12, t.getHeight());
    assertFalse(t.changeZoomstyle(H, 0));
    assertTrue(t.changeZoomstyle(H, 2));    // file Y = 2 mm: one pixel is 1 mm
    assertEquals(1, t.scale_x, 1e-9); assertEquals(2, t.scale_y, 1e-9);
    assertTrue(t.changeZoomstyle(H, 3));    // file Z = 3 mm
    // The scales are 2 * 1 / 3 and 2 * 2 / 3. The width 4 * 2/3 = 2.67 shows as 3, and the height
    // 6 * 4/3 is 8.
    assertEquals(2.0 / 3, t.scale_x, 1e-9); assertEquals(4.0 / 3, t.scale_y, 1e-9);
    assertEquals(3, t.getWidth()); assertEquals(8, t.getHeight());
    assertTrue(t.changeOrientation(H, 5));  // columns z, rows y
    // Columns are now z (3 mm), so scale_x is 2 * 3 / 3 = 2.
    assertEquals(2, t.scale_x, 1e-9); assertEquals(4.0 / 3, t.scale_y, 1e-9);
    assertTrue(t.changeZoomstyle(H, 1));    // file X = 1 mm
    // Scaled to 1 mm instead, the scales become 2 * 3 / 1 and 2 * 2 / 1.
    assertEquals(6, t.scale_x, 1e-9); assertEquals(4, t.scale_y, 1e-9);
  }

  @Test public void flipsAndMagnificationSetTheBounds() {
    PositionTracker t = tracker(0, 0, false, true, 1);
    // A bounds pair runs from start to end and is reversed when that axis is flipped. The change
    // calls return false when nothing changes.
    assertArrayEquals(new int[] {0, 4}, t.boundsx);
    assertArrayEquals(new int[] {6, 0}, t.boundsy);
    assertFalse(t.changeFlipx(false));
    assertTrue(t.changeFlipx(true));
    assertArrayEquals(new int[] {4, 0}, t.boundsx);
    assertTrue(t.changeMagnification(3));
    assertFalse(t.changeMagnification(3));
    assertEquals(3, t.scale_xy, 0);
    // Magnification 3 multiplies both ends, so 4 becomes 12 and 6 becomes 18.
    assertArrayEquals(new int[] {12, 0}, t.boundsx);
    assertArrayEquals(new int[] {18, 0}, t.boundsy);
    assertTrue(t.changeFlipy(false));
    assertArrayEquals(new int[] {0, 18}, t.boundsy);
  }

  @Test public void planeStaysWithinTheVolumeAndCarriesOverWhenItFits() {
    PositionTracker t = tracker(0, 0, false, false, 1);
    // A fresh tracker starts midway through the 10 planes.
    assertEquals(5, t.getPlaneNumber());
    t.setPlaneNumber((short)100);
    // Out-of-range planes clamp to 0 or 9, and stepping stops at either end.
    assertEquals(9, t.getPlaneNumber());
    t.incrementPlaneNumber();
    assertEquals(9, t.getPlaneNumber());
    t.setPlaneNumber((short)-3);
    assertEquals(0, t.getPlaneNumber());
    t.decrementPlaneNumber();
    assertEquals(0, t.getPlaneNumber());
    t.incrementPlaneNumber();
    assertEquals(1, t.getPlaneNumber());

    t.setPlaneNumber((short)8);
    Header2 small = new Header2((short)8, (short)4, (short)6, (short)4, 1f, 2f, 3f);
    // The previous tracker t passes on its plane 8 when the new volume has room for it. The
    // 4-plane volume has no room, so its tracker starts midway at plane 2.
    assertEquals(8, new PositionTracker(H, 0, 0, false, false, false, 1, t).getPlaneNumber());
    assertEquals(2, new PositionTracker(small, 0, 0, false, false, false, 1, t).getPlaneNumber());
  }
}
