import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import javax.swing.JOptionPane;

public class MultiTracer extends Frame {
  int orientation=0;
  boolean contoursNeedSaving=false;
  final StructureComboBox structureComboBox=new StructureComboBox(this,structureNames,structureColors,ucfFiles);
  final DataVolumes[] ovolume=new DataVolumes[16];
  final Insets insets=new Insets(25,25,25,25);
  boolean traceon=false;
  boolean newimage=true;             // True if the image needs to be redisplayed
  /**
   * region and permregion are parallel arrays indexed alike, and regionindex counts the slots in
   * use.
   */
  LabelledPolygon[] region=new LabelledPolygon[10];
  PermanentPolygon[] permregion=new PermanentPolygon[10];

  short regionindex=0;
  short selectedregionindex=-1;
  PositionTracker tracker=null;
  WandFrame wandFrame;

  boolean warnAboutMultipleTraces=true;

  /**
   * There is one loaded flag for each ovolume slot, so both have 16 entries.
   */
  boolean[] ofileisloaded={false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
  final Component thisthis=this;

  /**
   * This shows a message dialog when run, and component may be left null.
   */
  static class RunnableErrorMessage implements Runnable {
    Object message;
    Component component=null;

    public RunnableErrorMessage(Component component,Object message) {
      this.message=message;
      this.component=component;
    }
    public RunnableErrorMessage(Object message) {
      this.message=message;
    }

    public void run() {
      javax.swing.JOptionPane.showMessageDialog(component,message);
    }
  }

  final MenuItem pasteTraceMenuItem=new java.awt.MenuItem("Paste Trace",pasteTraceShortcut);
  LabelledPolygon copiedLabelledPolygon=null;
  
  class TracePaster implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Edits are ignored while a trace is in progress.
      if(traceon) return;

      if(copiedLabelledPolygon != null) {

        region[regionindex]=new LabelledPolygon(copiedLabelledPolygon.getIndex(),
                                                copiedLabelledPolygon.xpoints,
                                                copiedLabelledPolygon.ypoints,
                                                copiedLabelledPolygon.npoints);
        regionindex++;

        // region and permregion share one index and grow together by 10. This keeps
        // region[regionindex] a free slot for the next paste, and keeps permregion as long as
        // region for the write just below.
        if(regionindex == permregion.length) {
          PermanentPolygon[] new_permregion=new PermanentPolygon[permregion.length + 10];
          LabelledPolygon[] new_region=new LabelledPolygon[permregion.length + 10];
          for(short i = 0; i < regionindex; i++) {
            new_permregion[i]=permregion[i];
            new_region[i]=region[i];
          }
          permregion=new_permregion;
          region=new_region;
        }

        boolean skip = false;
        int thisRegionIndex = region[regionindex-1].getIndex();
        // The scan stops before regionindex-1, so the trace just pasted is not compared with
        // itself.
        for(short i = 0; i < regionindex-1; i++) {
          if(region[i] != null && region[i].getIndex() == thisRegionIndex) {
            skip = true;
            break;
          }
        }

        if(skip && warnAboutMultipleTraces) {
          javax.swing.JPanel multipleTracesPanel=new javax.swing.JPanel();
          multipleTracesPanel.setLayout(new java.awt.GridLayout(2,1));
          javax.swing.JLabel multipleTracesMessage=new javax.swing.JLabel("You now have more than one trace for this structure on this plane");
          javax.swing.JCheckBox multipleTracesAgree=new javax.swing.JCheckBox("Don't show this message again");
          multipleTracesAgree.addActionListener(new java.awt.event.ActionListener() {
                                           public void actionPerformed(ActionEvent e) {
                                             if(((javax.swing.JCheckBox)e.getSource()).isSelected()) {
                                               warnAboutMultipleTraces=false;
                                             } else {
                                               warnAboutMultipleTraces=true;
                                             }
                                           }
                                         }
          );
          multipleTracesPanel.add(multipleTracesMessage);
          multipleTracesPanel.add(multipleTracesAgree);
          RunnableErrorMessage multipleTracesError=new RunnableErrorMessage(multipleTracesPanel);
          // showMessageDialog is modal, so running it on its own thread lets the paste carry on
          // without waiting for the dialog to close.
          new Thread(multipleTracesError).start();
        }

        repaint();
        newimage=true;

        // The permanent copy takes the current plane number and the frame's insets, while the
        // clearing code reads it back with zero offsets.
        permregion[regionindex-1]=new PermanentPolygon(region[regionindex-1],(short)tracker.getPlaneNumber(),tracker,insets.left,insets.top);

        // The pasted trace becomes the selection, and the combo box switches to its structure
        // index.
        selectedregionindex=(short)(regionindex-1);
        structureComboBox.setSelectedIndex(region[selectedregionindex].getIndex());

        contoursNeedSaving=true;
      }
    }
  }

  class TraceCopier implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;
      if(selectedregionindex>=0&&selectedregionindex<region.length&&region[selectedregionindex]!=null) {
        copiedLabelledPolygon=new LabelledPolygon(region[selectedregionindex].getIndex(),
                                                  region[selectedregionindex].xpoints,
                                                  region[selectedregionindex].ypoints,
                                                  region[selectedregionindex].npoints);
        // Paste becomes available only once a trace has been copied.
        pasteTraceMenuItem.setEnabled(true);
      }
      return;
    }
  }

  class Clearer implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;

      if(regionindex>0&&region[regionindex-1]!=null) {
        // This scratch image is the size of the slice, and only the outline drawn in black is used
        // from it.
        BufferedImage tempImage=new BufferedImage(tracker.x_dim,tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2db=tempImage.createGraphics();
        if(g2db!=null) {
          try {
            g2db.setColor(Color.white);
            g2db.fillRect(0,0,tracker.x_dim,tracker.y_dim);
            g2db.setColor(Color.black);

            Polygon ipoly=permregion[regionindex-1].getLabelledPolygon(new PositionTracker(ovolume[0].myheader[0],0,orientation,false,false,false,1.0,null),0,0);

            int i=1;
            // The loop joins consecutive points, and the line after it closes the outline from the
            // last point back to the first.
            for(;i<ipoly.npoints;i++)
              g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[i],ipoly.ypoints[i]);
            g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[0],ipoly.ypoints[0]);
            int[] pixels=new int[tracker.x_dim*tracker.y_dim];
            // A TYPE_INT_ARGB raster gives one int per pixel in row-major order. With x_dim 256,
            // pixel (3,2) is at index 2*256+3 = 515.
            tempImage.getRaster().getDataElements(0,0,tracker.x_dim,tracker.y_dim,pixels);

            short[][] z1=ovolume[0].im[0].getDataArray();
            for(int y=0;y<tracker.y_dim;y++) {
              for(int x=0;x<tracker.x_dim;x++) {
                // opaque black marks the drawn outline
                if(pixels[(y*tracker.x_dim)+x]==-16777216) z1[y][x]=0;
                // Polygon.contains leaves out some pixels on the right and bottom edges, so the
                // outline pass above zeroes the border pixels that this interior test misses.
                if(ipoly.contains(x,y)) z1[y][x]=0;
              }
            }
          } finally {
            g2db.dispose();
          }
        }
        // The display image is rebuilt from the changed data before the repaint.
        ovolume[0].im[0].generateDisplayImage();
        repaint();
      }
    }
  }

  class ClearOutsideAller implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;
      if(!ofileisloaded[0])
        return;

      BufferedImage tempImage=new BufferedImage(tracker.x_dim,tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2db=tempImage.createGraphics();
      if(g2db!=null) {
        g2db.setColor(Color.white);
        g2db.fillRect(0,0,tracker.x_dim,tracker.y_dim);
        BufferedImage maskImage=new BufferedImage(tracker.x_dim,tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2da=maskImage.createGraphics();
        if(g2da!=null) {
          try {
            g2da.setColor(Color.black);
            g2da.fillRect(0,0,tracker.x_dim,tracker.y_dim);

            Object savedAntialiasing=g2da.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

            for(short ir=0;ir<regionindex;ir++) {
              if(region[ir]!=null&&region[ir].npoints>0) {

                Polygon ipoly=permregion[ir].getLabelledPolygon(new PositionTracker(ovolume[0].myheader[0],0,orientation,false,false,false,1.0,null),0,0);
                // The mask starts all black. Each trace clips a white copy of tempImage into it,
                // so the mask ends up white inside every trace and black outside all of them.
                g2da.setClip(ipoly);
                // Antialiasing is off while the clipped copy is drawn so the mask edge has no grey
                // pixels, then the saved hint is put back.
                g2da.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g2da.drawImage(tempImage,0,0,thisthis);
                g2da.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
                
                int i=1;
                for(;i<ipoly.npoints;i++)
                  g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[i],ipoly.ypoints[i]);
                g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[0],ipoly.ypoints[0]);
              }
            }
            // This must come after every trace has been carved into the mask, because tempImage is
            // the white source for those clipped draws. Afterwards tempImage is opaque black
            // outside all traces.
            g2db.drawImage(maskImage,0,0,thisthis);
            int[] pixels=new int[tracker.x_dim*tracker.y_dim];
            tempImage.getRaster().getDataElements(0,0,tracker.x_dim,tracker.y_dim,pixels);

            short[][] z1=ovolume[0].im[0].getDataArray();
            for(int y=0;y<tracker.y_dim;y++) {
              for(int x=0;x<tracker.x_dim;x++) {
                // This uses the same opaque-black test as Clearer, but here black means outside
                // every trace.
                if(pixels[(y*tracker.x_dim)+x]==-16777216) z1[y][x]=0;
              }
            }
          } finally {
            g2db.dispose();
            g2da.dispose();
          }
        } else {
          // The finally block only runs when g2da was created, so g2db is released here on the
          // other path.
          g2db.dispose();
        }
      }

      ovolume[0].im[0].generateDisplayImage();
      repaint();
    }
  }

  class ClearAllGloballer implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;

      if(!ofileisloaded[0])
        return;

      int yesno;

      yesno=JOptionPane.showConfirmDialog(null,
                                          "Clear inside all traces on every plane?",
                                          "CONFIRMATION",
                                          JOptionPane.YES_NO_OPTION);

      if(yesno!=JOptionPane.YES_OPTION)
        return;

      short savedPlane=(short)tracker.getPlaneNumber();

      // The current plane is written out before the loop moves through the other planes.
      ovolume[0].out();
      annotationsOut();

      for(int z2=0;z2<tracker.z_dim;z2++) {
        tracker.setPlaneNumber((short)z2);
        // Each plane is read in and its polygons rebuilt, so regionindex and region refer to that
        // plane while it is cleared.
        ovolume[0].in(0);
        instantiatePolygons();

        for(short ir=0;ir<regionindex;ir++) {
          if(region[ir]!=null) {
            BufferedImage tempImage=new BufferedImage(tracker.x_dim,tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2db=tempImage.createGraphics();
            if(g2db!=null) {
              try {
                g2db.setColor(Color.white);
                g2db.fillRect(0,0,tracker.x_dim,tracker.y_dim);
                g2db.setColor(Color.black);

                Polygon ipoly=permregion[ir].getLabelledPolygon(new PositionTracker(ovolume[0].myheader[0],0,orientation,false,false,false,1.0,null),0,0);

                int i=1;
                for(;i<ipoly.npoints;i++)
                  g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[i],ipoly.ypoints[i]);
                g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[0],ipoly.ypoints[0]);
                int[] pixels=new int[tracker.x_dim*tracker.y_dim];
                tempImage.getRaster().getDataElements(0,0,tracker.x_dim,tracker.y_dim,pixels);

                short[][] z1=ovolume[0].im[0].getDataArray();
                for(int y=0;y<tracker.y_dim;y++) {
                  for(int x=0;x<tracker.x_dim;x++) {
                    if(pixels[(y*tracker.x_dim)+x]==-16777216) z1[y][x]=0;
                    if(ipoly.contains(x,y)) z1[y][x]=0;
                  }
                }
              } finally {
                g2db.dispose();
              }
            }
          }
        }

        // The plane is written back before the next one is read into the same buffer.
        ovolume[0].out();
      }
      // This returns to the plane shown before the loop and reloads its data and polygons.
      tracker.setPlaneNumber(savedPlane);
      ovolume[0].in(0);
      if(wandFrame!=null)
        wandFrame.clickDisable();
      annotationsIn();
      instantiatePolygons();

      repaint();
      orthoize();
    }
  }

  class Clearaller implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;

      for(short ir=0;ir<regionindex;ir++) {
        if(region[ir]!=null) {

          BufferedImage tempImage=new BufferedImage(tracker.x_dim,tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
          Graphics2D g2db=tempImage.createGraphics();
          if(g2db!=null) {
            try {
              g2db.setColor(Color.white);
              g2db.fillRect(0,0,tracker.x_dim,tracker.y_dim);
              g2db.setColor(Color.black);

              Polygon ipoly=permregion[ir].getLabelledPolygon(new PositionTracker(ovolume[0].myheader[0],0,orientation,false,false,false,1.0,null),0,0);

              int i=1;
              for(;i<ipoly.npoints;i++)
                g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[i],ipoly.ypoints[i]);
              g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[0],ipoly.ypoints[0]);
              
              int[] pixels=new int[tracker.x_dim*tracker.y_dim];
              tempImage.getRaster().getDataElements(0,0,tracker.x_dim,tracker.y_dim,pixels);

              short[][] z1=ovolume[0].im[0].getDataArray();
              for(int y=0;y<tracker.y_dim;y++) {
                for(int x=0;x<tracker.x_dim;x++) {
                  if(pixels[(y*tracker.x_dim)+x]==-16777216) z1[y][x]=0;
                  if(ipoly.contains(x,y)) z1[y][x]=0;
                }
              }
            } finally {
              g2db.dispose();
            }
          }

          // The display is rebuilt and repainted after each trace is cleared, not once at the end.
          ovolume[0].im[0].generateDisplayImage();
          repaint();
        }
      }
    }
  }

}
