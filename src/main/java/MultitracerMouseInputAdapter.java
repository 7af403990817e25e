import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.MouseInputAdapter;

//============================================================================
//Multitracer mouse input adapter
//============================================================================
//
/**
 * What the drawing modes share: starting, continuing and closing a trace on the drawing canvas,
 * merging an edit stroke into the selected trace, and the Erase Here, Replace Here and Wand clicks.
 * Canvas points are stored in region[] in tile 1's coordinates without scrolling, insets included.
 */
public class MultitracerMouseInputAdapter extends MouseInputAdapter {
 final MultiTracer mt;
 /**
  * Set only for the Polygon mode, whose Alt click closes a trace.
  */
 PolygonKeyAdapter pka;

 /**
  * Called while MultiTracer sets up its fields (the default mode), so nothing of mt is read here.
  */
 public MultitracerMouseInputAdapter(MultiTracer m) {
  mt = m;
 }

 public void setKeyAdapter(PolygonKeyAdapter pka) {
  this.pka = pka;
 }

 //================================================================
 // mouseMoved
 //================================================================
 //
 /**
  * Only when not tracing does the end point follow the cursor and update the ortho views.
  */
 public void mouseMoved(MouseEvent e) {
  if (mt.traceon == false && mt.ofileisloaded[0] == true) {
   mt.setEndX(e.getX()); mt.setEndY(e.getY());
   mt.orthoize();
  }
 }

 /**
  * Begins a trace of the selected structure at the event's point, in the free slot
  * region[regionindex]. The canvas then draws the running line from start to end on every loaded
  * tile.
  */
 public void startTrace(MouseEvent e) {
  int x = e.getX(), y = e.getY();
  mt.traceon = true;
  mt.polygondone = false;
  mt.newimage = false;
  mt.setGenesisX(x); mt.setGenesisY(y);
  mt.setStartX(x); mt.setStartY(y);
  mt.setEndX(x); mt.setEndY(y);
  mt.region[mt.regionindex] = new LabelledPolygon(mt.structureComboBox.getSelectedIndex());
  mt.region[mt.regionindex].addPoint(x, y);
  drawPoint(x, y);
 }

 /**
  * Adds a point to the running trace and draws the segment from the previous point at once, so
  * no segment is lost to coalesced repaints.
  */
 void continueTrace(int x, int y) {
  mt.setStartX(mt.getEndX()); mt.setStartY(mt.getEndY());
  mt.setEndX(x); mt.setEndY(y);
  mt.region[mt.regionindex].addPoint(x, y);
  mt.contoursNeedSaving = true;
  Graphics g = mt.drawingCanvas.getGraphics();
  if (g != null) {
   mt.drawingCanvas.paint(g);
   g.dispose();
  }
 }

 /**
  * Marks a new vertex at (x, y) on the canvas in the selected structure's colour.
  */
 public void drawPoint(int x, int y) {
  Graphics g = mt.drawingCanvas.getGraphics();
  if (g == null) return;
  g.setColor(mt.structureColors[mt.orientation / 2][mt.structureComboBox.getSelectedIndex()]);
  g.fillOval(x - 2, y - 2, 4, 4);
  g.dispose();
 }

 /**
  * Ends the running trace: moves it to tile 1's unscrolled coordinates (from the tile of its first
  * point), then keeps it as a new trace, or in state 2 merges it into the selected trace.
  */
 void closeTrace() {
  int genesisX = mt.getGenesisX(), genesisY = mt.getGenesisY();
  mt.traceon = false;
  mt.setStartX(mt.getEndX()); mt.setStartY(mt.getEndY());
  mt.setEndX(genesisX); mt.setEndY(genesisY);
  int hpos = -mt.scrollPane.getHValue();
  int vpos = -mt.scrollPane.getVValue();
  int colnum = (genesisX - mt.insets.left - hpos) / (1 + mt.tracker.getWidth());
  int rownum = (genesisY - mt.insets.top - vpos) / (1 + mt.tracker.getHeight());
  mt.region[mt.regionindex].translate(-(hpos + colnum * (1 + mt.tracker.getWidth())),
   -(vpos + rownum * (1 + mt.tracker.getHeight())));
  mt.polygondone = true;
  if (mt.tracingState.getState() == MultiTracer.TracingState.TRACE_EDITING) mergeTraces();
  else keepTrace(null);
 }

