import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/* MultiTracer.java -- a contour-drawing and annotation program that
   handles multiple structures.  Contours, structure names, colors and
   annotations can be saved to and loaded from a contour file.
*/

public class MultiTracer extends Frame {

  boolean contoursNeedSaving=false;

  private String whichMouseAdapterIsSet = "";
  EditPointMenu editPointMenu = new EditPointMenu(this);

  String userName = System.getProperty("user.name");
  
  String[][] structureNames = new String[][]
            {{"temp1_unexportable_unless_renamed                                   "},
             {"temp2_unexportable_unless_renamed                                 "},
             {"temp3_unexportable_unless_renamed                                 "}};  // Default structure names.
  Color[][] structureColors = new Color[][] 
        {{Color.red},
         {Color.red},
         {Color.red}};
  File[][] ucfFiles=new File[3][1];
  String[][] annotations = new String[3][];  // annotations, one corresponding to each slice
  int drawingCanvasCursorType=Cursor.DEFAULT_CURSOR;
  String currentImagePath;

  final StructureComboBox structureComboBox
    = new StructureComboBox(this, structureNames, structureColors, ucfFiles);

  final DataVolumes[] ovolume = new DataVolumes[16];     //main image
  LabelledPolygon[] region = new LabelledPolygon[10];
  PermanentPolygon[] permregion = new PermanentPolygon[10]; // reflection of region
  short regionindex = 0;
  short selectedregionindex  = -1;
  WandFrame wandFrame;
  boolean[] ofileisloaded =
    {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false}; //loaded

  final Component thisthis = this;
  final MenuItem reverseTraceMenuItem = new MenuItem("Reverse Trace Order");
  final MenuShortcut cutTraceShortcut = new MenuShortcut(KeyEvent.VK_X);
  final MenuItem cutTraceMenuItem = new MenuItem("Cut Trace", cutTraceShortcut);
  final MenuItem copyTraceMenuItem = new MenuItem("Copy Trace");

  class StateLoaderAndSaver implements ActionListener {
    private MenuItem loadMenuItem;
    private MenuItem saveMenuItem;
    private MenuItem saveAsMenuItem;
    private File myfile;

    public StateLoaderAndSaver(MenuItem loadMenuItem, MenuItem saveMenuItem,
      MenuItem saveAsMenuItem) {
      this.loadMenuItem = loadMenuItem;
      this.saveMenuItem = saveMenuItem;
      this.saveAsMenuItem = saveAsMenuItem;
    }

    public void forgetFileName() {
      myfile = null;
    }

