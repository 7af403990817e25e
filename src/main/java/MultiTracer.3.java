import ij.ImagePlus;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

public class MultiTracer extends Frame {

    int orientation=0;

    boolean contoursNeedSaving=false;

    String[][] structureNames = {{"temp1_unexportable_unless_renamed                                   "},
            {"temp2_unexportable_unless_renamed                                 "},
            {"temp3_unexportable_unless_renamed                                 "}};
    Color[][] structureColors = {{Color.red}, {Color.red}, {Color.red}};
    File[][] ucfFiles = new File[3][1];
    String[][] annotations = new String[3][];

    // For representing the tracing state
    final TracingState tracingState = new TracingState(bdrawtrace, bedittrace, beditimage, breplace, bwand);
    final StructureComboBox structureComboBox = new StructureComboBox(this, structureNames, structureColors, ucfFiles);
    boolean restrictDisplay = false;

    // Must be initialised before the ortho frames that share it
    final DataVolumes[] ovolume = new DataVolumes[16];
    final Insets insets = new Insets(25, 25, 25, 25);
    File mostRecentlyLoadedPlugin = null;
    LabelledPolygon[] region = new LabelledPolygon[10];
    PermanentPolygon[] permregion = new PermanentPolygon[10];
    short regionindex = 0;
    short selectedregionindex = -1;
    PositionTracker tracker = null;
    final Component thisthis = this;
    MenuItem importVolUsing = new MenuItem("Custom Import First Volume ...");

    // Display dimension and pixel size menu items
    final MenuItem[] truedims = { new MenuItem(),new MenuItem(),new MenuItem(),
        new MenuItem(),new MenuItem(),new MenuItem(),
        new MenuItem(),new MenuItem(),new MenuItem()
    };

    final OrthoFrame1 ortho1 = new OrthoFrame1(this, ovolume);
    final OrthoFrame2 ortho2 = new OrthoFrame2(this, ovolume);
    final JFrame scalingFrame = new JFrame("Image Intensity");
    final JFrame tableFrame = new JFrame("Measurements");
    final JFrame pointFrame = new JFrame("Points");
    final JFrame annotationFrame = new JFrame("Annotations");
    final JTextArea annotationTextArea = new JTextArea();
    final StateLoaderAndSaver stateLoaderAndSaver = new StateLoaderAndSaver(loadStateMenuItem, saveStateMenuItem,
            saveStateAsMenuItem);

    /**
     * regionindex counts the used slots; -1 means no polygon is selected.
     */
    void deleteOldContours() {
        region =  new LabelledPolygon[10];
        permregion =  new PermanentPolygon[10];
        regionindex=0;
        selectedregionindex=-1;
        // This field is declared after the components that receive this during construction, so it
        // may still be null if this runs during construction.
        if(stateLoaderAndSaver!=null) stateLoaderAndSaver.forgetFileName();
        contoursNeedSaving = false;
    }

    // The structure names have to be deleted as well
    void deleteOldStructureNames() {
        // Rows are replaced in place so the outer arrays passed to the combo box at construction
        // stay the same objects, and reformat then sees the reset names and colours.
        structureNames[0] = new String[1];
        structureNames[0][0]="temp1_unexportable_unless_renamed                                   ";
        structureNames[1] = new String[1];
        structureNames[1][0]="temp2_unexportable_unless_renamed                                 ";
        structureNames[2] = new String[1];
        structureNames[2][0]="temp3_unexportable_unless_renamed                                 ";
        structureColors[0] = new Color[1];
        structureColors[0][0]=Color.red;
        structureColors[1] = new Color[1];
        structureColors[1][0]=Color.red;
        structureColors[2] = new Color[1];
        structureColors[2][0]=Color.red;
        ucfFiles = new File[3][1];
        structureComboBox.reformat();

        tracingState.turnOff();
        if(stateLoaderAndSaver!=null) stateLoaderAndSaver.forgetFileName();
        contoursNeedSaving = false;
    }

