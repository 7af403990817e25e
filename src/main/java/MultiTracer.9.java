import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;


////////////////////////////////////////////////////////////////////////////////
//MAIN CLASS
public class MultiTracer extends Frame {

  /**
   * Explicit reference to the outer frame, so inner classes such as FileSaver, where plain "this"
   * means the inner object, can pass the frame to SaveFile and retitle it.
   */
  final Frame thisthisthis = this;
  
  int orientation = 0;
  boolean contoursNeedSaving = false;
  /**
   * Indexed [orientation/2][structure index], so the three rows give each orientation pair its own
   * set of structure colours.
   */
  Color [][]  structureColors = {{Color.red},
                                {Color.red},
                                {Color.red}};
  Color editingColor = Color.green;
  /**
   * Indexed [orientation/2][plane]; a null entry means that plane has no annotation, which is what
   * NextAnnotationFinder looks for.
   */
  String [][] annotations = new String[3][];
  final TracingState tracingState = new TracingState(bdrawtrace,bedittrace,beditimage,breplace,bwand);
  
  final StructureComboBox structureComboBox = new StructureComboBox(this,structureNames,structureColors,ucfFiles);
  
  /**
   * Sixteen volume slots, matched one to one with ofileisloaded; slot 0 is the one written out,
   * cleared and saved.
   */
  final DataVolumes [] ovolume = new DataVolumes[16];

  /**
   * Offset of the image inside the frame; polygon corners are shifted by these values and
   * PermanentPolygon is given left and top.
   */
  final Insets insets = new Insets(25,25,25,25);
  
  boolean traceon = false; //true if drawing a contour
  boolean newimage = true;
  boolean polygondone = false;
  /**
   * region and permregion always have the same length and grow together by 10; regionindex is the
   * next free slot in both.
   */
  LabelledPolygon [] region = new LabelledPolygon[10];
  PermanentPolygon [] permregion = new PermanentPolygon[10];
  short regionindex = 0;
  short selectedregionindex = -1;        // -1 if no polygons are selected
  String savingfile;

  PositionTracker tracker = null;

  WandFrame wandFrame;
  
  final JTextField slicenumber = new JTextField("000",3);
   
  boolean warnAboutMultipleTraces = true;
  
  /**
   * One flag per ovolume slot; code touches ovolume[v] only when its flag is true.
   */
  boolean [] ofileisloaded = {false,false,false,false,false,false,false,false,
                              false,false,false,false,false,false,false,false};
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  static class RunnableErrorMessage implements Runnable {
    Object message;
    Component component = null;
    
    /**
     * A null component makes JOptionPane use its default frame as the parent.
     */
    public RunnableErrorMessage(Component component, Object message) {
      this.message = message;
      this.component = component;
    }
    
    public RunnableErrorMessage(Object message) {
      this.message = message;
    }
    
    /**
     * Run on its own thread by the callers, so the dialog does not hold up the handler that raised
     * it.
     */
    public void run() {
      JOptionPane.showMessageDialog(component,message);
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class AllSelecter implements ActionListener {

    public AllSelecter() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      // Select-all only works in tracing state 1 and never while a contour is being drawn.
      if (tracingState.getState() != 1) return; // acts only in tracing state 1
      
      // Rectangle over the whole image, with inclusive last pixel; e.g. width 256 with left inset
      // 25 spans x = 25..280.
      region[regionindex] = new LabelledPolygon(structureComboBox.getSelectedIndex());
      region[regionindex].addPoint(insets.left,insets.top);
      region[regionindex].addPoint(insets.left + tracker.getWidth() - 1,insets.top);
      region[regionindex].addPoint(insets.left + tracker.getWidth() - 1,insets.top +tracker.getHeight()-1);
      region[regionindex].addPoint(insets.left,insets.top + tracker.getHeight()-1);          
      polygondone = true;
      selectedregionindex = regionindex;
      // Once regionindex reaches the array length, both arrays grow by 10 (10 -> 20) and the first
      // regionindex entries are copied across.
      regionindex++;

	// do this to prevent OutOfBounds errors
      if (regionindex == permregion.length) {
	PermanentPolygon [] newpermregion = new PermanentPolygon[permregion.length+10];
	LabelledPolygon [] newregion = new LabelledPolygon[permregion.length+10];
        for (short k=0; k<regionindex; k++) {
	  newpermregion[k] = permregion[k];
	  newregion[k] = region[k];
        }
        permregion = newpermregion;
        region = newregion;
      }
      
	// do this to warn the user about having more than one region for the same structure
      int regionCount = 0;
      // Compare only earlier entries; regionCount acts as a found flag, so the loop stops at the
      // first match.
      int newpolygonIndex = region[regionindex-1].getIndex();
      for (short k=0; k<regionindex-1; k++) if (region[k]!=null && region[k].getIndex()==newpolygonIndex) {regionCount=1; break;}
      if (regionCount>0 && warnAboutMultipleTraces) {
        JPanel warningPanel = new JPanel();
        warningPanel.setLayout(new GridLayout(2,1));
        JLabel routine = new JLabel("You now have more than one trace for this structure on this plane");
        JCheckBox reply = new JCheckBox("Don't show this message again");
        // The checkbox toggles the flag both ways while the dialog is open.
        reply.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (((JCheckBox)e.getSource()).isSelected()) warnAboutMultipleTraces = false;
            else warnAboutMultipleTraces = true;
          }
        });
        warningPanel.add(routine);
        warningPanel.add(reply);
        RunnableErrorMessage m = new RunnableErrorMessage(warningPanel);
        // Shown on a separate thread so the permanent polygon below is still built without waiting
        // for the user.
        new Thread(m).start();
      }
      