    public void actionPerformed(ActionEvent event) {
      if (event.getSource() == loadMenuItem) {
        if (ovolume[0]==null) {
          new ErrorMessage("An image file must be loaded before contours can be loaded");
          return;
        }
        JPanel accessory = new JPanel();
        accessory.setBorder(BorderFactory.createLineBorder(Color.gray));
        accessory.setLayout(new GridLayout(4, 1));
          JPanel versionPanel = new JPanel();
          versionPanel.setLayout(new BorderLayout());
          JLabel versionLabel = new JLabel(" Version:");
            // shrink the font
            Font versionLabelFont = versionLabel.getFont();
            float sz = versionLabelFont.getSize2D();
            if (sz > 12.0) {
              sz -= 3.0f;
            } else if (sz > 9.0) {
              sz = 9.0f;
            }
            Font smallerVersionLabelFont = versionLabelFont.deriveFont(sz);
            versionLabel.setFont(smallerVersionLabelFont);
          versionPanel.add(versionLabel, BorderLayout.WEST);
          final JTextField versionText = new JTextField();
            versionText.setFont(smallerVersionLabelFont);
          versionText.setEditable(false);
          versionPanel.add(versionText, BorderLayout.CENTER);
        accessory.add(versionPanel);
          JLabel imageLabel = new JLabel(" Image File:");
          imageLabel.setFont(smallerVersionLabelFont);
        accessory.add(imageLabel);
          final JTextField imageText = new JTextField();
          imageText.setFont(smallerVersionLabelFont);
          imageText.setColumns(15);
          imageText.setEditable(false);
        accessory.add(imageText);
          JPanel personPanel = new JPanel();
          personPanel.setLayout(new BorderLayout());
          JLabel personLabel = new JLabel(" Saved By:");
          personLabel.setFont(smallerVersionLabelFont);
          personPanel.add(personLabel, BorderLayout.WEST);
          final JTextField personText = new JTextField();
          personText.setFont(smallerVersionLabelFont);
          personText.setEditable(false);
          personPanel.add(personText, BorderLayout.CENTER);
        accessory.add(personPanel);
        final JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setAccessory(accessory);
        chooser.addPropertyChangeListener(new PropertyChangeListener() {
          public void propertyChange(PropertyChangeEvent event) {
            if (chooser.getSelectedFile()!=null) {
              try {
                FileInputStream fis = new FileInputStream(chooser.getSelectedFile());
                ObjectInputStream ois = new ObjectInputStream(fis);
                // preview reads of the file's leading entries
                double version = ois.readDouble();
                versionText.setText(Double.toString(version));
                imageText.setText((String)ois.readObject());
                if(version>3.0) {
                  personText.setText((String)ois.readObject());
                }
                else {
                  personText.setText("");
                }

              } catch (Exception e) {
                versionText.setText("");
                imageText.setText("");
                personText.setText("");
              }
            } else {
                versionText.setText("");
                imageText.setText("");
                personText.setText("");
            }
          }
        });
        if (chooser.showOpenDialog(thisthis)==JFileChooser.APPROVE_OPTION) {
          myfile = chooser.getSelectedFile();
          File effectiveFile = myfile;
          String currentImagePath;
          Header header2;
          try {
            effectiveFile = myfile.getCanonicalFile();
            FileInputStream fis = new FileInputStream(myfile);
            ObjectInputStream ois = new ObjectInputStream(fis);
            double version = ois.readDouble();
            if (version==1.0 || version == 2.0 || version == 3.0) {
              new ErrorMessage(
                 "This contour file was saved using an older file format\n"+
                 "that is incompatible with this program");
            }
            currentImagePath = (String)ois.readObject();
            userName = (String)ois.readObject();
            header2 = (Header)ois.readObject();
            structureNames = (String[][])ois.readObject();
            structureColors = (Color[][])ois.readObject();
            regionindex = ois.readShort();
            permregion = (PermanentPolygon[]) ois.readObject();
            annotations = (String[][]) ois.readObject();
            fis.close();
          } catch (IOException e) {
            new ErrorMessage("Attempt to read " + effectiveFile.toString() + " failed");
            deleteOldContours();
            deleteOldStructureNames();
            annotations = new String[3][];
            annotations[0] =
              new String[ovolume[0].myheader[0].z_dim];
            annotations[1] =
              new String[ovolume[0].myheader[0].y_dim];
            annotations[2] =
              new String[ovolume[0].myheader[0].x_dim];
            repaint();
            System.err.println(e);
            return;
          } catch (ClassNotFoundException e) {
            new ErrorMessage("Attempt to read " + effectiveFile.toString() + " failed");
            deleteOldContours();
            deleteOldStructureNames();
            annotations = new String[3][];
            annotations[0] =
              new String[ovolume[0].myheader[0].z_dim];
            annotations[1] =
              new String[ovolume[0].myheader[0].y_dim];
            annotations[2] =
              new String[ovolume[0].myheader[0].x_dim];
            repaint();
            System.err.println(e);
            return;
          }
          if (!(ovolume[0].myheader[0].matches(header2))) {
            new ErrorMessage("The image header does not match the header saved with the contours,\n" +
              "which belonged to " + currentImagePath);
            deleteOldContours();
            deleteOldStructureNames();
            annotations = new String[3][];
            annotations[0] =
              new String[ovolume[0].myheader[0].z_dim];
            annotations[1] =
              new String[ovolume[0].myheader[0].y_dim];
            annotations[2] =
              new String[ovolume[0].myheader[0].x_dim];
            repaint();
            return;
          }
          for (int i=0; i<3; i++) {
            ucfFiles[i] = new File[structureNames[i].length];
            for (int j=0; j<structureNames[i].length; j++) {
              String aStructure = structureNames[i][j];
              if (aStructure.indexOf("unexportable")!=-1) {
                ucfFiles[i][j] = null;
              } else {
                structureComboBox.setClobber(2);
                ucfFiles[i][j] = structureComboBox.getExportableUcfFile(aStructure);
                if (ucfFiles[i][j]==null) {
                  new ErrorMessage("WARNING: File corresponding to\n"+
                    aStructure+"\ncannot be created, so UCF is currently unexportable");
                }
              }
            }
          }
          region = new LabelledPolygon[permregion.length];
          structureComboBox.setStructures(structureNames, structureColors, ucfFiles);
          structureComboBox.reformat();
          annotationsIn();
          instantiatePolygons();
          repaint();
        }
      } else if (event.getSource() == saveMenuItem) {
        saveState();
      } else if (event.getSource() == saveAsMenuItem) {
        myfile = null;
        saveState();
      }
    }