    public void setImportClass() {
        JFileChooser chooser;
        if(mostRecentlyLoadedPlugin!=null) {
            chooser = new JFileChooser(mostRecentlyLoadedPlugin);
        } else {
            chooser = new JFileChooser(System.getProperty("user.dir"));
        }
        ExtensionFileFilter filter = new ExtensionFileFilter(".class","Class File Filter", false);
        chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
        chooser.setFileFilter(filter);
        if ( chooser.showOpenDialog(thisthis)==JFileChooser.APPROVE_OPTION ) {
            mostRecentlyLoadedPlugin = chooser.getSelectedFile();
            File f = chooser.getSelectedFile();

            File parent = f.getParentFile();

            URL url = null;
            try {
                url = parent.toURL();
            } catch(MalformedURLException mue) {
                JOptionPane.showMessageDialog(null,"Failed to parse the selected class","Class Selection Error",JOptionPane.ERROR_MESSAGE);
                return;
            }

            URL[] arrayUrl = new URL[1];
            arrayUrl[0] = url;
            URLClassLoader cl = new URLClassLoader(arrayUrl);

            StringBuffer className = new StringBuffer(f.getName());
            // Drops the six characters of ".class", e.g. "Reader.class" becomes "Reader", which is
            // then loaded from the file's own directory.
            className.setLength(className.length()-6);
            try{
                Class c = cl.loadClass(className.toString());

                Class[] signature = {String.class};
                try {
                    c.getConstructor(signature);
                } catch (NoSuchMethodException nsme) {
                    JOptionPane.showMessageDialog(null,"Selected class does not have a constructor that takes a String argument","Class Selection Error",JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Only the first public method returning an ImagePlus or a subclass is examined;
                // if it takes parameters the class is rejected.
                Method[] m = c.getMethods();
                boolean guts = false;
                for(int i=0;i<m.length;i++) {
                    if(ImagePlus.class.isAssignableFrom(m[i].getReturnType()) ) {
                        if(m[i].getParameterTypes().length == 0)
                            guts = true;
                        break;
                    }
                }
                if(!guts) {
                    JOptionPane.showMessageDialog(null,"Selected class does not have a no-argument method returning an ImagePlus","Class Selection Error",JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // Accepted only with both a String constructor and a no-argument
                // ImagePlus-returning method.
                DataVolumes.setImportClass(c);
                importVolUsing.setLabel("Custom Import First Volume Using "+className.toString()+" ...");
                return;

            }
            catch(ClassNotFoundException cnfe) {
                JOptionPane.showMessageDialog(null,"Could not load the selected class","Class Selection Error",JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
    }

    public void arrangeWindows() {
        Rectangle myrect = getBounds();
        Insets inset;
        Rectangle rect;
        switch(orientation) {
            // Orientations 1, 2 and 5 place ortho1 to the right of this frame with ortho2 under
            // it; 0, 3 and 4 swap the two. A 1-pixel gap separates the windows.
            case 1: case 2: case 5:
                    inset = ortho1.getInsets();
                    // Without a tracker a frame is sized to its insets alone.
                    if(ortho1.tracker==null) {
                        rect = new Rectangle(myrect.x+myrect.width+1,myrect.y,inset.left+inset.right,inset.top+inset.bottom);
                    } else {
                        rect = new Rectangle(myrect.x+myrect.width+1,myrect.y,inset.left+ortho1.tracker.getWidth()+inset.right,inset.top+ortho1.tracker.getHeight()+inset.bottom);
                    }
                    ortho1.setBounds(rect);
                    inset = ortho2.getInsets();
                    if(ortho2.tracker==null) {
                        rect = new Rectangle(rect.x,rect.y+rect.height+1,inset.left+inset.right,inset.top+inset.bottom);
                    } else {
                        rect = new Rectangle(rect.x,rect.y+rect.height+1,inset.left+ortho2.tracker.getWidth()+inset.right,inset.top+ortho2.tracker.getHeight()+inset.bottom);
                    }
                    ortho2.setBounds(rect);
                    break;
            case 0:
            case 3:
            case 4:
                    inset = ortho2.getInsets();
                    if(ortho2.tracker==null) {
                        rect = new Rectangle(myrect.x+myrect.width+1,myrect.y,inset.right+inset.left,inset.top+inset.bottom);
                    } else {
                        rect = new Rectangle(myrect.x+myrect.width+1,myrect.y,inset.right+ortho2.tracker.getWidth()+inset.left,inset.top+ortho2.tracker.getHeight()+inset.bottom);
                    }
                    ortho2.setBounds(rect);
                    inset = ortho1.getInsets();
                    if(ortho1.tracker==null) {
                        rect = new Rectangle(rect.x,rect.y+rect.height+1,inset.left+inset.right,inset.top+inset.bottom);
                    } else {
                        rect = new Rectangle(rect.x,rect.y+rect.height+1,inset.left+ortho1.tracker.getWidth()+inset.right,inset.top+ortho1.tracker.getHeight()+inset.bottom);
                    }
                    ortho1.setBounds(rect);
                    break;
        }
        // Move the non-orthog windows just a little
        rect = scalingFrame.getBounds();
        // The scaling frame is moved to just past this frame's bottom-right corner only when it
        // lies entirely inside this frame.
        if (rect.x>=myrect.x && rect.x+rect.width<=myrect.x+myrect.width && rect.y>=myrect.y && rect.y+rect.height<=myrect.y+myrect.height) {
            rect = new Rectangle(myrect.x+myrect.width+1,myrect.y+myrect.height+1, scalingFrame.getWidth(),scalingFrame.getHeight());
            scalingFrame.setBounds(rect);
        }
    }

    /**
     * 0 is also returned when there is no tracker, so it cannot be told apart from plane 0.
     */
    public short getDZ() {
        if(tracker==null) {
            return 0;
        } else {
            return tracker.getPlaneNumber();
        }
    }

    public short getDY() {
        if(ortho1.tracker==null) {
            return 0;
        } else {
            return ortho1.tracker.getPlaneNumber();
        }
    }

    public short getDX() {
        if(ortho2.tracker==null) {
            return 0;
        } else {
            return ortho2.tracker.getPlaneNumber();
        }
    }

    /**
     * Requires a non-null tracker.
     */
    public void updatepixelsizes() {
        truedims[0].setLabel("Display X="+Integer.toString(tracker.getWidth()));
        truedims[1].setLabel("Display Y="+Integer.toString(tracker.getHeight()));
        truedims[2].setLabel("Display Z="+Integer.toString(tracker.z_dim));

        // Display voxel size divides by the display scale, e.g. x_size 1.0 mm at scale_x 2 shows
        // 0.5 mm; Z is never scaled.
        truedims[3].setLabel("Display voxels: X="+Double.toString(tracker.x_size/tracker.scale_x)+" mm");
        truedims[4].setLabel("Display voxels: Y="+Double.toString(tracker.y_size/tracker.scale_y)+" mm");
        truedims[5].setLabel("Display voxels: Z="+Double.toString(tracker.z_size)+" mm");

        // Field of view is dimension times voxel size, e.g. 256*0.9 = 230.4 mm.
        truedims[6].setLabel("Display FOV X="+Double.toString(tracker.x_dim*tracker.x_size)+" mm");
        truedims[7].setLabel("Display FOV Y="+Double.toString(tracker.y_dim*tracker.y_size)+" mm");
        truedims[8].setLabel("Display FOV Z="+Double.toString(tracker.z_dim*tracker.z_size)+" mm");
    }

    // Split off the displayed polygons from the permregion contours
    void reinstantiatePolygons() {
        for (short f=0;f<regionindex;f++) {
            if(permregion[f]!=null) {
                region[f] = permregion[f].getLabelledPolygon(restrictDisplay,structureComboBox.getSelectedIndex(),tracker.getPlaneNumber(),tracker,insets.left,insets.top);
            }
        }
    }

    // When a new plane is displayed split off the permregion contours
    void instantiatePolygons() {
        reinstantiatePolygons();
        selectedregionindex=-1;
        // After this loop selectedregionindex is the highest index with a polygon on the current
        // plane, or -1 if there is none.
        for (short f=0;f<regionindex;f++) {
            if(region[f]!=null) {
                selectedregionindex=f;
            }
        }
        // State 5 is wand mode; with no polygon to select, the current mode is restarted so the
        // user can start a new contour.
        if(selectedregionindex==-1) { // No polygons
             // Turn off all the buttons
            int temp = tracingState.getState();
            tracingState.turnOff();
            if (temp==5) { // wand mode
                tracingState.turnOnWanding();
            } else {
                tracingState.turnOnTracing(false);
            }
        } else {
            structureComboBox.setSelectedIndex(region[selectedregionindex].getIndex());
        }
    }

    void annotationsOut() {
        if (!annotationFrame.isVisible()) {return;}
        if (tracker==null) {return;}
        String thisone = annotationTextArea.getText();
        if (thisone.compareTo("")!=0 && thisone!=null) {
            // annotations is indexed [orientation/2][plane], so orientation pairs 0-1, 2-3 and 4-5
            // share a row; e.g. orientation 3 uses row 1. That row must already be allocated with
            // at least as many entries as there are planes.
            annotations[tracker.getOrientation()/2][tracker.getPlaneNumber()] = thisone;
            contoursNeedSaving=true;
        } else {
            annotations[tracker.getOrientation()/2][tracker.getPlaneNumber()]=null;
        }
    }

    // To convert from DataBase to GUI (for-)mat
    void annotationsIn() {
        if (!annotationFrame.isVisible()) {return;}
        if (tracker==null) {return;}
        if (annotations[tracker.getOrientation()/2][tracker.getPlaneNumber()]!=null) {
            annotationTextArea.setText(annotations[tracker.getOrientation()/2][tracker.getPlaneNumber()]);
        } else {
            annotationTextArea.setText("");
        }
    }

    /**
     * Pads or truncates to exactly six digits after the point, never rounding: 1.5 becomes
     * "1.500000" and 2.9999999 becomes "2.999999".
     */
    String sixDigitString (double mycoord) {
        String temp = Double.toString(mycoord);
        int da = temp.indexOf('.');
        if (da==-1) {
            return(temp+".000000");
        }
        switch (temp.length()-da) {
            case 1: return(temp+"000000");
            case 2: return(temp+"00000");
            case 3: return(temp+"0000");
            case 4: return(temp+"000");
            case 5: return(temp+"00");
            case 6: return(temp+"0");
            case 7: return(temp);
            default: return(temp.substring(0,da+7));
        }
    }

    public void tryToQuit() {
        // Only an explicit Cancel keeps the program running; every other answer disposes all
        // frames and exits.
        if (contoursNeedSaving) {
            int ans = JOptionPane.showConfirmDialog(null,"Quit without saving changes to contours or annotations?","WARNING",JOptionPane.OK_CANCEL_OPTION);
            if (ans==JOptionPane.CANCEL_OPTION) {
                return;
            }
        }
        dispose();
        ortho1.dispose();
        ortho2.dispose();
        scalingFrame.dispose();
        pointFrame.dispose();
        annotationFrame.dispose();
        tableFrame.dispose();
        System.exit(0);
    }

    // To check if it is possible to finalize this label image
    public boolean hasIntegrity(int index, int dimension,boolean shouldPrint) {
        int lks = 0;
        switch (dimension) {
            // The plane count comes from the first header of the first volume, so ovolume[0] must
            // already be loaded.
            case 0: lks = ovolume[0].myheader[0].z_dim;break;
            case 1: lks = ovolume[0].myheader[0].y_dim;break;
            case 2: lks = ovolume[0].myheader[0].x_dim;break;
        }
        boolean exists = false;
        int firstone;
        /* Find the first slice */ for (firstone=0;firstone<lks;firstone++) {
            for (short j=0;j<regionindex;j++) {
                if (permregion[j].matches(index,dimension,firstone)) {
                    exists=true;
                    break;
                }
            }
            if (exists) break;
        }
        if (firstone==lks) {
            if (shouldPrint) JOptionPane.showMessageDialog(null, "The structure\n"+structureNames[dimension][index]+"\nhas not been traced on any plane");
            return(false);
        }
        /* Find the last slice */ exists=false; int lastone;
        for (lastone=lks-1;lastone>=0;lastone--) {
            for (short j=0;j<regionindex;j++) {
                if (permregion[j].matches(index,dimension,lastone)) {
                    exists=true;
                    break;
                }
            }
            if (exists) break;
        }
        for (int b=firstone+1;b<lastone;b++) {
            exists=false;
            for (short j=0;j<regionindex;j++) {
                if (permregion[j].matches(index,dimension,b)) {
                    exists=true;
                    break;
                }
            }
            if (!exists) {
                if (shouldPrint) JOptionPane.showMessageDialog(null, "The structure\n"+structureNames[dimension][index]+"\nis missing on plane "+b);
                return(false);
            }
        }
        return(true);
    }

    // Specifying slice = -1 is interpreted as a request for a loop over ALL permregions on the specified label,dimension
    // Specifying slice != -1 is interpreted as a request for only a particular dimension and slice
    public void writeAsUCF(Writer fbuff,int countem, int index,int dimension, int slice) throws IOException {
        int lks = 0;
        // dimension selects the axis the planes run along: 0 walks z planes, 1 y planes, 2 x
        // planes, and drawspace is that axis's voxel size, so a contour's plane coordinate is
        // h*drawspace, e.g. plane 3 with z_size 2.0 gives 6.000000.
        double drawspace = 0;switch (dimension) {
            case 0: lks = ovolume[0].myheader[0].z_dim;drawspace = ovolume[0].myheader[0].z_size;break;
            case 1: lks = ovolume[0].myheader[0].y_dim;drawspace = ovolume[0].myheader[0].y_size;break;
            case 2: lks = ovolume[0].myheader[0].x_dim;drawspace = ovolume[0].myheader[0].x_size;break;
        }
        String temp = "<width=>\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = Integer.toString(ovolume[0].myheader[0].x_dim)+"\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = "<height=>\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = Integer.toString(ovolume[0].myheader[0].y_dim)+"\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = "<xrange=>\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        // Ranges run from the outer edge of the first voxel to the outer edge of the last, e.g.
        // x_dim=256 and x_size=1.0 give "-0.500000 255.500000". Width and height are always x_dim
        // and y_dim, whatever the dimension.
        temp = sixDigitString(-0.5*ovolume[0].myheader[0].x_size)+" "+sixDigitString((ovolume[0].myheader[0].x_dim-0.5)*ovolume[0].myheader[0].x_size)+"\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = "<yrange=>\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = sixDigitString(-0.5*ovolume[0].myheader[0].y_size)+" "+sixDigitString((ovolume[0].myheader[0].y_dim-0.5)*ovolume[0].myheader[0].y_size)+"\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = "<zrange=>\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = sixDigitString(-0.5*ovolume[0].myheader[0].z_size)+" "+sixDigitString((ovolume[0].myheader[0].z_dim-0.5)*ovolume[0].myheader[0].z_size)+"\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        temp = "<levels>\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        // countem is written as the level count before any level, and the loop stops after countem
        // contours, so the caller must pass exactly the number of matching contours or the header
        // and body disagree.
        temp = Integer.toString(countem)+"\n";
        fbuff.write(temp.toCharArray(),0,temp.length());

        int i=0;int h=0;
        int frompoint = 0;int topoint = lks;
        if (slice != -1) {
            frompoint = slice;
            topoint = slice+1;
        }
        // With slice==-1 every plane 0..lks-1 is scanned; otherwise only that one plane. The break
        // further down leaves only the inner loop, so i<countem here ends the outer one.
        for (h=frompoint;i<countem && h<topoint;h++) { // h is the image plane, loop over all contours and write them out
            for (short j=0;j<regionindex;j++) {
                if (permregion[j].matches(index,dimension,h)) {
                    Thread.yield();
                    temp = "<level number=>\n";
                    fbuff.write(temp.toCharArray(),0,temp.length());
                    // Level numbers are zero-based and written in decimal form, e.g. the first
                    // contour gets "0.000000".
                    temp = sixDigitString(i)+"\n";
                    fbuff.write(temp.toCharArray(),0,temp.length());
                    temp = "<point_num=>\n";
                    fbuff.write(temp.toCharArray(),0,temp.length());
                    temp = Integer.toString(permregion[j].npoints)+"\n";
                    fbuff.write(temp.toCharArray(),0,temp.length());
                    temp = "<contour_data=>\n";
                    fbuff.write(temp.toCharArray(),0,temp.length());
                    double[] firstxpoly = new double[permregion[j].npoints];
                    double[] firstypoly = new double[permregion[j].npoints];
                    double drawcoord = h*drawspace;
                    switch (dimension) {
                        // The in-plane polygon fills the two axes other than the plane axis; the
                        // column order is always x y z, so the plane coordinate goes last, middle
                        // or first.
                        case 0:
                            /* XYZ */ permregion[j].getAbsolutePolygon(firstxpoly, firstypoly);
                            for (int oy=0;oy<permregion[j].npoints;oy++) {
                                Thread.yield();
                                temp = sixDigitString(firstxpoly[oy]);
                                temp+= " "+sixDigitString(firstypoly[oy]);
                                temp+= " "+sixDigitString(drawcoord)+"\n";
                                fbuff.write(temp.toCharArray(),0,temp.length());
                            }
                            break;
                        case 1:
                            /* XZY */ permregion[j].getAbsolutePolygon(firstxpoly, firstypoly);
                            for (int oy=0;oy<permregion[j].npoints;oy++) {
                                temp = sixDigitString(firstxpoly[oy]);
                                temp+= " "+sixDigitString(drawcoord);
                                temp+= " "+sixDigitString(firstypoly[oy])+"\n";
                                fbuff.write(temp.toCharArray(),0,temp.length());
                            }
                            break;
                        case 2:
                            /* ZXY */ permregion[j].getAbsolutePolygon(firstxpoly, firstypoly);
                            for (int oy=0;oy<permregion[j].npoints;oy++) {
                                temp = sixDigitString(drawcoord);
                                temp+= " "+sixDigitString(firstxpoly[oy]);
                                temp+= " "+sixDigitString(firstypoly[oy])+"\n";
                                fbuff.write(temp.toCharArray(),0,temp.length());
                            }
                            break;
                    }
                    temp = "<end of level>\n";
                    fbuff.write(temp.toCharArray(),0,temp.length());
                    i++;
                    if (i==countem) break;
                }
            }
        }
        temp = "<end>\n";
        fbuff.write(temp.toCharArray(),0,temp.length());
        // Flush buffer
        fbuff.flush();
    }

}
