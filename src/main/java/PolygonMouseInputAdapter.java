/*
 * Turns mouse events on the drawing canvas into polygon tracing. Without Alt, a click is routed by
 * mt.tracingState: in TRACING or TRACE_EDITING with edit mode "No choice" it starts a trace or
 * appends a vertex to mt.region[mt.regionindex]. Other states erase, replace or wand, and other
 * edit modes go to checkForEditingPoints. An Alt-click closes the open trace and shifts it to
 * tile-relative coordinates. It then either files the trace as a new region with a
 * PermanentPolygon copy, drops it if it has under three vertices, or merges it in TRACE_EDITING.
 * Drags in "Move point" mode reuse one MovePoint until mouseReleased clears its moving flag.
 */
import java.awt.Graphics;
import java.awt.event.MouseEvent;

//============================================================================
//Polygon mouse input adapter
//============================================================================
//
public class PolygonMouseInputAdapter extends MultitracerMouseInputAdapter {
 /**
  * Scratch coordinates: the end and genesis values are reloaded from mt each time they are used,
  * so between events the trace's state lives in mt, not here.
  */
 private int aStartX, aStartY, aEndX, aEndY, aGenesisX, aGenesisY;
 /**
  * Kept across drag events so that one press, drag and release moves a single point; mouseDragged
  * replaces it only when its moving flag is false.
  */
 private MovePoint movePoint = new MovePoint(mt);
 EditPointKeyAdapter editKeyAdapter = new EditPointKeyAdapter(this);

