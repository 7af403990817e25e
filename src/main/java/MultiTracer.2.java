import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

///////////////////////////////
/** Here is the main class **/
/////////////////////////////

public class MultiTracer extends Frame 
{
    int orientation = 0;
    final JButton bdrawtrace = new JButton("Trace");
    final JButton bedittrace = new JButton("Edit Trace");
    final JButton beditimage = new JButton("Erase Here...");
    final JButton breplace = new JButton("Replace Here...");
    final JButton bwand = new JButton("Wand");
    /**
     * Field initializers run before the constructor body, so these objects receive the frame
     * before its menus, panels and layout exist.
     */
    final DrawingCanvas drawingCanvas = new DrawingCanvas(this);
    final ScrollingPane scrollPane = new ScrollingPane(this);
    String currentImagePath;
    /**
     * The five buttons are declared above this line and are therefore already built. If this line
     * moved above them, null would be passed.
     */
    final TracingState tracingState = new TracingState(bdrawtrace, bedittrace, beditimage, breplace, bwand);
    final StructureComboBox structureComboBox = new StructureComboBox(this, structureNames, structureColors, ucfFiles);
    final RPanel buttonpanel3 = new RPanel(this);
    /**
     * The 16 volume slots. The flags in ofileisloaded are kept by the same index, and the TIFF and
     * cursor menus below have one entry per slot.
     */
    final DataVolumes[] ovolume = new DataVolumes[16];
    File loadedfile = null;
    File mostRecentlyLoadedFile = null;
    int mostRecentlyLoadedFormat = 0;
    final JButton bincrement = new JButton("+");
    final JButton bdecrement = new JButton("-");
    String savingfile;
    /**
     * -1 means no style chosen yet. The constructor replaces any out-of-range value with style 1.
     */
    int tracification = -1;
    boolean flipx;
    boolean flipy;
    /**
     * Starts at "000" with room for three digits.
     */
    final JTextField slicenumber = new JTextField("000", 3);
    final JTextField magnification = new JTextField(Double.toString(scale_xy), 6);
    final Label magnifyby = new Label("Magnify by:", 2);
    boolean[] ofileisloaded = {false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false, false};
    /**
     * The frame held as a Component, so the anonymous listeners below can use it as the dialog
     * parent where this would mean the listener.
     */
    final Component thisthis = this;
    final MenuBar mb = new MenuBar();
    final Menu filemenu = new Menu("File", true);
    final MenuItem about = new MenuItem("About ...");
    final MenuItem open = new MenuItem("Open First Volume ...", openShortcut);
    final MenuItem importVol = new MenuItem("Import First Volume ...");
    MenuItem importVolUsing = new MenuItem("Custom Import First Volume ...");
    final MenuItem save = new MenuItem("Save First Volume");
    final Menu saveTIFF = new Menu("Save TIFF of Number");
    final MenuItem saveas = new MenuItem("Save First Volume As ...");
    final Menu openref2 = new Menu("Open Volume Number");
    final Menu importref2 = new Menu("Import Volume Number");
    final Menu customImportRef2 = new Menu("Custom Import Volume Number");
    final Menu closeref2 = new Menu("Close Volume Number");
    final Menu moveArrowToImage = new Menu("Move Cursor to Image");
    final MenuItem loadStateMenuItem = new MenuItem("Load Contour Data ...");
    final MenuItem addStateMenuItem = new MenuItem("Add Contour Data From ...");
    final MenuItem saveStateMenuItem = new MenuItem("Save Contour Data", saveStateShortcut);
    final MenuItem saveStateAsMenuItem = new MenuItem("Save Contour Data As ...");
    final MenuItem saveContoursMenuItem = new MenuItem("Export Contours As UCF's");
    final MenuItem setCustomImportClass = new MenuItem("Set Custom Import Class ...");
    final MenuItem setWorkingDirectoryMenuItem = new MenuItem("Set Working Directory ...");
    final MenuItem quitMenuItem = new MenuItem("Quit");
    final Menu edit = new Menu("Edit", true);
    final MenuItem revert = new MenuItem("Revert Edited Image", revertShortcut);
    final MenuItem clearInsideMenuItem = new MenuItem("Clear Within Last Trace", clearshortcut);
    final Menu clearInside = new Menu("Clear Within All Traces");
    final MenuItem clearInsideAllMenuItem = new MenuItem("On Current Plane", clearallshortcut);
    final MenuItem clearInsideAllGloballyMenuItem = new MenuItem("On All Planes");
    final Menu clearOutside = new Menu("Clear Outside All Traces");
    final MenuItem clearOutsideAllMenuItem = new MenuItem("On Current Plane");
    final MenuItem clearOutsideAllGloballyMenuItem = new MenuItem("On All Planes");
    final Menu clearSlices = new Menu("Clear Slices");
    final MenuItem clearHereAndBeyond = new MenuItem("From Here to Closest Edge");
    final MenuItem clearStartToHere = new MenuItem("From Start to Here");
    final MenuItem clearHereToEnd = new MenuItem("From Here to End");
    final MenuItem reverseTraceMenuItem = new MenuItem("Reverse Trace Order");
    final MenuItem cutTraceMenuItem = new MenuItem("Cut Trace", cutTraceShortcut);
    final MenuItem copyTraceMenuItem = new MenuItem("Copy Trace");
    final MenuItem pasteTraceMenuItem = new MenuItem("Paste Trace", pasteTraceShortcut);
    final MenuItem refresh = new MenuItem("Refresh Display");
    final MenuItem allselect = new MenuItem("Select All", allselectshortcut);
    final Menu contour = new Menu("Contours", true);
    final MenuItem tabup = new MenuItem("Select Next Contour", tabShortcut);
    final MenuItem tabdown = new MenuItem("Select Previous Contour", detabShortcut);

