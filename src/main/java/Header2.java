import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;

/**
 * A Header read from, and written as, an Analyze 7.5 header of 348 bytes. The byte order of the
 * file is kept in isBigEndian, and the .img data is read and written in the same order.
 */
public class Header2 extends Header {
  /** The Analyze header size, also the byte order mark at offset 0. */
  private static final int SIZEOF_HDR = 348;

  /** True when the header (and so the image data) is big-endian. */
  public boolean isBigEndian;

  /** The largest voxel value; below 32768, 16-bit samples are taken as signed. */
  public int glmax;

  /**
   * Reads base + ".hdr", or base + ".hdr.gz" when there is no plain header. The byte order is the
   * one in which sizeof_hdr reads as 348. A shorter file gives an IOException naming it.
   */
  public Header2(String base) throws IOException {
    InputStream is;
    String name = base + ".hdr";
    try {
      is = new FileInputStream(name);
    } catch (FileNotFoundException e) {
      name += ".gz";
      is = new GZIPInputStream(new FileInputStream(name));
    }
    byte[] b = new byte[SIZEOF_HDR];
    try {
      new DataInputStream(is).readFully(b);
    } catch (EOFException e) {
      throw new IOException(name + " could not be read as an Analyze header: it is shorter than " + SIZEOF_HDR + " bytes");
    } finally {
      is.close();
    }
    ByteBuffer buf = ByteBuffer.wrap(b);
    isBigEndian = buf.getInt(0) == SIZEOF_HDR;
    buf.order(isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    // dim[1..3] at 42, 44, 46; bitpix at 72; pixdim[1..3] at 80, 84, 88; glmax at 140
    x_dim = buf.getShort(42);
    y_dim = buf.getShort(44);
    z_dim = buf.getShort(46);
    bits = buf.getShort(72);
    x_size = buf.getFloat(80);
    y_size = buf.getFloat(84);
    z_size = buf.getFloat(88);
    glmax = buf.getInt(140);
  }

  /**
   * A header for imported data, which holds unsigned samples: glmax is the largest value the
   * bits can hold, so a saved 16-bit volume reads back unsigned.
   */
  public Header2(short bits, short x, short y, short z, float xs, float ys, float zs) {
    this.bits = bits;
    x_dim = x;
    y_dim = y;
    z_dim = z;
    x_size = xs;
    y_size = ys;
    z_size = zs;
    isBigEndian = true;
    glmax = (1 << bits) - 1;
  }

  /**
   * True when h has the same dimensions and voxel sizes.
   */
  public boolean matches(Header h) {
    return x_dim == h.x_dim && y_dim == h.y_dim && z_dim == h.z_dim &&
      x_size == h.x_size && y_size == h.y_size && z_size == h.z_size;
  }

  /**
   * A plain Header copy, as saved with the contours.
   */
  public Header getHeader() {
    Header h = new Header();
    h.x_dim = x_dim;
    h.y_dim = y_dim;
    h.z_dim = z_dim;
    h.x_size = x_size;
    h.y_size = y_size;
    h.z_size = z_size;
    h.bits = bits;
    return h;
  }

  /**
   * Writes f + ".hdr" in this header's byte order, to go with the f + ".img" that
   * DataVolumes.SaveFile has written.
   */
  public void saveHeader(File f) throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(SIZEOF_HDR);
    buf.order(isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    buf.putInt(0, SIZEOF_HDR);
    buf.putInt(32, 16384);           // extents
    buf.put(38, (byte) 'r');         // regular
    buf.putShort(40, (short) 4);     // dim[0]
    buf.putShort(42, x_dim);
    buf.putShort(44, y_dim);
    buf.putShort(46, z_dim);
    buf.putShort(48, (short) 1);     // dim[4]
    buf.putShort(70, (short) (bits == 8 ? 2 : 4)); // unsigned char or signed short
    buf.putShort(72, bits);
    buf.putFloat(80, x_size);
    buf.putFloat(84, y_size);
    buf.putFloat(88, z_size);
    buf.putInt(140, glmax);
    buf.putInt(144, 0);              // glmin
    FileOutputStream os = new FileOutputStream(f.toString() + ".hdr");
    try {
      os.write(buf.array());
    } finally {
      os.close();
    }
  }

  /**
   * Reads a little-endian short.
   */
  public static short readLEShort(DataInputStream dis) throws IOException {
    int lo = dis.readUnsignedByte();
    int hi = dis.readUnsignedByte();
    return (short) ((hi << 8) | lo);
  }

  /**
   * Writes a short little-endian.
   */
  public static void writeLEShort(short s, DataOutputStream dos) throws IOException {
    dos.writeByte(s);
    dos.writeByte(s >> 8);
  }
}
