/*
 * Exercises the Edit menu of a running MultiTracer on a 32 x 32 x 4 volume. Each test draws
 * rectangular traces with trace, runs a menu path with fire, and then reads voxels of the first
 * volume back after moving to their plane. The clearing jobs are checked by voxels turning zero
 * inside or outside the traces while others stay nonzero. The trace jobs are checked through the
 * display text of region and the plane recorded in permregion. Jobs that clear across planes ask a
 * question first, which fireAndConfirm answers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import org.junit.Test;

/**
 * Edit menu jobs through the real MultiTracer on a 32 x 32 x 4 volume with freehand traces: the
 * image clearing jobs and Revert, then the trace jobs (Reverse, Cut / Copy / Paste, Refresh
 * Display, Select All).
 */
public class EditMenuJobsTest extends ContourFixture {

  /** The first volume's voxel as the plane z now shows it (going to that plane). */
  int at(int x, int y, int z) throws Exception {
    // Going to plane z comes first because getDataArray gives a single 2-D plane, the one now
    // shown; without it the read would come from whichever plane was last displayed.
    plane(mt, z);
    // The array is indexed row first, so y comes before x.
    return mt.ovolume[0].im[0].getDataArray()[y][x];
  }

  /**
   * Used for the jobs that ask before acting: after the menu item fires, the Yes button of the
   * question is pressed.
   */
  void fireAndConfirm(String... path) throws Exception {
    fire(mt, path);
    press("Yes");
  }

  @Test
  public void clearWithinLastTraceBlanksItAndRevertBringsItBack() throws Exception {
    // The voxel inside is recorded before any edit, so Revert can later be checked against its
    // original value.
    int outside = at(20, 20, 0), inside = at(10, 10, 0);
    trace(mt, 5, 5, 15, 15);
    fire(mt, "Edit", "Clear Within Last Trace");
    assertEquals(0, at(10, 10, 0));
    // (5, 15) is a corner of the trace, so the clearing takes in the outline as well as the
    // interior.
    assertEquals(0, at(5, 15, 0));
    assertEquals(outside, at(20, 20, 0));
    fire(mt, "Edit", "Revert Edited Image");
    assertEquals(inside, at(10, 10, 0));
  }

  @Test
  public void clearWithinAllTracesOnThisPlaneThenOnAllPlanes() throws Exception {
    trace(mt, 5, 5, 10, 10);
    trace(mt, 20, 20, 25, 25);
    plane(mt, 1);
    trace(mt, 5, 5, 10, 10);
    plane(mt, 0);
    fire(mt, "Edit", "Clear Within All Traces", "On Current Plane");
    // Summing the two reads checks that both plane-0 traces were cleared by one call, while plane
    // 1 keeps its data under its own trace.
    assertEquals(0, at(7, 7, 0) + at(22, 22, 0));
    assertNotEquals(0, at(7, 7, 1));
    fireAndConfirm("Edit", "Clear Within All Traces", "On All Planes");
    assertEquals(0, at(7, 7, 1));
    // A nonzero product means two things: plane 2, which has no trace, kept its value, and (15,
    // 15) on plane 1, outside that plane's 5..10 trace, kept its value too.
    assertNotEquals(0, at(7, 7, 2) * at(15, 15, 1));
  }

  @Test
  public void clearOutsideAllTracesOnThisPlaneThenOnAllPlanes() throws Exception {
    trace(mt, 5, 5, 10, 10);
    fire(mt, "Edit", "Clear Outside All Traces", "On Current Plane");
    assertEquals(0, at(2, 2, 0) + at(20, 20, 0));
    assertNotEquals(0, at(7, 7, 0) * at(7, 7, 1));
    assertNotEquals(0, at(10, 10, 0) * at(5, 5, 0)); // the outline stays, as Clear Within clears it
    // (11, 10) and (10, 11) lie one voxel past the 5..10 outline, so they are cleared.
    assertEquals(0, at(11, 10, 0) + at(10, 11, 0));
    plane(mt, 1);
    trace(mt, 20, 20, 25, 25);
    fireAndConfirm("Edit", "Clear Outside All Traces", "On All Planes");
    assertEquals(0, at(7, 7, 1) + at(2, 2, 1));
    // (7, 7) on plane 0 survives because it lies inside plane 0's own trace.
    assertNotEquals(0, at(22, 22, 1) * at(7, 7, 0) * at(25, 25, 1));
  }

