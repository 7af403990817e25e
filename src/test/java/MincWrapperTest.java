/*
 * Writes a small MINC file of unsigned bytes through the NetCDF library, then reads it through
 * MincWrapper. The test checks the resulting Header2 fields and where each voxel lands in the
 * 16-bit volume.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import ucar.ma2.ArrayByte;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

public class MincWrapperTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * A MINC file of 2 planes, 3 rows, 4 columns of unsigned bytes reads back as 16 bits with its
   * dimensions, absolute steps and each voxel at [plane][row * 4 + column], bytes above 127
   * widened to their unsigned value.
   */
  @Test
  public void readsUnsignedBytesInPlaneRowColumnOrder() throws Exception {
    String name = new File(folder.getRoot(), "t.mnc").getPath();
    NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(name, false);
    // The dimensions are declared z, y, x, so x runs fastest in the flat byte index.
    Dimension[] dims = { nc.addDimension("zspace", 2), nc.addDimension("yspace", 3), nc.addDimension("xspace", 4) };
    nc.addVariable("image", DataType.BYTE, dims);
    nc.addVariableAttribute("image", "signtype", "unsigned");
    String[] axes = { "xspace", "yspace", "zspace" };
    // The y step is negative, and the header is expected to keep its absolute value.
    double[] steps = { 0.5, -1.25, 3.0 };
    for (int a = 0; a < 3; a++) {
      nc.addVariable(axes[a], DataType.DOUBLE, new Dimension[0]);
      nc.addVariableAttribute(axes[a], "step", steps[a]);
    }
    nc.create();
    ArrayByte data = new ArrayByte.D3(2, 3, 4);
    for (int i = 0; i < 24; i++)
      data.setByte(i, (byte) (i * 11));
    nc.write("image", data);
    nc.close();

    MincWrapper wrapper = new MincWrapper(name, null);
    Header2 h = wrapper.getHeader();
    assertEquals(16, h.bits);
    assertEquals(4, h.x_dim);
    assertEquals(3, h.y_dim);
    assertEquals(2, h.z_dim);
    assertEquals(0.5f, h.x_size, 0);
    assertEquals(1.25f, h.y_size, 0);
    assertEquals(3.0f, h.z_size, 0);
    short[][] v = wrapper.getVolume();
    assertEquals(2, v.length);
    assertEquals(12, v[1].length);
    // Plane 0, row 1, column 2 is flat index 6, so the stored value is 66.
    assertEquals(11 * 6, v[0][1 * 4 + 2]);
    assertEquals(11 * 23, v[1][2 * 4 + 3]);
  }
}