    public void saveState() {
      if (!ofileisloaded[0])
        return;
      annotationsOut();
      if (myfile==null) {
        JPanel accessory = new JPanel();
        accessory.setLayout(new GridLayout(3, 1));
        JLabel userNameLabel = new JLabel("   Your Name:   ");
        userNameLabel.setForeground(Color.red);
        accessory.add(userNameLabel);
        final JTextField userNameText = new JTextField(userName);
        userNameText.setForeground(Color.red);
        accessory.add(userNameText);
        accessory.add(new JPanel()); // filler
        JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
        chooser.setAccessory(accessory);
        if (chooser.showSaveDialog(thisthis)==JFileChooser.APPROVE_OPTION) {
          myfile = chooser.getSelectedFile();
          userName = userNameText.getText();
        } else {
          return;
        }
      }
      try {
        FileOutputStream fos = new FileOutputStream(myfile);
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        oos.writeDouble(4.0); // version
        oos.writeObject(currentImagePath);
        oos.writeObject(userName);
        oos.writeObject((ovolume[0].myheader[0]).getHeader());
        oos.writeObject(structureNames);
        oos.writeObject(structureColors);
        oos.writeShort(regionindex);
        oos.writeObject(permregion);
        oos.writeObject(annotations);
        oos.flush();
        fos.close();
      } catch (IOException e) {
        System.err.println(e);
        new ErrorMessage("An error occurred while trying to save the data.");
        return;
      }
      contoursNeedSaving = false;
    }
  }

  class TracingState implements ActionListener {
    final static int OFF = 0;
    final static int TRACING = 1;
    final static int TRACE_EDITING = 2;
    final static int ERASING = 3;
    final static int REPLACING = 4;
    final static int WANDING = 5;
    private JButton tracerButton;
    private JButton traceEditButton;
    private JButton eraseButton;
    private JButton replaceButton;
    private JButton wandButton;
    private int state = 0;

    public TracingState(JButton tracerButton, JButton traceEditButton,
      JButton eraseButton, JButton replaceButton, JButton wandButton) {
      this.tracerButton = tracerButton;
      this.traceEditButton = traceEditButton;
      this.eraseButton = eraseButton;
      this.replaceButton = replaceButton;
      this.wandButton = wandButton;
    }

    public void turnOff() {
      state = OFF;
      cutTraceMenuItem.deleteShortcut();
      cutTraceMenuItem.setEnabled(false);
      copyTraceMenuItem.setEnabled(false);
      reverseTraceMenuItem.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      drawingCanvasCursorType = Cursor.DEFAULT_CURSOR;
      colorizeButtons();
      if (wandFrame!=null) {
        wandFrame.hide();
      }
      repaint();
    }

    public boolean turnOnTracing(boolean turnItOn) {
      if (!ofileisloaded[0])
        return false;
      state = TRACING;
      cutTraceMenuItem.deleteShortcut();
      cutTraceMenuItem.setEnabled(false);
      copyTraceMenuItem.setEnabled(false);
      reverseTraceMenuItem.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      drawingCanvasCursorType = Cursor.DEFAULT_CURSOR;
      colorizeButtons();
      if (wandFrame!=null) {
        wandFrame.hide();
      }
      repaint();
      return true;
    }

    public boolean turnOnTraceEditing() {
      if (selectedregionindex<0||selectedregionindex>=region.length) {
        return false;
      } else if (region[selectedregionindex]==null) {
        return false;
      } else if (region[selectedregionindex].npoints<=0) {
        return false;
      }
      state = TRACE_EDITING;
      cutTraceMenuItem.setEnabled(true);
      cutTraceMenuItem.setShortcut(cutTraceShortcut);
      copyTraceMenuItem.setEnabled(true);
      reverseTraceMenuItem.setEnabled(true);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      drawingCanvasCursorType = Cursor.DEFAULT_CURSOR;
      colorizeButtons();
      if (wandFrame!=null) {
        wandFrame.hide();
      }
      if (selectedregionindex != -1) {
        structureComboBox.setSelectedIndex(
            region[selectedregionindex].getIndex());
      }
      repaint();
      return true;
    }

