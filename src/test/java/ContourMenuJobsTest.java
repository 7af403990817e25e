/*
 * Drives the Contours menu, and one Orient item, through the real MultiTracer, checking selection
 * fields, the structure combo box, or single pixels of a fresh paint from shot(). With default
 * colours a trace paints red, so red or not at a voxel on a trace side shows what was drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.text.DateFormat;
import java.util.Date;
import org.junit.Test;

/**
 * Contours menu jobs through the real MultiTracer on a 32 x 32 x 4 volume with freehand traces:
 * contour selection and date, structures and the structure list, colours, trace styles, and what
 * the canvas shows of the traces.
 */
public class ContourMenuJobsTest extends ContourFixture {

  @Test
  public void nextAndPreviousContourGoRoundTheTracesOfThePlane() throws Exception {
    addStructure(mt, "alpha");
    trace(mt, 5, 5, 10, 10);
    edt(() -> mt.structureComboBox.setSelectedIndex(0));
    trace(mt, 12, 12, 16, 16);
    trace(mt, 20, 20, 25, 25);
    // Trace 0 is alpha's, 1 and 2 the first structure's; from the last trace drawn, Next wraps 2
    // to 0 then goes to 1, and Previous returns to 0 and wraps to 2.
    int[] expected = {0, 1, 0, 2};
    String[] item = {"Select Next Contour", "Select Next Contour", "Select Previous Contour", "Select Previous Contour"};
    for (int i = 0; i < 4; i++) {
      fire(mt, "Contours", item[i]);
      assertEquals(item[i], expected[i], mt.selectedregionindex);
      // The combo box follows the selected trace: item 1, alpha, for trace 0, item 0 otherwise.
      assertEquals(expected[i] == 0 ? 1 : 0, mt.structureComboBox.getSelectedIndex());
    }
  }

  @Test
  public void showContourDateTellsWhenTheSelectedTraceWasCompleted() throws Exception {
    fire(mt, "Contours", "Show Contour Date");
    assertEquals("No contour is currently selected", message());
    press("OK");
    trace(mt, 5, 5, 10, 10);
    Date d = new Date(mt.permregion[0].getCreationTimeMillis());
    fire(mt, "Contours", "Show Contour Date");
    // The time comes from the trace's creation millis, in the default locale's date and time
    // formats.
    assertEquals("This contour was completed " + DateFormat.getDateInstance().format(d) + " at "
      + DateFormat.getTimeInstance().format(d), message());
    press("OK");
  }

  @Test
  public void structuresAreAddedAndChosenInTheListOrWithNextStructure() throws Exception {
    addStructure(mt, "alpha");
    assertEquals("alpha", mt.structureComboBox.getSelectedItem());
    trace(mt, 5, 5, 10, 10);
    edt(() -> mt.structureComboBox.setSelectedIndex(0));
    trace(mt, 12, 12, 16, 16);
    edt(() -> mt.structureComboBox.setSelectedIndex(1));
    // Choosing alpha in the list selects its trace, 0; Next Structure then picks item 0 and its
    // trace, 1.
    assertEquals(0, mt.selectedregionindex);
    fire(mt, "Contours", "Next Structure");
    assertEquals(0, mt.structureComboBox.getSelectedIndex());
    assertEquals(1, mt.selectedregionindex);
    // A name already in the list is refused and the list stays at two.
    addStructure(mt, "alpha");
    assertEquals("The new structure name you specified was not useable", message());
    press("OK");
    assertEquals(2, mt.structureComboBox.getItemCount());
  }

  @Test
  public void structureAndEditingColoursPaintTheTraces() throws Exception {
    trace(mt, 5, 5, 15, 15);
    fire(mt, "Contours", "Set Structure Color");
    pickColor(Color.blue);
    // Voxel (10, 5) lies on the top side of the trace.
    assertEquals(Color.blue, at(shot(mt), 10, 5));
    fire(mt, "Contours", "Set Editing Color");
    pickColor(Color.magenta);
    click(mt.bedittrace);
    assertEquals(Color.magenta, at(shot(mt), 10, 5));
  }