 public PolygonMouseInputAdapter(MultiTracer m) {super(m);
  // Add a new keyAdapter to start editing point
  // and add it to the drawingCanvas
  mt.drawingCanvas.addKeyListener(editKeyAdapter); }
 //================================================================
 // mouseClicked
 //================================================================
 //
 public void mouseClicked(MouseEvent e) {  
  // Clicks are ignored until the first entry of mt.ofileisloaded is true.
  if (mt.ofileisloaded[0] == false) return;
	 //If we're editing point don't do anything here mouseClicked.
  //The point modifications are done in mouseDragged and mouseReleased
	 if(mt.getEditPointMode() == "Move point") return;
  // A plain click is handled by the current tracing state; an Alt-click falls to the else branch,
  // which closes the open polygon.
  if (pka.isAltPressed() == false){
    switch (mt.tracingState.getState()){ 
     
     case MultiTracer.TracingState.OFF:
      break;
     case MultiTracer.TracingState.TRACING:
     case MultiTracer.TracingState.TRACE_EDITING:
    //edit points unless "No choice" is selected
      if(mt.getEditPointMode().compareTo("No choice") != 0){
      // In TRACING state checkForEditingPoints acts on nothing, so a click made there with an edit
      // mode other than "No choice" adds no vertex at all.
      checkForEditingPoints(e); break;
      }
      if (mt.traceon) {
        aEndX = mt.getEndX(); aEndY = mt.getEndY();
        mt.setStartX(aEndX); mt.setStartY(aEndY);
        // The old end becomes the new start and the click becomes the new end, so the segment
        // drawn runs from the last vertex to the clicked point.
        aEndX = e.getX(); aEndY = e.getY();
        drawPoint(aEndX,aEndY);
        mt.setEndX(aEndX); mt.setEndY(aEndY);

        //repaint to delete the ugly line when a new 
        //point is added
        Graphics g = mt.getGraphics();
        mt.paint(g);
        g.dispose();

        // Vertices are stored in the click's canvas coordinates; they are shifted to tile-relative
        // form only when the polygon is closed.
        mt.region[mt.regionindex].addPoint(aEndX, aEndY);					
        mt.contoursNeedSaving = true;					
       }
       else startTrace(e);
       break;
     case MultiTracer.TracingState.ERASING:
       doErase(e);
       break;
     case MultiTracer.TracingState.REPLACING:
       doReplace(e);
       break;
     case MultiTracer.TracingState.WANDING:
       doWand(e);
     default:
       break;
     }
  }
  else {// user is straight-lining
    // Alt is cleared first, so the next click goes back to normal tracing even if no trace was
    // open.
    pka.setAltPressed(false);
    aGenesisX = mt.getGenesisX();
    aGenesisY = mt.getGenesisY();
    if(mt.traceon) {
   	mt.traceon = false;
    mt.setStartX(mt.getEndX()); 
    mt.setStartY(mt.getEndY());
    mt.setEndX(aGenesisX); 
    mt.setEndY(aGenesisY);
    int hpos = -mt.scrollPane.getHValue(); 
    int vpos = -mt.scrollPane.getVValue(); 
    // Finds the grid tile holding the genesis point, each tile being the tracker size plus a
    // one-pixel gap. Example: insets.left 0, hpos 0, tracker width 99 and genesis x 250 give
    // colnum 250 / 100 = 2, and aGenesisX becomes 0 + 2 * 100 = 200, the tile's left edge.
    int colnum = (aGenesisX - mt.insets.left - hpos) 
     / (1 + mt.tracker.getWidth()); 
    int rownum = (aGenesisY - mt.insets.top - vpos) 
    / (1 + mt.tracker.getHeight()); 
    aGenesisX = hpos + colnum * (1 + mt.tracker.getWidth()); 
    aGenesisY = vpos + rownum * (1 + mt.tracker.getHeight());
	// Subtracting the tile corner makes every vertex relative to its tile, e.g. a vertex at x 250
	// in the tile starting at 200 becomes 50.
	mt.region[mt.regionindex].translate(-aGenesisX, -aGenesisY); 
	mt.polygondone = true;        
	// TRACE_EDITING merges the closed trace into existing ones; every other state files it as a
	// new region.
	switch (mt.tracingState.getState()){
     default:
      // A trace needs at least three vertices; otherwise its slot is emptied, regionindex is not
      // advanced so the slot is reused, and the message is shown from a separate thread.
      if (mt.region[mt.regionindex].npoints < 3) {
       mt.region[mt.regionindex] = null; mt.newimage = true;
       MultiTracer.RunnableErrorMessage r = new MultiTracer.RunnableErrorMessage("Your trace was deleted because it had less than 3 points."); new Thread(r).start();
      } else {
       mt.selectedregionindex = mt.regionindex; 
       mt.regionindex++; 
       // When the next slot would fall past the end, region and permregion both grow by 10 and
       // keep equal lengths. Example: length 10 and regionindex 10 give two 20-slot arrays with
       // slots 0 to 9 copied.
       if (mt.regionindex == mt.permregion.length) {
        PermanentPolygon[] newptp = new PermanentPolygon[mt.permregion.length + 10];
        LabelledPolygon[] newlp = new LabelledPolygon[mt.permregion.length + 10];         
        for (short i = 0; i < mt.regionindex; i++) {
         newptp[i] = mt.permregion[i]; newlp[i] = mt.region[i]; 
        } 
        mt.permregion = newptp; mt.region = newlp;
       }
      // Looks in earlier, non-null slots for another polygon with the same getIndex value, so the
      // warning appears only when that index already has a trace and mt.warnAboutMultipleTraces is
      // set.
      boolean multiple_traces_region_already_exists = false;
      int curr_traceid = mt.region[mt.regionindex - 1].getIndex();
      for (short i = 0; i < mt.regionindex - 1; i++) {
      if (mt.region[i] == null) continue;
      if (mt.region[i].getIndex() == curr_traceid) {
      multiple_traces_region_already_exists = true; break;
      }  
      }            

      if (multiple_traces_region_already_exists && mt.warnAboutMultipleTraces)
       showWarning();

      mt.repaint(); mt.newimage = true;
      // The permanent copy is built from the tile-relative polygon together with the tracker's
      // plane number and the canvas insets.
      mt.permregion[mt.regionindex - 1] = new PermanentPolygon(mt.region[mt.regionindex - 1], mt.tracker.getPlaneNumber(), mt.tracker, mt.insets.left, mt.insets.top);
     }
     break;
     case MultiTracer.TracingState.TRACE_EDITING:
      mergeTraces();
      break;
      }
    }
   }
  }
 //================================================================
 // mouseMoved
 //================================================================
 //
 public void mouseMoved(MouseEvent e) {
  // Before a trace starts, the end point follows the cursor and orthoize is called with it.
  if (mt.traceon == false && mt.ofileisloaded[0] == true) {   
    aEndX = e.getX(); mt.setEndX(aEndX);
    aEndY = e.getY(); mt.setEndY(aEndY);  
    mt.orthoize();  
  	}
 }
 //================================================================
 // mouseDragged
 //================================================================
 //
 public void mouseDragged(MouseEvent e) {
  // Drags do nothing outside "Move point" mode.
  if(mt.getEditPointMode() == "Move point") {
   //Check if already moving
   if(movePoint.getAlreadyMoving() == false)
   movePoint = new MovePoint(mt);
   movePoint.move_mouseDragged(e);
  }
 }
 //================================================================
 // mouseReleased
 //================================================================
 //
 public void mouseReleased(MouseEvent e) {
  if(mt.getEditPointMode() == "Move point")
  movePoint.setAlreadyMoving(false);
 }
 //================================================================
 /* Edit point menu methods */
 //================================================================
 public void checkForEditingPoints(MouseEvent e)
 {
  // Add and delete act only in TRACE_EDITING; each is followed by a full repaint through a
  // Graphics that is disposed right after.
  switch (mt.tracingState.getState()){
  case MultiTracer.TracingState.TRACE_EDITING:
	if(mt.getEditPointMode() == "Add new point") {
   AddNewPoints newpt = new AddNewPoints(mt);
   newpt.addPoint(e);
   Graphics g = mt.getGraphics();
   mt.paint(g);
   g.dispose();
   
   }
  else if(mt.getEditPointMode() == "Delete point") {
   DeletePoint delpt = new DeletePoint(mt);
   delpt.deletePoint(e);
   Graphics g = mt.getGraphics();
   mt.paint(g);
   g.dispose();
  }
   break;
  default:  
   break;
  }
 }

 /**
  * Shows the edit-point menu at a fixed 30,30 position on the canvas, only in TRACE_EDITING and
  * only while the "Polygon" adapter is the active one.
  */
 public void showEditPointMenu() {
  switch (mt.tracingState.getState()) {
  case MultiTracer.TracingState.TRACE_EDITING:
   if (mt.getWhichMouseAdapterIsSet() == "Polygon")
    mt.editPointMenu.show(mt.drawingCanvas, 30, 30);   
   break;
    default:
    break;
  }
 }
}
//============================================================================
//Polygon mouse input adapter
//End of class
//============================================================================
