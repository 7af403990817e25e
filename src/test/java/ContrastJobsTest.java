/*
 * Checks the intensity controls of a volume, its ScalingPanel and the shared master panel, and the
 * ContrastFrame that mixes the files of a data set into the volume shown. Volumes are 6 x 5 x 4
 * 8-bit Analyze files in a TemporaryFolder, and each test starts its own tracer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Image Intensity window and the Contrast window of a data set. */
public class ContrastJobsTest extends TracerFixture {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @After
  public void tearDown() throws Exception {
    closeAll();
  }

  static int shown(MultiTracer mt) {
    // Data values are 256 times the file value, so the test value 17 reads as 4352 from one file
    // at weight 1.
    return mt.ovolume[0].im[0].getDataArray()[3][4]; // voxel (4, 3) of plane 2, test value 17
  }

  static int grey(MultiTracer mt, int column, int row) {
    return mt.ovolume[0].im[0].getRGB(column, row) & 0xFF;
  }

  /** Black level, scale field and slider, Use Master, Add All, Remove All. */
  @Test
  public void setsIntensity() throws Exception {
    File dir = folder.getRoot();
    MultiTracer mt = start(analyze(new File(dir, "a"), 8, 6, 5, 4, false), analyze(new File(dir, "b"), 8, 6, 5, 4, false));
    ScalingPanel p = mt.ovolume[0].scalingPanel, master = mt.masterScalingPanel;
    // An offset of 256 x 10 makes file value 10 black; voxel (0, 0) holds 7, below it, and shows
    // 0.
    type(p.contrastness, "" + 256 * 10);
    assertEquals(0, grey(mt, 0, 0)); // 7 is below 10
    type(p.brightness, "2");
    // Offset first, then scale: (17 - 10) x 2 = 14.
    assertEquals((17 - 10) * 2, grey(mt, 4, 3));
    // Slider 150 becomes scale 1.5 once the slider is let go, and the field shows it.
    edt(() -> p.intensityslider.setValue(150));
    edt(() -> p.mouseReleased(null)); // letting go of the slider
    assertEquals(1.5, mt.ovolume[0].getScale(), 0);
    assertEquals("1.5", p.brightness.getText());

    click(p.jCheckBox);
    assertTrue(master.contrastness.isEnabled() && !p.contrastness.isEnabled());
    type(master.brightness, "3");
    assertEquals(3, mt.ovolume[0].getScale(), 0);
    // The master sets only the volumes it manages, and b was not yet among them.
    assertTrue(mt.ovolume[1].getScale() != 3);
    type(master.contrastness, "0");
    type(mt.ovolume[1].scalingPanel.contrastness, "100");
    // Add All enrols b, ticks its box and gives it the master's scale 3 and offset 0, overriding
    // the 100 typed into its own panel.
    click(master.jbutton1);
    assertTrue(mt.ovolume[1].scalingPanel.jCheckBox.isSelected());
    assertEquals(3, mt.ovolume[1].getScale(), 0);
    assertEquals(0, mt.ovolume[1].getContrastOffset());
    click(master.jbutton2);
    assertTrue(master.dataVolumesToManage.isEmpty() && !master.brightness.isEnabled());
    assertTrue(p.brightness.isEnabled());
  }

  /** Opens 14 8-bit files at once; file i holds (1 + i % 4) times the test voxel. */
  ContrastFrame dataSet(MultiTracer mt) throws Exception {
    File[] f = new File[14];
    // Factors run 1, 2, 3, 4 and repeat, so the 14 files sum to 33 test voxels.
    for (int i = 0; i < 14; i++) f[i] = new File(analyze(new File(folder.getRoot(), "f" + i), 8, 6, 5, 4, false, 1 + i % 4));
    fire(mt, "File", "Open First Volume ...");
    choose(f);
    loaded(mt, 0);
    return mt.ovolume[0].contrastFrame;
  }

  static void button(ContrastFrame cf, String text) throws Exception {
    click((AbstractButton) holds(cf, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())));
  }

  /** The Define items, - and +, and a table edit with Apply change the mix shown. */
  @Test
  public void definesContrasts() throws Exception {
    MultiTracer mt = start();
    ContrastFrame cf = dataSet(mt);
    assertEquals(256 * 17 * 33 / 14, shown(mt)); // the mean at first
    fire(cf, "Define", "First image only");
    assertEquals(256 * 17, shown(mt));
    button(cf, "+");
    assertEquals(256 * 17 * 2, shown(mt));
    button(cf, "-");
    fire(cf, "Define", "Invert current contrasts");
    assertEquals(0, shown(mt));
    fire(cf, "Define", "Function project default"); // files 11..13 less files 4..6
    // Files 11 to 13 hold factors 4, 1, 2, sum 7, and files 4 to 6 hold 1, 2, 3, sum 6.
    assertEquals(256 * 17 * (7 - 6), shown(mt));
    fire(cf, "Define", "Mean of images");
    assertEquals(256 * 17 * 33 / 14, shown(mt));
    JTable t = cf.jtable;
    edt(() -> {
      t.editCellAt(1, 1);
      ((JTextField) t.getEditorComponent()).setText("0.5");
      t.getCellEditor().stopCellEditing();
    });
    button(cf, "Apply");
    assertEquals(0.5, cf.mycontrasts[1], 0);
    assertEquals(256 * 17 * (33 - 2 + 14) / 14, shown(mt)); // file 1 (factor 2) at 0.5 instead of 1 / 14
  }

  /** Save (or why not) and Load Contrast File; the graph window follows the cursor. */
  @Test
  public void savesLoadsAndGraphs() throws Exception {
    MultiTracer mt = start();
    ContrastFrame cf = dataSet(mt);
    fire(cf, "Define", "First image only");
    File saved = new File(folder.getRoot(), "c.txt");
    fire(cf, "File", "Save Contrast File...");
    choose(saved);
    // First image only saves weight 1 for file 0 and 0 for file 1, one number per line.
    assertEquals(Arrays.asList("1.0", "0.0"), Files.readAllLines(saved.toPath()).subList(0, 2));
    fire(cf, "File", "Save Contrast File...");
    choose(new File(folder.getRoot(), "no/c.txt")); // a folder that is not there
    assertTrue(message().contains("no/c.txt"));
    press("OK");

    File load = folder.newFile("load.txt");
    // Weights 0 and 0.25, the second in exponent form; only file 1, factor 2, counts: 4352 x 2 / 4
    // = 2176.
    Files.write(load.toPath(), "0\n2.5e-1\n".getBytes());
    fire(cf, "File", "Load Contrast File...");
    choose(load);
    assertEquals(0.25, cf.mycontrasts[1], 0);
    assertEquals(256 * 17 * 2 / 4, shown(mt));

    // Moving to voxel (4, 3) labels the graph window with the point and the shown plane 2.
    move(mt, 4, 3);
    Label l = (Label) holds(mt.ovolume[0].graphFrame, c -> c instanceof Label);
    assertEquals("1: (4, 3, 2)", l.getText());
    assertFalse(cf.graphFrame == null);
  }
}
