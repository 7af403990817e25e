import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.junit.Test;

public class UcfTest {
  /**
   * UCF text in the form MultiTracer.writeAsUCF writes: contour k lies on plane planes[k] (spacing
   * d) across axis dim (0 z, 1 y, 2 x); polys[k] holds its in-plane mm pairs a0 b0 a1 b1 ...
   */
  private static Ucf ucf(int dim, double d, int[] planes, double[]... polys) throws IOException {
    StringBuilder s = new StringBuilder("<width=>\n10\n<height=>\n10\n<xrange=>\n-0.500000 9.500000\n"
        + "<yrange=>\n-0.500000 9.500000\n<zrange=>\n-0.500000 9.500000\n<levels>\n" + polys.length + "\n");
    for (int k = 0; k < polys.length; k++) {
      s.append("<level number=>\n" + f(k) + "\n<point_num=>\n" + polys[k].length / 2 + "\n<contour_data=>\n");
      for (int i = 0; i < polys[k].length; i += 2) {
        String a = f(polys[k][i]), b = f(polys[k][i + 1]), c = f(planes[k] * d);
        s.append(dim == 0 ? a + " " + b + " " + c : dim == 1 ? a + " " + c + " " + b : c + " " + a + " " + b);
        s.append("\n");
      }
      s.append("<end of level>\n");
    }
    return new Ucf(new StringReader(s.append("<end>\n").toString()));
  }

  private static String f(double v) {
    return String.format(Locale.ROOT, "%.6f", v);
  }

  private static double[] square(double side) {
    return new double[] {0, 0, side, 0, side, side, 0, side};
  }

  @Test
  public void squareAndTriangleOnOnePlane() throws IOException {
    // 2 x 2 square (area 4, perimeter 8) and clockwise 3-4-5 triangle (area 6) on z plane 3 (6 mm)
    Ucf u = ucf(0, 2, new int[] {3, 3}, new double[] {1, 1, 3, 1, 3, 3, 1, 3}, new double[] {0, 0, 0, 4, 3, 0});
    assertEquals(10, u.getArea(), 1e-9);
    assertEquals(6 + 9, u.getOpenLength(), 1e-9);
    assertEquals(8 + 12, u.getClosedLength(), 1e-9);
    assertEquals("0.0 0.0 6.0", u.getMin().getX() + " " + u.getMin().getY() + " " + u.getMin().getZ());
    assertEquals("3.0 4.0 6.0", u.getMax().getX() + " " + u.getMax().getY() + " " + u.getMax().getZ());
  }

  @Test
  public void stackOfEqualSquares() throws Exception {
    double[] s = square(2); // A = 4, N = 4, d = 1.5
    Ucf u = ucf(0, 1.5, new int[] {2, 3, 4, 5}, s, s, s, s);
    assertEquals(4 * 4 * 1.5, u.getClassicVolume(), 1e-9);
    assertEquals(3 * 4 * 1.5, u.getTrapVolume(), 1e-9);
    assertEquals(3 * 4 * 1.5, u.getFrustVolume(), 1e-9);
  }

  @Test
  public void growingSquaresOnEachAxis() throws Exception {
    // areas 1, 4 (two 1 x 2 contours on one plane), 9 (wound the other way); d = 2
    for (int dim = 0; dim < 3; dim++) {
      Ucf u = ucf(dim, 2, new int[] {0, 1, 1, 2}, square(1), new double[] {0, 0, 1, 0, 1, 2, 0, 2},
          new double[] {2, 0, 3, 0, 3, 2, 2, 2}, new double[] {0, 0, 0, 3, 3, 3, 3, 0});
      assertEquals(14 * 2, u.getClassicVolume(), 1e-9);
      assertEquals((1 + 4) / 2.0 * 2 + (4 + 9) / 2.0 * 2, u.getTrapVolume(), 1e-9);
      assertEquals(2 / 3.0 * (1 + 4 + 2) + 2 / 3.0 * (4 + 9 + 6), u.getFrustVolume(), 1e-9);
      double[] max = {u.getMax().getX(), u.getMax().getY(), u.getMax().getZ()};
      assertEquals(4, max[2 - dim], 0); // the plane coordinate is on the axis of dim
    }
  }

  @Test
  public void contourWithoutNormal() throws Exception {
    Ucf u = ucf(0, 1, new int[] {0, 1}, square(2), new double[] {0, 0, 1, 1, 2, 2});
    assertEquals(4, u.getArea(), 1e-9); // area does not need normals
    try {
      u.getClassicVolume();
      fail("collinear contour");
    } catch (UnnormalizableVectorException e) {
    }
    try {
      ucf(0, 1, new int[] {0, 1}, square(2), new double[0]).getTrapVolume();
      fail("contour without points");
    } catch (UndefinedVectorException e) {
    }
  }
}
