import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Importing, custom importing, saving, reference volumes and TIFF snapshots. */
public class VolumeFileJobsTest extends TracerFixture {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void tearDown() throws Exception {
    DataVolumes.setImportClass(RawImporter.class);
    closeAll();
  }

  static final String[] RAW_LAYOUT = {"6", "1", "5", "1", "0", "4", "2", "0"};

  /** A custom import class: opens the file with ImageJ. */
  public static class IJImporter {
    final String path;

    public IJImporter(String path) {
      this.path = path;
    }

    public ImagePlus open() {
      return IJ.openImage(path);
    }
  }

  /** A TIFF stack imported from the chooser, then through Import URL; a colour PNG as grey. */
  @Test
  public void importsTiffFromFileAndUrlAndColourImage() throws Exception {
    File t = new File(tiff(folder.newFile("t.tif"), 6, 5, 4));
    MultiTracer mt = start();
    fire(mt, "File", "Import First Volume ...");
    choose(t);
    loaded(mt, 0);
    assertEquals(256 * value(4, 3, 2), mt.ovolume[0].im[0].getDataArray()[3][4]);
    assertEquals(2f, mt.ovolume[0].myheader[0].z_size, 0);

    fire(mt, "File", "Import First Volume ...");
    click((JButton) chooser().getAccessory());
    answer(t.toURI().toString());
    loaded(mt, 0);
    assertEquals(t.toURI().toString(), mt.getTitle());
    assertEquals(256 * value(4, 3, 2), mt.ovolume[0].im[0].getDataArray()[3][4]);

    BufferedImage rgb = new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB);
    rgb.setRGB(4, 3, 0x1E3C5A); // 30, 60, 90
    File png = folder.newFile("c.png");
    ImageIO.write(rgb, "png", png);
    fire(mt, "File", "Import First Volume ...");
    choose(png);
    press("No"); // keep the structure names of the other-sized volume before
    loaded(mt, 0);
    assertEquals(60, mt.ovolume[0].im[0].getDataArray()[3][4]);
  }

  /**
   * A raw file through RawImporter's layout dialog; then Set Custom Import Class picks
   * another class, which the menu names and which imports a TIFF.
   */
  @Test
  public void customImportsRawThenThroughAnotherClass() throws Exception {
    analyze(new File(folder.getRoot(), "r"), 8, 6, 5, 4, false);
    MultiTracer mt = start();
    fire(mt, "File", "Custom Import First Volume ...");
    choose(new File(folder.getRoot(), "r.img"));
    fillGenericDialog("8-bit", RAW_LAYOUT, new boolean[2]);
    loaded(mt, 0);
    assertEquals(256 * value(4, 3, 2), mt.ovolume[0].im[0].getDataArray()[3][4]);

    fire(mt, "File", "Set Custom Import Class ...");
    File cls = new File(new File(IJImporter.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
      "VolumeFileJobsTest$IJImporter.class");
    choose(cls);
    fire(mt, "File", "Custom Import First Volume Using VolumeFileJobsTest$IJImporter ...");
    choose(new File(tiff(folder.newFile("t.tif"), 6, 5, 4)));
    loaded(mt, 0);
    assertEquals(IJImporter.class, DataVolumes.getImportClass());
    assertEquals(256 * value(4, 3, 2), mt.ovolume[0].im[0].getDataArray()[3][4]);
  }

  /** Save First Volume As, then Save, write the volume with erasures; it opens again with them. */
  @Test
  public void savedVolumeOpensAgainWithErasures() throws Exception {
    MultiTracer mt = start(analyze(new File(folder.getRoot(), "a"), 16, 6, 5, 4, false));
    short z = mt.tracker.getPlaneNumber();
    mt.ovolume[0].im[0].getDataArray()[3][4] = 0; // what the erasing tools do to the shown plane
    fire(mt, "File", "Save First Volume As ...");
    choose(new File(folder.getRoot(), "none/saved")); // a folder that does not exist
    assertTrue(message().startsWith("Attempt to save"));
    press("OK");
    fire(mt, "File", "Save First Volume As ...");
    File saved = new File(folder.getRoot(), "saved");
    choose(saved);
    waitFor(() -> saved.getPath().equals(mt.getTitle()), "saved");
    mt.ovolume[0].im[0].getDataArray()[3][5] = 0;
    mt.setTitle("");
    fire(mt, "File", "Save First Volume"); // to the same file
    waitFor(() -> saved.getPath().equals(mt.getTitle()), "saved again");

    MultiTracer again = start(saved + ".hdr");
    short[][] d = again.ovolume[0].im[0].getDataArray();
    assertEquals(0, d[3][4] | d[3][5]);
    assertEquals(1000 * value(3, 3, z), d[3][3]);
    assertEquals(16, again.ovolume[0].myheader[0].bits);

    File full = new File(folder.getRoot(), "full"); // a full disk: every write fails
    Files.createSymbolicLink(new File(full + ".img").toPath(), new File("/dev/full").toPath());
    MultiTracer big = start(analyze(new File(folder.getRoot(), "big"), 8, 128, 64, 2, false));
    fire(big, "File", "Save First Volume As ...");
    choose(full);
    assertTrue(message().contains("could not be written"));
    press("OK");
    assertFalse(new File(full + ".hdr").exists());
  }

  /**
   * Saving a data set of three 16-bit files with glmax below 32768, then of three 8-bit files:
   * the mix is saved scaled to the files' bits and opens again as it showed.
   */
  @Test
  public void savedDataSetOpensAgainAsShown() throws Exception {
    for (int bits : new int[] {16, 8}) {
      File[] f = new File[3];
      for (int i = 0; i < 3; i++) {
        f[i] = new File(analyze(new File(folder.getRoot(), "d" + bits + i), bits, 6, 5, 4, false));
        byte[] h = Files.readAllBytes(f[i].toPath());
        java.nio.ByteBuffer.wrap(h).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(140, 1000 * value(5, 4, 3));
        Files.write(f[i].toPath(), h);
      }
      MultiTracer mt = start();
      fire(mt, "File", "Open First Volume ...");
      choose(f);
      loaded(mt, 0);
      int grey = mt.ovolume[0].im[0].getRGB(4, 3);
      fire(mt, "File", "Save First Volume As ...");
      File saved = new File(folder.getRoot(), "saved" + bits);
      choose(saved);
      waitFor(() -> saved.getPath().equals(mt.getTitle()), "saved");
      MultiTracer again = start(saved + ".hdr");
      assertEquals(0xFFBDBDBD, grey); // 17 / 23 of white
      assertEquals(grey, again.ovolume[0].im[0].getRGB(4, 3));
    }
  }

  /**
   * Reference volumes opened, imported and custom imported onto tiles 2 to 4, then closed; a
   * file shorter than its header says is not opened.
   */
  @Test
  public void opensImportsAndClosesReferenceVolumes() throws Exception {
    File dir = folder.getRoot();
    MultiTracer mt = start(analyze(new File(dir, "a"), 8, 6, 5, 4, false));
    JButton replace = mt.breplace;
    assertFalse(replace.isEnabled());
    fire(mt, "File", "Open Volume Number", "2");
    choose("MINC File Filter", new File(minc(new File(dir, "m.mnc"), 6, 5, 4)));
    loaded(mt, 1);
    fire(mt, "File", "Import Volume Number", "3");
    choose(new File(tiff(new File(dir, "t.tif"), 6, 5, 4)));
    loaded(mt, 2);
    fire(mt, "File", "Custom Import Volume Number", "4");
    choose(new File(dir, "a.img"));
    fillGenericDialog("8-bit", RAW_LAYOUT, new boolean[2]);
    loaded(mt, 3);
    short z = mt.tracker.getPlaneNumber();
    assertEquals(1000 * value(4, 3, z), mt.ovolume[1].im[0].getDataArray()[3][4]);
    for (int k = 2; k < 4; k++) assertEquals(256 * value(4, 3, z), mt.ovolume[k].im[0].getDataArray()[3][4]);
    assertTrue(replace.isEnabled());
    Files.copy(new File(dir, "a.hdr").toPath(), new File(dir, "cut.hdr").toPath());
    Files.write(new File(dir, "cut.img").toPath(), new byte[100]); // 20 bytes short of 4 planes
    fire(mt, "File", "Open Volume Number", "5");
    choose("Analyze File Filter", new File(dir, "cut.hdr"));
    assertTrue(message().contains("could not be read"));
    press("OK");
    assertFalse(mt.ofileisloaded[4]);

    for (String n : new String[] {"2", "3", "4"}) fire(mt, "File", "Close Volume Number", n);
    assertFalse(mt.ofileisloaded[1] || mt.ofileisloaded[2] || mt.ofileisloaded[3]);
    assertFalse(replace.isEnabled());
  }

  /** Save TIFF of Number 1 writes the tile's image as a TIFF that reads back, or says why not. */
  @Test
  public void savesTileAsTiff() throws Exception {
    MultiTracer mt = start(analyze(new File(folder.getRoot(), "a"), 8, 6, 5, 4, false));
    File f = new File(folder.getRoot(), "shot.tif");
    fire(mt, "File", "Save TIFF of Number", "1");
    choose(f);
    BufferedImage back = ImageIO.read(f);
    assertEquals(mt.tracker.getWidth(), back.getWidth());
    assertEquals(mt.tracker.getHeight(), back.getHeight());
    assertEquals(mt.ovolume[0].im[0].getRGB(4, 3), back.getRGB(4, 3));

    fire(mt, "File", "Save TIFF of Number", "1");
    choose(new File(folder.getRoot(), "no/shot.tif")); // a folder that is not there
    assertTrue(message().contains("no/shot.tif"));
    press("OK");
  }
}
