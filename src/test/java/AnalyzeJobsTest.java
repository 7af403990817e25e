import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import org.junit.Test;

/**
 * Analyze menu jobs through the real MultiTracer: the structure "alpha" traced freehand as a 10 x
 * 10 voxel square (1 x 1 mm in plane) on planes 0 to 2 of a 32 x 32 x 4 volume, 2 mm apart.
 */
public class AnalyzeJobsTest extends ContourFixture {

  void traceAlpha(int... planes) throws Exception {
    addStructure(mt, "alpha");
    for (int p : planes) {
      plane(mt, p);
      trace(mt, 5, 5, 15, 15);
    }
  }

  /** The row of the structure in the Measurements window, once its numbers have come. */
  String row(String name) throws Exception {
    waitFor(() -> mt.tableFrame.isShowing() && mt.dataModel != null, "the Measurements window shows");
    int r = 0;
    while (!mt.dataModel.getValueAt(r, 0).equals(name)) r++;
    int row = r;
    waitFor(() -> !mt.dataModel.getValueAt(row, 1).equals(0.0), "the numbers come");
    Thread.sleep(200);
    StringBuilder s = new StringBuilder(name);
    for (int c = 1; c < 10; c++) s.append(" ").append(mt.dataModel.getValueAt(row, c));
    return s.toString();
  }

  @Test
  public void checkStructureIntegrityReportsAGapInThePlanes() throws Exception {
    traceAlpha(0, 2);
    fire(mt, "Analyze", "Check Structure Integrity");
    assertEquals("The structure\nalpha\nis missing on plane 1", message());
    press("OK");
    addStructure(mt, "beta");
    fire(mt, "Analyze", "Check Structure Integrity");
    assertEquals("The structure\nbeta\nhas not been traced on any plane", message());
    press("OK");
    edt(() -> mt.structureComboBox.setSelectedIndex(1));
    plane(mt, 1);
    trace(mt, 5, 5, 15, 15);
    fire(mt, "Analyze", "Check Structure Integrity");
    assertEquals("Integrity confirmed.\nThe structure\nalpha\nhas been traced on a contiguous block of planes", message());
    press("OK");
  }

  @Test
  public void analyzeContoursShowsTheVolumesOfTheTracedStructures() throws Exception {
    traceAlpha(0, 1, 2);
    fire(mt, "Analyze", "Analyze Contours");
    // classic: 3 x 100 mm2 x 2 mm; trapezoid and frustum: 2 slabs of 100 mm2 x 2 mm
    assertEquals("alpha 600.0 400.0 400.0 5.0 5.0 0.0 15.0 15.0 4.0", row("alpha"));
    assertEquals(4, mt.dataModel.getRowCount());
  }

  @Test
  public void analyze2DContoursShowsAreaAndLengthsOnThisPlaneAndCopyTakesTheTable() throws Exception {
    traceAlpha(0, 1);
    plane(mt, 1);
    fire(mt, "Analyze", "Analyze 2D Contours on This Plane");
    assertEquals("alpha 100.0 30.0 40.0 5.0 5.0 2.0 15.0 15.0 2.0", row("alpha"));
    fire(mt.tableFrame, "Edit", "Copy");
    String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    String nl = System.lineSeparator();
    assertEquals("Structure\tArea\tOpen Length\tClosed Length\tX Min\tY MIn\tZ Min\tX Max\tY Max\tZ Max" + nl
      + TEMP1 + "\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0\t0.0" + nl
      + "alpha\t100.0\t30.0\t40.0\t5.0\t5.0\t2.0\t15.0\t15.0\t2.0" + nl, copied);
  }
}
