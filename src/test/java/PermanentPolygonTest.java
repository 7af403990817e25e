/*
 * Tests PermanentPolygon, which keeps a drawn LabelledPolygon together with its structure index
 * and plane, and can turn it back into display points for any PositionTracker over the same
 * header. The checks cover round trips through every orientation, zoom style and flip, movement
 * between flips, scales and orientations, selection by structure, pair and plane, the millimetre
 * polygon, reversing, and serialisation.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PermanentPolygonTest {
  // file x = 4, y = 6, z = 10 voxels of 1, 2, 3 mm
  static final Header2 H = new Header2((short)8, (short)4, (short)6, (short)10, 1f, 2f, 3f);

  static PositionTracker tracker(int zoomstyle, int orientation, boolean fx, boolean fy, double scale) {
    // The arguments are zoom style, orientation, the x and y flips, a fixed false, and scale.
    return new PositionTracker(H, zoomstyle, orientation, fx, fy, false, scale, null);
  }

  static LabelledPolygon poly(int index, int... xy) {
    LabelledPolygon p = new LabelledPolygon(index);
    // Arguments after the index are read as x, y pairs.
    for (int i = 0; i < xy.length; i += 2) p.addPoint(xy[i], xy[i + 1]);
    return p;
  }

  static void assertPoints(LabelledPolygon p, int... xy) {
    assertEquals(xy.length / 2, p.npoints);
    for (int i = 0; i < p.npoints; ++i) {
      assertEquals("x" + i, xy[2 * i], p.xpoints[i]);
      assertEquals("y" + i, xy[2 * i + 1], p.ypoints[i]);
    }
  }

  @Test public void displayPointsComeBackThroughTheSameTracker() {
    for (int o = 0; o < 6; ++o)
      for (int zs = 0; zs < 4; ++zs)
        for (int f = 0; f < 4; ++f) {
          PositionTracker t = tracker(zs, o, (f & 1) != 0, (f & 2) != 0, 2.5);
          // The points reach the last column and last row of the tile past origin (7, 9), so edge
          // handling is exercised under every combination.
          LabelledPolygon p = poly(3, 7, 9, 7 + t.getWidth() - 1, 9, 20, 9 + t.getHeight() - 1, 8, 11);
          PermanentPolygon pp = new PermanentPolygon(p, 2, t, 7, 9);
          LabelledPolygon back = pp.getLabelledPolygon(t, 7, 9);
          assertEquals(3, back.getIndex());
          assertPoints(back, 7, 9, 7 + t.getWidth() - 1, 9, 20, 9 + t.getHeight() - 1, 8, 11);
        }
  }

  @Test public void traceMovesBetweenFlipsScalesAndOrientationsOfItsPair() {
    // orientation 0 flipped in x at 2x: pixel (7, 0) is voxel x 0, (1, 4) is voxel (3, 2)
    PositionTracker drawn = tracker(0, 0, true, false, 2);
    // Relative to origin (10, 10) the pixels are (7, 0), (1, 4) and (1, 0). With the x flip over 4
    // voxels at 2x, these become voxels (0, 0), (3, 2) and (3, 0).
    PermanentPolygon pp = new PermanentPolygon(poly(1, 17, 10, 11, 14, 11, 10), 4, drawn, 10, 10);
    // the image-clearing tracker: voxels, no flips
    assertPoints(pp.getLabelledPolygon(tracker(0, 0, false, false, 1), 0, 0), 0, 0, 3, 2, 3, 0);
    // orientation 1 shows columns y, rows x
    assertPoints(pp.getLabelledPolygon(tracker(0, 1, false, false, 1), 0, 0), 0, 0, 2, 3, 0, 3);
    // orthogonal traces use 120 pixels a voxel
    assertPoints(pp.getLabelledPolygon(tracker(0, 0, false, false, 120), 0, 0), 0, 0, 360, 240, 360, 0);
    // A tracker of orientation 2 gets null instead of points.
    assertNull(pp.getLabelledPolygon(tracker(0, 2, false, false, 1), 0, 0));
  }

  @Test public void planeAndStructureSelectTheTrace() {
    PositionTracker t = tracker(0, 3, false, false, 1);   // plane y, columns z, rows x
    PermanentPolygon pp = new PermanentPolygon(poly(2, 1, 0, 4, 3), 5, t, 0, 0);
    // matches takes index, pair and plane; pair 1 is the pair of orientation 3. The two-argument
    // form leaves the plane out.
    assertTrue(pp.matches(2, 1, 5));
    assertTrue(pp.matches(2, 1));
    assertFalse(pp.matches(2, 1, 4));
    assertFalse(pp.matches(1, 1));
    assertFalse(pp.matches(2, 0));
    assertEquals(5, pp.getPlane());
    // With true, the structure index has to match; with false, only the plane decides.
    assertNotNull(pp.getLabelledPolygon(true, 2, 5, t, 0, 0));
    assertNull(pp.getLabelledPolygon(true, 1, 5, t, 0, 0));
    assertNotNull(pp.getLabelledPolygon(false, 1, 5, t, 0, 0));
    assertNull(pp.getLabelledPolygon(false, 2, 4, t, 0, 0));
    pp.setIndex(1);
    assertTrue(pp.matches(1, 1, 5));
  }

  @Test public void absolutePolygonIsInMillimetresOfThePairAxes() {
    // pair 1 keeps (x, z): orientation 3 has columns z (3 mm), rows x (1 mm)
    PermanentPolygon pp = new PermanentPolygon(poly(0, 1, 0, 4, 3), 5, tracker(0, 3, false, false, 1), 0, 0);
    double[] a = new double[2], b = new double[2];
    // a takes the pair's first axis and b its second. The pixel points (1, 0) and (4, 3) become x
    // 0 and 3 mm, and z 1 * 3 and 4 * 3 mm.
    pp.getAbsolutePolygon(a, b);
    assertArrayEquals(new double[] {0, 3}, a, 1e-9);
    assertArrayEquals(new double[] {3, 12}, b, 1e-9);
    // pair 2 keeps (y, z): orientation 4 has columns y (2 mm), rows z (3 mm), here at 2x
    pp = new PermanentPolygon(poly(0, 2, 4, 5, 0), 1, tracker(0, 4, false, false, 2), 0, 0);
    // At 2x, column 5 is voxel 2.5, or 5 mm of y, so fractions of a voxel are kept.
    pp.getAbsolutePolygon(a, b);
    assertArrayEquals(new double[] {2, 5}, a, 1e-9);
    assertArrayEquals(new double[] {6, 0}, b, 1e-9);
  }

  @Test public void reverseKeepsTheTraceWithItsPointsBackwards() {
    PositionTracker t = tracker(0, 0, false, false, 2);
    PermanentPolygon pp = new PermanentPolygon(poly(4, 1, 2, 3, 4, 5, 7), 6, t, 0, 0);
    // reverse returns a new polygon and leaves the original's points unchanged, as the last
    // assertion shows.
    PermanentPolygon r = pp.reverse();
    assertPoints(r.getLabelledPolygon(t, 0, 0), 5, 7, 3, 4, 1, 2);
    assertTrue(r.matches(4, 0, 6));
    assertEquals(pp.getCreationTimeMillis(), r.getCreationTimeMillis());
    assertPoints(pp.getLabelledPolygon(t, 0, 0), 1, 2, 3, 4, 5, 7);
  }

  @Test public void savedTracesLoadBackWithTheirSubvoxelPoints() throws Exception {
    // At 3x, most of these pixels fall between voxels, so getting them back unchanged after
    // serialisation shows that sub-voxel positions are stored.
    PositionTracker t = tracker(1, 2, true, false, 3);
    PermanentPolygon[] saved = {new PermanentPolygon(poly(2, 4, 5, 10, 20, 1, 29), 3, t, 0, 0)};
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (java.io.ObjectOutputStream oos = new java.io.ObjectOutputStream(bytes)) {
      oos.writeObject(saved);
    }
    PermanentPolygon[] loaded = (PermanentPolygon[]) new java.io.ObjectInputStream(
      new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertTrue(loaded[0].matches(2, 1, 3));
    assertEquals(saved[0].getCreationTimeMillis(), loaded[0].getCreationTimeMillis());
    assertPoints(loaded[0].getLabelledPolygon(t, 0, 0), 4, 5, 10, 20, 1, 29);
  }
}