 /**
  * Keeps region[regionindex] as a finished trace of this plane and selects it; perm is its
  * permanent copy, made from the trace when null. A trace of fewer than 3 points is deleted with a
  * message instead. Both arrays grow by 10 together when full, and a second trace of the same
  * structure on the plane is warned about. True when the trace was kept.
  */
 boolean keepTrace(PermanentPolygon perm) {
  if (mt.region[mt.regionindex].npoints < 3) {
   mt.region[mt.regionindex] = null; mt.newimage = true;
   new Thread(new MultiTracer.RunnableErrorMessage("Your trace was deleted because it had less than 3 points.")).start();
   return false;
  }
  mt.selectedregionindex = mt.regionindex;
  mt.regionindex++;
  if (mt.regionindex == mt.permregion.length) {
   PermanentPolygon[] newptp = new PermanentPolygon[mt.permregion.length + 10];
   LabelledPolygon[] newlp = new LabelledPolygon[mt.permregion.length + 10];
   for (short i = 0; i < mt.regionindex; i++) {
    newptp[i] = mt.permregion[i]; newlp[i] = mt.region[i];
   }
   mt.permregion = newptp; mt.region = newlp;
  }
  int curr_traceid = mt.region[mt.regionindex - 1].getIndex();
  boolean multiple_traces_region_already_exists = false;
  for (short i = 0; i < mt.regionindex - 1; i++) {
   if (mt.region[i] != null && mt.region[i].getIndex() == curr_traceid) {
    multiple_traces_region_already_exists = true; break;
   }
  }
  if (multiple_traces_region_already_exists && mt.warnAboutMultipleTraces)
   showWarning();
  mt.repaint(); mt.newimage = true;
  mt.permregion[mt.regionindex - 1] = (perm != null) ? perm : new PermanentPolygon(mt.region[mt.regionindex - 1],
   mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top);
  return true;
 }

 /**
  * Edit Trace: the stroke in region[regionindex] replaces the part of the selected trace between
  * its vertices nearest to the stroke's first and last points. Of the two ways round the trace
  * between those vertices, the one with fewer vertices is replaced, the stroke reversed when it
  * runs against the trace. The selected trace keeps its place, index and start where it can; its
  * permanent copy is renewed and the stroke's slot cleared.
  */
 public void mergeTraces() {
  LabelledPolygon stroke = mt.region[mt.regionindex];
  mt.region[mt.regionindex] = null;
  short sel = mt.selectedregionindex;
  if (stroke != null && sel >= 0 && sel < mt.regionindex && mt.region[sel] != null && mt.region[sel].npoints > 0) {
   LabelledPolygon old = mt.region[sel];
   int n = old.npoints, m = stroke.npoints;
   int first = DeletePoint.nearestVertex(old, new Point(stroke.xpoints[0], stroke.ypoints[0]));
   int last = DeletePoint.nearestVertex(old, new Point(stroke.xpoints[m - 1], stroke.ypoints[m - 1]));
   boolean forward = (last - first + n) % n <= (first - last + n) % n;
   // The replaced vertices run forward from 'from' to 'to'; the stroke goes in at 'from'.
   int from = forward ? first : last, to = forward ? last : first;
   LabelledPolygon merged = new LabelledPolygon(old.getIndex());
   for (int k = 0; k < n; k++) {
    if ((k - from + n) % n > (to - from + n) % n) merged.addPoint(old.xpoints[k], old.ypoints[k]);
    else if (k == from) {
     for (int s = 0; s < m; s++) {
      int j = forward ? s : m - 1 - s;
      merged.addPoint(stroke.xpoints[j], stroke.ypoints[j]);
     }
    }
   }
   mt.region[sel] = merged;
   mt.permregion[sel] = new PermanentPolygon(merged, mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top);
   mt.contoursNeedSaving = true;
  }
  mt.newimage = true;
  mt.repaint();
 }

