import java.awt.BorderLayout;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

public class MultiTracer extends Frame
{
   final Frame thisthisthis = this;
   int orientation = 0;
   /**
    * Set when a contour changes, and checked before a new main file replaces the current one.
    */
   boolean contoursNeedSaving = false;
   String[][] structureNames = new String[][] {
      { "temp1_unexportable_unless_renamed                                   "},
      { "temp2_unexportable_unless_renamed                                 "},
      { "temp3_unexportable_unless_renamed                                 "} };
   String[][] annotations = new String[3][];
   final JButton breplace = new JButton("Replace Here...");
   final ScrollingPane scrollPane = new ScrollingPane(this);
   final StructureComboBox structureComboBox = new StructureComboBox(this, structureNames, structureColors, ucfFiles);
   boolean restrictDisplay = false;
   final DataVolumes[] ovolume = new DataVolumes[16];
   final Insets insets = new Insets(25,25,25,25);
   File loadedfile = null;
   File mostRecentlyLoadedFile = null;
   int mostRecentlyLoadedFormat = 0;
   boolean newimage = true;
   LabelledPolygon[] region = new LabelledPolygon[10];
   PermanentPolygon[] permregion = new PermanentPolygon[10];
   /**
    * Number of regions in use. The newest region sits at regionindex-1 in both region and
    * permregion.
    */
   short regionindex = 0;
   PositionTracker tracker = null;
   WandFrame wandFrame;
   final JTextField slicenumber = new JTextField("000",3);
   final JTextField magnification = new JTextField(Double.toString(scale_xy), 6);
   /**
    * Parallel to ovolume. Index 0 is the main volume and indices 1 to 15 are references.
    */
   boolean [] ofileisloaded = {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};
   final Component thisthis = this;
   final MultiTracer thisTracer = this;
   final Menu openref2 = new Menu("Open Volume Number");
   final Menu importref2 = new Menu("Import Volume Number");
   final Menu customImportRef2 = new Menu("Custom Import Volume Number");
   final CheckboxMenuItem flx = new CheckboxMenuItem("Flip Display Horizontal");
   final CheckboxMenuItem fly = new CheckboxMenuItem("Flip Display Vertical");
   final CheckboxMenuItem flz = new CheckboxMenuItem("Flip Display Depth");
   int zoomstyle = 0;
   final Color lightyellow = new Color (255,255, 128);
   final OrthoFrame1 ortho1 = new OrthoFrame1(this, ovolume);
   final OrthoFrame2 ortho2 = new OrthoFrame2(this, ovolume);
   final StateLoaderAndSaver stateLoaderAndSaver = new StateLoaderAndSaver(loadStateMenuItem, saveStateMenuItem,
      saveStateAsMenuItem);

   class WandSliderListener implements ChangeListener
   {
      public void stateChanged(ChangeEvent ce)
         {
         wandFrame.respondToChange();
         }
   }

   // ChooserURLButton
   static class ChooserURLButton extends JButton
   {
      String theURL;
      ChooserURLButton (final JFileChooser chooser)
         {
         super ("Import URL...");
         chooser.setAccessory(this);
         addActionListener
            (
            new ActionListener()
               {
               public void actionPerformed(ActionEvent e)
                  {
                  // Cleared first, so cancelling the input dialog leaves null and the importer
                  // does not try to load a URL.
                  theURL = null;
                  theURL = JOptionPane.showInputDialog("URL of 8- or 16-bit tiff, gif or jpeg:");
                  if (theURL != null)
                     {
                     // Closes the chooser with CANCEL_OPTION. MultiImporter then finds a non-null
                     // URL and loads it instead of files.
                     chooser.cancelSelection();
                     }
                  }
               }
            );
         }
      String getTheURL()
         {
         return theURL;
         }
   }

   // ErrorMessage
   static class ErrorMessage
   {
      public ErrorMessage (String s)
         {
         JOptionPane.showMessageDialog (null, s);
         }
   }

