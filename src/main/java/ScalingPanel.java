/*
 * Builds a yellow control panel that sets the contrast offset and intensity scale of one or more
 * DataVolumes and redraws the main view and both ortho views after each change. A panel made for
 * one volume edits that volume and offers a "Use Master" box that hands the volume to
 * multiTracer.masterScalingPanel. The master panel, built with no volume, starts disabled, enables
 * itself when its first volume arrives, and has buttons that tick or untick every volume panel's
 * master box. Text entries apply on Enter through Contraster and Brightener, while the slider
 * updates the scale text live and applies the scale on mouse release.
 */
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//==========================================================================
// scaling panel
//==========================================================================
//
public class ScalingPanel extends JPanel implements ChangeListener, MouseListener {
MultiTracer multiTracer;
final Color lightyellow = new Color(255, 255, 128);
/**
 * Its first element supplies the values the controls show; addDataVolume enables the controls when
 * the list gains its first entry and removeDataVolume disables them when it empties.
 */
final Vector dataVolumesToManage = new Vector();
JSlider intensityslider;
/**
 * Integer contrast offset, placed between the labels "Values <" and "are black".
 */
JTextField contrastness;
/**
 * Scale as a decimal; the slider holds the same scale times 100.
 */
JTextField brightness;
/**
 * Added only to panels built with a volume; toggling it hands the volume to the master panel or
 * takes it back.
 */
final JCheckBox jCheckBox = new JCheckBox("Use Master", false);
final JLabel jlabel1 = new JLabel("Values <");
final JLabel jlabel2 = new JLabel("are black");
final JLabel jlabel3 = new JLabel("Scale: ");
/**
 * Both buttons appear only on a panel built without a volume.
 */
final JButton jbutton1 = new JButton("Add All");
final JButton jbutton2 = new JButton("Remove All");

/**
 * The volume is added before initialize so the fields start from its offset and scale and the
 * check box is built instead of the buttons.
 */
ScalingPanel(DataVolumes tvolume, MultiTracer m){
dataVolumesToManage.addElement(tvolume); initialize(m);     
}
/**
 * With no volume the fields show 0 and 1.0, and every control starts disabled until addDataVolume
 * supplies a volume.
 */
ScalingPanel(MultiTracer m){
initialize(m);    
contrastness.setEnabled(false); brightness.setEnabled(false);
intensityslider.setEnabled(false); jlabel1.setEnabled(false);
jlabel2.setEnabled(false); jlabel3.setEnabled(false);      
}
	private void initialize(MultiTracer m){    
multiTracer = m;
setLayout(new GridLayout(0, 1));
//
// contrast
//
JPanel temppanel = new JPanel(); temppanel.setLayout(new FlowLayout());
setBackground(lightyellow); temppanel.add(jlabel1);
temppanel.setBackground(lightyellow);
// Offset defaults to 0 when no volume is managed.
int v = 0; if (dataVolumesToManage.isEmpty() == false) v = ((DataVolumes)(dataVolumesToManage.firstElement())).getContrastOffset();
contrastness = new JTextField(Integer.toString(v), 7);
Contraster ca = new Contraster(this);
contrastness.addActionListener(ca); contrastness.addFocusListener(ca);
contrastness.setEditable(true); contrastness.setBackground(lightyellow);
temppanel.add(contrastness); temppanel.add(jlabel2); this.add(temppanel);
//
// brightness
//
temppanel = new JPanel(); temppanel.setLayout(new FlowLayout());
temppanel.add(jlabel3);temppanel.setBackground(lightyellow);
// Scale defaults to 1.0, which gives a slider from 50 to 200 starting at 100.
double d = 1.0d; if (dataVolumesToManage.isEmpty() == false) d = ((DataVolumes)(dataVolumesToManage.firstElement())).getScale();
brightness = new JTextField(Double.toString(d), 6);
Brightener ba = new Brightener(this);
brightness.addActionListener(ba); brightness.addFocusListener(ba);
brightness.setEditable(true); brightness.setBackground(lightyellow);
temppanel.add(brightness);
// The range runs from half to twice the scale in hundredths and starts at the scale itself.
// Example: scale 1.5 gives min 75, max 300 and value 150, which stateChanged shows as 1.5.
intensityslider = new JSlider(JSlider.HORIZONTAL, (int)(50.0d * d), (int)(200.0d * d), (int)(100.0d * d));
intensityslider.addChangeListener(this); intensityslider.addMouseListener(this);
temppanel.add(intensityslider); this.add(temppanel);
//
// check boxes etc.
//
temppanel = new JPanel(); temppanel.setLayout(new FlowLayout());
temppanel.setBackground(lightyellow);
if (dataVolumesToManage.isEmpty() == false) { jCheckBox.setBackground(lightyellow);
jCheckBox.addItemListener ( new MasterDeferrer() ); temppanel.add(jCheckBox); }   
else { jbutton1.addActionListener(new Adder()); jbutton1.setBackground(lightyellow);
temppanel.add(jbutton1); jbutton2.addActionListener(new Remover());
jbutton2.setBackground(lightyellow); temppanel.add(jbutton2);    
}
this.add(temppanel);

}
//===============================================================
// Adder
//===============================================================
//
class Adder implements ActionListener {
public void actionPerformed (ActionEvent e) {
// Ticks the master box of each volume panel not yet ticked; setSelected fires that panel's
// MasterDeferrer, which adds its volume to the master panel.
for (int i = 0; i < multiTracer.ovolume.length; i++) if (multiTracer.ovolume[i]!=null && multiTracer.ovolume[i].scalingPanel!=null && multiTracer.ovolume[i].scalingPanel.jCheckBox!=null && multiTracer.ovolume[i].scalingPanel.jCheckBox.isSelected()==false) multiTracer.ovolume[i].scalingPanel.jCheckBox.setSelected(true);
}
}
//===============================================================
// Remover
//===============================================================
//
class Remover implements ActionListener {
public void actionPerformed (ActionEvent e) {
// Unticks each ticked master box, so each panel's MasterDeferrer takes its volume back from the
// master panel.
for (int i = 0; i < multiTracer.ovolume.length; i++) if (multiTracer.ovolume[i]!=null && multiTracer.ovolume[i].scalingPanel!=null && multiTracer.ovolume[i].scalingPanel.jCheckBox!=null && multiTracer.ovolume[i].scalingPanel.jCheckBox.isSelected()==true) multiTracer.ovolume[i].scalingPanel.jCheckBox.setSelected(false);
}
}
//===============================================================
// reinitialize
//===============================================================
//
public void reinitialize(DataVolumes v){
// Loads v's offset and scale into the controls; a null volume leaves them as they are.
if (v == null) return;
int j = v.getContrastOffset();
contrastness.setText(Integer.toString(j));
double x = v.getScale();
// Example: scale 1.234 gives a slider from 61 to 246 with value 123, since each product is cast
// down to int.
intensityslider.setMaximum((int)(200.0d * x));
intensityslider.setMinimum((int)(50.0d * x));
intensityslider.setValue((int)(100.0d * x));   
// Set after the slider, whose change listener writes the truncated slider value to the field.
brightness.setText(Double.toString(x));

}
//===============================================================
//State change
//===============================================================
//
public void stateChanged(ChangeEvent e) {
// Fires on every slider change, including setValue calls made in code, and only rewrites the text;
// volumes change in mouseReleased or when Enter is pressed in a field.
brightness.setText(Double.toString(intensityslider.getValue()/100.0d));

}
//===============================================================
// add data volume
//===============================================================
//
synchronized public void addDataVolume(DataVolumes datavolumes){
// Null and already managed volumes are ignored, so each volume is listed once.
if (datavolumes == null) return;  
if (dataVolumesToManage.contains(datavolumes) ) return;
// The first volume sets the controls from its own values; every later volume instead takes the
// panel's current values and is redrawn.
if (dataVolumesToManage.isEmpty()){ 
    reinitialize(datavolumes); contrastness.setEnabled(true); brightness.setEnabled(true);
    intensityslider.setEnabled(true); jlabel1.setEnabled(true);
    jlabel2.setEnabled(true); jlabel3.setEnabled(true);
   }
  else {
    String s = brightness.getText();
    if ( s.equals("") == false ) try {
        double d = Double.parseDouble(s);
        // Only a positive scale, or an offset of zero or more, is copied. Empty or unparseable
        // text leaves the volume unchanged.
        if (d > 0.0) datavolumes.setScale(d);
        } catch (NumberFormatException e) {}
    s = contrastness.getText();
    if ( s.equals("") == false ) try {
        int i = Integer.parseInt(s);
        if (i >= 0) datavolumes.setContrastOffset(i);
       } catch (NumberFormatException e) {}
    // Each volume update is followed by repainting multiTracer, ortho1 and ortho2 in turn; every
    // edit path repeats this triple.
    datavolumes.inedited(); multiTracer.repaint();
    datavolumes.in(1); multiTracer.ortho1.repaint();
    datavolumes.in(2); multiTracer.ortho2.repaint();
   }
// Appended last, so the isEmpty test above saw the list without this volume.
dataVolumesToManage.addElement(datavolumes);  
}
//===============================================================
//remove data volume
//===============================================================
//
synchronized public void removeDataVolume(DataVolumes datavolumes){
if (datavolumes == null) return;  
if (dataVolumesToManage != null) { dataVolumesToManage.removeElement(datavolumes);
 // The controls are disabled only when the list becomes empty; removing a volume that is not
 // listed leaves the list unchanged.
 if (dataVolumesToManage.isEmpty()) { contrastness.setEnabled(false); brightness.setEnabled(false);
    intensityslider.setEnabled(false); jlabel1.setEnabled(false);
    jlabel2.setEnabled(false); jlabel3.setEnabled(false);   
   }
}	
}
//===============================================================
// mouseClicked
//===============================================================
//
public void mouseClicked(MouseEvent e) {}


//===============================================================
// mouseEntered
//===============================================================
//
public void mouseEntered(MouseEvent e) {}
//===============================================================
// mouseExited
//===============================================================
//
public void mouseExited(MouseEvent e) {}
//===============================================================
// mousePressed
//===============================================================
//
public void mousePressed(MouseEvent e) {}
//===============================================================
// mouseReleased
//===============================================================
//
public void mouseReleased(MouseEvent e) {
Vector temp;
// The copy is taken under the panel's lock, the lock addDataVolume and removeDataVolume hold, so
// the loop walks a fixed snapshot.
synchronized(this){temp = (Vector) dataVolumesToManage.clone();} 
int tempsize = temp.size();
for(int i = 0; i < tempsize; i++)
 {
  DataVolumes dv = (DataVolumes)(temp.elementAt(i));
  // The scale reaches the volumes only when the mouse button is released. Example: slider value
  // 150 sets scale 1.5 on each managed volume.
  dv.setScale(intensityslider.getValue() / 100.0);
  dv.inedited(); multiTracer.repaint();
  dv.in(1); multiTracer.ortho1.repaint();
  dv.in(2); multiTracer.ortho2.repaint();
 }
}
//===============================================================
//MasterDeferrer - ItemListener
//===============================================================
//
class MasterDeferrer implements ItemListener { 
 public void itemStateChanged (ItemEvent e) { 
  // Ticking defers this panel to the master; unticking takes control back.
  if (jCheckBox.isSelected()) deferToMaster(); else undeferToMaster(); } 
 }
//===============================================================
//defer to master
//===============================================================
//
public void deferToMaster(){   
// The master panel copies its own offset and scale onto the volume, unless the master manages
// nothing yet, in which case it loads the volume's values.
contrastness.setEnabled(false); brightness.setEnabled(false);
intensityslider.setEnabled(false); jlabel1.setEnabled(false);
jlabel2.setEnabled(false); jlabel3.setEnabled(false);    
if (dataVolumesToManage.isEmpty() == false) multiTracer.masterScalingPanel.addDataVolume((DataVolumes)(dataVolumesToManage.firstElement()));    
}
//===============================================================
//undeferToMaster
//===============================================================
//
public void undeferToMaster(){    
// After the volume is taken back, the controls reload from its current values, which may have been
// changed while the master held it.
if (dataVolumesToManage.isEmpty() == false) multiTracer.masterScalingPanel.removeDataVolume((DataVolumes)(dataVolumesToManage.firstElement()));    
reinitialize((DataVolumes)(dataVolumesToManage.firstElement()));   
contrastness.setEnabled(true); brightness.setEnabled(true);
intensityslider.setEnabled(true); jlabel1.setEnabled(true);
jlabel2.setEnabled(true); jlabel3.setEnabled(true);   
}
//==================================================================
//Contraster
//==================================================================
//
static class Contraster extends FocusAdapter implements ActionListener {
/**
 * Shared Enter and focus handler for the offset field.
 */
private final ScalingPanel panel;
Contraster ( ScalingPanel s ) { panel = s; }
public void actionPerformed (ActionEvent e) {verify();}
public void focusGained (FocusEvent e){}
/**
 * Leaving the field without Enter discards the edit by reloading the first volume's offset.
 */
public void focusLost (FocusEvent e){if (!panel.dataVolumesToManage.isEmpty()) panel.contrastness.setText(Integer.toString(((DataVolumes)(panel.dataVolumesToManage.elementAt(0))).getContrastOffset()));}
private void verify() {
String s = panel.contrastness.getText();
if ( s.equals("") == false ) try {
  // Only a non-negative integer is applied; empty, negative or unparseable text changes no volume.
  int i = Integer.parseInt(s);
  if ( i >= 0 ) {
    Vector temp;
    synchronized(this){temp = ( Vector ) panel.dataVolumesToManage.clone();} 
    int tempsize = temp.size();
    // Sets the offset on every managed volume in a snapshot of the list, then redraws the three
    // views for each.
    for(int j = 0; j < tempsize; j++) {
     DataVolumes ov = (DataVolumes)(temp.elementAt(j));
     ov.setContrastOffset(i);
     ov.inedited(); panel.multiTracer.repaint();
     ov.in(1); panel.multiTracer.ortho1.repaint();
     ov.in(2); panel.multiTracer.ortho2.repaint();
     } 
    }
  }
 catch (NumberFormatException e) {}
// Runs whether or not the value was applied, so the field shows the stored offset afterwards; with
// no volume the typed text stays.
if (panel.dataVolumesToManage.isEmpty() == false) panel.contrastness.setText(Integer.toString(((DataVolumes)(panel.dataVolumesToManage.elementAt(0))).getContrastOffset()));
}
}
//==================================================================
//Brightener
//==================================================================
//
static class Brightener extends FocusAdapter implements ActionListener {
/**
 * Shared Enter and focus handler for the scale field.
 */
private final ScalingPanel panel;
Brightener ( ScalingPanel s ) { panel = s; }
public void actionPerformed (ActionEvent e) {verify();}
public void focusGained (FocusEvent e){}
/**
 * Reverts the field to the first volume's scale and scrolls its text back to the left edge.
 */
public void focusLost (FocusEvent e){if (!panel.dataVolumesToManage.isEmpty()) {
	panel.brightness.setText(Double.toString(((DataVolumes)(panel.dataVolumesToManage.elementAt(0))).getScale())); panel.brightness.getHorizontalVisibility().setValue(0); }
 }	
private void verify() {
String s = panel.brightness.getText();
if ( s.equals("") == false ) try {
  // Only a positive scale is applied; empty, zero, negative or unparseable text changes no volume.
  double d = Double.parseDouble(s); if (d > 0.0) {  
   Vector temp;
   synchronized(this){temp = ( Vector ) panel.dataVolumesToManage.clone();} 
   int tempsize = temp.size();
   for(int j = 0; j < tempsize; j++) {
     DataVolumes ov = (DataVolumes)(temp.elementAt(j));
     ov.setScale(d);
     ov.inedited(); panel.multiTracer.repaint();
     ov.in(1); panel.multiTracer.ortho1.repaint();
     ov.in(2); panel.multiTracer.ortho2.repaint();
     } 
   // Re-centres the slider on the new scale as initialize does; setValue fires stateChanged, whose
   // truncated text is overwritten below. Example: scale 2.0 gives a range from 100 to 400 at 200.
   panel.intensityslider.setMaximum((int)(200.0d * d));
   panel.intensityslider.setMinimum((int)(50.0d * d));
   panel.intensityslider.setValue((int)(100.0d * d));         
   }
  }
 catch (NumberFormatException e2) {}
// Resets the field from the first volume whether or not the input was accepted, so the exact
// stored scale replaces the slider's truncated text.
if (panel.dataVolumesToManage.isEmpty() == false) { 
	panel.brightness.setText(Double.toString(((DataVolumes)(panel.dataVolumesToManage.elementAt(0))).getScale())); panel.brightness.getHorizontalVisibility().setValue(0); }
}
}
}