 /**
  * The click's place on the tile grid, as listPoint reads it: {tile column, tile row, x, y, voxel
  * column, voxel row}, x and y in tile 1's unscrolled canvas coordinates (those of region[]), the
  * voxel unflipped. Null in the insets, off the grid or on a tile with no volume.
  */
 private int[] locate(MouseEvent e) {
  int cx = e.getX() - mt.insets.left + mt.scrollPane.getHValue();
  int cy = e.getY() - mt.insets.top + mt.scrollPane.getVValue();
  if (cx < 0 || cy < 0) return null;
  int column = cx / (1 + mt.tracker.getWidth()), row = cy / (1 + mt.tracker.getHeight());
  if (column > 3 || row > 3 || !mt.ofileisloaded[4 * row + column]) return null;
  cx %= 1 + mt.tracker.getWidth(); cy %= 1 + mt.tracker.getHeight();
  int vx = (int) ((mt.tracker.boundsx[0] == 0 ? cx : mt.tracker.boundsx[0] - cx - 1) / mt.tracker.scale_x);
  int vy = (int) ((mt.tracker.boundsy[0] == 0 ? cy : mt.tracker.boundsy[0] - cy - 1) / mt.tracker.scale_y);
  return new int[] {column, row, cx + mt.insets.left, cy + mt.insets.top, vx, vy};
 }

 /**
  * The voxels of this plane (unflipped, [row][column]) inside the traces that hold the clicked
  * point, outlines included as the Edit menu's clearing takes them; null when no trace does.
  */
 private boolean[][] insideTracesAt(int x, int y) {
  int w = mt.tracker.x_dim, h = mt.tracker.y_dim;
  BufferedImage tempImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
  Graphics2D g2db = tempImage.createGraphics();
  g2db.setColor(Color.white);
  g2db.fillRect(0, 0, w, h);
  g2db.setColor(Color.black);
  PositionTracker voxels = new PositionTracker(mt.ovolume[0].myheader[0], 0, mt.orientation, false, false, false, 1.0, null);
  boolean[][] inside = null;
  for (short ir = 0; ir < mt.regionindex; ir++) {
   if (mt.region[ir] == null || mt.permregion[ir] == null || !mt.region[ir].contains(x, y)) continue;
   LabelledPolygon ipoly = mt.permregion[ir].getLabelledPolygon(voxels, 0, 0);
   if (ipoly == null || ipoly.npoints == 0) continue;
   if (inside == null) inside = new boolean[h][w];
   int i = 1;
   for (; i < ipoly.npoints; i++)
    g2db.drawLine(ipoly.xpoints[i - 1], ipoly.ypoints[i - 1], ipoly.xpoints[i], ipoly.ypoints[i]);
   g2db.drawLine(ipoly.xpoints[i - 1], ipoly.ypoints[i - 1], ipoly.xpoints[0], ipoly.ypoints[0]);
   for (int r = 0; r < h; r++)
    for (int c = 0; c < w; c++)
     if (ipoly.contains(c, r)) inside[r][c] = true;
  }
  g2db.dispose();
  if (inside == null) return null;
  int[] pixels = new int[w * h];
  tempImage.getRaster().getDataElements(0, 0, w, h, pixels);
  for (int r = 0; r < h; r++)
   for (int c = 0; c < w; c++)
    if (pixels[r * w + c] == -16777216) inside[r][c] = true;
  return inside;
 }

 /**
  * The clicks of states 3, 4 and 5: Erase Here, Replace Here, Wand.
  */
 void applyTool(MouseEvent e) {
  switch (mt.tracingState.getState()) {
   case MultiTracer.TracingState.ERASING: doErase(e); break;
   case MultiTracer.TracingState.REPLACING: doReplace(e); break;
   case MultiTracer.TracingState.WANDING: doWand(e); break;
   default: break;
  }
 }