    public boolean turnOnErasing() {
      if (!ofileisloaded[0])
        return false;
      state = ERASING;
      cutTraceMenuItem.deleteShortcut();
      cutTraceMenuItem.setEnabled(false);
      copyTraceMenuItem.setEnabled(false);
      reverseTraceMenuItem.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      drawingCanvasCursorType = Cursor.HAND_CURSOR;
      colorizeButtons();
      if (wandFrame!=null) {
        wandFrame.hide();
      }
      repaint();
      return true;
    }

    public boolean turnOnReplacing() {
      int i;
      // replacing needs at least one loaded volume besides the main image
      for (i=1; i<16 && !ofileisloaded[i]; i++) {
      }
      if (i==16) {
        return false;
      }
      state = REPLACING;
      cutTraceMenuItem.deleteShortcut();
      cutTraceMenuItem.setEnabled(false);
      copyTraceMenuItem.setEnabled(false);
      reverseTraceMenuItem.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      drawingCanvasCursorType = Cursor.HAND_CURSOR;
      colorizeButtons();
      if (wandFrame!=null) {
        wandFrame.hide();
      }
      repaint();
      return true;
    }

    public boolean turnOnWanding() {
      if (!ofileisloaded[0])
        return false;
      state = WANDING;
      cutTraceMenuItem.deleteShortcut();
      cutTraceMenuItem.setEnabled(false);
      copyTraceMenuItem.setEnabled(false);
      reverseTraceMenuItem.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      drawingCanvasCursorType = Cursor.DEFAULT_CURSOR;
      colorizeButtons();
      repaint();
      if (wandFrame==null) {
        wandFrame = new WandFrame(MultiTracer.this);
        wandFrame.pack();
        wandFrame.toFront();
      } else {
        wandFrame.show();
        wandFrame.toFront();
      }
      return true;
    }

    public void actionPerformed(ActionEvent event) {
      if (whichMouseAdapterIsSet == "Polygon" && (event.getSource() != traceEditButton)) {
          editPointMenu.reset();
      }
      if (event.getSource() == tracerButton) {
        turnOnTracing(true);
      } else if (event.getSource() == traceEditButton) {
        turnOnTraceEditing();
      } else if (event.getSource() == eraseButton) {
        turnOnErasing();
      } else if (event.getSource() == replaceButton) {
        turnOnReplacing();
      } else if (event.getSource() == wandButton) {
        turnOnWanding();
      } else {
        return;
      }
    }

    public int getState() {
      return state;
    }

    private void colorizeButtons() {
      tracerButton.setForeground(Color.black);
      traceEditButton.setForeground(Color.black);
      eraseButton.setForeground(Color.black);
      replaceButton.setForeground(Color.black);
      wandButton.setForeground(Color.black);
      if (state == TRACING) {
        tracerButton.setForeground(Color.red);
      } else if (state == TRACE_EDITING) {
        traceEditButton.setForeground(Color.red);
      } else if (state == ERASING) {
        eraseButton.setForeground(Color.red);
      } else if (state == REPLACING) {
        replaceButton.setForeground(Color.red);
      } else if (state == WANDING) {
        wandButton.setForeground(Color.red);
      }
    }
  }

  static class RunnableErrorMessage implements Runnable {
    Object message;
    Component component = null;
    public RunnableErrorMessage(Component component, Object message) {
      this.message = message;
      this.component = component;
    }
    public RunnableErrorMessage(Object message){
      this.message = message;
    }
    public void run() {
      JOptionPane.showMessageDialog(component, message);
    }
  }

  static class ErrorMessage {
    public ErrorMessage(String message) {
      JOptionPane.showMessageDialog(null, message);
    }
  }

  static class RPanel extends Panel {
    private final MultiTracer owner;
    RPanel(MultiTracer owner) {
      this.owner = owner;
    }
    public void paint(Graphics gr) {
      owner.thisthis.repaint();
      super.paint(gr);
    }
  }

}