  @Test
  public void traceStylesDrawClosedOpenOrPointsAndVerticesInPolygonMode() throws Exception {
    trace(mt, 5, 5, 15, 15);
    // Voxel (5, 10) lies on the left side, from the last point back to the first; Open drops it,
    // and Points keeps only corners such as (15, 5).
    fire(mt, "Contours", "Style", "Closed");
    BufferedImage img = shot(mt);
    assertEquals(Color.red, at(img, 5, 10)); // the closing side
    fire(mt, "Contours", "Style", "Open");
    img = shot(mt);
    assertNotEquals(Color.red, at(img, 5, 10));
    assertEquals(Color.red, at(img, 10, 5));
    fire(mt, "Contours", "Style", "Points");
    img = shot(mt);
    assertNotEquals(Color.red, at(img, 10, 5));
    assertEquals(Color.red, at(img, 15, 5));
    // Vertices is disabled in freehand mode and needs Polygon mode, where the dot at vertex (5, 5)
    // reaches (4, 4).
    assertFalse(item(mt.getMenuBar(), "Contours", "Style", "Vertices").isEnabled());
    fire(mt, "Contours", "Select Drawing Mode", "Polygon");
    fire(mt, "Contours", "Style", "Vertices");
    img = shot(mt);
    assertEquals(Color.red, at(img, 10, 5));
    assertEquals(Color.red, at(img, 4, 4)); // the dot on a vertex
    assertNotEquals(Color.red, at(img, 5, 10));
  }

  @Test
  public void showSelectedStructureOnlyHidesTheOtherStructures() throws Exception {
    addStructure(mt, "alpha");
    trace(mt, 5, 5, 10, 10);
    edt(() -> mt.structureComboBox.setSelectedIndex(0));
    trace(mt, 12, 12, 16, 16);
    fire(mt, "Contours", "Show Selected Structure Only");
    // Showing the first structure only takes alpha's trace out of region, so (7, 5) on its top
    // side is no longer red.
    assertNull(mt.region[0]);
    assertNotEquals(Color.red, at(shot(mt), 7, 5));
    edt(() -> mt.structureComboBox.setSelectedIndex(1));
    assertNotNull(mt.region[0]);
    assertNull(mt.region[1]);
    fire(mt, "Contours", "Show Selected Structure Only");
    assertNotNull(mt.region[1]);
  }

  @Test
  public void showOriginOfTheEditedTrace() throws Exception {
    trace(mt, 5, 5, 15, 15);
    fire(mt, "Contours", "Set Structure Color");
    pickColor(Color.blue);
    click(mt.bedittrace);
    // (2, 5) is three voxels left of the first point (5, 5), off the trace, until the origin
    // circle is drawn.
    assertNotEquals(Color.red, at(shot(mt), 2, 5));
    fire(mt, "Contours", "Show Origin of Selected Trace");
    assertEquals(Color.red, at(shot(mt), 2, 5)); // the circle round the first point
  }

  @Test
  public void orthogonalTracesShowWhereTracesOfTheOtherViewsCrossThePlane() throws Exception {
    trace(mt, 5, 5, 15, 15);
    // Display z is now file y, so plane 10 is y = 10, crossed by the side x = 15 of the trace
    // drawn on file plane z = 0.
    fire(mt, "Orient", "Display x y z = File x z y");
    plane(mt, 10);
    assertTrue(mt.showOrthogonalTracesMenuItem.getState());
    BufferedImage img = shot(mt);
    assertEquals(Color.red, at(img, 15, 0)); // the side x = 15 crosses plane y = 10 at z = 0
    fire(mt, "Contours", "Show Orthogonal Traces");
    img = shot(mt);
    assertNotEquals(Color.red, at(img, 15, 0));
  }
}
