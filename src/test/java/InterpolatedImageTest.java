/*
 * Tests InterpolatedImage, which holds a plane of 16-bit voxels and renders an ARGB grey display
 * image when generateDisplayImage runs. The helpers build a 2x magnified image from a grid of
 * values and read a pixel's grey level, checking that it is opaque with equal blue and green. The
 * tests cover how methods 0, 1 and 2 fill the pixels between samples, flips, the grey mapping
 * under contrast offset and scale, and redrawing when the method changes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InterpolatedImageTest {

  /** An image of a plane magnified 2x, filled with v[r][c] and generated. */
  static InterpolatedImage image(int[][] v, int method, boolean fx, boolean fy) {
    int h = v.length, w = v[0].length;
    InterpolatedImage im = new InterpolatedImage((short)w, (short)h, 2 * w, 2 * h, method, fx, fy, 1.0, 0);
    for (int r = 0; r < h; ++r)
      for (int c = 0; c < w; ++c)
        im.getDataArray()[r][c] = (short)v[r][c];
    // getRGB reads the generated display image, so the voxels have to be filled in before this
    // call.
    im.generateDisplayImage();
    return im;
  }

  static int grey(InterpolatedImage im, int x, int y) {
    int argb = im.getRGB(x, y);
    // Only blue and green are compared; red is not checked.
    assertEquals("opaque grey", argb & 0xFF, (argb >> 8) & 0xFF);
    assertEquals(0xFF, argb >>> 24);
    // With no offset and a scale of 1, a grey level is the voxel over 256, so 100 * 256 gives 100.
    return argb & 0xFF;
  }

  @Test public void constantPlaneStaysConstantUnderEveryMethod() {
    int[][] v = new int[4][5];
    for (int[] row : v) java.util.Arrays.fill(row, 100 * 256);
    for (int m = 0; m < 3; ++m) {
      InterpolatedImage im = image(v, m, false, false);
      for (int y = 0; y < 8; ++y)
        for (int x = 0; x < 10; ++x)
          assertEquals("method " + m, 100, grey(im, x, y));
    }
  }

  @Test public void linearKeepsARampAndNearestRepeatsVoxels() {
    int[][] v = new int[2][4];
    // The columns hold 10, 30, 50 and 70 (times 256). At 2x, linear pixel x falls at column x / 2,
    // giving 10 + 10x, while nearest repeats each column twice.
    for (int c = 0; c < 4; ++c) v[0][c] = v[1][c] = (10 + 20 * c) * 256;
    InterpolatedImage lin = image(v, 1, false, false), nn = image(v, 0, false, false);
    // x stops at 6, the last sample's pixel, whose value is 70.
    for (int x = 0; x < 7; ++x) {
      assertEquals(10 + 10 * x, grey(lin, x, 1));
      assertEquals(10 + 20 * (x / 2), grey(nn, x, 3));
    }
  }

  @Test public void fourierPassesThroughSamplesAndInterpolatesBetween() {
    int[][][] planes = {{{30, 200, 90, 10, 160}, {250, 5, 120, 60, 20}, {70, 140, 210, 40, 180}},
                        {{30, 200, 90, 10}, {250, 5, 120, 60}, {70, 140, 210, 40}, {100, 20, 50, 230}}};
    for (int[][] p : planes) {
      for (int[] row : p) for (int c = 0; c < row.length; ++c) row[c] *= 256;
      InterpolatedImage im = image(p, 2, false, false);
      // Even display pixels sit exactly on samples, for planes of both odd and even width and
      // height.
      for (int r = 0; r < p.length; ++r)
        for (int c = 0; c < p[0].length; ++c)
          assertEquals(p[r][c] / 256, grey(im, 2 * c, 2 * r));
    }
    // between samples it is band-limited: a sampled cosine comes back as that cosine
    int[][] cos = new int[1][8];
    // A cosine with a period of 8 samples; at 2x, method 2 must give back the period-16 cosine to
    // within one grey level.
    for (int c = 0; c < 8; ++c) cos[0][c] = (int)(256 * (128 + 100 * Math.cos(2 * Math.PI * c / 8)));
    InterpolatedImage im = image(cos, 2, false, false);
    for (int x = 0; x < 16; ++x)
      assertEquals(128 + 100 * Math.cos(2 * Math.PI * x / 16), grey(im, x, 0), 1.0);
  }

  @Test public void flipsMirrorTheImage() {
    int[][] v = {{1, 2, 3}, {4, 5, 6}};
    // 2560 is 10 * 256, so the grey levels are 10 to 60.
    for (int[] row : v) for (int c = 0; c < 3; ++c) row[c] *= 2560;
    InterpolatedImage im = image(v, 0, true, true);
    // Both flips mirror the pixel index before halving: y = 0 reads row (4 - 0 - 1) / 2 = 1, and x
    // = 0 reads column 2.
    for (int y = 0; y < 4; ++y)
      for (int x = 0; x < 6; ++x)
        assertEquals(v[(4 - y - 1) / 2][(6 - x - 1) / 2] / 256, grey(im, x, y));
  }

  @Test public void greyMappingEdges() {
    // Five voxels in one row, shown at 1x.
    InterpolatedImage im = new InterpolatedImage((short)5, (short)1, 5, 1, 0, false, false, 1.0, 0);
    short[] d = im.getDataArray()[0];
    // -1 is 65535 when read unsigned, so it shows as 255. 20000 / 256 gives 78.
    d[0] = 0; d[1] = -1; d[2] = 1000; d[3] = 1001; d[4] = 20000;
    im.generateDisplayImage();
    assertEquals(0, grey(im, 0, 0));
    assertEquals("unsigned 65535", 255, grey(im, 1, 0));
    assertEquals(20000 / 256, grey(im, 4, 0));
    // After the offset and scale change, 0 below the offset and 1000 at it both give 0, while
    // 20000 is clamped to 255.
    im.setContrastOffset(1000);
    im.setScale(4.0);
    im.generateDisplayImage();
    assertEquals(0, grey(im, 0, 0));
    assertEquals("at the offset", 0, grey(im, 2, 0));
    assertEquals("just above the offset", 1, grey(im, 3, 0));
    assertEquals("clamped", 255, grey(im, 4, 0));
  }

  @Test public void setInterpMethodRedrawsAtOnce() {
    int[][] v = {{0, 200 * 256}, {0, 200 * 256}};
    InterpolatedImage im = image(v, 0, false, false);
    assertEquals(0, grey(im, 1, 0));
    // No generateDisplayImage call follows, yet the pixel midway between 0 and 200 already reads
    // 100.
    im.setInterpMethod(1);
    assertEquals(100, grey(im, 1, 0));
  }
}
