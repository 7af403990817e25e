/*
 * Tests Header2, which writes and reads Analyze headers. saveHeader writes a 348-byte .hdr in the
 * byte order set by isBigEndian. The constructor that takes a base name reads the header back,
 * works out its byte order, and uses a .hdr.gz file when there is no plain one. Further tests
 * cover matches, which compares dimensions and voxel sizes, the serialised Header from getHeader,
 * ExtensionFileFilter, and the little-endian short helpers used for .img data.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HeaderTest {
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  static Header2 sample() {
    // Arguments are bits, then x, y and z dimensions, then x, y and z voxel sizes, as the
    // read-back assertions confirm.
    return new Header2((short)16, (short)3, (short)4, (short)5, 0.5f, 1.5f, 2.5f);
  }

  @Test public void savedHeaderIsAnalyzeAndReadsBackInEitherByteOrder() throws IOException {
    for (boolean big : new boolean[] {true, false}) {
      Header2 h = sample();
      h.isBigEndian = big;
      File base = new File(dir.getRoot(), big ? "big" : "little");
      h.saveHeader(base);

      byte[] raw = Files.readAllBytes(new File(base + ".hdr").toPath());
      assertEquals(348, raw.length);
      // Reading in the byte order it was written in; read the other way, the 348 at offset 0 would
      // come out as a different int.
      ByteBuffer b = ByteBuffer.wrap(raw).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
      // Offsets follow the Analyze 7.5 layout: 0 is the header size, 32 the extents, 38 the
      // regular flag, 40 the number of dimensions, 48 dim[4], 70 the data type, 72 bits per voxel,
      // and 84 pixdim[2], the y size.
      assertEquals(348, b.getInt(0));
      assertEquals(16384, b.getInt(32));
      assertEquals('r', b.get(38));
      assertEquals(4, b.getShort(40));
      assertEquals(1, b.getShort(48));
      assertEquals(4, b.getShort(70));   // signed short
      assertEquals(16, b.getShort(72));
      assertEquals(1.5f, b.getFloat(84), 0);

      // The base name is passed without an extension; the reader adds .hdr itself.
      Header2 r = new Header2(base.toString());
      assertEquals(big, r.isBigEndian);
      assertEquals(3, r.x_dim); assertEquals(4, r.y_dim); assertEquals(5, r.z_dim);
      assertEquals(0.5f, r.x_size, 0); assertEquals(1.5f, r.y_size, 0); assertEquals(2.5f, r.z_size, 0);
      assertEquals(16, r.bits);
      // glmax is the full unsigned range for the bit depth: 65535 for 16 bits here, and 255 for 8
      // bits below.
      assertEquals(65535, r.glmax);  // imported 16-bit data reads back unsigned
      assertTrue(r.matches(h));
    }
  }

  @Test public void gzippedHeaderIsReadWhenThereIsNoPlainOne() throws IOException {
    Header2 h = new Header2((short)8, (short)7, (short)8, (short)9, 1f, 1f, 2f);
    h.isBigEndian = false;
    File base = new File(dir.getRoot(), "scan");
    h.saveHeader(base);
    File hdr = new File(base + ".hdr");
    try (OutputStream os = new GZIPOutputStream(new FileOutputStream(base + ".hdr.gz"))) {
      os.write(Files.readAllBytes(hdr.toPath()));
    }
    // With the plain header removed, only the gzipped copy is left to read.
    assertTrue(hdr.delete());
    Header2 r = new Header2(base.toString());
    assertFalse(r.isBigEndian);
    assertEquals(8, r.bits);
    assertEquals(255, r.glmax);
    assertTrue(r.matches(h));

    // The third argument decides whether .hdr.gz names are accepted; plain-file filtering still
    // rejects other extensions and accepts directories.
    ExtensionFileFilter gz = new ExtensionFileFilter(".hdr", "Analyze", true);
    ExtensionFileFilter plain = new ExtensionFileFilter(".hdr", "Analyze", false);
    assertTrue(gz.accept(new File("scan.hdr.gz")));
    assertFalse(plain.accept(new File("scan.hdr.gz")));
    assertTrue(plain.accept(new File("scan.hdr")));
    assertFalse(gz.accept(new File("scan.img")));
    assertTrue(plain.accept(dir.getRoot()));
  }

  @Test public void matchesComparesDimensionsAndSizesAndSurvivesSerialisation() throws Exception {
    Header2 h = sample();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
      oos.writeObject(h.getHeader());
    }
    // What is written out is the Header from getHeader, and it reads back as a plain Header that
    // matches the Header2.
    Header saved = (Header) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(Header.class, saved.getClass());
    assertTrue(h.matches(saved));
    // A change in a single voxel size is enough for matches to fail, as is a change in one
    // dimension below.
    saved.z_size = 2.4f;
    assertFalse(h.matches(saved));
    Header2 other = sample();
    other.y_dim = 5;
    assertFalse(h.matches(other));
  }

  @Test public void littleEndianVolumeSavedAsDataVolumesDoesOpensAgain() throws IOException {
    Header2 h = sample();
    h.isBigEndian = false;
    File base = new File(dir.getRoot(), "vol");
    short[] data = new short[3 * 4 * 5];
    // i * 1000 - 2 starts at -2 and goes past 32767 from i = 33, where the cast wraps it negative,
    // so values of both signs are written.
    for (int i = 0; i < data.length; ++i) data[i] = (short)(i * 1000 - 2);
    try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(base + ".img"))) {
      for (short s : data) Header2.writeLEShort(s, dos);
    }
    h.saveHeader(base);
    byte[] img = Files.readAllBytes(new File(base + ".img").toPath());
    assertEquals((byte)0xFE, img[0]);   // -2, low byte first
    assertEquals((byte)0xFF, img[1]);

    Header2 r = new Header2(base.toString());
    try (DataInputStream dis = new DataInputStream(new FileInputStream(base + ".img"))) {
      // The read follows the byte order the header reports, which must be little-endian to give
      // back the same shorts.
      for (int i = 0; i < r.x_dim * r.y_dim * r.z_dim; ++i)
        assertEquals(data[i], r.isBigEndian ? dis.readShort() : Header2.readLEShort(dis));
    }
  }
}