    /** The constructor for a MultiTracer loads a volume of data from
     *  a file for each argument into the first few of the 16 arrays.
     **/
    public MultiTracer(String[] args) throws IOException
    {
        // set the overall background color
        this.setBackground(Color.lightGray);
        
        // and set the layout method
        this.setLayout(new BorderLayout());
        
        // size and add the scrollpane
        scrollPane.setSize(512, 512);
        this.add(scrollPane, "Center");

        // set up the focus behavior
        Focusonme focusonme = new Focusonme();

        // Add the menubar to the window and all the menu items and make them
        // listen when things happen to them.
        this.setMenuBar(mb);

        // add each menu to mb
        mb.add(filemenu);
        filemenu.add(about);
        about.addActionListener
            (
             new ActionListener()
                 {
                     // The message is run directly on the event thread rather than on a new
                     // thread.
                     public void actionPerformed(ActionEvent ke)
                     {
                         (new RunnableErrorMessage(thisthis, "Acknowledgments:\n\nBeta testing and feature recommendations:\n  Alice Example, Ph.D., Beth Sample, and Carla Demo, Ph.D.\n\nImage importing in MultiTracer uses classes from:\n Dan Placeholder's ImageJ 1.32 (http://rsb.info.nih.gov/ij/)\n Unidata's NetCDF Java Library Version 2.1.09\n  (http://www.unidata.ucar.edu/packages/netcdf-java/)\n\nPolygon mode tracing contributed by Eva Muster, Finn Beispiel, and Greta Probe\n of the Example Institute of Medicine, Example Research Center, Exampletown\n\n Supported by:\n NCRR (RR13642 and RR12169)\n The Human Brain Project (P20-MHDA52176 and P20-MH57180)\n The NIA (AG 16750)\n NIH P20MH65166\n The Brain Mapping Medical Research Organization\n The Brain Mapping Support Foundation\n The First Example Foundation\n The Second Example Foundation\n The Third Example Foundation\n The Fourth Example Foundation\n The Capital Group Companies Charitable Foundation\n The Testfield Family\n The Northstar Fund\n\nCopyright 2001-2004, Henry Example, M.D.\nThe NetCDF library is copyright 1997-2000 Unidata Program Center/\n University Corporation for Atmospheric Research,\n P.O. Box 0000, Example City, EX 00000\nThe NetCDF library is included in compliance with the terms of\n the GNU Lesser General Public License (LGPL)\n (http://www.gnu.org/copyleft/lesser.html)\n11/5/04 revision")).run();
                     }
                 }
             );
        filemenu.addSeparator();

        // load one
        filemenu.add(open);
        open.addActionListener
            (
             new ActionListener()
                 {
                     public void actionPerformed(ActionEvent ke)
                     {
                         // The chooser opens at the last loaded file, or at the working directory
                         // before any load.
                         JFileChooser chooser;
                         if (mostRecentlyLoadedFile != null) {
                             chooser = new JFileChooser(mostRecentlyLoadedFile);
                         } else {
                             chooser = new JFileChooser(System.getProperty("user.dir"));
                         }
                         // With the accept-all filter removed, the filter chosen in the dialog
                         // decides which of the selected files are kept below.
                         chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
                         ChooserHeaderPanel chp = new ChooserHeaderPanel(chooser);
                         // Only 0 and 1 add filters. The format of the last load becomes the
                         // preselected filter, and the other format is offered as the alternative.
                         switch (mostRecentlyLoadedFormat) {
                         case 0:// Analyze
                             chooser.addChoosableFileFilter(new ExtensionFileFilter(".mnc", "MINC File Filter", false));
                             chooser.setFileFilter(new ExtensionFileFilter(".hdr", "Analyze File Filter", true));
                             break;
                         case 1:// MINC
                             chooser.addChoosableFileFilter(new ExtensionFileFilter(".hdr", "Analyze File Filter", true));
                             chooser.setFileFilter(new ExtensionFileFilter(".mnc", "MINC File Filter", false));
                         }
                         chooser.setMultiSelectionEnabled(true);
                         if (chooser.showOpenDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
                             // Save stays off while a new first volume loads, so Save cannot write
                             // the new data to a path chosen for earlier data. Save As enables it
                             // again.
                             save.setEnabled(false);
                             File[] ca = chooser.getSelectedFiles();
                             int i;
                             int j;
                             FileFilter fileFilter = chooser.getFileFilter();
                             // Two passes over the selection. The first counts the files the
                             // active filter accepts, so the array below is sized exactly, and the
                             // second copies them. Selected files that the filter rejects are
                             // dropped without notice. If none match, an empty array is passed to
                             // the reader.
                             for (i = 0, j = 0; i < ca.length; i++) {
                                 if (fileFilter.accept(ca[i])) {
                                     j++;
                                 }
                             }
                             File[] ra = new File[j];
                             for (i = 0, j = 0; i < ca.length; i++) {
                                 if (fileFilter.accept(ca[i])) {
                                     ra[j++] = ca[i];
                                 }
                             }
                             OFileReader reader = new OFileReader(ra, 0, false, false);
                             // The path is taken from the reader before its thread starts, so it
                             // is set even while loading is still under way.
                             currentImagePath = reader.getAsString();
                             new Thread(reader).start();
                         }
                     }
                 }
             );
           
        // create importers
        filemenu.add(importVol);
        importVol.addActionListener
            (
             new ActionListener()
                 {
                     public void actionPerformed(ActionEvent ke)
                     {
                         JFileChooser chooser;
                         if (mostRecentlyLoadedFile != null) {
                             chooser = new JFileChooser(mostRecentlyLoadedFile);
                         } else {
                             chooser = new JFileChooser(System.getProperty("user.dir"));
                         }
                         ChooserURLButton urlButton = new ChooserURLButton(chooser);
                         chooser.setMultiSelectionEnabled(true);
                         if (chooser.showOpenDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
                             save.setEnabled(false);
                             OFileReader reader = new OFileReader(chooser.getSelectedFiles(), 0, true, false);
                             currentImagePath = reader.getAsString();
                             new Thread(reader).start();
                         } else 	if (urlButton.getTheURL() != null){
                             save.setEnabled(false);
                             OFileReader reader = new OFileReader(urlButton.getTheURL(), 0);
                             currentImagePath = urlButton.getTheURL();
                             new Thread(reader).start();
                         }
                     }
                 }
             );

        filemenu.add(importVolUsing);
        importVolUsing.addActionListener(
                                         new ActionListener() {
                                             public void actionPerformed(ActionEvent ke)
                                             {
                                                 JFileChooser chooser;
                                                 if (mostRecentlyLoadedFile != null) {
                                                     chooser = new JFileChooser(mostRecentlyLoadedFile);
                                                 } else {
                                                     chooser = new JFileChooser(System.getProperty("user.dir"));
                                                 }
                                                 chooser.setMultiSelectionEnabled(true);
                                                 if (chooser.showOpenDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
                                                     save.setEnabled(false);
                                                     // This differs from the plain import above only in
                                                     // the last constructor argument.
                                                     OFileReader reader = new OFileReader(chooser.getSelectedFiles(), 0, true, true);
                                                     currentImagePath = reader.getAsString();
                                                     new Thread(reader).start();
                                                 }
                                             }
                                         }
                                         );

        

        filemenu.add(save);
        save.addActionListener
            (
             new ActionListener()
                 {
                     public void actionPerformed(ActionEvent ke)
                     {
                         // The first volume's out() runs on the event thread before the saver
                         // thread starts.
                         ovolume[0].out();
                         FileSaver saver = new FileSaver();
                         new Thread(saver).start();
                     }
                 }
             );
        // A third command-line argument gives the save path. Without one, Save stays disabled
        // until Save As picks a path.
        if (args.length > 2) {
            savingfile = args[2];
        } else {
            save.setEnabled(false);
        }
        filemenu.add(saveas);
        saveas.addActionListener
            (
             new ActionListener()
                 {
                     public void actionPerformed(ActionEvent ke)
                     {
                         // Save As does nothing until the first volume has loaded.
                         if (!ofileisloaded[0]) {
                             return; // nothing to save
                         }
                         JFileChooser chooser;
                         if (loadedfile != null) {
                             chooser = new JFileChooser(loadedfile);
                         } else {
                             chooser = new JFileChooser();
                         }
                         if (chooser.showSaveDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
                             // The path must be set before the saver thread starts, since Save
                             // reuses this same field.
                             savingfile = chooser.getSelectedFile().getPath();
                             ovolume[0].out();
                             // From here on, plain Save writes to the path just chosen.
                             save.setEnabled(true);
                             FileSaver saver = new FileSaver();
                             new Thread(saver).start();
                         }
                     }
                 }
             );

        // One TIFF entry per volume slot, indices 0 to 15.
        for (int i = 0; i < 16; i++) {
            saveTIFF.add(saveTIFFs[i]);
            saveTIFFs[i].addActionListener( (new TIFFSaver(i)) );
        }

        filemenu.addSeparator();
        // These numbered menus have 15 entries each, one fewer than the 16 slots covered by the
        // TIFF and cursor menus. Open and import entries start disabled; close entries start
        // enabled.
        for (int k = 0; k < 15; k++) {
            openref2.add(openrefs[k]);
            openrefs[k].addActionListener(new MultiLoader(k));
            openrefs[k].setEnabled(false);
        }
        filemenu.add(openref2);

        for (int k = 0; k < 15; k++) {
            importref2.add(importrefs[k]);
            importrefs[k].addActionListener(new MultiImporter(k));
            importrefs[k].setEnabled(false);
        }
        filemenu.add(importref2);

        // custom importer
        for (int k = 0; k < 15; k++) {
            customImportRef2.add(customImportRefs[k]);
            customImportRefs[k].addActionListener(new MultiCustomImporter(k));
            customImportRefs[k].setEnabled(false);
        }
        filemenu.add(customImportRef2);

        for (int k = 0; k < 15; k++) {
            closeref2.add(closerefs[k]);
            closerefs[k].addActionListener(new MultiCloser(k));
        }
        filemenu.add(closeref2);

        filemenu.addSeparator();
        filemenu.add(saveTIFF);
        filemenu.addSeparator();

        filemenu.add(loadStateMenuItem);
        // One listener serves load, save and save as, so it has to tell the three apart from the
        // event itself.
        loadStateMenuItem.addActionListener(stateLoaderAndSaver);

        filemenu.add(addStateMenuItem);
        addStateMenuItem.addActionListener(new StateAdder());

        filemenu.add(saveStateMenuItem);
        saveStateMenuItem.addActionListener(stateLoaderAndSaver);

        filemenu.add(saveStateAsMenuItem);
        saveStateAsMenuItem.addActionListener(stateLoaderAndSaver);

        filemenu.add(saveContoursMenuItem);
        saveContoursMenuItem.addActionListener(new ContourSaver());

        filemenu.addSeparator();

        // set custom importer
        filemenu.add(setCustomImportClass);
        setCustomImportClass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ke)
            {
                setImportClass();
            }
        }
        );


        filemenu.add(setWorkingDirectoryMenuItem);
        setWorkingDirectoryMenuItem.addActionListener(new WorkingDirectorySetter());


        filemenu.addSeparator();
        filemenu.add(quitMenuItem);
        quitMenuItem.addActionListener(new ApplicationQuitter());

        mb.add(edit);
        edit.add(revert);
        revert.addActionListener(new Reverter());

        edit.add(clearInsideMenuItem);
        clearInsideMenuItem.addActionListener(new Clearer());

        edit.add(clearInside);

        clearInside.add(clearInsideAllMenuItem);
        clearInsideAllMenuItem.addActionListener(new Clearaller());

        clearInside.add(clearInsideAllGloballyMenuItem);
        clearInsideAllGloballyMenuItem.addActionListener(new ClearAllGloballer());

        edit.add(clearOutside);

        clearOutside.add(clearOutsideAllMenuItem);
        clearOutsideAllMenuItem.addActionListener(new ClearOutsideAller());

        clearOutside.add(clearOutsideAllGloballyMenuItem);
        clearOutsideAllGloballyMenuItem.addActionListener(new ClearOutsideAllGloballer());

        edit.add(clearSlices);

        clearSlices.add(clearHereAndBeyond);
        clearHereAndBeyond.addActionListener(new ClearHereAndBeyond());
        clearSlices.add(clearStartToHere);
        clearStartToHere.addActionListener(new ClearStartToHere());
        clearSlices.add(clearHereToEnd);
        clearHereToEnd.addActionListener(new ClearHereToEnd());

        edit.addSeparator();

        // Trace editing entries start disabled.
        reverseTraceMenuItem.setEnabled(false);
        edit.add(reverseTraceMenuItem);
        reverseTraceMenuItem.addActionListener(new Reverser());

        cutTraceMenuItem.setEnabled(false);
        edit.add(cutTraceMenuItem);
        cutTraceMenuItem.addActionListener(new TraceCutter());

        copyTraceMenuItem.setEnabled(false);
        edit.add(copyTraceMenuItem);
        copyTraceMenuItem.addActionListener(new TraceCopier());

        pasteTraceMenuItem.setEnabled(false);
        edit.add(pasteTraceMenuItem);
        pasteTraceMenuItem.addActionListener(new TracePaster());

        edit.addSeparator();
        edit.add(refresh);
        refresh.addActionListener(new Refresher());

        edit.add(allselect);
        allselect.addActionListener(new AllSelecter());


        mb.add(contour);
        contour.add(tabup);
        tabup.addActionListener(new ContourIncrementer());
        contour.add(tabdown);
        tabdown.addActionListener(new ContourDecrementer());

        contour.add(contourDate);
        contourDate.addActionListener(new ContourDater());

        contour.addSeparator();

        contour.add(addStructureMenuItem);
        addStructureMenuItem.addActionListener(structureComboBox.getStructureNameAdder());

        contour.add(tabStructureUp);
        tabStructureUp.addActionListener(new StructureIncrementer());

        contour.addSeparator();

        contour.add(mouseAdapterMenu);
        createMenu(mouseAdapterMenu);
        contour.addSeparator();
        contour.add(colorizeStructure);
        colorizeStructure.addActionListener(new StructureColorizer());
        contour.add(colorizeEditing);
        colorizeEditing.addActionListener(new EditingColorizer());

        contour.addSeparator();

        Menu tmenu = new Menu("Style");
        contour.add(tmenu);
        TraceStyler traceStyler = new TraceStyler();
        for (int k = 0; k < tracestyle.length; k++) {
            tmenu.add(tracestyle[k]);
            tracestyle[k].addItemListener(traceStyler);
        }
        // Out-of-range styles, including the initial -1, fall back to style 1 before its checkbox
        // is ticked.
        if ((tracification < 0) || (tracification >= tracestyle.length)) {
            tracification = 1;
        }
        tracestyle[tracification].setState(true);
        // the rectangle style is disabled
        tracestyle[3].setEnabled(false);
        contour.addSeparator();

        contour.add(restrictToSelection);
        restrictToSelection.addItemListener(new Restricter());

        contour.add(showTraceOriginMenuItem);
        showTraceOriginMenuItem.addItemListener(new Originator());

        showOrthogonalTracesMenuItem.setState(true);
        contour.add(showOrthogonalTracesMenuItem);
        showOrthogonalTracesMenuItem.addItemListener(new OrthoTraceShower());

        mb.add(analyze);
        analyze.add(checkIntegrityMenuItem);
        checkIntegrityMenuItem.addActionListener(new IntegrityChecker());
        analyze.add(analyzeContoursMenuItem);
        analyzeContoursMenuItem.addActionListener(new ContourAnalyzer());
        analyze.add(analyzeContours2DMenuItem);
        analyzeContours2DMenuItem.addActionListener(new ContourAnalyzer2D());

        mb.add(slice);
        slice.add(advance);
        advance.addActionListener(new BIncrementer());
        slice.add(retreat);
        retreat.addActionListener(new BDecrementer());
        slice.add(retreatToFirst);
        retreatToFirst.addActionListener(new FirstSliceFinder());
        slice.add(advanceToLast);
        advanceToLast.addActionListener(new LastSliceFinder());
        slice.add(advanceToNextAnnotation);
        advanceToNextAnnotation.addActionListener(new NextAnnotationFinder());

        slice.add(ortho);
        ortho.addActionListener(new Orthoer());

        slice.addSeparator();

        slice.add(moveArrowToImage);
        for (int i = 0; i < 16; i++) {
            moveArrowToImage.add(moveArrowToImageNumber[i]);
            moveArrowToImageNumber[i].addActionListener(new ArrowShifter(i, drawingCanvas));
        }

        mb.add(orient);
        orient.add(flx);
        flx.addItemListener(new Flxer());
        // Carries the flip state already in the fields into the checkboxes. The boxes start
        // unticked otherwise.
        if (flipx) {
            flx.setState(true);
        }
        orient.add(fly);
        fly.addItemListener(new Flyer());
        if (flipy) {
            fly.setState(true);
        }
        orient.addSeparator();

        Orienter orienter = new Orienter();
        for (int k = 0; k < orientme.length; k++) {
            orient.add(orientme[k]);
            orientme[k].addItemListener(orienter);
        }
        // The orientation is clamped before it is passed to both orthogonal views, so the views
        // and the ticked checkbox always agree.
        if ((orientation < 0) || (orientation >= orientme.length)) {
            orientation = 0;
        }
        ortho1.setOrientation(orientation);
        ortho2.setOrientation(orientation);
        orientme[orientation].setState(true);

        mb.add(interp);
        interp.add(interpModelMenu);
        Interper interper = new Interper();
        for (int k = 0; k < imethods.length; k++) {
            interpModelMenu.add(imethods[k]);
            imethods[k].addItemListener(interper);
        }
        // An interpolation index out of range falls back to method 2.
        if ((selectedinterp[0] < 0) || (selectedinterp[0] >= imethods.length)) {
            selectedinterp[0] = 2;
        }
        imethods[selectedinterp[0]].setState(true);

        mb.add(cubic);
        Cubicer cubicer = new Cubicer();
        for (int k = 0; k < cubicmethods.length; k++) {
            cubic.add(cubicmethods[k]);
            cubicmethods[k].addItemListener(cubicer);
        }
        // A zoom style out of range falls back to method 0.
        if ((zoomstyle < 0) || (zoomstyle >= cubicmethods.length)) {
            zoomstyle = 0;
        }
        cubicmethods[zoomstyle].setState(true);

        cubic.addSeparator();

        // These entries get no listener here.
        for (int k = 0; k < truedims.length; k++) {
            cubic.add(truedims[k]);
        }

        // --- print slice location
        cubic.addSeparator();
        cubic.add(saveCoord);
        saveCoord.addActionListener(
                                    new ActionListener()
                                        {
                                            public void actionPerformed(ActionEvent ke)
                                            {
                                                listPoint();
                                            }
                                        }
                                    );

	//-----Add window menu
    mb.add(windowMenu);
    sendToBackMenuItem.addActionListener(new BackSender());
    windowMenu.add(sendToBackMenuItem);
    

    //-----Add annotation handling
	annotationCheckboxMenuItem.addItemListener(new Annotater());
	windowMenu.add(annotationCheckboxMenuItem);


    //-----Make the annotationFrame
    annotationFrame.getContentPane().add(annotationPane);
    // The title-bar close button does nothing, so this window is hidden and shown through the menu
    // instead.
    annotationFrame.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);

        // slice number panel
        Panel pzoom = new Panel();
        Panel pslice = new Panel();
        Panel pxy = new Panel();
        Panel pstructure = new Panel();

        // put the row of panels into the panel
        buttonpanel3.setBackground(lightyellow);
        this.add(buttonpanel3, "South");
        // One column with as many rows as components, so the four panels stack in the order they
        // are added.
        buttonpanel3.setLayout(new GridLayout(0, 1));
        buttonpanel3.add(pstructure);
        buttonpanel3.add(pzoom);
        buttonpanel3.add(pslice);
        buttonpanel3.add(pxy);

        // add the structure dropdown
        pstructure.setLayout(new FlowLayout());
        slicenumber.setBackground(lightyellow);
        // This needs at least one structure in the list.
        structureComboBox.setSelectedIndex(0);
        structureComboBox.setBackground(lightyellow);
        pstructure.add(structureComboBox);

        // add decrement slice brick button
        pzoom.setLayout(new FlowLayout());
        pzoom.add(bdecrement);
        bdecrement.addActionListener(new BDecrementer());
        // A single focus listener instance is shared by all the buttons and fields.
        bdecrement.addMouseListener(focusonme);
        bdecrement.setBackground(lightyellow);

        // add slice number field
        pzoom.add(slicenumber);
        SliceNumberer sliceNumberer = new SliceNumberer(this);
        slicenumber.addActionListener(sliceNumberer);
        slicenumber.addFocusListener(sliceNumberer);
        slicenumber.addMouseListener(focusonme);
        slicenumber.setEditable(true);
        slicenumber.setBackground(lightyellow);

        // add increment slice brick button
        pzoom.add(bincrement);
        bincrement.addActionListener(new BIncrementer());
        bincrement.addMouseListener(focusonme);
        bincrement.setBackground(lightyellow);

        // add the magnification label and field
        pxy.setLayout(new FlowLayout());
        pxy.add(magnifyby);
        pxy.add(magnification);

        Magnifier magnifier;

        magnifier = new Magnifier(this);
        magnification.addActionListener(magnifier);
        magnification.addFocusListener(magnifier);
        magnification.addMouseListener(focusonme);
        magnification.setEditable(true);
        magnification.setBackground(lightyellow);

        // add all of the editing buttons
        pslice.setLayout(new FlowLayout());
        pslice.add(bdrawtrace);
        bdrawtrace.addActionListener(tracingState);
        bdrawtrace.addMouseListener(focusonme);
        bdrawtrace.setForeground(Color.black);
        bdrawtrace.setBackground(lightyellow);

        pslice.add(bedittrace);
        bedittrace.addActionListener(tracingState);
        bedittrace.addMouseListener(focusonme);
        bedittrace.setForeground(Color.black);
        bedittrace.setBackground(lightyellow);

        pslice.add(beditimage);
        beditimage.addActionListener(tracingState);
        beditimage.addMouseListener(focusonme);
        beditimage.setForeground(Color.black);
        beditimage.setBackground(lightyellow);

        pslice.add(breplace);
        breplace.addActionListener(tracingState);
        breplace.addMouseListener(focusonme);
        breplace.setForeground(Color.black);
        breplace.setBackground(lightyellow);
        // Replace starts disabled, unlike the other tracing buttons.
        breplace.setEnabled(false);

        pslice.add(bwand);
        bwand.addActionListener(tracingState);
        bwand.addMouseListener(focusonme);
        bwand.setForeground(Color.black);
        bwand.setBackground(lightyellow);

        scalingPane.add("Master", masterScalingPanel);
        scalingFrame.getContentPane().add(scalingPane);
        // The scaling window opens at startup and likewise ignores its close button.
        scalingFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        scalingFrame.pack();
        scalingFrame.setVisible(true);
        

        this.addWindowListener
            (
             new WindowAdapter()
                 {
                     public void windowClosing(WindowEvent e)
                     {
                         // Closing the main window ends the whole program, including the
                         // orthogonal, scaling and annotation windows.
                         System.exit(0);
                     }
                 }
             );

        // might have loaded from the command line
        for (int k = 0; (k < args.length) && (k != 16); k++) { // load volume number k
            StringBuffer filename = new StringBuffer(args[k]);

            // remove any .hdr or .img directives from the name of the originating file
            if (args[k].endsWith(".hdr") || args[k].endsWith(".img")) {
                filename.setLength(filename.length() - 4);
            } else if (args[k].endsWith(".hdr.gz") || args[k].endsWith(".img.gz")) {
                filename.setLength(filename.length() - 7);
            }

            File[] entry = new File[1];
            // MINC names are passed unchanged. Every other name gets ".img" appended, so
            // "brain.hdr" and "brain.img.gz" both become "brain.img". A name with any other
            // extension also gets ".img" appended, so "scan.nii" becomes "scan.nii.img".
            if (args[k].endsWith(".mnc") || args[k].endsWith(".minc")) {
                entry[0] = new File(filename.toString());
            } else {
                entry[0] = new File((new StringBuffer(filename.toString())).append(".img").toString());
            }

            // read the one file
            OFileReader reader = new OFileReader(entry, k, false, false);
            // Each argument loads on its own thread, so several volumes may load at once and
            // finish in any order.
            new Thread(reader).start();
        }

        // show orthogonal planes
        ortho1.setTitle("Orthogonal View 1");
        ortho1.setResizable(false);
        // Resizing is switched off before packing, so the view keeps its packed size.
        ortho1.pack();
        ortho1.setVisible(true);

        ortho2.setTitle("Orthogonal View 2");
        ortho2.setResizable(false);
        ortho2.pack();
        ortho2.setVisible(true);
    } // of own constructor
    
}