   // Wandframe
   static class WandFrame extends JFrame
   {
      /**
       * The minimum starts at the top of the range and the maximum at zero. Both sliders stay
       * disabled until a click sets the attributes.
       */
      final JSlider minWandSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 65535);
      final JSlider maxWandSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 0);
      private int xitem = 0;
      private int yitem = 0;
      private short temp1 = 0;
      private short temp2 = 0;
      private boolean clickEnabled = false;
      private final MultiTracer outer;

      public WandFrame (MultiTracer outer)
         {
         super ();
         this.outer = outer;
         setTitle("Wand Control");
         WandSliderListener wandSliderListener = outer.new WandSliderListener();
         minWandSlider.addChangeListener(wandSliderListener);
         maxWandSlider.addChangeListener(wandSliderListener);
         getContentPane().setLayout(new BorderLayout());
         JPanel wandMinPanel = new JPanel();
         JLabel wandMinLabel = new JLabel("Min:");
         wandMinPanel.setBackground(outer.lightyellow);
         minWandSlider.setPaintLabels(true);
         minWandSlider.setLabelTable(minWandSlider.createStandardLabels(20000));
         minWandSlider.setBackground(outer.lightyellow);
         minWandSlider.setEnabled(false);
         wandMinPanel.add(wandMinLabel);
         wandMinPanel.add(minWandSlider);
         getContentPane().add(wandMinPanel, BorderLayout.NORTH);
         JPanel wandMaxPanel = new JPanel();
         JLabel wandMaxLabel = new JLabel("Max:");
         wandMaxPanel.setBackground(outer.lightyellow);
         maxWandSlider.setPaintLabels(true);
         maxWandSlider.setLabelTable(minWandSlider.createStandardLabels(20000));
         maxWandSlider.setBackground(outer.lightyellow);
         maxWandSlider.setEnabled(false);
         wandMaxPanel.add(wandMaxLabel);
         wandMaxPanel.add(maxWandSlider);
         getContentPane().add(wandMaxPanel, BorderLayout.SOUTH);
         }
      int getWandMinimum()
         {
         return minWandSlider.getValue();
         }
      int getWandMaximum()
         {
         return maxWandSlider.getValue();
         }
      void setWandMinimum(int v)
         {
         minWandSlider.setValue(v);
         }
      void setWandMaximum(int v)
         {
         maxWandSlider.setValue(v);
         }
      void setSliderMaximum(int i)
         {
         // The slider range is 0 to i+1, so i = 255 gives a maximum of 256.
         minWandSlider.setMaximum(i+1);
         maxWandSlider.setMaximum(i+1);
         minWandSlider.createStandardLabels((i+1)/3);
         maxWandSlider.createStandardLabels((i+1)/3);
         minWandSlider.validate();
         maxWandSlider.validate();
         }
      public void hide()
         {
         // Hiding the window also cancels the pending click, so later slider changes do nothing.
         super.hide();
         clickEnabled = false;
         maxWandSlider.setEnabled(false);
         minWandSlider.setEnabled(false);
         }
      public void clickDisable()
         {
         clickEnabled = false;
         maxWandSlider.setEnabled(false);
         minWandSlider.setEnabled(false);
         }
      boolean isClickEnabled()
         {
         return clickEnabled;
         }
      void setClickAttributes(int xitem, int yitem, short temp1, short temp2)
         {
         this.xitem = xitem;
         this.yitem = yitem;
         this.temp1 = temp1;
         this.temp2 = temp2;
         clickEnabled = true;
         maxWandSlider.setEnabled(true);
         minWandSlider.setEnabled(true);
         }
      void respondToChange()
         {
         // Click attributes are only valid after setClickAttributes. hide and clickDisable clear
         // this flag so slider moves are ignored until the next click.
         if(clickEnabled == false)
            {
            return;
            }
         // Returns while either thumb is being dragged, so the polygon is recomputed once, on
         // release, instead of for every intermediate value.
         if (minWandSlider.getValueIsAdjusting())
            {
            return; //ignore slider drag
            }
         if (maxWandSlider.getValueIsAdjusting())
            {
            return; //ignore slider drag
            }
         // Volume slots form a 4-by-4 grid, so xitem 2 with yitem 1 selects slot 6. Both must stay
         // below 4 to stay within the 16 slots.
         outer.ovolume[4 * yitem + xitem].setWand(getWandMinimum(), getWandMaximum());
         PermanentPolygon newPoly = outer.ovolume[4 * yitem + xitem].getPermanentPolygonAt(temp2, temp1, outer.structureComboBox.getSelectedIndex());
         if (newPoly != null)
            {
            // Replaces the most recent region rather than adding one, so regionindex must be at
            // least 1 whenever a click has been enabled.
            outer.region[outer.regionindex - 1] = newPoly.getLabelledPolygon(outer.restrictDisplay, outer.structureComboBox.getSelectedIndex(),
               outer.tracker.getPlaneNumber(), outer.tracker, outer.insets.left, outer.insets.top);
            outer.newimage = true;
            outer.thisTracer.repaint();
            outer.permregion[outer.regionindex - 1] = newPoly;
            outer.contoursNeedSaving = true;
            }
         }
   }

   class MultiCloser implements ActionListener
   {
      private int number;

      public MultiCloser(int number)
      {
         super ();
         this.number = number;
      }
      public void actionPerformed (ActionEvent evt)
      {
         int count;
         // Menu item number n maps to volume slot n+1. Slot 0 is the main volume and cannot be
         // closed here.
         ofileisloaded[number + 1] = false;
         if (ovolume[number + 1] != null)
         {
            ovolume[number + 1].clean();
         }
         ovolume[number + 1] = null;
         count = 0;
         // Only reference slots 1 to 15 are scanned. count acts as a flag, and Replace is disabled
         // once no reference is left.
         for (int k=1; k<16; k++)
         {
            if ((ofileisloaded[k]) == true)
            {
               count = 1;
               break;
            }
         }
         if (count == 0)
         {
            breplace.setEnabled(false);
         }
         MultiTracer.this.repaint();
      }
   }

   // TIFFSaver
   class TIFFSaver implements ActionListener
   {
      private int number;

      public TIFFSaver(int number)
      {
         super ();
         this.number = number;
      }
      public void actionPerformed (ActionEvent evt)
      {
         // Unlike the other menu listeners, number is used as the slot directly, without +1.
         if (ofileisloaded[number] == true)
         {
            ovolume[number].saveAsTIFF ();
         }
      }
   }

   // MultiCustomImporter
   class MultiCustomImporter implements ActionListener
   {
      private int number;

      public MultiCustomImporter(int number)
      {
         super ();
         this.number = number;
      }
      public void actionPerformed (ActionEvent evt)
      {
         JFileChooser chooser;
         if (mostRecentlyLoadedFile != null)
         {
            chooser = new JFileChooser(mostRecentlyLoadedFile);
         }
         else
         {
            chooser = new JFileChooser(System.getProperty("user.dir"));
         }
         chooser.setMultiSelectionEnabled(true);
         int returnVal = chooser.showOpenDialog(thisthis);
         if (returnVal == JFileChooser.APPROVE_OPTION)
         {
            OFileReader fileReader = new OFileReader(chooser.getSelectedFiles(), number + 1, true, true);
            // Reading runs on its own thread so the event thread is not blocked while the file
            // loads.
            new Thread (fileReader).start();
         }
      }
   }

   // MultiImporter
   class MultiImporter implements ActionListener
   {
      private int number;

      public MultiImporter(int number)
      {
         super ();
         this.number = number;
      }
      public void actionPerformed (ActionEvent evt)
      {
         JFileChooser chooser;
         if (mostRecentlyLoadedFile != null)
         {
            chooser = new JFileChooser(mostRecentlyLoadedFile);
         }
         else
         {
            chooser = new JFileChooser(System.getProperty("user.dir"));
         }
         ChooserURLButton ourChooserURLButton = new ChooserURLButton(chooser);
         chooser.setMultiSelectionEnabled(true);
         int returnVal = chooser.showOpenDialog(thisthis);
         if (returnVal == JFileChooser.APPROVE_OPTION)
         {
            OFileReader fileReader = new OFileReader(chooser.getSelectedFiles(), number + 1, true, false);
            new Thread (fileReader).start();
         }
         else
         {
            // Reached both when the user cancels and when a URL was entered. Only the second case
            // has a URL to load.
            if (ourChooserURLButton.getTheURL() != null)
            {
               OFileReader fileReader = new OFileReader(ourChooserURLButton.getTheURL(), number+1);
               new Thread (fileReader).start();
            }
         }
      }
   }

   // MultiLoader
   class MultiLoader implements ActionListener
   {
      private int number;

      public MultiLoader(int number)
      {
         super ();
         this.number = number;
      }
      public void actionPerformed (ActionEvent evt)
      {
         JFileChooser chooser;
         if (mostRecentlyLoadedFile != null)
         {
            chooser = new JFileChooser(mostRecentlyLoadedFile);
         }
         else
         {
            chooser = new JFileChooser(System.getProperty("user.dir"));
         }
         // With the accept-all filter removed, only the format filters are offered. In the default
         // case the chooser offers no filters at all.
         chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter()); // only the format filters are offered

         new ChooserHeaderPanel(chooser);

         switch (mostRecentlyLoadedFormat)
         {
            // Format 0 preselects the Analyze filter and format 1 the MINC filter. The other
            // filter stays available as an alternative.
            case 0:
               chooser.addChoosableFileFilter (new ExtensionFileFilter(".mnc", "MINC File Filter", false));
               chooser.setFileFilter (new ExtensionFileFilter(".hdr", "Analyze File Filter", true));
               break;
            case 1:
               chooser.addChoosableFileFilter (new ExtensionFileFilter(".hdr", "Analyze File Filter", true));
               chooser.setFileFilter (new ExtensionFileFilter(".mnc", "MINC File Filter", false));
               break;
            default:
               break;
         }

         chooser.setMultiSelectionEnabled(true);
         int returnVal = chooser.showOpenDialog(thisthis);
         if (returnVal == JFileChooser.APPROVE_OPTION)
         {
            // keep only the selected files that the current filter accepts
            File[] foo = chooser.getSelectedFiles();
            FileFilter ff = chooser.getFileFilter();
            int count = 0;

            // The chooser can return selected files that the current filter would not show, so
            // they are counted first to size reducedFoo exactly, then copied in a second pass.
            for (int tempI = 0; tempI < foo.length; tempI += 1)
            {
               if (ff.accept(foo[tempI]))
               {
                  count += 1;
               }
            }
            File[] reducedFoo = new File[count];
            int counter = 0;
            for (int tempI = 0; tempI < foo.length; tempI += 1)
            {
               if (ff.accept(foo[tempI]))
               {
                  reducedFoo[counter] = foo[tempI];
                  counter += 1;
               }
            }
            OFileReader fileReader = new OFileReader(reducedFoo, number + 1, false, false);
            new Thread (fileReader).start();
         }
      }
   }

   // OFileReader
   class OFileReader implements Runnable
   {
      private int  number;
      private boolean importing;
      private boolean importingURL;
      private boolean plugin;
      String fileURL = null;
      File filename[] = null;
      Header2 oldHeader;

      /**
       * Runs on the calling thread before the loader thread starts, so the save prompt and the
       * clearing of the slot happen before any loading begins.
       */
      OFileReader (File f[], int number, boolean importing, boolean plugin)
      {
         this.number = number;
         this.importing = importing;
         importingURL = false;
         this.plugin = plugin;
         fileURL = null;
         if ((number == 0) && (contoursNeedSaving) && (stateLoaderAndSaver != null)) // 0 is main file
         {
            int returnVal  = JOptionPane.showConfirmDialog(null,
            "Save contours and annotations before loading new file?", "WARNING",
            JOptionPane.YES_NO_OPTION);
            if (returnVal == JOptionPane.YES_OPTION)
            {
               stateLoaderAndSaver.saveState();
            }
         }
         filename = f;
         // The old main header is kept so run can compare it with the new file's header and decide
         // whether existing contours still fit.
         if ((number==0) && (ofileisloaded[0] == true))
         {
            oldHeader = ovolume[0].myheader[0];
         }
         // The slot is marked unloaded and emptied before reading starts, so it only counts as
         // loaded again once run finishes successfully.
         ofileisloaded[number] = false;
         if (ovolume[number] != null)
         {
            ovolume[number].clean ();
         }
         ovolume[number] = null;
      }
      OFileReader (String filename, int number)
      //reading remote files
      {
         this.number = number;
         fileURL = filename;
         importing = true;
         importingURL = true;
         this.filename = null;
         if ((number==0) && (contoursNeedSaving == true) && (stateLoaderAndSaver != null))
         {
            int returnVal  = JOptionPane.showConfirmDialog(null,
            "Save contours and annotations before loading new file?", "WARNING",
            JOptionPane.YES_NO_OPTION);
            if (returnVal == JOptionPane.YES_OPTION)
            {
               stateLoaderAndSaver.saveState();
            }
         }
         if ((number==0) && (ofileisloaded[0] == true))
         {
            oldHeader = ovolume[0].myheader[0];
         }
         ofileisloaded[number] = false;
         if (ovolume[number] != null)
         {
            ovolume[number].clean ();
         }
         ovolume[number] = null;
      }
      String getAsString ()
      {
         if (importingURL)
         {
            return fileURL;
         }
         else
         {
            String s;
            s = filename[0].getPath();
            try
            {
               // Falls back to the plain path of the first file if the canonical path cannot be
               // resolved.
               s = filename[0].getCanonicalPath();
            }
            catch (java.io.IOException ioe)
            {
            }
            return s;
         }
      }
      public void run()
      {
         String path[];
         if (importingURL == false)
         {
            path = new String[filename.length];
         }
         else
         {
            path = new String[1];
         }
         int subLength = 0;
         if (importingURL)
         {
            path[0] = fileURL;
         }
         else
         {
            // Runs from the last file to the first, so subLength ends up holding the value for
            // filename[0]. The title code below relies on that when it trims path[0] by subLength.
            for (int count = filename.length - 1; count >= 0; count -= 1)
            {
               path[count] = filename[count].getPath();
               if (false == importing) //strip off the extension of non-MINC files
               {
                  if (path[count].endsWith(".mnc") || path[count].endsWith(".minc"))
                  {
                     subLength = 0;
                  }
                  else if (path[count].endsWith(".gz")) //".hdr.gz"
                  {
                     // Any ".gz" name is taken to end in ".hdr.gz" and loses 7 characters, so
                     // "scan.hdr.gz" becomes "scan". A plain name loses 4, so "scan.hdr" also
                     // becomes "scan". MINC names are passed whole.
                     subLength = 7;
                  }
                  else //".hdr"
                  {
                     subLength = 4;
                  }
                  path[count] = path[count].substring(0, filename[count].getPath().length() - subLength);
               }
            }
            // The next chooser's preselected filter is decided by the last selected file only. A
            // name ending in ".mnc" gives 1 (MINC); anything else, ".minc" included, gives 0
            // (Analyze).
            if (filename[filename.length - 1].getPath().endsWith(".mnc"))
            {
               mostRecentlyLoadedFormat = 1;
            }
            else
            {
               mostRecentlyLoadedFormat = 0;
            }
         }
         try
         {
            ovolume[number] = new DataVolumes(path, thisthis, thisTracer, Integer.toString(number + 1), importing, plugin);
         }
         catch (IOException ioe)
         {
            // On a read failure the slot is cleaned and left empty and unflagged, and the
            // exception message is shown to the user.
            if (ovolume[number] != null)
            {
               ovolume[number].clean ();
            }
            ovolume[number] = null;
            ofileisloaded[number] = false;
            new ErrorMessage(ioe.getMessage());
            return;
         }
         catch (OutOfMemoryError oome)
         {
            JOptionPane.showMessageDialog (null, "The file was not loaded because Java\nran out of memory", "Memory Error", JOptionPane.ERROR_MESSAGE);
            if (filename != null)
            {
               mostRecentlyLoadedFile = filename[0];
            }
            return;
         }
         if (number == 0)
         {
            if (filename != null)
            {
               loadedfile = filename[0];
               thisthisthis.setTitle (path[0].substring (0, filename[0].getPath().length() - subLength));
            }
            else
            {
               loadedfile = null;
               thisthisthis.setTitle (path[0]);
            }
         }
         if (filename != null)
         {
            mostRecentlyLoadedFile = filename[0];
         }
         if (number == 0)
         {
            if (filename != null)
            {
               thisthisthis.setTitle (path[0].substring (0, filename[0].getPath().length() - subLength));
            }
            else
            {
               thisthisthis.setTitle (path[0]);
            }
            if (oldHeader != null)
            {
               // When the dimensions differ, the contours are dropped without asking and the wand
               // is disabled. Only the structure names are left to the user.
               if (oldHeader.matches(ovolume[0].myheader[0]) == false)
               {
                  deleteOldContours();
                  if (wandFrame != null)
                  {
                     wandFrame.clickDisable();
                  }
                  int returnVal  = JOptionPane.showConfirmDialog(null,
                     "New file's dimensions or sizes are different.\nOld contours were discarded.\n" +
                     "Discard previous structure names as well?", "WARNING",
                     JOptionPane.YES_NO_OPTION);
                  if (returnVal == JOptionPane.YES_OPTION)
                  {
                     deleteOldStructureNames();
                  }
               }
               else
               {
                  // When the dimensions match, the user is asked about contours only if any exist.
                  if (regionindex != 0)
                  {
                     int returnVal  = JOptionPane.showConfirmDialog(null, "Discard previous contours?", "WARNING",
                        JOptionPane.YES_NO_OPTION);
                     if (returnVal == JOptionPane.YES_OPTION)
                     {
                        deleteOldContours();
                        // Each structure list starts with one placeholder name, so only a list
                        // with more than one entry counts as holding names worth asking about.
                        if ((structureNames[0].length > 1) || (structureNames[1].length > 1) || (structureNames[2].length > 1))
                        {
                           returnVal  = JOptionPane.showConfirmDialog(null, "Discard previous structure names?", "WARNING", JOptionPane.YES_NO_OPTION);
                           if (returnVal == JOptionPane.YES_OPTION)
                           {
                              deleteOldStructureNames();
                           }
                        }
                     }
                  }
                  else
                  {
                        if ((structureNames[0].length > 1) || (structureNames[1].length > 1) || (structureNames[2].length > 1))
                        {
                           int returnVal  = JOptionPane.showConfirmDialog(null, "Discard previous structure names?", "WARNING", JOptionPane.YES_NO_OPTION);
                           if (returnVal == JOptionPane.YES_OPTION)
                           {
                              deleteOldStructureNames();
                           }
                        }
                  }
               }
            }

            // The previous tracker is passed in when the main volume changes. magnification must
            // hold a parsable number here, or parseDouble throws.
            tracker = new PositionTracker(ovolume[0].myheader[0], zoomstyle, orientation, flx.getState(), fly.getState(),
               flz.getState(), Double.parseDouble(magnification.getText()), tracker);
            ovolume[0].setTracker(0, tracker);
            slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
            scrollPane.setImageSize ();
            updatepixelsizes();
            // Annotation arrays hold one entry per plane of each axis: index 0 per z plane, 1 per
            // y plane, 2 per x plane.
            annotations[0] = new String[ovolume[0].myheader[0].z_dim];
            annotations[1] = new String[ovolume[0].myheader[0].y_dim];
            annotations[2] = new String[ovolume[0].myheader[0].x_dim];
            boolean visitedAtLeastOneOtherVolume = false;
            // Reference slots 1 to 15 that no longer match the new main volume are unloaded. The
            // ones that match are moved onto the new tracker.
            for (int i = 1; i < ofileisloaded.length; i++)
            {
               if (ofileisloaded[i] == true)
               {
                  if (ovolume[i].myheader[0].matches(ovolume[0].myheader[0]) == false)
                  {
                     ofileisloaded[i] = false;
                     visitedAtLeastOneOtherVolume = true;
                     if (ovolume[i] != null)
                     {
                        ovolume[i].clean();
                     }
                     ovolume[i] = null;
                  }
                  else
                  {
                     ovolume[i].setTracker(0, tracker);
                  }
               }
            }
            if (visitedAtLeastOneOtherVolume)
            {
               new ErrorMessage("The image and the reference image have different sizes\n" +
                  "or dimensions. The references image have been removed.");
            }
            // Reference menus are enabled only here, after a main volume has loaded.
            for (int i = 0; i < openref2.getItemCount(); i++)
            {
               openref2.getItem(i).setEnabled(true);
            }
            for (int i = 0; i < importref2.getItemCount(); i++)
            {
               importref2.getItem(i).setEnabled(true);
            }
            for (int i = 0; i < customImportRef2.getItemCount(); i++)
            {
               customImportRef2.getItem(i).setEnabled(true);
            }
         }
         else
         {
            // A reference volume waits here until a main volume has created a tracker, since it is
            // checked against ovolume[0] below.
            while (tracker == null)
            {
               Thread.yield();
            }
            if (ovolume[number].myheader[0].matches(ovolume[0].myheader[0]) == false)
            {
               ofileisloaded[number] = false;
               new ErrorMessage("The image and the reference image have different sizes\n or dimensions. The reference image has been removed.");
               filename = null;
               if (ovolume[number] != null)
               {
                  ovolume[number].clean ();
               }
               ovolume[number] = null;
               repaint();
               return;
            }
            ovolume[number].setTracker(0, tracker);
         }
         // The loaded flag is set only after in(0) and the tracker are in place.
         ovolume[number].in(0);
         ofileisloaded[number] = true;
         ortho1.touchVolume(number);
         ortho2.touchVolume(number);
         // Only a reference load enables Replace; loading the main volume leaves it as it was.
         if (number != 0)
         {
            scrollPane.setImageSize ();
            breplace.setEnabled(true);
         }
         repaint();
         return;
      }
   }
}