  @Test
  public void theThreeClearSlices() throws Exception {
    plane(mt, 1);
    fireAndConfirm("Edit", "Clear Slices", "From Start to Here");
    // The orthogonal view is read without visiting planes, which shows that the job updates it as
    // well.
    short[][] ortho = mt.ovolume[0].im[1].getDataArray(); // rows z, columns x, no click on the canvas before
    assertEquals(0, ortho[0][9] + ortho[1][9]);
    assertNotEquals(0, ortho[2][9]);
    assertEquals(0, at(9, 9, 0) + at(9, 9, 1));
    assertNotEquals(0, at(9, 9, 2));
    plane(mt, 3);
    // On plane 3 of 0..3 the nearest edge is the end, so only plane 3 is cleared and plane 2 keeps
    // its data.
    fireAndConfirm("Edit", "Clear Slices", "From Here to Closest Edge");
    assertEquals(0, at(9, 9, 3));
    assertNotEquals(0, at(9, 9, 2));
    // The read just above left plane 2 current, so clearing to the end now takes planes 2 and 3.
    fireAndConfirm("Edit", "Clear Slices", "From Here to End");
    assertEquals(0, at(9, 9, 2));
  }

  @Test
  public void reverseTraceOrderOfTheEditedTrace() throws Exception {
    trace(mt, 5, 5, 15, 15);
    click(mt.bedittrace);
    fire(mt, "Edit", "Reverse Trace Order");
    // The trace from (5, 5) to (15, 15) shows at 30..40, the volume's voxels shifted by 25 display
    // pixels. Reversing lists its four corners last to first.
    assertEquals("30,40 40,40 40,30 30,30", text(mt.region[0]));
    assertTrue(mt.contoursNeedSaving);
  }

  @Test
  public void cutCopyAndPasteTrace() throws Exception {
    trace(mt, 5, 5, 15, 15);
    click(mt.bedittrace);
    fire(mt, "Edit", "Copy Trace");
    plane(mt, 1);
    fire(mt, "Edit", "Paste Trace");
    // Paste adds a second trace on plane 1 with the same display points as the copied one.
    assertEquals(2, mt.regionindex);
    assertEquals(1, mt.permregion[1].getPlane());
    assertEquals("30,30 40,30 40,40 30,40", text(mt.region[1]));
    plane(mt, 0);
    click(mt.bedittrace);
    fire(mt, "Edit", "Cut Trace");
    assertEquals(1, mt.regionindex);
    // After the cut, the pasted plane-1 trace sits in slot 0, as its plane shows.
    assertEquals(1, mt.permregion[0].getPlane());
    plane(mt, 2);
    // The cut trace can still be pasted, here onto plane 2.
    fire(mt, "Edit", "Paste Trace");
    assertEquals(2, mt.permregion[1].getPlane());
  }

  @Test
  public void refreshDisplayPutsTheOrthogonalViewsBesideTheMainWindow() throws Exception {
    // The view is moved away first, so the test sees Refresh Display put it back.
    edt(() -> mt.ortho2.setLocation(0, 0));
    fire(mt, "Edit", "Refresh Display");
    Rectangle main = mt.getBounds();
    // The view sits one pixel to the right of the main window, with its top edge aligned to the
    // window's top.
    assertEquals(main.x + main.width + 1, mt.ortho2.getX());
    assertEquals(main.y, mt.ortho2.getY());
  }

  @Test
  public void selectAllTracesTheWholePlane() throws Exception {
    // Select All makes a single trace around the whole 32 x 32 plane, with corners 25 and 25 + 31
    // = 56.
    fire(mt, "Edit", "Select All");
    assertEquals(1, mt.regionindex);
    assertEquals("25,25 56,25 56,56 25,56", text(mt.region[0]));
    assertEquals(0, mt.permregion[0].getPlane());
  }
}
