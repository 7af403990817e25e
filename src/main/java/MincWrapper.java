import java.io.IOException;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 * Reads a MINC 1 volume, which is a NetCDF file: the variable "image" over (zspace, yspace,
 * xspace), with the voxel sizes in the "step" attributes of the dimension variables.
 */
public class MincWrapper {

  private final String file;

  private final Header2 header;

  /**
   * Reads the header of file at once; the voxels are read by getVolume.
   */
  MincWrapper(String file, MultiTracer parent) throws IOException {
    this.file = file;
    this.header = getHeader(file);
  }

  /**
   * The header of the volume, always 16 bits, since getVolume widens the voxels to shorts.
   */
  public Header2 getHeader() {
    return header;
  }

  /**
   * The header of a MINC file, without reading its voxels (the file chooser's preview).
   */
  public static Header2 getHeader(String file) throws IOException {
    NetcdfFile nc = NetcdfFile.open(file);
    try {
      int[] shape = nc.findVariable("image").getShape();
      return new Header2((short) 16, (short) shape[2], (short) shape[1], (short) shape[0],
        step(nc, "xspace"), step(nc, "yspace"), step(nc, "zspace"));
    } finally {
      nc.close();
    }
  }

  /**
   * The voxel size along a dimension: the absolute value of its step, 1 when it has none.
   */
  private static float step(NetcdfFile nc, String dimension) {
    Variable v = nc.findVariable(dimension);
    Attribute step = v == null ? null : v.findAttribute("step");
    return step == null ? 1.0f : Math.abs(step.getNumericValue().floatValue());
  }

  /**
   * The voxels as volume[plane][row * x_dim + column]. Bytes are widened, to 0..255 when they are
   * unsigned: signtype "unsigned", or no signtype, which MINC takes as unsigned for bytes.
   */
  public short[][] getVolume() throws IOException {
    NetcdfFile nc = NetcdfFile.open(file);
    try {
      Variable image = nc.findVariable("image");
      Attribute signtype = image.findAttribute("signtype");
      boolean unsignedBytes = image.getDataType() == DataType.BYTE &&
        (signtype == null || "unsigned".equals(signtype.getStringValue()));
      Array data = image.read();
      int planeSize = header.x_dim * header.y_dim;
      short[][] volume = new short[header.z_dim][planeSize];
      for (int z = 0; z < header.z_dim; ++z)
        for (int i = 0; i < planeSize; ++i)
          volume[z][i] = unsignedBytes ? (short) (data.getByte(z * planeSize + i) & 0xFF)
            : data.getShort(z * planeSize + i);
      return volume;
    } finally {
      nc.close();
    }
  }
}