      newimage = false;
    
      repaint();
      
      newimage = true;
      // The permanent copy records the current plane and the inset offsets together with the new
      // region entry.
      permregion[regionindex-1] = new PermanentPolygon(region[regionindex-1],tracker.getPlaneNumber(),tracker,insets.left,insets.top);
      contoursNeedSaving = true;
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS Reverser
  class Reverser implements ActionListener {
  
    public Reverser() {
      super();
    }
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;

      // Checking against region.length is enough for permregion because both arrays always share
      // one length.
      if (selectedregionindex>=0 && 
          selectedregionindex<region.length && 
          permregion[selectedregionindex] != null) {

        permregion[selectedregionindex] = permregion[selectedregionindex].reverse();
        // Rebuild the displayed polygons from the permanent ones so the reversal shows.
        reinstantiatePolygons();
        repaint();
        contoursNeedSaving = true;
      }
    }
  }
  /////////////////////////////////////////////////////////////////////////////


  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class Reverter implements ActionListener {
  
    public Reverter() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      
      // Slots whose flag is false are skipped.
      for (int v=0; v<ofileisloaded.length; v++)
        if (ofileisloaded[v])
          ovolume[v].in(0);
      repaint();
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class Refresher implements ActionListener {
  
    public Refresher() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      
      newimage = true;
      repaint();
      // The repaint happens even with nothing loaded; window arrangement needs volume 0.
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      arrangeWindows();
      
      ortho1.toFront();
      ortho2.toFront();
      scalingFrame.toFront();
      // Raised last so the main frame ends up above the ortho and scaling windows.
      toFront();
      
      ortho1.repaint();
      ortho2.repaint();
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
   /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class NextAnnotationFinder implements ActionListener {
    public NextAnnotationFinder() {
      super();
    }
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      
      // search to end of volume
      for (int m=tracker.getPlaneNumber()+1; m<tracker.z_dim; m++) {
        if (annotations[tracker.getOrientation()/2][m] != null) {
          // Volume 0 and the annotations are written out before the plane number changes, so they
          // are stored against the plane being left; everything is read back in after the change.
          ovolume[0].out(); 
	  annotationsOut();
          tracker.setPlaneNumber((short)m);
          annotationsIn();
          slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
          for (int v=0; v<ofileisloaded.length; v++)
            if (ofileisloaded[v])
              ovolume[v].in(0);
          if (wandFrame!=null) wandFrame.clickDisable();
          instantiatePolygons();
          repaint();
          orthoize();
          return;
        }
      }
      // wrap to beginning search beginning and up to present slice
      for (int m=0; m<tracker.getPlaneNumber(); m++) {
        if (annotations[tracker.getOrientation()/2][m] != null) {
          ovolume[0].out(); 
	  annotationsOut();
          tracker.setPlaneNumber((short)m);
          annotationsIn();
          slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
          for (int v=0; v<ofileisloaded.length; v++)
            if (ofileisloaded[v])
              ovolume[v].in(0);
          if (wandFrame!=null) wandFrame.clickDisable();
          instantiatePolygons();
          repaint();
          orthoize();
          return;
        }
      }
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class LastSliceFinder implements ActionListener {
  
   public LastSliceFinder() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int plane = ovolume[0].getLastDataPlane();
      // Already on that plane: skip the write-out and reload.
      if (plane!=tracker.getPlaneNumber()) {
        ovolume[0].out(); 
	annotationsOut();
        tracker.setPlaneNumber((short)plane);
        annotationsIn();
        slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
        for (int v=0; v<ofileisloaded.length; v++)
          if (ofileisloaded[v]) ovolume[v].in(0);
        if (wandFrame!=null) wandFrame.clickDisable();
        instantiatePolygons();
        repaint();
        orthoize();
      }
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class FirstSliceFinder implements ActionListener {
  
    public FirstSliceFinder() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int plane = ovolume[0].getFirstDataPlane();
      if (plane!=tracker.getPlaneNumber()) {
        ovolume[0].out(); 
	annotationsOut();
        tracker.setPlaneNumber((short)plane);
        annotationsIn();
        slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
        for (int v=0; v<ofileisloaded.length; v++)
          if (ofileisloaded[v]) ovolume[v].in(0);
        if (wandFrame!=null) wandFrame.clickDisable();
        instantiatePolygons();
        repaint();
        orthoize();
      }
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class ClearHereToEnd implements ActionListener {
  
   public ClearHereToEnd() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int rv = JOptionPane.showConfirmDialog(null,"Clear all planes from here to the last plane?","CONFIRMATION",JOptionPane.YES_NO_OPTION);
      if (rv!=JOptionPane.YES_OPTION) return;
      // Re-read volume 0 after the clear so the shown plane follows it; the wand is disabled and
      // the ortho views updated as on a plane change.
      ovolume[0].clearToEnd();
      ovolume[0].in(0);
      if (wandFrame!=null) wandFrame.clickDisable();
      repaint();
      orthoize();
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class ClearStartToHere implements ActionListener {
  
   public ClearStartToHere() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int rv = JOptionPane.showConfirmDialog(null,"Clear all planes from the first plane to here?","CONFIRMATION",JOptionPane.YES_NO_OPTION);
      if (rv!=JOptionPane.YES_OPTION) return;
      ovolume[0].clearFromStart();
      ovolume[0].in(0);
      if (wandFrame!=null) wandFrame.clickDisable();
      repaint();
      orthoize();
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class ClearHereAndBeyond implements ActionListener {
  
   public ClearHereAndBeyond() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int rv=0;
      // Integer halving; with z_dim 100, planes 0-49 clear from the start and planes 50-99 clear
      // to the end.
      if (tracker.getPlaneNumber()<tracker.z_dim/2) { // if slice number from first slice to half way clear from start
        rv = JOptionPane.showConfirmDialog(null,"Clear all planes from the first plane to here?","CONFIRMATION",JOptionPane.YES_NO_OPTION);
        if (rv!=JOptionPane.YES_OPTION) return;
        ovolume[0].clearFromStart();
      } else {                                      // else if past half way clear to end
        rv = JOptionPane.showConfirmDialog(null,"Clear all planes from here to the last plane?","CONFIRMATION",JOptionPane.YES_NO_OPTION);
        if (rv!=JOptionPane.YES_OPTION) return;
        ovolume[0].clearToEnd();
      }
      ovolume[0].in(0);
      if (wandFrame!=null) wandFrame.clickDisable();
      repaint();
      orthoize();
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class BIncrementer implements ActionListener {
  
    public BIncrementer() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
    
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      
      // Same order as every plane change: write out volume 0 and annotations, move the plane, read
      // annotations, then reload every loaded volume.
      ovolume[0].out(); 
      annotationsOut();
      tracker.incrementPlaneNumber();
      annotationsIn();
      slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
      
      for (int v=0; v<ofileisloaded.length; v++)
        if (ofileisloaded[v])
          ovolume[v].in(0);
	  
      if (wandFrame!=null) wandFrame.clickDisable();
      instantiatePolygons();
      repaint();
      orthoize();
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class BDecrementer implements ActionListener {
  
    public BDecrementer() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      
      if (traceon) return;  
      
      if (!ofileisloaded[0]) return; 
      
      ovolume[0].out();
      annotationsOut();
      tracker.decrementPlaneNumber();
      annotationsIn();
      slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
      
      for (int v=0; v<ofileisloaded.length; v++)
        if (ofileisloaded[v])
          ovolume[v].in(0);
      if (wandFrame!=null) wandFrame.clickDisable();

      instantiatePolygons();
      repaint();
      orthoize();
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  final Component thisthis = this;
  /**
   * Parent component for the colour dialogs.
   */
  class EditingColorizer implements ActionListener {
  
    public EditingColorizer() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      
      Color color_choice = JColorChooser.showDialog(thisthis,"Editing Color",editingColor);
      // showDialog returns null on cancel, which keeps the old colour.
      if (color_choice != null) {
        editingColor = color_choice;
        repaint();  
      }
      
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class StructureColorizer implements ActionListener {
  
    public StructureColorizer() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      
      Color color_choice = JColorChooser.showDialog(thisthis,"Structure Color",structureColors[orientation/2][structureComboBox.getSelectedIndex()]);
	if (color_choice != null) {
	// Stored for the current orientation pair only; touchColor lets the combo box show the new
	// colour.
	structureColors[orientation/2][structureComboBox.getSelectedIndex()] = color_choice;
	structureComboBox.touchColor();
	repaint(); 
	ortho1.repaint();
	ortho2.repaint();
	}
	
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class ContourDecrementer implements ActionListener {
  
    public ContourDecrementer() {
      super();
    }
    
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      boolean have_region = false;
      if (selectedregionindex>=0 && selectedregionindex<regionindex) have_region = true;
      
      short k;
        
      // With no valid selection, or the first entry selected, the search starts at regionindex,
      // the next free slot, which is skipped when null.
      if (have_region && selectedregionindex != 0)
        k = (short)(selectedregionindex-1);
      else
        k = regionindex;

      for (; k>=0; k--) {
        if (region[k] == null) continue;
        selectedregionindex = k;
        if (selectedregionindex!=-1) structureComboBox.setSelectedIndex(region[selectedregionindex].getIndex());
        repaint(); 
        break;
      }
      
      // Nothing found below the selection: wrap to the top and search down to just above the
      // current selection.
      if (k<0 && have_region) {
        for (k=(short)(regionindex-1); k>selectedregionindex; k--) if (region[k]!=null) {
          selectedregionindex = k;
          if (selectedregionindex!=-1) structureComboBox.setSelectedIndex(region[selectedregionindex].getIndex());
              repaint(); 
          break;
        }
      }
       
    }
  }
  /////////////////////////////////////////////////////////////////////////////
    
  
  /////////////////////////////////////////////////////////////////////////////
  final MenuItem pasteTraceMenuItem = new MenuItem("Paste Trace",pasteTraceShortcut);
  
  final OrthoFrame1 ortho1 = new OrthoFrame1(this,ovolume);
  final OrthoFrame2 ortho2 = new OrthoFrame2(this,ovolume);
 
  final JFrame scalingFrame = new JFrame("Image Intensity"); 
  
  LabelledPolygon copiedLabelledPolygon = null;
  
  class TraceCutter implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      // Tracing mode is reset before the selection check, so it changes even when nothing is cut.
      tracingState.turnOff();
      tracingState.turnOnTracing(false);
      
      if (!(selectedregionindex>=0 && selectedregionindex<region.length && region[selectedregionindex] != null)) return;
      
      // Copy the points into a new polygon kept for a later paste, and enable the paste item.
      copiedLabelledPolygon = new LabelledPolygon(region[selectedregionindex].getIndex(),region[selectedregionindex].xpoints,region[selectedregionindex].ypoints,region[selectedregionindex].npoints);
      pasteTraceMenuItem.setEnabled(true);
      
      //remove permanent polygon
      
      for (int i=selectedregionindex+1; i<permregion.length; i++) {
        permregion[i-1] = permregion[i];
        region[i-1] = region[i];
      }
      permregion[permregion.length-1] = null;
      region[permregion.length-1] = null;
      regionindex -= 1;
      
      instantiatePolygons();
      repaint();
      
      contoursNeedSaving = true;  
    }
  }
  /////////////////////////////////////////////////////////////////////////////
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  class FileSaver implements Runnable {
  
    public FileSaver() {
      super();
    }
    
    public void run() {
      try {
      // The title is set only when SaveFile returns normally; on IOException it stays unchanged.
      ovolume[0].SaveFile(new File(savingfile),thisthisthis);
        thisthisthis.setTitle(savingfile);
      } 
      catch (IOException exe) {}
      
    }
  }
  /////////////////////////////////////////////////////////////////////////////

}
/////////////////////////////////////////////////////////////////////////////
//END MAIN CLASS
/////////////////////////////////////////////////////////////////////////////