 /**
  * Erase Here: blanks the first volume's plane inside the traces that hold the clicked point. The
  * zeros reach the volume through out() when the plane changes.
  */
 public void doErase(MouseEvent e) {
  int[] at = locate(e);
  if (at == null) return;
  boolean[][] inside = insideTracesAt(at[2], at[3]);
  if (inside == null) return;
  short[][] z1 = mt.ovolume[0].im[0].getDataArray();
  for (int r = 0; r < inside.length; r++)
   for (int c = 0; c < inside[r].length; c++)
    if (inside[r][c]) z1[r][c] = 0;
  mt.ovolume[0].im[0].generateDisplayImage();
  mt.newimage = true;
  mt.repaint();
 }

 /**
  * Replace Here: inside the traces that hold the clicked point, the first volume's zeroed voxels
  * take the values of the clicked tile's volume. The plane's erasures are written out first and
  * the plane is reloaded after, so only the traces' inside changes.
  */
 public void doReplace(MouseEvent e) {
  int[] at = locate(e);
  if (at == null) return;
  int tile = 4 * at[1] + at[0];
  if (tile == 0) return;
  boolean[][] inside = insideTracesAt(at[2], at[3]);
  if (inside == null) return;
  DataVolumes first = mt.ovolume[0];
  first.out();
  // outsub restores where the displayed plane is nonzero: mark the inside of the traces only.
  short[][] z1 = first.im[0].getDataArray();
  for (int r = 0; r < inside.length; r++)
   for (int c = 0; c < inside[r].length; c++)
    z1[r][c] = (short) (inside[r][c] ? 1 : 0);
  first.outsub(mt.ovolume[tile]);
  first.in(0);
  mt.newimage = true;
  mt.repaint();
 }

 /**
  * Wand: outlines the region of the clicked tile's volume around the clicked voxel whose values lie
  * within the wand range, trained on that voxel, as a new trace of the selected structure. The
  * Wand Control sliders show the range and re-grow that trace when moved.
  */
 public void doWand(MouseEvent e) {
  int[] at = locate(e);
  if (at == null || mt.wandFrame == null) return;
  DataVolumes v = mt.ovolume[4 * at[1] + at[0]];
  short column = (short) at[4], row = (short) at[5];
  // No slider change may re-grow the previous wand trace while the new range is set.
  mt.wandFrame.clickDisable();
  v.resetWand();
  v.trainWand(row, column);
  mt.wandFrame.setSliderMaximum(v.getMax());
  mt.wandFrame.setWandMinimum(v.getWandMin());
  mt.wandFrame.setWandMaximum(v.getWandMax());
  int selected = mt.structureComboBox.getSelectedIndex();
  PermanentPolygon newPoly = v.getPermanentPolygonAt(row, column, selected);
  if (newPoly == null) return;
  mt.region[mt.regionindex] = newPoly.getLabelledPolygon(mt.restrictDisplay, selected, mt.tracker.getPlaneNumber(),
   mt.tracker, mt.insets.left, mt.insets.top);
  if (mt.region[mt.regionindex] == null) return;
  if (keepTrace(newPoly)) {
   mt.contoursNeedSaving = true;
   mt.wandFrame.setClickAttributes(at[0], at[1], column, row);
  }
 }

 /**
  * The "more than one trace for this structure on this plane" message, shown on its own thread,
  * with its "Don't show this message again" box.
  */
 public void showWarning() {
  JPanel multipleTracesPanel = new JPanel();
  multipleTracesPanel.setLayout(new GridLayout(2, 1));
  JLabel multipleTracesMessage = new JLabel("You now have more than one trace for this structure on this plane");
  JCheckBox multipleTracesAgree = new JCheckBox("Don't show this message again");
  multipleTracesAgree.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent e) {
    mt.warnAboutMultipleTraces = !((JCheckBox) e.getSource()).isSelected();
   }
  });
  multipleTracesPanel.add(multipleTracesMessage);
  multipleTracesPanel.add(multipleTracesAgree);
  new Thread(new MultiTracer.RunnableErrorMessage(multipleTracesPanel)).start();
 }
}
//============================================================================
//Multitracer mouse input adapter
//End of class
//============================================================================
