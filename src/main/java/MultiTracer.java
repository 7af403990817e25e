/*
 * Runs an AWT viewer and contour editor for up to 16 image volumes of matching size. Slot 0 of
 * ovolume holds the editable main volume and slots 1 to 15 hold reference volumes, each drawn as
 * one tile of a 4x4 grid on a single scrolling DrawingCanvas, with tile i at column i%4 and row
 * i/4. Contours traced on a plane are kept as PermanentPolygon objects in permregion, and region
 * holds their canvas-coordinate copies for the plane that tracker currently shows. The constructor
 * wires menu items, buttons and text fields to small inner listener classes that read and change
 * this shared state, while OFileReader, FileSaver and the UCF measuring pipes run on their own
 * threads. The plane-changing listeners keep one order: out() on volume 0, annotationsOut, move
 * the tracker, annotationsIn, in(0) on every loaded volume, disable the wand, instantiatePolygons
 * and repaint, with most of them also calling orthoize.
 */
import ij.ImagePlus;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.DateFormat;
import java.text.FieldPosition;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

// A volume data viewing and contouring application
// operates on three-dimensional grid locations

public class MultiTracer extends Frame {

  /**
   * Index of the checked orientme item, from 0 to 5. orientation/2 picks the row of
   * structureNames, structureColors and annotations, so the six items share three rows. Items 0
   * and 1 step through file z planes, 2 and 3 through file y planes, and 4 and 5 through file x
   * planes, which matches the z_dim, y_dim and x_dim choices in hasIntegrity and writeAsUCF.
   */
  int orientation = 0;

  /**
   * Set whenever contours or annotations change. It is cleared after a successful saveState and by
   * deleteOldContours and deleteOldStructureNames. While it is true, tryToQuit and the loading of
   * a new main volume ask before anything is discarded.
   */
  boolean contoursNeedSaving = false;

  // these variables are used to define how drawing works

  private String whichMouseAdapterIsChoosen = "";
  /**
   * whichMouseAdapterIsChoosen records the drawing mode picked in the menu, and this field records
   * the mode whose listeners are attached; setMouseAdapter compares both against the literals
   * Freehand, Tablet and Polygon. This "" initializer must run before drawingCanvas is built,
   * because that constructor calls setDefaultMouseAdapter, which sets the field to Freehand. A
   * declaration after drawingCanvas would reset it to "" afterwards.
   */
  private String whichMouseAdapterIsSet = "";
  /**
   * The adapter currently receiving mouse and motion events from drawingCanvas.
   * setDefaultMouseAdapter installs a freehand one, and setMouseAdapter swaps it when the mode
   * changes.
   */
  private MultitracerMouseInputAdapter mouseInputAdapter;

  private String editPointMode = "No choice";

  /**
   * Added to drawingCanvas by the constructor. It is reset on every drawing-mode switch and, in
   * Polygon mode, whenever a mode button other than Edit Trace is pressed.
   */
  EditPointMenu editPointMenu = new EditPointMenu(this);

  /**
   * Placeholder names that fill the single slot each orientation row starts with. Any structure
   * name containing unexportable gets no UCF file when names are loaded or when the working
   * directory changes.
   */
  static final String unexportableLabel1 = "temp1_unexportable_unless_renamed                                   ";
  static final String unexportableLabel2 = "temp2_unexportable_unless_renamed                                 ";
  static final String unexportableLabel3 = "temp3_unexportable_unless_renamed                                 ";

  class RPanel extends Panel {
    RPanel(MultiTracer t) {
      super();
    }

    /**
     * Asks the whole frame to repaint as well, so the canvas is redrawn whenever the button area
     * is.
     */
    public void paint(Graphics g) {
      // repaint the main window along with this panel
      thisthis.repaint();
      super.paint(g);
    }
  }

  /**
   * Frame alias used by nested classes for window titles and as the save parent. thisthis and
   * thisTracer below are the same object, typed as Component and as MultiTracer.
   */
  final Frame thisthisthis = this;

  /**
   * Name written into saved contour files. It is replaced by the name stored in a loaded file and
   * by the name typed in the save dialog.
   */
  String userName = System.getProperty("user.name");

  // main data structures for contours

  String[][] structureNames = {{unexportableLabel1}, {unexportableLabel2}, {unexportableLabel3}};

  /**
   * Parallel to structureNames: the drawing color of each structure in each orientation group.
   */
  Color[][] structureColors = {{Color.red}, {Color.red}, {Color.red}};

  Color editingColor = Color.green;

  /**
   * Parallel to structureNames: the UCF file each structure exports to, or null when that
   * structure cannot be exported.
   */
  File[][] ucfFiles = new File[3][1];

  /**
   * One row per orientation group. OFileReader sizes the rows to the plane counts along z, y and
   * x, and entry p holds the note for plane p, or null when there is none. The rows stay null
   * until a main volume loads.
   */
  String[][] annotations = new String[3][];

  /**
   * Model of the most recent measurement table; ContourClipBoarder copies from it.
   */
  TableModel dataModel;

  boolean showTraceOrigin = false;

  boolean showOrthogonalTraces = true;

  /**
   * The five mode buttons are handed to tracingState, which colors the active one red.
   */
  final JButton bdrawtrace = new JButton("Trace");

  final JButton bedittrace = new JButton("Edit Trace");

  final JButton beditimage = new JButton("Erase Here...");

  final JButton breplace = new JButton("Replace Here...");

  final JButton bwand = new JButton("Wand");

  /**
   * Cursor type that tracingState last chose for the current mode.
   */
  int drawingCanvasCursorType = Cursor.DEFAULT_CURSOR ;

  /**
   * Must be declared before scrollPane, whose constructor adds multi.drawingCanvas. Field
   * initializers run in declaration order, so a later declaration would still leave this field
   * null at that point.
   */
  final DrawingCanvas drawingCanvas = new DrawingCanvas(this);

  final ScrollingPane scrollPane = new ScrollingPane(this);

  /**
   * Canonical path of the main volume's first file, or the URL it came from. saveState writes it
   * into contour files.
   */
  String currentImagePath;

  /**
   * Declared after the five buttons, so their initializers have already run and the state object
   * receives real buttons.
   */
  final TracingState tracingState = new TracingState(bdrawtrace,bedittrace,beditimage,breplace,bwand);

  /**
   * Receives the arrays above themselves, so it sees edits made in place, but it sees a replaced
   * array only after setStructures is called.
   */
  final StructureComboBox structureComboBox = new StructureComboBox(this,structureNames,structureColors,ucfFiles);

  /**
   * When true, only the selected structure's contours are turned into display polygons. The flag
   * is passed to getLabelledPolygon and is toggled by Restricter.
   */
  boolean restrictDisplay = false;

  final RPanel buttonpanel3 = new RPanel(this);

  /**
   * Slot 0 holds the main, editable volume and slots 1 to 15 hold reference volumes. Slot i is
   * drawn at grid column i%4 and row i/4, and a slot is null while nothing is loaded in it.
   */
  final DataVolumes[] ovolume = new DataVolumes[16];

  /**
   * startX, startY, endX and endY are canvas pixel positions, without the scroll offset, that the
   * mouse adapters record for the segment being drawn. endX and endY also serve as the last cursor
   * position for listPoint, orthoize, ArrowUser and ArrowShifter.
   */
  private int startX;

  private int startY;

  private int endX;

  private int endY;

  /**
   * genesisX and genesisY keep the point where the current trace started, so that
   * DrawingCanvas.paint can tell which tile the trace lies in.
   */
  private int genesisX;

  private int genesisY;

  static final int PADX = 25;

  static final int PADY = 25;

  /**
   * Margin around the tile grid on the canvas. Every tile and polygon position is offset by
   * insets.left and insets.top.
   */
  final Insets insets = new Insets(PADY,PADX,PADY,PADX);

  /**
   * First file of the main volume, used as the starting point of Save As; it is null after a URL
   * import.
   */
  File loadedfile = null;

  /**
   * Starting directory for the open and import choosers.
   */
  File mostRecentlyLoadedFile = null;

  File mostRecentlyLoadedPlugin = null;

  static final int ANALYZE_FORMAT = 0;

  static final int MINC_FORMAT = 1;

  /**
   * Decides which of the two format filters the open choosers preselect. It is set from the last
   * file of each load that does not come from a URL.
   */
  int mostRecentlyLoadedFormat = ANALYZE_FORMAT;

  /**
   * True while a trace is being drawn. Most menu actions return at once so the partial trace is
   * left alone, and changes to the orientation or flips abandon the trace.
   */
  boolean traceon = false;

  /**
   * DrawingCanvas.paint redraws all tiles only while this is true. When it is false, paint draws
   * just the newest polygon if polygondone is set, and otherwise the segment being dragged.
   */
  boolean newimage = true;

  boolean polygondone = false;

  /**
   * Display copies of permregion for the current plane, in unscrolled canvas coordinates and
   * index-aligned with permregion. An entry is null when its contour is not shown on this plane.
   */
  LabelledPolygon[] region = new LabelledPolygon[10];

  /**
   * Every contour of every plane and orientation; only the first regionindex entries are in use.
   * TracePaster, AllSelecter and StateAdder grow both arrays by 10 when regionindex reaches their
   * length, so that slot regionindex exists for the next contour.
   */
  PermanentPolygon[] permregion = new PermanentPolygon[10];

  /**
   * Number of used contour slots, which is also the slot the next contour is written into.
   */
  short regionindex = 0;

  /**
   * Slot of the selected contour, or -1 when no contour is selected.
   */
  short selectedregionindex = -1;

  final JButton bincrement = new JButton("+");

  final JButton bdecrement = new JButton("-");

  /**
   * Path that Save First Volume writes to: the third command-line argument, or the file chosen in
   * Save As.
   */
  String savingfile;

  /**
   * Maps between the main view and the volume (plane number, display size, scale and flips). It
   * stays null until the first main volume is read, and each new main volume gets a tracker built
   * with the previous one passed in.
   */
  PositionTracker tracker = null;

  /**
   * Only the starting text of the magnification field; the live scale is tracker.scale_xy.
   */
  double scale_xy = 1.0d;

  /**
   * Outline style as an index into tracestyle: 0 closed, 1 open, 2 points, 3 vertices. The
   * constructor replaces the starting -1 with 1.
   */
  int tracification = -1;

  /**
   * Starting check states of the flip menu items.
   */
  boolean flipx;

  boolean flipy;

  /**
   * Created on the first switch to wand mode and reused after that. clickDisable is called on it
   * at each plane change.
   */
  WandFrame wandFrame;

  final JTextField slicenumber = new JTextField("000",3);

  final JTextField magnification = new JTextField(Double.toString(scale_xy),6);

  final Label magnifyby = new Label("Magnify by:",Label.RIGHT);

  /**
   * Cleared through the "Don't show this message again" box of the duplicate-trace warning.
   */
  boolean warnAboutMultipleTraces = true;

  /**
   * Parallel to ovolume. OFileReader sets an entry to true only after the volume has been read and
   * given the tracker, and the code here tests the flag before using a slot.
   */
  boolean[] ofileisloaded = {false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false};

  final Component thisthis = this;

  final MultiTracer thisTracer = this;

  // Menu File stuff

  final MenuBar mb = new MenuBar();

  final Menu filemenu = new Menu("File",true);

  final MenuShortcut openShortcut = new MenuShortcut(KeyEvent.VK_O);

  final MenuItem about = new MenuItem("About ...");

  final MenuItem open = new MenuItem("Open First Volume ...", openShortcut);

  final MenuItem importVol = new MenuItem("Import First Volume ...");

  MenuItem importVolUsing = new MenuItem("Custom Import First Volume ...");

  final MenuItem save = new MenuItem("Save First Volume");

  final Menu saveTIFF = new Menu("Save TIFF of Number");

  /**
   * Item i saves volume slot i as a TIFF; TIFFSaver ignores slots that hold no volume.
   */
  final MenuItem[] saveTIFFs = { new MenuItem("1"),new MenuItem("2"),new MenuItem("3"),new MenuItem("4"), new MenuItem("5"),new MenuItem("6"),new MenuItem("7"),new MenuItem("8") , new MenuItem("9"),new MenuItem("10"),new MenuItem("11"),new MenuItem("12"), new MenuItem("13"),new MenuItem("14"),new MenuItem("15"),new MenuItem("16")};

  final MenuItem saveas = new MenuItem("Save First Volume As ...");

  final Menu openref2 = new Menu("Open Volume Number");

  /**
   * In this menu and the next three, item k is labeled k+2 and acts on slot k+1; slot 0 has its
   * own File items.
   */
  final MenuItem[] openrefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  final Menu importref2 = new Menu("Import Volume Number");

  final MenuItem[] importrefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  final Menu customImportRef2 = new Menu("Custom Import Volume Number");

  final MenuItem[] customImportRefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  final Menu closeref2 = new Menu("Close Volume Number");

  final MenuItem[] closerefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  /**
   * Keys 1 to 9 are for tiles 1 to 9, and the shifted keys 0 to 6 are for tiles 10 to 16; the true
   * argument of MenuShortcut adds Shift.
   */
  final MenuShortcut[] arrowMovingShortcuts = { new MenuShortcut(KeyEvent.VK_1),new MenuShortcut(KeyEvent.VK_2),new MenuShortcut(KeyEvent.VK_3),new MenuShortcut(KeyEvent.VK_4), new MenuShortcut(KeyEvent.VK_5),new MenuShortcut(KeyEvent.VK_6),new MenuShortcut(KeyEvent.VK_7),new MenuShortcut(KeyEvent.VK_8), new MenuShortcut(KeyEvent.VK_9),new MenuShortcut(KeyEvent.VK_0,true),new MenuShortcut(KeyEvent.VK_1,true),new MenuShortcut(KeyEvent.VK_2,true),new MenuShortcut(KeyEvent.VK_3,true),new MenuShortcut(KeyEvent.VK_4,true),new MenuShortcut(KeyEvent.VK_5,true),new MenuShortcut(KeyEvent.VK_6,true)};

  final Menu moveArrowToImage = new Menu("Move Cursor to Image");

  final MenuItem[] moveArrowToImageNumber = { new MenuItem("1",arrowMovingShortcuts[0]), new MenuItem("2",arrowMovingShortcuts[1]),new MenuItem("3",arrowMovingShortcuts[2]),new MenuItem("4",arrowMovingShortcuts[3]), new MenuItem("5",arrowMovingShortcuts[4]),new MenuItem("6",arrowMovingShortcuts[5]),new MenuItem("7",arrowMovingShortcuts[6]),new MenuItem("8",arrowMovingShortcuts[7]), new MenuItem("9",arrowMovingShortcuts[8]),new MenuItem("10",arrowMovingShortcuts[9]),new MenuItem("11",arrowMovingShortcuts[10]),new MenuItem("12",arrowMovingShortcuts[11]), new MenuItem("13",arrowMovingShortcuts[12]),new MenuItem("14",arrowMovingShortcuts[13]),new MenuItem("15",arrowMovingShortcuts[14]),new MenuItem("16",arrowMovingShortcuts[15])};

  final MenuItem loadStateMenuItem = new MenuItem("Load Contour Data ...");

  final MenuItem addStateMenuItem = new MenuItem("Add Contour Data From ...");

  final MenuShortcut saveStateShortcut = new MenuShortcut(KeyEvent.VK_S);

  final MenuItem saveStateMenuItem = new MenuItem("Save Contour Data",saveStateShortcut);

  final MenuItem saveStateAsMenuItem = new MenuItem("Save Contour Data As ...");

  final MenuItem saveContoursMenuItem = new MenuItem("Export Contours As UCF's");

  final MenuItem setCustomImportClass = new MenuItem("Set Custom Import Class ...");

  final MenuItem setWorkingDirectoryMenuItem = new MenuItem("Set Working Directory ...");

  final MenuItem quitMenuItem = new MenuItem("Quit");

  // Menu Edit stuff

  final Menu edit = new Menu("Edit",true);

  final MenuShortcut revertShortcut = new MenuShortcut(KeyEvent.VK_Y);

  final MenuItem revert = new MenuItem("Revert Edited Image",revertShortcut);

  final MenuShortcut clearshortcut = new MenuShortcut(KeyEvent.VK_N);

  final MenuItem clearInsideMenuItem = new MenuItem("Clear Within Last Trace",clearshortcut);

  final MenuShortcut clearallshortcut = new MenuShortcut(KeyEvent.VK_M);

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

  final MenuShortcut cutTraceShortcut = new MenuShortcut(KeyEvent.VK_X);

  final MenuItem cutTraceMenuItem = new MenuItem("Cut Trace", cutTraceShortcut);

  final MenuItem copyTraceMenuItem = new MenuItem("Copy Trace");

  final MenuShortcut pasteTraceShortcut = new MenuShortcut(KeyEvent.VK_V);

  final MenuItem pasteTraceMenuItem = new MenuItem("Paste Trace", pasteTraceShortcut);

  final MenuItem refresh = new MenuItem("Refresh Display");

  final MenuShortcut allselectshortcut = new MenuShortcut(KeyEvent.VK_A);

  final MenuItem allselect = new MenuItem("Select All",allselectshortcut);

  // contour stuff

  final Menu contour = new Menu("Contours",true);

  final MenuShortcut tabShortcut = new MenuShortcut(KeyEvent.VK_C);

  final MenuItem tabup = new MenuItem("Select Next Contour",tabShortcut);

  final MenuShortcut detabShortcut = new MenuShortcut(KeyEvent.VK_C, true);

  final MenuItem tabdown = new MenuItem("Select Previous Contour",detabShortcut);

  final MenuShortcut dateShortcut = new MenuShortcut(KeyEvent.VK_D);

  final MenuItem contourDate = new MenuItem("Show Contour Date",dateShortcut);

  final MenuItem addStructureMenuItem = new MenuItem("Add Structure");

  final MenuShortcut tabStructureShortcut = new MenuShortcut(KeyEvent.VK_Z);

  final MenuItem tabStructureUp = new MenuItem("Next Structure",tabStructureShortcut);

  final Menu mouseAdapterMenu = new Menu("Select Drawing Mode");

  CheckboxMenuItem selectFreehandAdapter;

  CheckboxMenuItem selectPolygonAdapter;
  
  CheckboxMenuItem selectTabletAdapter;

  final MenuItem colorizeStructure = new MenuItem("Set Structure Color");

  final MenuItem colorizeEditing = new MenuItem("Set Editing Color");

  /**
   * The index matches tracification. Vertices stays disabled until Polygon mode enables it.
   */
  final CheckboxMenuItem[] tracestyle = { new CheckboxMenuItem("Closed"), new CheckboxMenuItem("Open"), new CheckboxMenuItem("Points"),new CheckboxMenuItem("Vertices")};

  final CheckboxMenuItem restrictToSelection = new CheckboxMenuItem("Show Selected Structure Only");

  final CheckboxMenuItem showTraceOriginMenuItem = new CheckboxMenuItem("Show Origin of Selected Trace");

  final CheckboxMenuItem showOrthogonalTracesMenuItem = new CheckboxMenuItem("Show Orthogonal Traces");

  // analyze stuff

  final Menu analyze = new Menu("Analyze",true);

  final MenuItem checkIntegrityMenuItem = new MenuItem("Check Structure Integrity");

  final MenuItem analyzeContoursMenuItem = new MenuItem("Analyze Contours");

  final MenuItem analyzeContours2DMenuItem = new MenuItem("Analyze 2D Contours on This Plane");

  // do slice stuff

  final Menu slice = new Menu("Slice",true);

  final MenuShortcut advanceShortcut = new MenuShortcut(KeyEvent.VK_P);

  final MenuItem advance = new MenuItem("Advance",advanceShortcut);

  final MenuShortcut retreatShortcut = new MenuShortcut(KeyEvent.VK_P,true);

  final MenuItem retreat = new MenuItem("Go Back",retreatShortcut);

  final MenuShortcut orthoShortcut = new MenuShortcut(KeyEvent.VK_U);

  final MenuItem retreatToFirst = new MenuItem("Go to First Data Slice");

  final MenuItem advanceToLast = new MenuItem("Go to Last Data Slice");

  final MenuItem advanceToNextAnnotation = new MenuItem("Go to Next Annotation");

  final MenuItem ortho = new MenuItem("Update Ortho Views",orthoShortcut);


 final Menu orient = new Menu("Orient",true);


 final CheckboxMenuItem flx = new CheckboxMenuItem("Flip Display Horizontal");

 final CheckboxMenuItem fly = new CheckboxMenuItem("Flip Display Vertical");

 final CheckboxMenuItem flz = new CheckboxMenuItem("Flip Display Depth");

 /**
  * The index is orientation, and each label states which file axes appear as display x, display y
  * and depth.
  */
 final CheckboxMenuItem[] orientme = {new CheckboxMenuItem("Display x y z = File x y z"),new CheckboxMenuItem("Display x y z = File y x z"),new CheckboxMenuItem("Display x y z = File x z y"),new CheckboxMenuItem("Display x y z = File z x y"),new CheckboxMenuItem("Display x y z = File y z x"),new CheckboxMenuItem("Display x y z = File z y x")};


 // get interpolation method menu items


 final Menu interp = new Menu("Intensity",true);

 final Menu interpModelMenu = new Menu("Interpolation");

 final CheckboxMenuItem[] imethods = {new CheckboxMenuItem("Nearest Neighbor"),new CheckboxMenuItem("Trilinear"),new CheckboxMenuItem("FFT/Chirp-z")};

 /**
  * Only element 0 is read or written here; the value 2 preselects FFT/Chirp-z.
  */
 int[] selectedinterp = {2, 2, 2};


 // get cubic voxel menu items


 final Menu cubic = new Menu("Voxels",true);

 /**
  * The index is zoomstyle.
  */
 final CheckboxMenuItem[] cubicmethods = {new CheckboxMenuItem("Display anisotropically"), new CheckboxMenuItem("Scale to File X"),new CheckboxMenuItem("Scale to File Y"),new CheckboxMenuItem("Scale to File Z")};


 final Menu windowMenu = new Menu("Window",true);


 final MenuShortcut sendToBackShortcut = new MenuShortcut(KeyEvent.VK_K);

 final MenuItem sendToBackMenuItem = new MenuItem("Send Main Window to Back",sendToBackShortcut);


 final CheckboxMenuItem annotationCheckboxMenuItem = new CheckboxMenuItem("Show Annotations");


 /**
  * Nine label-only items that updatepixelsizes fills with display sizes, voxel sizes and fields of
  * view.
  */
 final MenuItem[] truedims = {new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem()};


 final MenuShortcut saveCoordShortcut = new MenuShortcut(KeyEvent.VK_T);

 final MenuItem saveCoord = new MenuItem("List Voxel at Cursor",saveCoordShortcut);


 /**
  * Menu of the Measurements frame, attached to that frame once, by the first analysis.
  */
 final Menu tableEditMenu = new Menu("Edit", true);

 final MenuShortcut tableCopyShortcut = new MenuShortcut(KeyEvent.VK_C);

 final MenuItem tableCopyMenuItem = new MenuItem("Copy", tableCopyShortcut);



 // std tracing scheme values

 int zoomstyle = 0;



  final Color lightyellow = new Color(255,255,128);


  // create these windows at the start

  final OrthoFrame1 ortho1 = new OrthoFrame1(this,ovolume);

  /**
   * ortho1 and ortho2 receive the ovolume array itself, so they see slots that are filled or
   * emptied later. OFileReader tells them about each new volume through touchVolume.
   */
  final OrthoFrame2 ortho2 = new OrthoFrame2(this,ovolume);

  final JFrame scalingFrame = new JFrame("Image Intensity");

  final JTabbedPane scalingPane = new JTabbedPane();

  final ScalingPanel masterScalingPanel = new ScalingPanel(this);

  final JFrame tableFrame = new JFrame("Measurements");

  /**
   * Set up lazily by listPoint the first time the window is shown.
   */
  final JFrame pointFrame = new JFrame("Points");

  final JTextArea pointArea = new JTextArea();

  final JScrollPane pointPane = new JScrollPane(pointArea);

  /**
   * Shown and hidden only through the Show Annotations item. Its text area holds the note for the
   * current plane.
   */
  final JFrame annotationFrame = new JFrame("Annotations");

  final JTextArea annotationTextArea = new JTextArea();

  final JScrollPane annotationPane = new JScrollPane(annotationTextArea);

  /**
   * Created during field initialization so that the File menu can register it as a listener;
   * deleteOldContours still checks it for null.
   */
  final StateLoaderAndSaver stateLoaderAndSaver = new StateLoaderAndSaver(loadStateMenuItem, saveStateMenuItem, saveStateAsMenuItem);

  /**
   * Contour taken by Copy or Cut Trace, in the canvas coordinates of the orientation it came from.
   * Orienter drops it when the orientation changes.
   */
  LabelledPolygon copiedLabelledPolygon = null;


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
        // Shows the acknowledgment text in a message dialog, run directly on the event thread.
        about.addActionListener
            (
             new ActionListener()
                 {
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
                         JFileChooser chooser;
                         // Starts the chooser at the last loaded file, or at the working directory
                         // before any load.
                         if (mostRecentlyLoadedFile != null) {
                             chooser = new JFileChooser(mostRecentlyLoadedFile);
                         } else {
                             chooser = new JFileChooser(System.getProperty("user.dir"));
                         }
                         // Removing the accept-all filter leaves only the two format filters, and
                         // the selection is filtered by whichever one is active.
                         chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
                         // The panel installs itself as the chooser's accessory and shows header
                         // fields of the selected file.
                         ChooserHeaderPanel chp = new ChooserHeaderPanel(chooser);
                         // Only the two formats add filters. The format of the last load becomes the
                         // preselected filter, and the other format is offered as the alternative.
                         switch (mostRecentlyLoadedFormat) {
                         case ANALYZE_FORMAT:
                             chooser.addChoosableFileFilter(new ExtensionFileFilter(".mnc", "MINC File Filter", false));
                             chooser.setFileFilter(new ExtensionFileFilter(".hdr", "Analyze File Filter", true));
                             break;
                         case MINC_FORMAT:
                             chooser.addChoosableFileFilter(new ExtensionFileFilter(".hdr", "Analyze File Filter", true));
                             chooser.setFileFilter(new ExtensionFileFilter(".mnc", "MINC File Filter", false));
                         }
                         chooser.setMultiSelectionEnabled(true);
                         if (chooser.showOpenDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
                             // Disabled because savingfile still names the previous volume's save
                             // target; Save As turns the item back on.
                             save.setEnabled(false);
                             File[] ca = chooser.getSelectedFiles();
                             int i;
                             int j;
                             FileFilter fileFilter = chooser.getFileFilter();
                             // Two passes over the selection. The first counts the files the
                             // active filter accepts, so the array below is sized exactly, and the
                             // second copies them. Selected files that the filter rejects are
                             // dropped without notice. If none match, nothing is loaded and the
                             // first volume stays.
                             for (i = 0, j = 0; i < ca.length; i++) {
                                 if (fileFilter.accept(ca[i])) {
                                     j++;
                                 }
                             }
                             if (j == 0) {
                                 return;
                             }
                             File[] ra = new File[j];
                             for (i = 0, j = 0; i < ca.length; i++) {
                                 if (fileFilter.accept(ca[i])) {
                                     ra[j++] = ca[i];
                                 }
                             }
                             // The constructor runs here, on the event thread. It may ask to save
                             // the contours, and it empties slot 0 before the read starts.
                             OFileReader reader = new OFileReader(ra, 0, false, false);
                             // Recorded before the thread starts, from the canonical path of the
                             // first accepted file.
                             currentImagePath = reader.getAsString();
                             // Reading runs on its own thread, and OFileReader sets up the
                             // tracker, menus and display once it finishes.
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
                         // The accessory button can cancel this dialog after asking for a URL. A
                         // non-approve return with a URL set therefore means an import from that
                         // URL.
                         ChooserURLButton urlButton = new ChooserURLButton(chooser);
                         chooser.setMultiSelectionEnabled(true);
                         if (chooser.showOpenDialog(thisthis) == JFileChooser.APPROVE_OPTION) {
                             save.setEnabled(false);
                             // With importing set to true, paths are passed on unchanged; the open
                             // item passes false so that the extension is stripped instead.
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
                                                     // With plugin set to true, DataVolumes reads through
                                                     // the class chosen with Set Custom Import Class.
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
                         // out() is called before saving, as it is before every plane change, so
                         // the displayed plane's edits are in the volume that SaveFile writes.
                         ovolume[0].out();
                         FileSaver saver = new FileSaver();
                         new Thread(saver).start();
                     }
                 }
             );
        // A third argument names the save target of Save First Volume. With fewer arguments, Save
        // stays disabled until Save As is used.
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
                             // Save As updates savingfile, so later Save commands reuse this path.
                             savingfile = chooser.getSelectedFile().getPath();
                             ovolume[0].out();
                             save.setEnabled(true);
                             FileSaver saver = new FileSaver();
                             new Thread(saver).start();
                         }
                     }
                 }
             );

        // All 16 slots get a TIFF item, slot 0 included.
        for (int i = 0; i < 16; i++) {
            saveTIFF.add(saveTIFFs[i]);
            saveTIFFs[i].addActionListener( (new TIFFSaver(i)) );
        }

        filemenu.addSeparator();
        // The Open, Import and Custom Import items for reference slots stay disabled until a main
        // volume is loaded, and OFileReader then enables them.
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

        // Close items are always enabled; MultiCloser empties slot k+1 whether or not it holds a
        // volume.
        for (int k = 0; k < 15; k++) {
            closeref2.add(closerefs[k]);
            closerefs[k].addActionListener(new MultiCloser(k));
        }
        filemenu.add(closeref2);

        filemenu.addSeparator();
        filemenu.add(saveTIFF);
        filemenu.addSeparator();

        filemenu.add(loadStateMenuItem);
        // One StateLoaderAndSaver serves Load, Save and Save As and tells them apart by event
        // source.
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

        // The trace items start disabled. TracingState enables Reverse, Cut and Copy in
        // trace-editing mode, and Copy or Cut enables Paste.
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
        // Adds the Freehand, Tablet and Polygon items, with Freehand checked to match the adapter
        // that drawingCanvas installed.
        createMenu(mouseAdapterMenu);
        drawingCanvas.add(editPointMenu);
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
        // An out-of-range style falls back to 1, Open.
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

        // Checked to match the starting value true of showOrthogonalTraces.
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
            // Each item gets its own ArrowShifter, and each ArrowShifter holds its own Robot.
            moveArrowToImageNumber[i].addActionListener(new ArrowShifter(i, drawingCanvas));
        }

        mb.add(orient);
        orient.add(flx);
        flx.addItemListener(new Flxer());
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
        // An out-of-range orientation falls back to 0 before it is handed to the ortho frames and
        // its item is checked.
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
        if ((zoomstyle < 0) || (zoomstyle >= cubicmethods.length)) {
            zoomstyle = 0;
        }
        cubicmethods[zoomstyle].setState(true);

        cubic.addSeparator();

        for (int k = 0; k < truedims.length; k++) {
            cubic.add(truedims[k]);
        }

        // --- print slice location
        cubic.addSeparator();
        cubic.add(saveCoord);
        // Lists the voxel under the last recorded cursor position in the Points window.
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
    // Closing by the window button is ignored, so hiding always goes through Annotater, which
    // saves the text with annotationsOut first.
    annotationFrame.setDefaultCloseOperation(javax.swing.JFrame.DO_NOTHING_ON_CLOSE);

        // slice number panel
        Panel pslice = new Panel();
        Panel ptrace = new Panel();
        Panel pzoom = new Panel();
        Panel pstructure = new Panel();

        // put the row of panels into the panel
        buttonpanel3.setBackground(lightyellow);
        this.add(buttonpanel3, "South");
        // A single column, so the structure, slice, trace-mode and zoom rows stack vertically.
        buttonpanel3.setLayout(new GridLayout(0, 1));
        buttonpanel3.add(pstructure);
        buttonpanel3.add(pslice);
        buttonpanel3.add(ptrace);
        buttonpanel3.add(pzoom);

        // add the structure dropdown
        pstructure.setLayout(new FlowLayout());
        slicenumber.setBackground(lightyellow);
        structureComboBox.setSelectedIndex(0);
        structureComboBox.setBackground(lightyellow);
        pstructure.add(structureComboBox);

        // add decrement slice brick button
        pslice.setLayout(new FlowLayout());
        pslice.add(bdecrement);
        bdecrement.addActionListener(new BDecrementer());
        bdecrement.addMouseListener(focusonme);
        bdecrement.setBackground(lightyellow);

        // add slice number field
        pslice.add(slicenumber);
        SliceNumberer sliceNumberer = new SliceNumberer(this);
        // Enter applies the typed plane number, and leaving the field puts the current one back.
        slicenumber.addActionListener(sliceNumberer);
        slicenumber.addFocusListener(sliceNumberer);
        slicenumber.addMouseListener(focusonme);
        slicenumber.setEditable(true);
        slicenumber.setBackground(lightyellow);

        // add increment slice brick button
        pslice.add(bincrement);
        bincrement.addActionListener(new BIncrementer());
        bincrement.addMouseListener(focusonme);
        bincrement.setBackground(lightyellow);

        // add the magnification label and field
        pzoom.setLayout(new FlowLayout());
        pzoom.add(magnifyby);
        pzoom.add(magnification);

        Magnifier magnifier;

        magnifier = new Magnifier(this);
        // Enter applies the typed magnification, and leaving the field puts the tracker's scale
        // back.
        magnification.addActionListener(magnifier);
        magnification.addFocusListener(magnifier);
        magnification.addMouseListener(focusonme);
        magnification.setEditable(true);
        magnification.setBackground(lightyellow);

        // add all of the editing buttons
        ptrace.setLayout(new FlowLayout());
        ptrace.add(bdrawtrace);
        // All five buttons share tracingState as their listener, and it dispatches on the event
        // source.
        bdrawtrace.addActionListener(tracingState);
        bdrawtrace.addMouseListener(focusonme);
        bdrawtrace.setForeground(Color.black);
        bdrawtrace.setBackground(lightyellow);

        ptrace.add(bedittrace);
        bedittrace.addActionListener(tracingState);
        bedittrace.addMouseListener(focusonme);
        bedittrace.setForeground(Color.black);
        bedittrace.setBackground(lightyellow);

        ptrace.add(beditimage);
        beditimage.addActionListener(tracingState);
        beditimage.addMouseListener(focusonme);
        beditimage.setForeground(Color.black);
        beditimage.setBackground(lightyellow);

        ptrace.add(breplace);
        breplace.addActionListener(tracingState);
        breplace.addMouseListener(focusonme);
        breplace.setForeground(Color.black);
        breplace.setBackground(lightyellow);
        // Replace is enabled only once a reference volume is loaded, because turnOnReplacing
        // refuses to act without one.
        breplace.setEnabled(false);

        ptrace.add(bwand);
        bwand.addActionListener(tracingState);
        bwand.addMouseListener(focusonme);
        bwand.setForeground(Color.black);
        bwand.setBackground(lightyellow);

        scalingPane.add("Master", masterScalingPanel);
        scalingFrame.getContentPane().add(scalingPane);
        // The intensity window cannot be closed with its window button.
        scalingFrame.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        scalingFrame.pack();
        scalingFrame.setVisible(true);
        

        this.addWindowListener
            (
             new MultiTracerWindowAdapter(this)
             );

        // show orthogonal planes (before any volume loads and sizes them)
        ortho1.setTitle("Orthogonal View 1");
        ortho1.setResizable(false);
        ortho1.pack();
        ortho1.setVisible(true);

        ortho2.setTitle("Orthogonal View 2");
        ortho2.setResizable(false);
        ortho2.pack();
        ortho2.setVisible(true);

        // might have loaded from the command line
        for (int k = 0; (k < args.length) && (k != 16); k++) { // load volume number k
            // Argument k is loaded into slot k, for at most 16 arguments. Analyze names lose .hdr
            // or .img (or .hdr.gz or .img.gz) and get .img back, so brain.hdr.gz becomes
            // brain.img, which OFileReader.run then trims to brain. MINC names ending in .mnc or
            // .minc pass through unchanged.
            StringBuffer filename = new StringBuffer(args[k]);

            // remove any .hdr or .img directives from the name of the originating file
            if (args[k].endsWith(".hdr") || args[k].endsWith(".img")) {
                filename.setLength(filename.length() - 4);
            } else if (args[k].endsWith(".hdr.gz") || args[k].endsWith(".img.gz")) {
                filename.setLength(filename.length() - 7);
            }

            File[] entry = new File[1];
            if (args[k].endsWith(".mnc") || args[k].endsWith(".minc")) {
                entry[0] = new File(filename.toString());
            } else {
                entry[0] = new File((new StringBuffer(filename.toString())).append(".img").toString());
            }

            // read the one file
            OFileReader reader = new OFileReader(entry, k, false, false);
            // The first volume's path is recorded with the contours, as Open First Volume does.
            if (k == 0) currentImagePath = new File(args[0]).getCanonicalPath();
            // Each slot is read on its own thread, and readers for slots above 0 wait until the
            // slot-0 reader has created the tracker.
            new Thread(reader).start();
        }
    } // of own constructor

    /**
     * Empties the contour store to 10 free slots with nothing selected, and makes the state loader
     * forget its file, so the next save asks for a file name.
     */
    void deleteOldContours() {
        region =  new LabelledPolygon[10];
        permregion =  new PermanentPolygon[10];
        regionindex=0;
        selectedregionindex=-1;
        if(stateLoaderAndSaver!=null) stateLoaderAndSaver.forgetFileName();
        contoursNeedSaving = false;
    }

    // The structure names have to be deleted as well
    void deleteOldStructureNames() {
        // Rows are replaced in place. A contour file that failed to load may already have put its
        // own outer arrays here, so the combo box is given these before reformat shows them.
        structureNames[0] = new String[1];
        structureNames[0][0]=unexportableLabel1;
        structureNames[1] = new String[1];
        structureNames[1][0]=unexportableLabel2;
        structureNames[2] = new String[1];
        structureNames[2][0]=unexportableLabel3;
        structureColors[0] = new Color[1];
        structureColors[0][0]=Color.red;
        structureColors[1] = new Color[1];
        structureColors[1][0]=Color.red;
        structureColors[2] = new Color[1];
        structureColors[2][0]=Color.red;
        ucfFiles[0] = new File[1];
        ucfFiles[1] = new File[1];
        ucfFiles[2] = new File[1];
        structureComboBox.setStructures(structureNames,structureColors,ucfFiles);
        structureComboBox.reformat();

        tracingState.turnOff();
        if(stateLoaderAndSaver!=null) stateLoaderAndSaver.forgetFileName();
        contoursNeedSaving = false;
    }

    /**
     * Lets the user pick a compiled class file to serve as the custom volume importer. The file's
     * directory becomes the search root of a URLClassLoader, and the class name is the file name
     * without its last 6 characters, so MyReader.class loads the class MyReader. The class is
     * accepted only if it has a public constructor taking a String and a public no-parameter
     * method that returns ImagePlus.
     */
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
                // File.toURL turns the directory into a URL for the class loader.
                url = parent.toURL();
            } catch(MalformedURLException mue) {
                JOptionPane.showMessageDialog(null,"Failed to parse the selected class","Class Selection Error",JOptionPane.ERROR_MESSAGE);
                return;
            }

            URL[] arrayUrl = new URL[1];
            arrayUrl[0] = url;
            URLClassLoader cl = new URLClassLoader(arrayUrl);

            StringBuffer className = new StringBuffer(f.getName());
            // Drops the .class suffix, which the chooser's only filter requires.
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

                Method[] m = c.getMethods();
                boolean guts = false;
                // The scan stops at the first public method whose return type is ImagePlus or a
                // subclass of it. The class passes only if that particular method takes no
                // parameters, even when a later method would qualify.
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

                // DataVolumes keeps the class for later custom imports, and the menu label shows
                // the class name.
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

    /**
     * Stacks the two orthogonal views to the right of the main window, one pixel apart, each sized
     * to its insets plus its tracker's image, or to its insets alone before a volume loads.
     * Orientations 1, 2 and 5 put ortho1 on top, and 0, 3 and 4 put ortho2 on top. The intensity
     * window is moved below and to the right of the main window only when it lies entirely inside
     * that window.
     */
    public void arrangeWindows() {
        Rectangle myrect = getBounds();
        Insets inset;
        Rectangle rect;
        switch(orientation) {
            case 1: case 2: case 5:
                    inset = ortho1.getInsets();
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
        if (rect.x>=myrect.x && rect.x+rect.width<=myrect.x+myrect.width && rect.y>=myrect.y && rect.y+rect.height<=myrect.y+myrect.height) {
            rect = new Rectangle(myrect.x+myrect.width+1,myrect.y+myrect.height+1, scalingFrame.getWidth(),scalingFrame.getHeight());
            scalingFrame.setBounds(rect);
        }
    }

    /**
     * Plane shown in the main view, or 0 before a volume loads; getDY and getDX below do the same
     * for ortho1 and ortho2.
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
     * Fills the Voxels menu labels from the tracker, which must already exist. Display voxel size
     * is the file voxel size divided by the display scale, so x_size 1.0 mm at scale_x 2 reads 0.5
     * mm. The field of view is the dimension times the voxel size, so 256 voxels of 0.5 mm give
     * 128.0 mm.
     */
    public void updatepixelsizes() {
        truedims[0].setLabel("Display X="+Integer.toString(tracker.getWidth()));
        truedims[1].setLabel("Display Y="+Integer.toString(tracker.getHeight()));
        truedims[2].setLabel("Display Z="+Integer.toString(tracker.z_dim));

        truedims[3].setLabel("Display voxels: X="+Double.toString(tracker.x_size/tracker.scale_x)+" mm");
        truedims[4].setLabel("Display voxels: Y="+Double.toString(tracker.y_size/tracker.scale_y)+" mm");
        truedims[5].setLabel("Display voxels: Z="+Double.toString(tracker.z_size)+" mm");

        truedims[6].setLabel("Display FOV X="+Double.toString(tracker.x_dim*tracker.x_size)+" mm");
        truedims[7].setLabel("Display FOV Y="+Double.toString(tracker.y_dim*tracker.y_size)+" mm");
        truedims[8].setLabel("Display FOV Z="+Double.toString(tracker.z_dim*tracker.z_size)+" mm");
    }

    // Split off the displayed polygons from the permregion contours
    void reinstantiatePolygons() {
        // Rebuilds the display polygon of each stored contour for the current plane, structure
        // filter and scale. A slot whose stored contour is null keeps its old display entry.
        for (short f=0;f<regionindex;f++) {
            if(permregion[f]!=null) {
                region[f] = permregion[f].getLabelledPolygon(restrictDisplay,structureComboBox.getSelectedIndex(),tracker.getPlaneNumber(),tracker,insets.left,insets.top);
            }
        }
    }

    // When a new plane is displayed split off the permregion contours
    void instantiatePolygons() {
        // After rebuilding, selects the highest slot shown on this plane and sets the combo box to
        // that slot's structure. When nothing is shown, the mode is reset to tracing, or stays in
        // wand mode if wand mode was active.
        reinstantiatePolygons();
        selectedregionindex=-1;
        for (short f=0;f<regionindex;f++) {
            if(region[f]!=null) {
                selectedregionindex=f;
            }
        }
        if(selectedregionindex==-1) { // No polygons
             // Turn off all the buttons
            int temp = tracingState.getState();
            tracingState.turnOff();
            if (temp==TracingState.WANDING) {
                tracingState.turnOnWanding();
            } else {
                tracingState.turnOnTracing(false);
            }
        } else {
            structureComboBox.setSelectedIndex(region[selectedregionindex].getIndex());
        }
    }

    void annotationsOut() {
        // Does nothing while the annotation window is hidden, because only then is the text area
        // not kept in step with the plane.
        if (!annotationFrame.isVisible()) {return;}
        if (tracker==null) {return;}
        String thisone = annotationTextArea.getText();
        // Empty text is stored as null, so the plane counts as having no note, which is the test
        // NextAnnotationFinder uses.
        if (thisone.compareTo("")!=0 && thisone!=null) {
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
     * Formats a coordinate with exactly six decimals, padding with zeros or cutting off extra
     * digits without rounding. For example, 2.5 becomes 2.500000 and 0.1234567891 becomes
     * 0.123456.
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

    /**
     * Asks for confirmation only while contours or annotations are unsaved, and only Cancel stops
     * the quit. After that it disposes every window and exits.
     */
    public void tryToQuit() {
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
        // Reports whether the structure at index in orientation group dimension has contours on
        // one unbroken run of planes. It finds the first and last planes with a matching contour
        // and then requires a match on every plane between them. Traces on planes 3, 4 and 6 fail
        // with plane 5 missing, while a structure traced on a single plane passes. With
        // shouldPrint set, the reason for a failure is shown in a dialog.
        int lks = 0;
        switch (dimension) {
            // Number of planes along this group's axis of the main volume: z, y or x.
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
        // No plane had the structure.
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
        // Writes the matching contours to fbuff as UCF text. The header gives the main volume's
        // width and height and, for each axis, a range from minus half a voxel to the dimension
        // minus half a voxel; x_dim 256 with x_size 1.0 gives -0.500000 255.500000. The header
        // then gives countem as the level count, and each contour follows as a level with its
        // index, point count and one line per point. Callers pass the number of matching contours
        // as countem so the header agrees with the body, and the writer is flushed but not closed.
        int lks = 0;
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
        temp = Integer.toString(countem)+"\n";
        fbuff.write(temp.toCharArray(),0,temp.length());

        int i=0;int h=0;
        int frompoint = 0;int topoint = lks;
        // A single slice restricts the loop to that one plane.
        if (slice != -1) {
            frompoint = slice;
            topoint = slice+1;
        }
        // Planes are visited in increasing order and contours within a plane in slot order, and
        // writing stops as soon as countem levels have been written.
        for (h=frompoint;i<countem && h<topoint;h++) { // h is the image plane, loop over all contours and write them out
            for (short j=0;j<regionindex;j++) {
                if (permregion[j].matches(index,dimension,h)) {
                    // Yields so that the thread reading the other end of a pipe can drain it.
                    Thread.yield();
                    temp = "<level number=>\n";
                    fbuff.write(temp.toCharArray(),0,temp.length());
                    // sixDigitString turns level index 0 into 0.000000.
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
                    // Position of this plane along the group's axis, in voxel-size units: plane 10
                    // at a voxel size of 1.5 gives 15.000000.
                    double drawcoord = h*drawspace;
                    // The plane coordinate goes into the file axis this group steps through (z for
                    // group 0, y for group 1, x for group 2), and the contour's two coordinates
                    // fill the other two columns in order.
                    switch (dimension) {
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

/**
 * Appends the volume position under the last recorded cursor point to the Points window, always in
 * file x, y, z order. The canvas point is shifted by the insets and the scroll values and then
 * split into tiles one pixel wider than the image. With width 256, x 300 falls in column 300/257 =
 * 1 at offset 300%257 = 43 inside it. Points in the margin, outside the 4x4 grid or on an empty
 * tile are ignored.
 */
public void listPoint() {
	if(tracker == null) return;

	int current_x = endX - insets.left + scrollPane.getHValue();
	int current_y = endY - insets.top + scrollPane.getVValue();
	if(current_x < 0 || current_y < 0) return; //the mouse is in the insets; ignore the click

	int column = current_x/(1 + tracker.getWidth()); //account for 1-pixel borders
	int row = current_y/(1 + tracker.getHeight());
	if(column < 0 || column > 3 || row < 0 || row > 3) return; //outside the 4x4 grid of slices; ignore the click
	if(!ofileisloaded[4*row + column]) return; //slice not loaded; ignore the click

	current_x %= 1 + tracker.getWidth(); //account for 1-pixel borders
	current_y %= 1 + tracker.getHeight();
	short x, y;

	// The in-tile pixel is divided by the display scale. When tracker.boundsx[0] is nonzero the
	// position is counted back from that bound instead, so boundsx[0] 256 and pixel 43 at scale 1
	// give 212.
	if(tracker.boundsx[0] == 0) {
		x = (short)(current_x/tracker.scale_x);
	}
	else {
		x = (short)((tracker.boundsx[0] - current_x - 1)/tracker.scale_x);
	}
	if(tracker.boundsy[0] == 0) {
		y = (short)(current_y/tracker.scale_y);
	}
	else {
		y = (short)((tracker.boundsy[0] - current_y - 1)/tracker.scale_y);
	}

	// On first use, adds the scroll pane, a header line and an Edit menu with Copy, then shows the
	// window. The window's close button does nothing, so the window stays visible and later calls
	// skip this setup.
	if(!pointFrame.isVisible()) {
		pointFrame.getContentPane().add(pointPane);
		pointFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);//prevent user from closing this window the regular way
		pointArea.append("The following points were selected:\n");

		JMenuBar menuBar = new JMenuBar();
		JMenu menu = new JMenu("Edit");
		JMenuItem item = new JMenuItem("Copy");
		item.setMnemonic('c');
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				pointArea.copy();
			}
		});
		menu.add(item);
		menuBar.add(menu);
		pointFrame.setJMenuBar(menuBar);

		pointFrame.pack();
		pointFrame.setVisible(true);
	}

	// Display x, display y and the plane number are reordered into file axes by orientation.
	// Orientation 1 shows file y across and file x down, so it prints y, x, plane.
	switch (orientation) {
		case 0:
			pointArea.append(x + ", " + y + ", " + tracker.getPlaneNumber() + "\n");
			break;
		case 1:
			pointArea.append(y + ", " + x + ", " + tracker.getPlaneNumber() + "\n");
			break;
		case 2:
			pointArea.append(x + ", " + tracker.getPlaneNumber() + ", " + y + "\n");
			break;
		case 3:
			pointArea.append(y + ", " + tracker.getPlaneNumber() + ", " + x + "\n");
			break;
		case 4:
			pointArea.append(tracker.getPlaneNumber() + ", " + x + ", " + y + "\n");
			break;
		case 5:
			pointArea.append(tracker.getPlaneNumber() + ", " + y + ", " + x + "\n");
			break;
		default:
			break;
	}
}

/**
 * Maps the cursor to a voxel in the same way as listPoint, passes the position to showGraph of
 * every loaded volume, and moves the orthogonal views to the cursor's planes, skipping positions
 * beyond an ortho tracker's depth. Which display coordinate goes to ortho1 depends on the
 * orientation: y for 0, 3 and 4, and x for 1, 2 and 5.
 */
public void orthoize() {
	if(!ofileisloaded[0]) return;
	int current_x = endX - insets.left + scrollPane.getHValue();
	int current_y = endY - insets.top + scrollPane.getVValue();
	int column = current_x/(1 + tracker.getWidth()); //account for 1-pixel borders
	int row = current_y/(1 + tracker.getHeight());
	if(column < 0 || column > 3 || row < 0 || row > 3) return; //outside the 4x4 grid of slices; ignore the click
	if(!ofileisloaded[4*row + column]) return; //slice not loaded; ignore the click
	current_x %= 1 + tracker.getWidth(); //account for 1-pixel borders
	current_y %= 1 + tracker.getHeight();
	short x, y;
	if(tracker.boundsx[0] == 0) {
		x = (short)(current_x/tracker.scale_x);
	}
	else {
		x = (short)((tracker.boundsx[0] - current_x - 1)/tracker.scale_x);
	}
	if(tracker.boundsy[0] == 0) {
		y = (short)(current_y/tracker.scale_y);
	}
	else {
		y = (short)((tracker.boundsy[0] - current_y - 1)/tracker.scale_y);
	}

	// showGraph receives the plane, the display y and the display x, in that order.
	ovolume[0].showGraph(tracker.getPlaneNumber(), y, x);
	for(int i=1; i<ofileisloaded.length; i++) {
		if(ofileisloaded[i]) ovolume[i].showGraph(tracker.getPlaneNumber(), y, x);
	}
	switch (orientation) {
		case 0:
			if(ortho1.tracker != null) {
				if(y>=0 && y<ortho1.tracker.z_dim) ortho1.tracker.setPlaneNumber(y);
			}
			if(ortho2.tracker != null) {
				if(x>=0 && x<ortho2.tracker.z_dim) ortho2.tracker.setPlaneNumber(x);
			}
			break;
		case 1:
			if(ortho1.tracker != null) {
				if(x>=0 && x<ortho1.tracker.z_dim) ortho1.tracker.setPlaneNumber(x);
			}
			if(ortho2.tracker != null) {
				if(y>=0 && y<ortho2.tracker.z_dim) ortho2.tracker.setPlaneNumber(y);
			}
			break;
		case 2:
			if(ortho1.tracker != null) {
				if(x>=0 && x<ortho1.tracker.z_dim) ortho1.tracker.setPlaneNumber(x);
			}
			if(ortho2.tracker != null) {
				if(y>=0 && y<ortho2.tracker.z_dim) ortho2.tracker.setPlaneNumber(y);
			}
			break;
		case 3:
			if(ortho1.tracker != null) {
				if(y>=0 && y<ortho1.tracker.z_dim) ortho1.tracker.setPlaneNumber(y);
			}
			if(ortho2.tracker != null) {
				if(x>=0 && x<ortho2.tracker.z_dim) ortho2.tracker.setPlaneNumber(x);
			}
			break;
		case 4:
			if(ortho1.tracker != null) {
				if(y>=0 && y<ortho1.tracker.z_dim) ortho1.tracker.setPlaneNumber(y);
			}
			if(ortho2.tracker != null) {
				if(x>=0 && x<ortho2.tracker.z_dim) ortho2.tracker.setPlaneNumber(x);
			}
			break;
		case 5:
			if(ortho1.tracker != null) {
				if(x>=0 && x<ortho1.tracker.z_dim) ortho1.tracker.setPlaneNumber(x);
			}
			if(ortho2.tracker != null) {
				if(y>=0 && y<ortho2.tracker.z_dim) ortho2.tracker.setPlaneNumber(y);
			}
			break;
	}
	ortho1.orthoize();
	ortho2.orthoize();
}

public void paint (java.awt.Graphics g) {
	super.paint(g);
	drawingCanvas.repaint();
}

public void addNotify() {
	super.addNotify();
}

/**
 * Called when a structure is newly selected. Without restriction, it selects the highest-numbered
 * contour of that structure shown on this plane, or returns to tracing mode when there is none.
 * With restriction, the display polygons depend on the selected structure, so they are rebuilt.
 */
public void adaptToStructureSelection(int structureIndex) {
	if(!restrictDisplay) {
		short i;
		for (i = (short)(regionindex-1); i >= 0; i--) {
			if(region[i] != null && region[i].getIndex() == structureIndex) {
				selectedregionindex = i;
				repaint();
				break;
			}
		}
		if(i == -1) { //no region matches the structure
			tracingState.turnOff();
			tracingState.turnOnTracing(false);
		}
	}
	else {
		instantiatePolygons();
		repaint();
	}
}

/**
 * Reloads the displayed plane of every loaded volume, volume 0 through inedited() rather than
 * in(0), then refreshes the polygons, the canvas and both orthogonal views.
 */
public void recomputeContrast() {
	if(!ofileisloaded[0]) return;
	ovolume[0].inedited();
	for(int i=1; i<ofileisloaded.length; i++) {
		if(ofileisloaded[i]) ovolume[i].in(0);
	}
	if(wandFrame != null) wandFrame.clickDisable();
	instantiatePolygons();
	repaint();
	ortho1.orthoize();
	ortho2.orthoize();
}


/**
 * Canvas coordinates kept for the mouse adapters and for painting, without the scroll offset.
 */
public int getStartX() {return startX;}
public int getStartY() {return startY;}
public void setStartX(int startX) {this.startX = startX;}
public void setStartY(int startY) {this.startY = startY;}
public int getEndX() {return endX;}
public int getEndY() {return endY;}
public void setEndX(int endX) {this.endX = endX;}
public void setEndY(int endY) {this.endY = endY;}
public int getGenesisX() {return genesisX;}
public int getGenesisY() {return genesisY;}
public void setGenesisX(int genesisX) {this.genesisX = genesisX;}
public void setGenesisY(int genesisY) {this.genesisY = genesisY;}

/**
 * Builds the three drawing-mode items with the shifted F, T and P shortcuts, Freehand checked to
 * match setDefaultMouseAdapter. One MouseAdapterItemListener serves all three items.
 */
public void createMenu(java.awt.Menu toolMenu) {
	selectFreehandAdapter = new java.awt.CheckboxMenuItem("Freehand");
	selectTabletAdapter = new java.awt.CheckboxMenuItem("Tablet");
	selectPolygonAdapter = new java.awt.CheckboxMenuItem("Polygon");
	selectFreehandAdapter.setShortcut(new java.awt.MenuShortcut(java.awt.event.KeyEvent.VK_F, true));
	selectTabletAdapter.setShortcut(new java.awt.MenuShortcut(java.awt.event.KeyEvent.VK_T, true));
	selectPolygonAdapter.setShortcut(new java.awt.MenuShortcut(java.awt.event.KeyEvent.VK_P, true));
	selectFreehandAdapter.setState(true);
	toolMenu.add(selectFreehandAdapter);
	toolMenu.add(selectTabletAdapter);
	toolMenu.add(selectPolygonAdapter);
	MouseAdapterItemListener mouseAdapterItemListener = new MouseAdapterItemListener(this);
	selectFreehandAdapter.addItemListener(mouseAdapterItemListener);
	selectTabletAdapter.addItemListener(mouseAdapterItemListener);
	selectPolygonAdapter.addItemListener(mouseAdapterItemListener);
}

/**
 * Installs the adapter for the chosen drawing mode unless that adapter is already set. Freehand
 * and Tablet remove the old adapter together with its pka key listener (and the edit key listener
 * of a polygon adapter), force the Open style and disable Vertices. Polygon enables Vertices and
 * adds a new PolygonKeyAdapter, which it also hands to the adapter. Every call first resets
 * editPointMenu.
 */
public void setMouseAdapter() {
	editPointMenu.reset();
	if(getWhichMouseAdapterIsChoosen() == "Freehand") {
		if(getWhichMouseAdapterIsSet() == "Freehand") {
			return;
		}
		drawingCanvas.removeMouseListener(mouseInputAdapter);
		drawingCanvas.removeMouseMotionListener(mouseInputAdapter);
		drawingCanvas.removeKeyListener(mouseInputAdapter.pka);
		if (mouseInputAdapter instanceof PolygonMouseInputAdapter)
			drawingCanvas.removeKeyListener(((PolygonMouseInputAdapter)mouseInputAdapter).editKeyAdapter);
		mouseInputAdapter = new FreehandMouseInputAdapter(this);
		drawingCanvas.addMouseListener(mouseInputAdapter);
		drawingCanvas.addMouseMotionListener(mouseInputAdapter);
		setWhichMouseAdapterIsSet("Freehand");
		// Vertices cannot stay checked in this mode, so Open is checked and tracification is set
		// to match.
		tracestyle[1].setState(true);//force activation of Open
		tracification = 1;
		tracestyle[3].setState(false); //disable Vertices
		tracestyle[3].setEnabled(false);
		repaint();//refresh display of trace feasibility

	}
	else if(getWhichMouseAdapterIsChoosen() == "Tablet") {
		if(getWhichMouseAdapterIsSet() == "Tablet") {
			return;
		}
		drawingCanvas.removeMouseListener(mouseInputAdapter);
		drawingCanvas.removeMouseMotionListener(mouseInputAdapter);
		drawingCanvas.removeKeyListener(mouseInputAdapter.pka);
		if (mouseInputAdapter instanceof PolygonMouseInputAdapter)
			drawingCanvas.removeKeyListener(((PolygonMouseInputAdapter)mouseInputAdapter).editKeyAdapter);
		mouseInputAdapter = new TabletMouseInputAdapter(this);
		drawingCanvas.addMouseListener(mouseInputAdapter);
		drawingCanvas.addMouseMotionListener(mouseInputAdapter);
		setWhichMouseAdapterIsSet("Tablet");
		tracestyle[1].setState(true);//force activation of Open
		tracification = 1;
		tracestyle[3].setState(false); //disable Vertices
		tracestyle[3].setEnabled(false);
		repaint();//refresh display of trace feasibility

	}
	else if(getWhichMouseAdapterIsChoosen() == "Polygon") {
		if(getWhichMouseAdapterIsSet() == "Polygon") {
			return;
		}
		drawingCanvas.removeMouseListener(mouseInputAdapter);
		drawingCanvas.removeMouseMotionListener(mouseInputAdapter);
		mouseInputAdapter = new PolygonMouseInputAdapter(this);
		drawingCanvas.addMouseListener(mouseInputAdapter);
		drawingCanvas.addMouseMotionListener(mouseInputAdapter);
		setWhichMouseAdapterIsSet("Polygon");
		tracestyle[3].setEnabled(true); //enable Vertices
		PolygonKeyAdapter polygonKeyAdapter = new PolygonKeyAdapter();
		drawingCanvas.addKeyListener(polygonKeyAdapter);
		mouseInputAdapter.setKeyAdapter(polygonKeyAdapter);
	}
}

/**
 * Called by the DrawingCanvas constructor during field initialization to attach the first adapter,
 * a freehand one.
 */
public void setDefaultMouseAdapter(DrawingCanvas dc) {
	mouseInputAdapter = new FreehandMouseInputAdapter(this);
	dc.addMouseListener(mouseInputAdapter);
	dc.addMouseMotionListener(mouseInputAdapter);
	setWhichMouseAdapterIsSet("Freehand");
}


public void setWhichMouseAdapterIsChoosen(String whichMouseAdapterIsChoosen) {
	this.whichMouseAdapterIsChoosen = whichMouseAdapterIsChoosen;
}

public String getWhichMouseAdapterIsChoosen() {
	return whichMouseAdapterIsChoosen;
}

public void setWhichMouseAdapterIsSet(String whichMouseAdapterIsSet) {
	this.whichMouseAdapterIsSet = whichMouseAdapterIsSet;
}

public String getWhichMouseAdapterIsSet() {
	return whichMouseAdapterIsSet;
}

public String getEditPointMode() {
	return editPointMode;
}

public void setEditPointMode(String editPointMode) {
	this.editPointMode = editPointMode;
}


/**
 * Main and keypad arrow keys move the mouse pointer one pixel from the last recorded position,
 * using a Robot. Without a Robot they scroll the canvas by one pixel instead, and while tracing
 * they then do nothing. The Tab key is swallowed on both press and release.
 */
class ArrowUser implements java.awt.event.KeyListener {
	java.awt.Robot robot = null;
	java.awt.Component component;
	public ArrowUser(java.awt.Component component) {
		this.component = component;
		try {
			this.robot = new java.awt.Robot();
		}
		catch (java.awt.AWTException e){
			System.err.println("This Java implementation does not support programmatic control of the mouse");
		}
	}

	public void keyPressed (java.awt.event.KeyEvent evt) {
		java.awt.Point p;
		int keyCode = evt.getKeyCode();
		if(keyCode == KeyEvent.VK_TAB) evt.consume(); //swallow the Tab key
		if(traceon && robot == null) return; //no action during tracing without a robot

		if(keyCode == evt.VK_DOWN || keyCode == evt.VK_KP_DOWN) {
			if(robot != null) {
				// The target is the canvas's screen origin plus endX and endY, plus the one-pixel
				// step.
				p = component.getLocationOnScreen();
				robot.mouseMove(p.x + endX, p.y + endY + 1);
			}
			else {
				scrollPane.setVValue(scrollPane.getVValue()+1);
			}
		}
		else if (keyCode == evt.VK_UP || keyCode == evt.VK_KP_UP) {
			if(robot != null) {
				p = component.getLocationOnScreen();
				robot.mouseMove(p.x + endX, p.y + endY - 1);
			}
			else {
				scrollPane.setVValue(scrollPane.getVValue() -1);
			}
		}
		else if (keyCode == evt.VK_RIGHT || keyCode == evt.VK_KP_RIGHT) {
			if(robot != null) {
				p = component.getLocationOnScreen();
				robot.mouseMove(p.x + endX + 1, p.y + endY);
			}
			else {
				scrollPane.setHValue(scrollPane.getHValue() + 1);
			}
		}
		else if (keyCode == evt.VK_LEFT || keyCode == evt.VK_KP_LEFT) {
			if(robot != null) {
				p = component.getLocationOnScreen();
				robot.mouseMove(p.x + endX - 1, p.y + endY);
			}
			else {
				scrollPane.setHValue(scrollPane.getHValue() - 1);
			}
		}
	}
	public void keyReleased (java.awt.event.KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_TAB) evt.consume(); //swallow the Tab key
	}
	public void keyTyped (java.awt.event.KeyEvent evt) {}

}

/**
 * Moves the pointer to the same spot inside tile number, scrolling by whole tiles when that spot
 * lies off the canvas. It does nothing while tracing, without a Robot, before a volume is loaded,
 * or when the target tile is empty.
 */
class ArrowShifter implements ActionListener {
	java.awt.Robot robot = null;
	java.awt.Component component;
	private int number;

	public ArrowShifter(int number, java.awt.Component component) {
		this.number = number;
		this.component = component;
		try {
			this.robot = new java.awt.Robot();
		}
		catch (java.awt.AWTException e){
			System.err.println("This Java implementation does not support programmatic control of the mouse");
		}
	}
	public void actionPerformed(ActionEvent evt) {
		boolean picturechanged = false;
		int slicex, slicey;
		if(traceon) return;
		if(robot != null && tracker != null && ofileisloaded[number]) {

			//same position within the slice, moved to slice number in the 4x4 grid
			slicex = (endX - insets.left + scrollPane.getHValue())%(1 + tracker.getWidth())
					  + number % 4 * (1 + tracker.getWidth());
			// slicex above and slicey here keep the offset inside the current tile and add the
			// target tile's origin. With width 256, in-tile x 40 moved to tile 5 (column 1, row 1)
			// gives 40 + 257 = 297 before the inset and scroll adjustment.
			slicey = (endY - insets.top + scrollPane.getVValue())%(1 + tracker.getHeight())
					  +((number / 4)) * (1 + tracker.getHeight());
			slicex += insets.left - scrollPane.getHValue();
			// insets.right stands in for the top inset here; both pads are 25, so the value is the
			// same.
			slicey += insets.right - scrollPane.getVValue();
			// While the target lies right of the canvas, scroll one tile to the right, or to the
			// scrollbar maximum when less than a tile of scrolling remains, and shift the target
			// by the same amount. The next three loops do the same leftward, downward and upward.
			while(slicex > drawingCanvas.getWidth()) {
				if(scrollPane.getHValue()+1+tracker.getWidth() < scrollPane.horizontalScrollbar.getMaximum()) {
					slicex -= 1 + tracker.getWidth();
					scrollPane.horizontalScrollbar.setValue(scrollPane.getHValue()+1+tracker.getWidth());
					picturechanged = true;
				}
				else { //jump to last picture in pixels row
					slicex -= (scrollPane.horizontalScrollbar.getMaximum()-1-scrollPane.getHValue());
					scrollPane.horizontalScrollbar.setValue(scrollPane.horizontalScrollbar.getMaximum());
					picturechanged = true;
				}
			}
			while(slicex < 0) {
				if(scrollPane.getHValue() - 1 - tracker.getWidth() >= 0 ) {
					slicex += 1 + tracker.getWidth();
					scrollPane.horizontalScrollbar.setValue(scrollPane.getHValue()-1-tracker.getWidth());
					picturechanged = true;
				}
				else {
					slicex += scrollPane.getHValue();
					scrollPane.horizontalScrollbar.setValue(0);
					picturechanged = true;
				}
			}
			while(slicey > drawingCanvas.getHeight()) {
				if(scrollPane.getVValue()+1+tracker.getHeight() < scrollPane.verticalScrollbar.getMaximum()) {
					slicey -= 1 + tracker.getHeight();
					scrollPane.verticalScrollbar.setValue(scrollPane.getVValue()+1+tracker.getHeight());
					picturechanged = true;
				}
				else { //jump to last picture in pixels row
					slicey -= (scrollPane.verticalScrollbar.getMaximum()-1-scrollPane.getVValue());
					scrollPane.verticalScrollbar.setValue(scrollPane.verticalScrollbar.getMaximum());
					picturechanged = true;
				}
			}
			while(slicey < 0) {
				if(scrollPane.getVValue()-1-tracker.getHeight() >= 0) {
					slicey += 1 + tracker.getHeight();
					scrollPane.verticalScrollbar.setValue(scrollPane.getVValue()-1-tracker.getHeight());
					picturechanged = true;
				}
				else {
					slicey += scrollPane.getVValue();
					scrollPane.verticalScrollbar.setValue(0);
					picturechanged = true;
				}
			}
			// Scrollbar.setValue fires no AdjustmentEvent, so the canvas repaint is requested
			// here.
			if(picturechanged) drawingCanvas.repaint();
			java.awt.Point p = component.getLocationOnScreen();
			robot.mouseMove(p.x + slicex, p.y + slicey);
		}
	}
}

  /**
   * Recomputes the scroll ranges every time the scroll pane is laid out, so resizing the window
   * keeps them in step with the canvas size.
   */
  static class ScrollBorderLayout extends BorderLayout {
	private final MultiTracer multi;
	ScrollBorderLayout(MultiTracer arg) {
	  multi = arg;
	}
    public void layoutContainer(Container target) {
      super.layoutContainer(target);
      multi.scrollPane.setImageSize();
    }
  }
  /**
   * Takes keyboard focus for the component under the mouse only while its window is active, so
   * arrow keys reach ArrowUser without taking focus from another window.
   */
  static class FocusOnMeWhenAppropriate implements MouseListener {
    Window window;
    public FocusOnMeWhenAppropriate(Window argFrame) {
      window = argFrame;
    }
    public void mouseClicked(MouseEvent event) {
    }
    public void mouseEntered(MouseEvent event) {
      if (window.isActive()) {
        event.getComponent().requestFocus();
      }
    }
    public void mouseExited(MouseEvent event) {
    }
    public void mousePressed(MouseEvent event) {
    }
    public void mouseReleased(MouseEvent event) {
    }
  }
  /**
   * Holds the canvas with scrollbars on the right and at the bottom, whose values are the canvas
   * pixel offset of the view. Any adjustment repaints the frame, and values set through setHValue
   * or setVValue also update the orthogonal views.
   */
  static class ScrollingPane extends Panel implements AdjustmentListener {
    final Scrollbar horizontalScrollbar;
    final Scrollbar verticalScrollbar;
    private final MultiTracer multi;

    public ScrollingPane(MultiTracer arg) {
      multi = arg;
      horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 0);
      verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 0);
      setLayout(new ScrollBorderLayout(multi));
      verticalScrollbar.addAdjustmentListener(this);
      add(verticalScrollbar, BorderLayout.EAST);
      horizontalScrollbar.addAdjustmentListener(this);
      add(horizontalScrollbar, BorderLayout.SOUTH);
      add(multi.drawingCanvas, BorderLayout.CENTER);
    }
    public Dimension getPreferredSize() {
      return new Dimension(420, 420);
    }
    public void adjustmentValueChanged(AdjustmentEvent e) {
      multi.thisthis.repaint();
    }
    int getHValue() {
        return horizontalScrollbar.getValue();
    }
    int getVValue() {
        return verticalScrollbar.getValue();
    }
    public void setHValue(int value) {
      horizontalScrollbar.setValue(value);
      multi.thisthis.repaint();
      multi.thisTracer.orthoize();
    }
    public void setVValue(int value) {
      verticalScrollbar.setValue(value);
      multi.thisthis.repaint();
      multi.thisTracer.orthoize();
    }
    //called from ScrollBorderLayout whenever the container is laid out
    void setImageSize() {
      // The maximum is the content size minus the canvas size, where the content spans the
      // rightmost loaded column and the lowest loaded row plus the margins. With slots 0 and 5
      // loaded at width 256 there are two columns: 25 + 2*257 - 1 + 25 - 420 = 143 on a canvas 420
      // pixels wide.
      if (multi.tracker == null) {
        horizontalScrollbar.setMaximum(0);
        verticalScrollbar.setMaximum(0);
      } else {
        int col = 0;
        int row = 0;
        for (int i=0; i<multi.ofileisloaded.length; ++i) {
          if (multi.ofileisloaded[i]) {
            int newcol = i % 4;
            int newrow = i / 4;
            if (newcol > col) {
              col = newcol;
            }
            if (newrow > row) {
              row = newrow;
            }
          }
        }
        ++col;
        ++row;
        horizontalScrollbar.setMaximum(multi.insets.left +
                                      col * (1 + multi.tracker.getWidth()) - 1 +
                                      multi.insets.right -
                                      multi.drawingCanvas.getWidth());
        verticalScrollbar.setMaximum(multi.insets.top +
                                    row * (1 + multi.tracker.getHeight()) - 1 +
                                    multi.insets.bottom -
                                    multi.drawingCanvas.getHeight());
      }
      // A maximum below the minimum would move the minimum, and the value, below 0
      horizontalScrollbar.setMinimum(0);
      verticalScrollbar.setMinimum(0);
    }
  }

	/** Class to provide functionality for plotting area. **/
  class DrawingCanvas extends Canvas {
    private final MultiTracer multi;

    /**
     * Attaches the default freehand adapter, the arrow-key listener and the focus listener.
     */
    public DrawingCanvas(MultiTracer arg) {
      multi = arg;
      setBackground(Color.lightGray);
      multi.setDefaultMouseAdapter(this);
      addKeyListener(multi.new ArrowUser(this));
      addMouseListener(new FocusOnMeWhenAppropriate(multi.thisthisthis));
    }
    /**
     * Sized to the tile grid that spans the highest loaded column and row, plus the margins; 420
     * square before any volume is loaded.
     */
    public Dimension getPreferredSize() {
      if (multi.tracker == null) {
        return new Dimension(420, 420);
      } else {
        int col = 0;
        int row = 0;
        for (int i=0; i<multi.ofileisloaded.length; ++i) {
          if (multi.ofileisloaded[i]) {
            int newcol = i % 4;
            int newrow = i / 4;
            if (newcol > col) {
              col = newcol;
            }
            if (newrow > row) {
              row = newrow;
            }
          }
        }
        ++col;
        ++row;
        return new Dimension(multi.insets.left +
                             col * (multi.tracker.getWidth() + 1) - 1 +
                             multi.insets.right,
                             multi.insets.top +
                             row * (multi.tracker.getHeight() + 1) - 1 +
                             multi.insets.bottom);
      }
    }
    //paint without clearing the canvas first
    public void update(Graphics g) {
      // Paints without clearing first, because paint clears the margins, gaps and empty tiles
      // itself and draws images over the rest.
      paint(g);
    }
    /* Once an image (or an animation frame) is complete, it is drawn
    together with its traced regions directly onto the canvas.
    */
    public boolean imageUpdate(Image theimage, int infoflags, int x, int y, int width, int height) {
      // Called as image data arrives. Once a whole image or frame is ready, it is drawn with its
      // contours at once, identified by reference as either the main image or a reference tile.
      // Returning true keeps further updates coming.
      if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
        Graphics lookout = multi.drawingCanvas.getGraphics();
        if (lookout != null) {
          try {
            if (theimage == multi.ovolume[0].im[0]) {
              paintTheImage(lookout);
            } else {
              for (int fileindex = 1; fileindex < multi.ofileisloaded.length; ++fileindex) {
                if (multi.ofileisloaded[fileindex]) {
                  if (theimage == multi.ovolume[fileindex].im[0]) {
                    paintTheReferenceImage(lookout, fileindex);
                  }
                }
              }
            }
          } finally {
            lookout.dispose();
          } //close finally
        } //close if (lookout != null)
      } //close if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
      return true;
    } //close imageUpdate method
    /**
     * Draws the main image in the top-left tile, shifted by the scroll values, then every shown
     * contour in its structure's color, then the selected contour in the editing color. Each
     * polygon is translated by the scroll offset for drawing and translated straight back, because
     * the stored display coordinates must stay unscrolled. An out-of-range index silently ends the
     * drawing.
     */
    public void paintTheImage(Graphics g) {
      int scrollrightites = -multi.scrollPane.getHValue();
      int scrolldownites = -multi.scrollPane.getVValue();
      g.drawImage(multi.ovolume[0].im[0], multi.insets.left + scrollrightites, multi.insets.top + scrolldownites, this);
      g.setColor(Color.red);
      try {
        // Style 0 closes each outline, 1 leaves it open, 2 draws only the points, and 3 draws the
        // lines with a 4-pixel dot on each point.
        switch(multi.tracification) {
          case 0: //polygons
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != TracingState.TRACE_EDITING) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  int loop;
                  for (loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                             multi.region[i].xpoints[0], multi.region[i].ypoints[0]);
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 1: //polylines
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != TracingState.TRACE_EDITING) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 2: //freehand plots
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != TracingState.TRACE_EDITING) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=0; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop], multi.region[i].ypoints[loop],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 3: //freehand lines
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != TracingState.TRACE_EDITING) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  //mark every point with a dot
                  g.fillOval(multi.region[i].xpoints[0] - 2, multi.region[i].ypoints[0] - 2, 4, 4);
                  for (int loop=1; loop<multi.region[i].npoints; ++loop) {
                        g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                                   multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                    g.fillOval(multi.region[i].xpoints[loop] - 2, multi.region[i].ypoints[loop] - 2, 4, 4);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
        }
        // In trace-editing mode, the selected contour skipped above is drawn last in the editing
        // color, with a 7-pixel red circle on its first point when Show Origin is checked.
        if ((multi.tracingState.getState() == TracingState.TRACE_EDITING) &&
            (multi.selectedregionindex >= 0) && (multi.selectedregionindex < multi.region.length)) {
          if (multi.region[multi.selectedregionindex] != null) {
            multi.region[multi.selectedregionindex].translate(scrollrightites, scrolldownites);
            if (multi.showTraceOrigin) {
              g.setColor(Color.red);
              g.drawOval(multi.region[multi.selectedregionindex].xpoints[0] - 3,
                          multi.region[multi.selectedregionindex].ypoints[0] - 3, 7, 7);
            }
            g.setColor(multi.editingColor);
            switch (multi.tracification) {
              case 0: //polygons
                {
                  int vertex;
                  for (vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                    g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                               multi.region[multi.selectedregionindex].ypoints[vertex-1],
                               multi.region[multi.selectedregionindex].xpoints[vertex],
                               multi.region[multi.selectedregionindex].ypoints[vertex]);
                  }
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[0],
                             multi.region[multi.selectedregionindex].ypoints[0]);
                }
                break;
              case 1: //polylines
                for (int vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
              case 2: //freehand plots
                for (int vertex=0; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
              case 3: //freehand lines
                g.fillOval(multi.region[multi.selectedregionindex].xpoints[0] - 2,
                            multi.region[multi.selectedregionindex].ypoints[0] - 2, 4, 4);
                for (int loop=1; loop<multi.region[multi.selectedregionindex].npoints; ++loop) {
                      g.drawLine(multi.region[multi.selectedregionindex].xpoints[loop-1],
                                 multi.region[multi.selectedregionindex].ypoints[loop-1],
                                 multi.region[multi.selectedregionindex].xpoints[loop],
                                 multi.region[multi.selectedregionindex].ypoints[loop]);
                  g.fillOval(multi.region[multi.selectedregionindex].xpoints[loop] - 2,
                            multi.region[multi.selectedregionindex].ypoints[loop] - 2, 4, 4);
                }
                break;
            }
            multi.region[multi.selectedregionindex].translate(-scrollrightites, -scrolldownites);
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
      } //end catch
    } //end paintTheImage method

    /**
     * Draws reference volume fileindex in its tile and repeats every contour at that tile's
     * offset; slot 6 with width 256 sits 2*257 = 514 pixels right and 257 down. Styles 1 and 3
     * share open outlines here, without dots, and no origin mark is drawn.
     */
    public void paintTheReferenceImage(Graphics g, int fileindex) {
      int col = fileindex % 4;
      int row = fileindex / 4;
      int scrollrightites = col * (1 + multi.tracker.getWidth()) - multi.scrollPane.getHValue();
      int scrolldownites = row * (1 + multi.tracker.getHeight()) - multi.scrollPane.getVValue();
      g.drawImage(multi.ovolume[fileindex].im[0], multi.insets.left + scrollrightites, multi.insets.top + scrolldownites, this);
      g.setColor(Color.red);
      try {
        switch(multi.tracification) {
          case 0: //polygons
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != TracingState.TRACE_EDITING) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  int loop;
                  for (loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                             multi.region[i].xpoints[0], multi.region[i].ypoints[0]);
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 1: //polylines
          case 3: //freehand lines
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != TracingState.TRACE_EDITING) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 2: //freehand plots
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != TracingState.TRACE_EDITING) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=0; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop], multi.region[i].ypoints[loop],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
        }
        if ((multi.tracingState.getState() == TracingState.TRACE_EDITING) &&
            (multi.selectedregionindex >= 0) && (multi.selectedregionindex < multi.region.length)) {
          g.setColor(multi.editingColor);
          if (multi.region[multi.selectedregionindex] != null) {
            multi.region[multi.selectedregionindex].translate(scrollrightites, scrolldownites);
            switch (multi.tracification) {
              case 0: //polygons
                {
                  int vertex;
                  for (vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                    g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                               multi.region[multi.selectedregionindex].ypoints[vertex-1],
                               multi.region[multi.selectedregionindex].xpoints[vertex],
                               multi.region[multi.selectedregionindex].ypoints[vertex]);
                  }
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[0],
                             multi.region[multi.selectedregionindex].ypoints[0]);
                }
                break;
              case 1: //polylines
              case 3: //freehand lines
                for (int vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
              case 2: //freehand plots
                for (int vertex=0; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
            }
            multi.region[multi.selectedregionindex].translate(-scrollrightites, -scrolldownites);
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
      } //end catch
    } //end paintTheReferenceImage method
				
		/**
		 * Draws the contours into a Graphics2D whose origin is the main image's corner, removing
		 * the canvas insets before drawing each polygon and adding them back afterwards.
		 */
		public void paintTracesForOthers(Graphics2D g2d)
		{
			try
			{
				// 0: closed outline, 1 and 3: open outline, 2: separate points
				switch (tracification)
				{case 0:
					for (short i=0; i<regionindex; i++)
						if ((tracingState.getState()!= TracingState.TRACE_EDITING) || (i!=selectedregionindex))
							if (region[i]!=null)
							{
								g2d.setColor(structureColors[orientation/2][region[i].getIndex()]);
								region[i].translate(-insets.left, -insets.top);		//removing offset of canvas
								// Without braces, only the first drawLine is the loop body; the
								// closing segment and the translation back run once after the
								// loop.
								int j; for (j=1; j<region[i].npoints; j++)
							  		g2d.drawLine(region[i].xpoints[j-1], region[i].ypoints[j-1], region[i].xpoints[j], region[i].ypoints[j]);
							  		g2d.drawLine(region[i].xpoints[j-1], region[i].ypoints[j-1], region[i].xpoints[0], region[i].ypoints[0]);						  	
							  		region[i].translate(insets.left, insets.top);
							}			
					break;
				case 1:
				case 3:
					for (short i=0; i<regionindex; i++)
						if ((tracingState.getState()!= TracingState.TRACE_EDITING) || (i!=selectedregionindex))
							if (region[i]!=null)
							{
								g2d.setColor(structureColors[orientation/2][region[i].getIndex()]);
								region[i].translate(-insets.left, -insets.top);		//removing offset of canvas
								int j; for (j=1; j<region[i].npoints; j++)
							  		g2d.drawLine(region[i].xpoints[j-1], region[i].ypoints[j-1], region[i].xpoints[j], region[i].ypoints[j]);
							  	region[i].translate(insets.left, insets.top);
							}										
					break;
				case 2:
					for (short i=0; i<regionindex; i++)
						if ((tracingState.getState()!= TracingState.TRACE_EDITING) || (i!=selectedregionindex))
							if (region[i]!=null)
							{
								g2d.setColor(structureColors[orientation/2][region[i].getIndex()]);
								region[i].translate(-insets.left, -insets.top);		//removing offset of canvas
								int j; for (j=0; j<region[i].npoints; j++)
							  		g2d.drawLine(region[i].xpoints[j], region[i].ypoints[j], region[i].xpoints[j], region[i].ypoints[j]);
							  	region[i].translate(insets.left, insets.top);
							}
					break;
				}
				
				// show the region that is being edited
				if ((tracingState.getState()== TracingState.TRACE_EDITING)&& (selectedregionindex>=0)
				      && (selectedregionindex<region.length) && (region[selectedregionindex]!=null))
				{
					// correct for canvas offset
					region[selectedregionindex].translate(-insets.left, -insets.top);

					if (showTraceOrigin)
					{
						g2d.setColor(Color.red);
						g2d.drawOval(region[selectedregionindex].xpoints[0]-3, region[selectedregionindex].ypoints[0]-3, 7, 7);
					}

					g2d.setColor(editingColor);
					int j;
					switch (tracification)
					{
					case 0:
						for (j=1; j<region[selectedregionindex].npoints; j++)
							g2d.drawLine(region[selectedregionindex].xpoints[j-1], region[selectedregionindex].ypoints[j-1],
									 region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j]);
						g2d.drawLine(region[selectedregionindex].xpoints[j-1], region[selectedregionindex].ypoints[j-1],
									 region[selectedregionindex].xpoints[0], region[selectedregionindex].ypoints[0]);
					break;
					case 1:
					case 3:
						for (j=1; j<region[selectedregionindex].npoints; j++)
							g2d.drawLine(region[selectedregionindex].xpoints[j-1], region[selectedregionindex].ypoints[j-1],
									region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j]);
					break;
					case 2:
						for (j=0; j<region[selectedregionindex].npoints; j++)
							g2d.drawLine(region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j],
									region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j]);
					break;
					}
					// reinstate the canvas offset
					region[selectedregionindex].translate(insets.left, insets.top);
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {} // ignored
		}

		/**
		 * Paints in one of three ways. With newimage set and a main volume loaded it redraws
		 * everything. Otherwise, if polygondone is set, it draws only the newest polygon on every
		 * loaded tile, and otherwise only the segment being dragged, on every loaded tile.
		 */
		public void paint(Graphics g) {
			if(MultiTracer.this.newimage&&MultiTracer.this.ofileisloaded[0]) {
				// draw the image with trace overlapped
				Cursor cursor=this.getCursor();
				// The wait cursor shows during the full redraw and is put back at the end.
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// image offset
				int offsetX=-MultiTracer.this.scrollPane.getHValue();
				int offsetY=-MultiTracer.this.scrollPane.getVValue();
				// numxpics and numypics end up as the number of grid columns and rows, reaching to
				// the rightmost and lowest loaded tiles.
				int numxpics=0;
				int numypics=0;
				for (int i=0;i<MultiTracer.this.ofileisloaded.length;i++) {
					if (MultiTracer.this.ofileisloaded[i]) {
						int xpictile=i%4;
						int ypictile=i/4;
						if (xpictile>numxpics) numxpics=xpictile;
						if (ypictile>numypics) numypics=ypictile;
					}
				}
				numxpics++;
				numypics++;
				int canvasx=numxpics*(MultiTracer.this.tracker.getWidth()+1)-1;
				int canvasy=numypics*(MultiTracer.this.tracker.getHeight()+1)-1;
				int adjustedwidth=
					MultiTracer.this.insets.left+canvasx+MultiTracer.this.insets.right;
				int adjustedheight=MultiTracer.this.insets.top+canvasy+MultiTracer.this.insets.bottom;
				// clear screen
				if (getWidth()>adjustedwidth) {
					// Clears the canvas area beyond the grid first, then the four margins around
					// it.
					g.clearRect(adjustedwidth,0,getWidth()-adjustedwidth,getHeight());
				}
				if (getHeight()>adjustedheight) {
					g.clearRect(0,adjustedheight,getWidth(),getHeight()-adjustedheight);
				}
				g.clearRect(offsetX,offsetY,adjustedwidth,MultiTracer.this.insets.top);
				g.clearRect(offsetX,offsetY+MultiTracer.this.insets.top,MultiTracer.this.insets.left,canvasy+MultiTracer.this.insets.bottom);
				g.clearRect(offsetX+MultiTracer.this.insets.left+canvasx,offsetY+MultiTracer.this.insets.top,MultiTracer.this.insets.right,canvasy+MultiTracer.this.insets.bottom);
				g.clearRect(offsetX+MultiTracer.this.insets.left,offsetY+MultiTracer.this.insets.top+canvasy,canvasx,MultiTracer.this.insets.bottom);
				int xwidth=MultiTracer.this.tracker.getWidth();
				int yheight=MultiTracer.this.tracker.getHeight();
				// Clears the one-pixel separators to the right of and below each tile within the
				// grid, and the whole of each empty tile. With width 256, the separator after
				// column 1 lies at 25 + 2*257 - 1 = 538 before scrolling.
				for (int i=0;i<MultiTracer.this.ofileisloaded.length;i++) {
					int xpoint=i%4;
					int ypoint=i/4;
					if (xpoint<numxpics)
						g.clearRect(offsetX+MultiTracer.this.insets.left+(xpoint+1)*(1+xwidth)-1,offsetY+MultiTracer.this.insets.top+ypoint*(1+yheight),1,yheight+1);
					if (ypoint<numypics) 
						g.clearRect(offsetX+MultiTracer.this.insets.left+xpoint*(1+xwidth),offsetY+MultiTracer.this.insets.top+(ypoint+1)*(1+yheight)-1,xwidth+1,1);
					if (!MultiTracer.this.ofileisloaded[i]) 
						g.clearRect(offsetX+MultiTracer.this.insets.left+xpoint*(1+xwidth),offsetY+MultiTracer.this.insets.top+ypoint*(1+yheight),xwidth,yheight);
				}
				// paint image
				paintTheImage(g);	 
				// paint reference images
				for(int index=1;index<MultiTracer.this.ofileisloaded.length;index++){
					if(MultiTracer.this.ofileisloaded[index])
						paintTheReferenceImage(g,index);
				}
				// orthogonal traces
				if (MultiTracer.this.showOrthogonalTraces&&MultiTracer.this.permregion!=null) {
					// Marks where contours drawn in the two other orientation groups cross the
					// shown plane. Each contour is projected through a temporary tracker for
					// another group, with its coordinates and the plane number scaled by the same
					// factor rat, and each edge spanning the shown plane's coordinate yields one
					// crossing point by linear interpolation. The crossings are mapped back into
					// the main view and drawn point by point.
					int rat=120;
					// The shown plane, in the same scaled units as the projected contour.
					int val1=MultiTracer.this.tracker.getPlaneNumber()*rat;
					for (short q = 0;q < MultiTracer.this.regionindex;q++) {
						if (MultiTracer.this.permregion[q]==null) continue;
						// Tracker for orientation group (orientation/2+2)%3. The second pass below
						// uses (orientation/2+1)%3, so the two passes cover both other groups.
						PositionTracker tempracker1=new PositionTracker
						(MultiTracer.this.ovolume[0].myheader[0],0,2*((MultiTracer.this.orientation/2+2)%3),false,false,false,rat,null);
						LabelledPolygon pt=MultiTracer.this.permregion[q].getLabelledPolygon
						(tempracker1,0,0);
						if (pt==null) continue;
						LabelledPolygon nt=new LabelledPolygon
							(MultiTracer.this.structureComboBox.getSelectedIndex());
						int j;
						switch (MultiTracer.this.orientation/2) {
						case 0 : 
							// Each edge that crosses val1 adds a point on the contour's own plane.
							// With val1 1200 and an edge from y 1100 to 1300 and from x 500 to
							// 700, factor is 0.5 and the point's x is 500 + (int)(100 + 0.5) =
							// 600.
							for (j=1;j<pt.npoints;j++) {
								if (val1==pt.ypoints[j-1]) {
									int val2=pt.xpoints[j-1];
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1>pt.ypoints[j-1] && val1<=
												 pt.ypoints[j]) {
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									int val2=pt.xpoints[j-1]+
										(int)(factor*(pt.xpoints[j]-pt.xpoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1<pt.ypoints[j-1] && val1>=
												 pt.ypoints[j]) {
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									int val2=pt.xpoints[j-1]+
										(int)(factor*(pt.xpoints[j]-pt.xpoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}	  
							}
							// The loop tests only the start of each edge, so the last point is
							// tested separately.
							if (pt.npoints!=0 && val1==pt.ypoints[j-1]) {
								int val2=pt.xpoints[j-1];
								nt.addPoint
									(MultiTracer.this.permregion[q].getPlane()*rat,val2);
							}
							break;
						case 1 :
							for (j=1;j<pt.npoints;j++) {
								if (val1==pt.ypoints[j-1]) {
									nt.addPoint
										(pt.xpoints[j-1],
										 MultiTracer.this.permregion[q].getPlane()*rat);
								}
								else if (val1>pt.ypoints[j-1] && val1<=
												 pt.ypoints[j]) {
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									nt.addPoint
										(pt.xpoints[j-1]+
										 (int)(factor*(pt.xpoints[j]-
																 pt.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat);
								}
								else if (val1<pt.ypoints[j-1] && val1>=
												 pt.ypoints[j]) {
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									nt.addPoint
										(pt.xpoints[j-1]+
										 (int)(factor*(pt.xpoints[j]-
																 pt.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat);
								}	  
							}
							if (pt.npoints!=0 && val1==pt.ypoints[j-1]) {
								nt.addPoint
									(pt.xpoints[j-1],
									 MultiTracer.this.permregion[q].getPlane()*rat);
							}
							break;
						case 2 : 
							for (j=1;j<pt.npoints;j++) {
								if (val1==pt.xpoints[j-1]) {
									int val2=pt.ypoints[j-1];
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1>pt.xpoints[j-1] && val1<=
												 pt.xpoints[j]) {
									double factor
										=(double)(val1-pt.xpoints[j-1])/
										(pt.xpoints[j]-pt.xpoints[j-1]);
									int val2=pt.ypoints[j-1]+
										(int)(factor*(pt.ypoints[j]-pt.ypoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1<pt.xpoints[j-1] && val1>=
												 pt.xpoints[j]) {
									double factor
										=(double)(val1-pt.xpoints[j-1])/
										(pt.xpoints[j]-pt.xpoints[j-1]);
									int val2=pt.ypoints[j-1]+
										(int)(factor*(pt.ypoints[j]-pt.ypoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
							}
							if (pt.npoints!=0 && val1==pt.xpoints[j-1]) {
								int val2=pt.ypoints[j-1];
								nt.addPoint
									(MultiTracer.this.permregion[q].getPlane()*rat,val2);
							}
							
							break;
						}
						// Colored by the contour's structure in the other group's row.
						g.setColor
							(MultiTracer.this.structureColors[tempracker1.getOrientation()/2]
							 [MultiTracer.this.permregion
								[q].getIndex()]);
						// The tracker is switched to the current orientation group before the
						// crossing points become a PermanentPolygon on the shown plane, which
						// getLabelledPolygon then maps into the main view at the scroll and inset
						// offset.
						tempracker1.changeOrientation(MultiTracer.this.ovolume[0].myheader[0],2*(MultiTracer.this.orientation/2));
						PermanentPolygon prout=new PermanentPolygon
							(nt,MultiTracer.this.tracker.getPlaneNumber(),tempracker1,0,0);
						LabelledPolygon ptt=prout.getLabelledPolygon
							(MultiTracer.this.tracker,offsetX+MultiTracer.this.insets.left,offsetY+MultiTracer.this.insets.top);
						if (ptt!=null) {
							for (int i=0;i<ptt.npoints;i++) {
								g.drawLine(ptt.xpoints[i],ptt.ypoints[i],ptt.xpoints[i],ptt.ypoints[i]);
							}
						}
					}
					// Second pass, using the same method, for the remaining orientation group.
					int rat2=120;
					int val2=MultiTracer.this.tracker.getPlaneNumber()*rat2;
					for (short q = 0;q < MultiTracer.this.regionindex;q++) {
						if (MultiTracer.this.permregion[q]==null) continue;
						PositionTracker tempracker2=new PositionTracker
						(MultiTracer.this.ovolume[0].myheader[0],0,2*((MultiTracer.this.orientation/2+1)%3),false,false,false,rat2,null);
						LabelledPolygon pt2=MultiTracer.this.permregion[q].getLabelledPolygon
						(tempracker2,0,0);
						if (pt2==null) continue;
						LabelledPolygon nt2=new LabelledPolygon
							(MultiTracer.this.structureComboBox.getSelectedIndex());
						int j;
						switch (MultiTracer.this.orientation/2) {
						case 0 : 
							for (j=1;j<pt2.npoints;j++) {
								if (val2==pt2.ypoints[j-1]) {
									nt2.addPoint
										(pt2.xpoints[j-1],
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2>pt2.ypoints[j-1] && val2<=
												 pt2.ypoints[j]) {
									double factor
										=(double)(val2-pt2.ypoints[j-1])/
										(pt2.ypoints[j]-pt2.ypoints[j-1]);
									nt2.addPoint
										(pt2.xpoints[j-1]+
										 (int)(factor*(pt2.xpoints[j]-
																 pt2.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2<pt2.ypoints[j-1] && val2>=
												 pt2.ypoints[j]) {
									double factor
										=(double)(val2-pt2.ypoints[j-1])/
										(pt2.ypoints[j]-pt2.ypoints[j-1]);
									nt2.addPoint
										(pt2.xpoints[j-1]+
										 (int)(factor*(pt2.xpoints[j]-
																 pt2.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}	  
							}
							if (pt2.npoints!=0 && val2==pt2.ypoints[j-1]) {
								nt2.addPoint
									(pt2.xpoints[j-1],
									 MultiTracer.this.permregion[q].getPlane()*rat2);
							}
							break;
						case 1 :
							for (j=1;j<pt2.npoints;j++) {
								if (val2==pt2.xpoints[j-1]) {
									int coord=pt2.ypoints[j-1];
									nt2.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
								}
								else if (val2>pt2.xpoints[j-1] && val2<=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									int coord=pt2.ypoints[j-1]+
										(int)(factor*(pt2.ypoints[j]-pt2.ypoints[j-1])+0.5);
									nt2.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
								}
								else if (val2<pt2.xpoints[j-1] && val2>=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									int coord=pt2.ypoints[j-1]+
										(int)(factor*(pt2.ypoints[j]-pt2.ypoints[j-1])+0.5);
									nt2.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
								}	  
							}
							if (pt2.npoints!=0 && val2==pt2.xpoints[j-1]) {
								int coord=pt2.ypoints[j-1];
								nt2.addPoint
									(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
							}
							break;
						case 2 : 
							for (j=1;j<pt2.npoints;j++) {
								if (val2==pt2.xpoints[j-1]) {
									nt2.addPoint
										(pt2.ypoints[j-1],
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2>pt2.xpoints[j-1] && val2<=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									nt2.addPoint
										(pt2.ypoints[j-1]+
										 (int)(factor*(pt2.ypoints[j]-
																 pt2.ypoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2<pt2.xpoints[j-1] && val2>=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									nt2.addPoint
										(pt2.ypoints[j-1]+
										 (int)(factor*(pt2.ypoints[j]-
																 pt2.ypoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
							}
							if (pt2.npoints!=0 && val2==pt2.xpoints[j-1]) {
								nt2.addPoint
									(pt2.ypoints[j-1],
									 MultiTracer.this.permregion[q].getPlane()*rat2);
							}
							break;
						}
						
						g.setColor
							(MultiTracer.this.structureColors[tempracker2.getOrientation()/2]
							 [MultiTracer.this.permregion
								[q].getIndex()]);
						tempracker2.changeOrientation(MultiTracer.this.ovolume[0].myheader[0],2*(MultiTracer.this.orientation/2));
						PermanentPolygon prout2=new PermanentPolygon
						(nt2,MultiTracer.this.tracker.getPlaneNumber(),tempracker2,0,0);
						LabelledPolygon ptt2=prout2.getLabelledPolygon
							(MultiTracer.this.tracker,offsetX+MultiTracer.this.insets.left,offsetY+MultiTracer.this.insets.top);
						if (ptt2!=null) {
							for (int i=0;i<ptt2.npoints;i++) g.drawLine(ptt2.xpoints[i],ptt2.ypoints[i],ptt2.xpoints[i],ptt2.ypoints[i]);
						}
					}	  
				}
				
				// when it is painted, set cursor back to the original state
				this.setCursor(cursor);
			}else if(MultiTracer.this.polygondone){
				// Draws only the newest polygon as an open line, in the editing color when it is
				// the contour being edited. It then draws the polygon on each loaded reference
				// tile by translating it there and back.
				if(MultiTracer.this.regionindex>0){
					if(MultiTracer.this.region[MultiTracer.this.regionindex-1] != null){
						// state 2 is editing
						if(MultiTracer.this.tracingState.getState()==TracingState.TRACE_EDITING &&
							 MultiTracer.this.selectedregionindex==MultiTracer.this.regionindex-1){
							g.setColor(MultiTracer.this.editingColor);
						}else{
							g.setColor(MultiTracer.this.structureColors
												 [MultiTracer.this.orientation/2]
												 [MultiTracer.this.region
								[MultiTracer.this.regionindex-1].getIndex()]);
						}
						g.drawPolyline(MultiTracer.this.region[MultiTracer.this.regionindex-
																				 1].xpoints,
													 MultiTracer.this.region[MultiTracer.this.regionindex-
																					 1].ypoints,
													 MultiTracer.this.region[MultiTracer.this.regionindex-
																					 1].npoints);
						// repeat the polyline on every loaded tile
						for (int i=1;i<MultiTracer.this.ofileisloaded.length;i++) {
							if (MultiTracer.this.ofileisloaded[i]) {
								MultiTracer.this.region[MultiTracer.this.regionindex-1].
									translate(i%4*(1+MultiTracer.this.tracker.getWidth
																 ()),i/4*(1+MultiTracer.this.tracker.getHeight()));
								g.drawPolyline(MultiTracer.this.region[MultiTracer.this.regionindex-
																						 1].xpoints,
															 MultiTracer.this.region[MultiTracer.this.regionindex-
																							 1].ypoints,
															 MultiTracer.this.region[MultiTracer.this.regionindex-
																							 1].npoints);
								MultiTracer.this.region[MultiTracer.this.regionindex-1].
									translate(i%4*(-1-MultiTracer.this.tracker.getWidth
																 ()),i/4*(-1-
																					MultiTracer.this.tracker.getHeight()));
							}
						}
					}
				}
			}else{
				// Segment mode: the segment from start to end is drawn as given and then repeated
				// on every loaded tile. The tile holding the trace's starting point is found from
				// genesisX and genesisY, and the segment is made relative to that tile. With width
				// 256, genesisX 300 and startX 310 give tile (300-25)/257 = 1 and a relative x of
				// 53, so tile 0 gets x 53 and tile 1 gets x 310 again.
				int xtemp=MultiTracer.this.startX;
				int ytemp=MultiTracer.this.startY;
				int xexternal=MultiTracer.this.endX;
				int yexternal=MultiTracer.this.endY;
				int xpic=0;
				int ypic=0;
				if (MultiTracer.this.tracker!=null) {
					int xtile=((MultiTracer.this.genesisX-MultiTracer.this.insets.left)/
										 (1+MultiTracer.this.tracker.getWidth()));
					int ytile=((MultiTracer.this.genesisY-MultiTracer.this.insets.top)/
										 (1+MultiTracer.this.tracker.getHeight()));
					// note that genesisX/Y is safe base to make
					//make relative adjustments from
					xtemp=MultiTracer.this.startX-xtile*
						(1+MultiTracer.this.tracker.getWidth());
					ytemp=MultiTracer.this.startY-ytile*
						(1+MultiTracer.this.tracker.getHeight());
					xexternal=MultiTracer.this.endX-xtile*
						(1+MultiTracer.this.tracker.getWidth());
					yexternal=MultiTracer.this.endY-ytile*
						(1+MultiTracer.this.tracker.getHeight());
				}
				g.setColor
					(MultiTracer.this.structureColors[MultiTracer.this.orientation/2]
					 [MultiTracer.this.structureComboBox.getSelectedIndex()]);
				
				g.drawLine(MultiTracer.this.startX,MultiTracer.this.startY,
									 MultiTracer.this.endX,MultiTracer.this.endY);
				for (int i=0;i<MultiTracer.this.ofileisloaded.length;i++) {
					if (MultiTracer.this.ofileisloaded[i])
						g.drawLine(xtemp+i%4*(1+MultiTracer.this.tracker.getWidth()),
											 ytemp+i/4*(1+MultiTracer.this.tracker.getHeight()),
											 xexternal+i%4*(1+MultiTracer.this.tracker.getWidth()),
											 yexternal+i/4*(1+MultiTracer.this.tracker.getHeight()));
				}
			}
		}
		
  } //end DrawingCanvas inner class
  
  /**
   * Pastes the copied contour onto the shown plane as a new last contour. It converts the contour
   * to a PermanentPolygon with the current tracker, selects it, marks the contours unsaved, and
   * shows a warning in the background when the structure already has a contour on this plane.
   */
  class TracePaster implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;

      if(copiedLabelledPolygon != null) {

        region[regionindex]=new LabelledPolygon(copiedLabelledPolygon.getIndex(),
                                                copiedLabelledPolygon.xpoints,
                                                copiedLabelledPolygon.ypoints,
                                                copiedLabelledPolygon.npoints);
        regionindex++;

        // Keeps a free slot at regionindex by growing both arrays by 10 when they fill up.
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
        for(short i = 0; i < regionindex-1; i++) {
          if(region[i] != null && region[i].getIndex() == thisRegionIndex) {
            skip = true;
            break;
          }
        }

        // The warning runs on its own thread, so the paste finishes while the dialog is still
        // open.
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
          new Thread(multipleTracesError).start();
        }

        repaint();
        newimage=true;

        permregion[regionindex-1]=new PermanentPolygon(region[regionindex-1],tracker.getPlaneNumber(),tracker,insets.left,insets.top);

        selectedregionindex=(short)(regionindex-1);
        structureComboBox.setSelectedIndex(region[selectedregionindex].getIndex());

        contoursNeedSaving=true;
      }
    }
  }

  /**
   * Keeps the selected contour's structure and display coordinates for pasting, and enables Paste.
   */
  class TraceCopier implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;
      if(selectedregionindex>=0&&selectedregionindex<region.length&&region[selectedregionindex]!=null) {
        copiedLabelledPolygon=new LabelledPolygon(region[selectedregionindex].getIndex(),
                                                  region[selectedregionindex].xpoints,
                                                  region[selectedregionindex].ypoints,
                                                  region[selectedregionindex].npoints);
        pasteTraceMenuItem.setEnabled(true);
      }
      return;
    }
  }

  /**
   * Zeroes the main volume's displayed plane on and inside the newest contour, if that contour is
   * shown on this plane. The contour is redrawn through a fresh PositionTracker at scale 1 without
   * flips, so its coordinates index the plane's voxels. The outline is drawn black on white to
   * catch the edge pixels, and Polygon.contains covers the interior.
   */
  class Clearer implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;

      if(regionindex>0&&region[regionindex-1]!=null) {
        BufferedImage tempImage=new BufferedImage(tracker.x_dim,tracker.y_dim,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2db=tempImage.createGraphics();
        if(g2db!=null) {
          try {
            g2db.setColor(Color.white);
            g2db.fillRect(0,0,tracker.x_dim,tracker.y_dim);
            g2db.setColor(Color.black);

            Polygon ipoly=permregion[regionindex-1].getLabelledPolygon(new PositionTracker(ovolume[0].myheader[0],0,orientation,false,false,false,1.0,null),0,0);

            int i=1;
            for(;i<ipoly.npoints;i++)
              g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[i],ipoly.ypoints[i]);
            g2db.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[0],ipoly.ypoints[0]);
            int[] pixels=new int[tracker.x_dim*tracker.y_dim];
            tempImage.getRaster().getDataElements(0,0,tracker.x_dim,tracker.y_dim,pixels);

            short[][] z1=ovolume[0].im[0].getDataArray();
            for(int y=0;y<tracker.y_dim;y++) {
              for(int x=0;x<tracker.x_dim;x++) {
                // opaque black marks the drawn outline
                if(pixels[(y*tracker.x_dim)+x]==-16777216) z1[y][x]=0;
                if(ipoly.contains(x,y)) z1[y][x]=0;
              }
            }
          } finally {
            g2db.dispose();
          }
        }
        // The changed voxels reach the screen only after the display image has been regenerated.
        ovolume[0].im[0].generateDisplayImage();
        repaint();
      }
    }
  }

  /**
   * Zeroes every voxel of the displayed main plane that lies outside all contours shown on it. The
   * mask built below is white inside every contour and black elsewhere, and it is copied over
   * tempImage so that only its black pixels are zeroed. With no contour on the plane, the mask
   * stays all black and the whole plane is cleared.
   */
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
                // and its outline is drawn white, so the mask ends up white inside every trace and
                // black outside all of them.
                g2da.setClip(ipoly);
                // Antialiasing is off so the mask holds only pure black and pure white, and no
                // edge pixel becomes a blend that fails both tests.
                g2da.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                g2da.drawImage(tempImage,0,0,thisthis);
                g2da.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedAntialiasing);
                
                // The outline, which Clearer counts as inside, is drawn white into the mask
                // unclipped, as the clip leaves out the right and bottom edges.
                g2da.setClip(null);
                g2da.setColor(Color.white);
                int i=1;
                for(;i<ipoly.npoints;i++)
                  g2da.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[i],ipoly.ypoints[i]);
                g2da.drawLine(ipoly.xpoints[i-1],ipoly.ypoints[i-1],ipoly.xpoints[0],ipoly.ypoints[0]);
              }
            }
            g2db.drawImage(maskImage,0,0,thisthis);
            int[] pixels=new int[tracker.x_dim*tracker.y_dim];
            tempImage.getRaster().getDataElements(0,0,tracker.x_dim,tracker.y_dim,pixels);

            short[][] z1=ovolume[0].im[0].getDataArray();
            for(int y=0;y<tracker.y_dim;y++) {
              for(int x=0;x<tracker.x_dim;x++) {
                // The opaque-black value that marks the outline in Clearer marks the pixels
                // outside every contour here.
                if(pixels[(y*tracker.x_dim)+x]==-16777216) z1[y][x]=0;
              }
            }
          } finally {
            g2db.dispose();
            g2da.dispose();
          }
        } else {
          g2db.dispose();
        }
      }

      ovolume[0].im[0].generateDisplayImage();
      repaint();
    }
  }

  /**
   * After confirmation, repeats the inside clearing of Clearaller on every plane of the current
   * orientation and then returns to the starting plane. The shown plane is saved back first. Each
   * plane is then loaded with in(0), its contours instantiated and cleared, and the plane saved
   * back with out().
   */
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

      short savedPlane=tracker.getPlaneNumber();

      ovolume[0].out();
      // The current note is saved before the loop, because annotationsIn after the loop refills
      // the text area from the stored notes.
      annotationsOut();

      for(int z2=0;z2<tracker.z_dim;z2++) {
        tracker.setPlaneNumber((short)z2);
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

        ovolume[0].out();
      }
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

  /**
   * After confirmation, runs ClearOutsideAller on every plane and saves each plane back, so a
   * plane without a contour ends up entirely zero.
   */
  class ClearOutsideAllGloballer implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if(traceon) return;

      if(!ofileisloaded[0])
        return;

      if(JOptionPane.showConfirmDialog(null,"Clear outside all traces on every plane?","CONFIRMATION",JOptionPane.YES_NO_OPTION)!=JOptionPane.YES_OPTION)
        return;

      short savedPlane=tracker.getPlaneNumber();
      ovolume[0].out();
      annotationsOut();

      for(int z2=0;z2<tracker.z_dim;z2++) {
        tracker.setPlaneNumber((short)z2);
        ovolume[0].in(0);
        instantiatePolygons();
        // the masking of ClearOutsideAller, on this plane
        new ClearOutsideAller().actionPerformed(e);
        ovolume[0].out();
      }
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

  /**
   * Zeroes the displayed main plane on and inside each contour shown on it, with the same
   * per-contour steps as Clearer, and regenerates the display image after each contour.
   */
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

          ovolume[0].im[0].generateDisplayImage();
          repaint();
        }
      }
    }
  }
  
  
  /////////////////////////////////////////////////////////////////////////////
  //INNER CLASS
  static class RunnableErrorMessage implements Runnable {
    /**
     * Wraps a message dialog as a Runnable so a caller can show it on a new thread and carry on.
     * With a null component the dialog is centered on the screen.
     */
    Object message;
    Component component = null;
    
    public RunnableErrorMessage(Component component, Object message) {
      this.message = message;
      this.component = component;
    }
    
    public RunnableErrorMessage(Object message) {
      this.message = message;
    }
    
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
    
    /**
     * Acts only in tracing mode, adding a contour around the whole main image. The rectangle runs
     * from the top-left inset corner to width-1 and height-1 beyond it, so x 25 to 280 for width
     * 256. The contour is stored like a finished trace, with the same duplicate-structure warning
     * as TracePaster.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (tracingState.getState() != TracingState.TRACING) return; // acts only while tracing
      
      region[regionindex] = new LabelledPolygon(structureComboBox.getSelectedIndex());
      region[regionindex].addPoint(insets.left,insets.top);
      region[regionindex].addPoint(insets.left + tracker.getWidth() - 1,insets.top);
      region[regionindex].addPoint(insets.left + tracker.getWidth() - 1,insets.top +tracker.getHeight()-1);
      region[regionindex].addPoint(insets.left,insets.top + tracker.getHeight()-1);          
      polygondone = true;
      selectedregionindex = regionindex;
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
      int newpolygonIndex = region[regionindex-1].getIndex();
      for (short k=0; k<regionindex-1; k++) if (region[k]!=null && region[k].getIndex()==newpolygonIndex) {regionCount=1; break;}
      if (regionCount>0 && warnAboutMultipleTraces) {
        JPanel warningPanel = new JPanel();
        warningPanel.setLayout(new GridLayout(2,1));
        JLabel routine = new JLabel("You now have more than one trace for this structure on this plane");
        JCheckBox reply = new JCheckBox("Don't show this message again");
        reply.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if (((JCheckBox)e.getSource()).isSelected()) warnAboutMultipleTraces = false;
            else warnAboutMultipleTraces = true;
          }
        });
        warningPanel.add(routine);
        warningPanel.add(reply);
        RunnableErrorMessage m = new RunnableErrorMessage(warningPanel);
        new Thread(m).start();
      }
      
      newimage = false;
    
      repaint();
      
      newimage = true;
      // The stored form is made from the display polygon on the current plane, with the canvas
      // insets as its origin.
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
    /**
     * Replaces the selected stored contour with its reversed copy and rebuilds the display
     * polygons.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;

      if (selectedregionindex>=0 && 
          selectedregionindex<region.length && 
          permregion[selectedregionindex] != null) {

        permregion[selectedregionindex] = permregion[selectedregionindex].reverse();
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
    
    /**
     * Reloads the shown plane of every loaded volume without calling out() first, so edits made
     * since the last save-back are dropped.
     */
    public void actionPerformed(ActionEvent e) {
      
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
    
    /**
     * Forces a full redraw. With a main volume loaded, it also rearranges and raises the
     * orthogonal and intensity windows and then the main window.
     */
    public void actionPerformed(ActionEvent e) {
      
      newimage = true;
      repaint();
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      arrangeWindows();
      
      ortho1.toFront();
      ortho2.toFront();
      scalingFrame.toFront();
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
    /**
     * Goes to the next annotated plane after the current one, wrapping around to the first plane.
     * With notes on planes 2 and 8, plane 5 goes to 8 and plane 8 goes to 2. The current plane is
     * never a match, and nothing happens when no other plane has a note.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      
      // search to end of volume
      for (int m=tracker.getPlaneNumber()+1; m<tracker.z_dim; m++) {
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
    
    /**
     * Jumps to the plane that ovolume[0].getLastDataPlane reports, in the usual plane-change
     * order, but only when that plane differs from the shown one.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int plane = ovolume[0].getLastDataPlane();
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
    
    /**
     * Same as LastSliceFinder, using getFirstDataPlane.
     */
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
    
    /**
     * After confirmation, volume 0 clears the planes itself, and reloading the shown plane then
     * displays the result.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int rv = JOptionPane.showConfirmDialog(null,"Clear all planes from here to the last plane?","CONFIRMATION",JOptionPane.YES_NO_OPTION);
      if (rv!=JOptionPane.YES_OPTION) return;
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
    
    /**
     * Clears toward the nearer end: a plane below z_dim/2 clears from the start, and any other
     * plane clears to the end. With 100 planes, plane 49 clears from the start and plane 50 clears
     * to the end.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      int rv=0;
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
    
    /**
     * Steps one plane forward. out() saves the shown plane and annotationsOut saves its note
     * before the tracker moves. Then the new note, the new plane of every loaded volume and the
     * display polygons are loaded, and the wand's clicked point, which belonged to the old plane,
     * is disabled.
     */
    public void actionPerformed(ActionEvent e) {
    
      if (traceon) return;
      if (!ofileisloaded[0]) return; // check if volume 0 is loaded into memory
      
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
    
    /**
     * Steps one plane back, in the same order as BIncrementer.
     */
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
  class EditingColorizer implements ActionListener {
  
    public EditingColorizer() {
      super();
    }
    
    /**
     * Keeps the old color if the chooser is cancelled.
     */
    public void actionPerformed(ActionEvent e) {
      
      Color color_choice = JColorChooser.showDialog(thisthis,"Editing Color",editingColor);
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
    
    /**
     * Recolors the selected structure in the current orientation group only, then repaints the
     * combo box, the canvas and both orthogonal views.
     */
    public void actionPerformed(ActionEvent e) {
      
      Color color_choice = JColorChooser.showDialog(thisthis,"Structure Color",structureColors[orientation/2][structureComboBox.getSelectedIndex()]);
	if (color_choice != null) {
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
    
    /**
     * Selects the previous contour shown on this plane, wrapping around to the highest. With
     * contours in slots 1 and 4 and slot 1 selected, the downward search finds nothing and the
     * wrap from the top picks 4. With nothing selected, or slot 0 selected, the search starts at
     * regionindex.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      boolean have_region = false;
      if (selectedregionindex>=0 && selectedregionindex<regionindex) have_region = true;
      
      short k;
        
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
  
  class TraceCutter implements ActionListener {
    /**
     * Sets tracing mode, copies the selected contour as TraceCopier does, and then removes it by
     * shifting every later slot down one and nulling the last slot. instantiatePolygons then
     * selects a contour afresh, because slot numbers have moved.
     */
    public void actionPerformed(ActionEvent e) {
      if (traceon) return;
      tracingState.turnOff();
      tracingState.turnOnTracing(false);
      
      if (!(selectedregionindex>=0 && selectedregionindex<region.length && region[selectedregionindex] != null)) return;
      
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
      // The title is set only when SaveFile returns normally; on IOException it stays unchanged
      // and the error is shown.
      ovolume[0].SaveFile(new File(savingfile),thisthisthis);
        thisthisthis.setTitle(savingfile);
      } 
      catch (IOException exe) {
        new ErrorMessage("Attempt to save " + savingfile + " failed:\n" + exe.getMessage());
      }
      
    }
  }

	/**
	 * Shows the message in a modal dialog during construction, so the constructing thread waits
	 * until the dialog is dismissed.
	 */
	static class ErrorMessage {
		public ErrorMessage(String message) {
			JOptionPane.showMessageDialog(null, message);
		}
	}
	


	/**
	 * Takes keyboard focus for any component the mouse enters; it is used on the buttons and text
	 * fields of the lower panel.
	 */
	static class Focusonme implements MouseListener {
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {
			e.getComponent().requestFocus();
		}
		public void mouseExited(MouseEvent e) {} 
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
	}


	class ContourIncrementer implements ActionListener {
		/**
		 * Selects the next contour shown on this plane after the selected one, wrapping around to
		 * the lowest. With nothing selected, or the last slot selected, it starts from slot 0, so
		 * slots 1 and 4 with 4 selected give 1.
		 */
		public void actionPerformed(ActionEvent e) {
			if (traceon) {
				return;
			}

			boolean alreadyselected=false;
			if (selectedregionindex >= 0 && selectedregionindex<regionindex) {
				alreadyselected=true;
			}

			short i;
			for (i=(short)(alreadyselected &&
								 selectedregionindex!=regionindex-1
								 ?selectedregionindex+1:0);
				 i<regionindex;
				 i++) {
				if (region[i]==null) continue;
				selectedregionindex = i;
				if (selectedregionindex!=-1) {
					structureComboBox.setSelectedIndex(region[selectedregionindex].
													   getIndex());
				}

				repaint();
				break;
			}

			// Wrap around to the contours before the selected one
			if (i==regionindex && alreadyselected) {
				for (short j = 0; j<selectedregionindex; j++) {
					if (region[j]==null) continue;
					selectedregionindex = j;
					if (selectedregionindex!=-1) {
						structureComboBox.setSelectedIndex(region[selectedregionindex].
														   getIndex());
					}
					repaint();
					break;
				}
			}
		}
	}

	class ContourDater implements ActionListener {
		/**
		 * Shows when the selected contour was created, appending the date and then the time to one
		 * buffer in the default locale formats.
		 */
		public void actionPerformed(ActionEvent e) {
			if (selectedregionindex >= 0 &&
				selectedregionindex <= regionindex) {
				StringBuffer output =
					new StringBuffer("This contour was completed ");
				
				Long date = new Long(permregion[selectedregionindex].getCreationTimeMillis());
				output =
					DateFormat.getDateInstance().format(date, output,
														new FieldPosition(5));
				output.append(" at ");
				output =
					DateFormat.getTimeInstance().format(date, output,
														new FieldPosition(5));
				new ErrorMessage(output.toString());
			} else {
				new ErrorMessage("No contour is currently selected");
			}
		}
	}

	class Orthoer implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			orthoize();
		}
	}

	class Cubicer implements ItemListener {
		/**
		 * AWT check items are not exclusive, so the previous choice is unchecked first and the
		 * loop then finds the newly checked item. If the user unchecked the current item, nothing
		 * is found, zoomstyle stays the same and its item is checked again. A changed zoom style
		 * rescales the scroll range, the voxel labels, the polygons and every loaded plane.
		 */
		public void itemStateChanged(ItemEvent e) {
			cubicmethods[zoomstyle].setState(false);
			for (int i=0; i<cubicmethods.length; i++) {
				if (cubicmethods[i].getState()) {
					zoomstyle = i;
				}
			}

			cubicmethods[zoomstyle].setState(true);

			//No file to interpolatize
			if (!ofileisloaded[0]) {
				return;
			}
			if (tracker.changeZoomstyle(ovolume[0].myheader[0], zoomstyle)) {
				scrollPane.setImageSize();
				updatepixelsizes();
				reinstantiatePolygons();
				for (int i=0; i<ofileisloaded.length; i++) {
					if (ofileisloaded[i]) ovolume[i].in(0);
				}
				repaint();
			}

			ortho1.setZoomStyle(zoomstyle);
			ortho2.setZoomStyle(zoomstyle);
		}
	}

	class BackSender implements ActionListener {
		/**
		 * Sends the main window to the back and moves the pointer to its corner, skipping the move
		 * without notice when no Robot can be made.
		 */
		public void actionPerformed(ActionEvent e) {
			if (traceon) {
				return;
			}
			toBack();
			try {
				Robot robot = new Robot();
				Point loc = getLocationOnScreen();
				robot.mouseMove(loc.x, loc.y);
			} catch (AWTException objae) {
			}
		}
	}


	class Orienter implements ItemListener {
		/**
		 * Switches the main view to the checked axis order, handling the check items as Cubicer
		 * does but taking the first checked item. A trace in progress is abandoned by dropping its
		 * unfinished slot. The copied contour is dropped because its coordinates belong to the old
		 * orientation.
		 */
		public void itemStateChanged(ItemEvent e) {
			int oldorientation;
			//If tracing was on, turn it off and recycle last region
			if (traceon) {
				traceon = false;
				polygondone = true;
				region[regionindex] = null;
				newimage = true;
			}

			oldorientation = orientation;
			orientme[orientation].setState(false);

			for (int i=0; i<orientme.length; i++) {
				if (orientme[i].getState()) {
					orientation = i;
					break;
				}
			}

			//Must do it au fin de boucle because if tracking isn't on,
			//then orientation and selected orientation are apt
			//to be different.
			orientme[orientation].setState(true);

			if (orientation != oldorientation) {
				copiedLabelledPolygon = null;
				pasteTraceMenuItem.setEnabled(false);
				// A new orientation group uses another row of structure names, so the combo box is
				// rebuilt.
				if (orientation/2 != oldorientation/2) {
					structureComboBox.reformat();
				}

				if (!ofileisloaded[0]) {
					return;
				}
				ovolume[0].out();
				annotationsOut();

				if (tracker.changeOrientation(ovolume[0].myheader[0],
											  orientation)) {
					annotationsIn();
					scrollPane.setImageSize();
					updatepixelsizes();
					// A new group steps through another axis, so the plane number changes and
					// contours are selected again in tracing mode. Within the same group only the
					// display layout changes, so only the polygons are rebuilt.
					if (tracker.orientation/2 != oldorientation/2) {
						slicenumber.
							setText(Integer.
									toString(tracker.getPlaneNumber()));
						if (wandFrame != null) wandFrame.clickDisable();
						instantiatePolygons();
						tracingState.turnOff();
						tracingState.turnOnTracing(false);
					} else {
						if (wandFrame != null) wandFrame.clickDisable();
						reinstantiatePolygons();
					}

					for (int i=0; i<ofileisloaded.length; i++) {
						if (ofileisloaded[i]) {
							ovolume[i].in(0);
						}

					}

					repaint();
					ortho1.setOrientation(orientation);
					ortho2.setOrientation(orientation);
				}
			}
		}
	}


	class TraceStyler implements ItemListener {
		/**
		 * Handles the check items as Cubicer does; only a repaint is needed, because painting
		 * reads tracification.
		 */
		public void itemStateChanged(ItemEvent e) {
			int old_tracification = tracification;
			tracestyle[tracification].setState(false);

			for (int i=0; i<tracestyle.length; i++) {
				if (tracestyle[i].getState()) {
					tracification = i;
				}
			}
			// Unchecking the checked style keeps that style, so it is checked again.
			tracestyle[tracification].setState(true);

			repaint();
		}
	}

	class Interper implements ItemListener {
		/**
		 * Handles the check items as Cubicer does, and a changed method is set on each loaded
		 * volume's image before repainting.
		 */
		public void itemStateChanged(ItemEvent e) {
			int ointerped = selectedinterp[0];

			imethods[selectedinterp[0]].setState(false);
			for (int i=0; i<imethods.length; i++) {
				if (imethods[i].getState()) {
					selectedinterp[0] = i;
				}
			}

			imethods[selectedinterp[0]].setState(true);

			if (ointerped != selectedinterp[0]) {
				for (int i=0; i<ofileisloaded.length; i++) {
					if (ofileisloaded[i])
						ovolume[i].im[0].setInterpMethod(selectedinterp[0]);
				}

				repaint();
			}
		}
	}

	class Flzer implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (!ofileisloaded[0]) {return;}
			tracker.changeFlipz(flz.getState());
		}
	}

	class Flyer implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (!ofileisloaded[0]) {
				return;
			}

			// When changeFlipy returns true, any unfinished trace is dropped, the plane is saved
			// back, and each loaded volume's image is flipped and reloaded before the polygons are
			// rebuilt. Flxer below does the same horizontally.
			if (tracker.changeFlipy(fly.getState())) {
				if (traceon) {
					traceon = false;
					polygondone = true;
					region[regionindex] = null;
					newimage = true;
				}
				ovolume[0].out();

				for (int i=0; i<ofileisloaded.length; i++) {
					if (ofileisloaded[i]) {
						ovolume[i].im[0].setFlipY(fly.getState());
						ovolume[i].in(0);
					}
				}
				reinstantiatePolygons();
				newimage = true;
				repaint();
				ortho1.orthoize();
				ortho2.orthoize();
			}
		}
	}

	class Flxer implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (!ofileisloaded[0]) {return;}
			if (tracker.changeFlipx(flx.getState())) {
				if (traceon) {
					traceon = false;
					polygondone = true;
					region[regionindex] = null;
					newimage = true;
				}

				ovolume[0].out();

				for (int i=0; i<ofileisloaded.length; i++) {
					if (ofileisloaded[i]) {
						ovolume[i].im[0].setFlipX(flx.getState());
						ovolume[i].in(0);
					}
				}

				reinstantiatePolygons();
				newimage = true;
				repaint();
				ortho1.orthoize();
				ortho2.orthoize();
			}
		}
	}

	/**
	 * Parses the slice field on Enter and puts back the shown plane number when focus leaves the
	 * field.
	 */
	static class SliceNumberer extends FocusAdapter
		implements ActionListener {

		private final MultiTracer multiTracer;

		SliceNumberer(MultiTracer multiTracer) {
			this.multiTracer = multiTracer;
		}

		public void actionPerformed(ActionEvent e) {
			verify((JTextField)e.getSource());
		}

		public void focusGained(FocusEvent e) {

		}

		public void focusLost(FocusEvent e) {
			if (multiTracer.tracker == null) return;

			((JTextField)e.getSource()).
				setText(Integer.toString(multiTracer.tracker.getPlaneNumber()));
		}

		/**
		 * Clamps the typed plane into the range 0 to z_dim-1, so 999 with 120 planes becomes 119
		 * and -3 becomes 0, and changes plane in the usual order when the result differs from the
		 * shown plane. Text that is not a number is ignored, and the field always ends up showing
		 * the actual plane.
		 */
		private void verify(JTextField slicenumberjText) {
			if (!multiTracer.ofileisloaded[0]) {
				return;
			}
			String slicenumbertext = slicenumberjText.getText();

			if (!slicenumbertext.equals("")) {
				try {
					int desiredslicenumber = Integer.parseInt(slicenumbertext);
					if (desiredslicenumber >= multiTracer.tracker.z_dim) {
						desiredslicenumber = multiTracer.tracker.z_dim-1;
					}

					if (desiredslicenumber < 0) {
						desiredslicenumber = 0;
					}

					if (desiredslicenumber != multiTracer.tracker.getPlaneNumber()) {
						//Replace the image
						multiTracer.ovolume[0].out();
						multiTracer.annotationsOut();

						multiTracer.tracker.setPlaneNumber((short)desiredslicenumber);

						//Replace the annotations
						multiTracer.annotationsIn();


						for (int i=0; i<multiTracer.ofileisloaded.length; i++) {
							if (multiTracer.ofileisloaded[i]) multiTracer.ovolume[i].in(0);
						}


						Cursor cursor = slicenumberjText.getCursor();
						slicenumberjText.
							setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

						if (multiTracer.wandFrame != null)
							multiTracer.wandFrame.clickDisable();
						multiTracer.instantiatePolygons();
						multiTracer.repaint();
						slicenumberjText.setCursor(cursor);

					}
				} catch (NumberFormatException objnfe) {
				}
			}
			slicenumberjText.setText(Integer.toString(multiTracer.tracker.getPlaneNumber()));
		}
	}

	class StructureIncrementer implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			structureComboBox.incrementStructure();
			ortho1.repaint();
			ortho2.repaint();
		}
	}


	/**
	 * Parses UCF text from the pipe and stores area, open length, closed length, and the minimum
	 * and maximum x, y and z at values[offset+1] to values[offset+9]; values[offset] is not
	 * written.
	 */
	static class PipedUCFReader2D implements Runnable {
		private PipedReader pipedReader;
		private double[] values;
		private int offset;

		PipedUCFReader2D(PipedReader pipedReader,	double[] values, int offset) {
			this.pipedReader = pipedReader;
			this.values = values;
			this.offset = offset;
		}

		public void run() {
			try {
				Ucf ucfReader = new Ucf(pipedReader);
				values[offset+1] = ucfReader.getArea();
				values[offset+2] = ucfReader.getOpenLength();
				values[offset+3] = ucfReader.getClosedLength();

				Vector3D min = ucfReader.getMin();
				values[offset+4] = min.getX();
				values[offset+5] = min.getY();
				values[offset+6] = min.getZ();

				Vector3D max = ucfReader.getMax();
				values[offset+7] = max.getX();
				values[offset+8] = max.getY();
				values[offset+9] = max.getZ();
			}
			catch (IOException ioe) {
				System.out.println("Oops--an IOException");
				ioe.printStackTrace();
			}
		}
	}


	/**
	 * Works like PipedUCFReader2D but stores the three volume figures from Ucf in place of the
	 * area and lengths.
	 */
	static class PipedUCFReader implements Runnable {
		private PipedReader pipedReader;
		private double[] values;
		private int offset;

		PipedUCFReader(PipedReader pipedReader,
								 double[] values, int offset) {
			this.pipedReader = pipedReader;
			this.values = values;
			this.offset = offset;
		}

		public void run() {
			try {
				Ucf ucfReader = new Ucf(pipedReader);
				values[offset+1] = ucfReader.getClassicVolume();
				values[offset+2] = ucfReader.getTrapVolume();
				values[offset+3] = ucfReader.getFrustVolume();
				Vector3D min = ucfReader.getMin();
				values[offset+4] = min.getX();
				values[offset+5] = min.getY();
				values[offset+6] = min.getZ();
				Vector3D max = ucfReader.getMax();
				values[offset+7] = max.getX();
				values[offset+8] = max.getY();
				values[offset+9] = max.getZ();
			} catch (IOException ioe) {
				System.out.println("Oops--an IOException");
				ioe.printStackTrace();
			} catch (UnnormalizableVectorException objunve) {
				System.out.println("Oops--an UnormalizableVectorException");
			} catch (UndefinedVectorException objuve) {
				System.out.println("Oops--an UndefinedVectorException");
			}
		}
	}

	/**
	 * Writes one structure's contours into the pipe as UCF, starting the reader thread first.
	 * PipedWriter blocks once the pipe's buffer is full, so without a running reader the write
	 * would never complete.
	 */
	class PipedUCFWriter implements Runnable {
	
		private int levels;
		private int structureIndex,drawingOrientation,drawingPlane;
		private PipedReader pipedReader;
		private Thread thread2;
	
		PipedUCFWriter(int l,
					   int index,
					   int dimension,
					   int slice,
		                PipedReader p, Thread t2) {
			 levels=l;
			 structureIndex=index;
			 drawingOrientation=dimension;
			 drawingPlane=slice;
			 pipedReader = p;
			 thread2 = t2;
		}
	
		public void run() {
		
			try (PipedWriter pipedWriter = 
				new PipedWriter(pipedReader)) {
			
				thread2.start();
				writeAsUCF(pipedWriter,levels,structureIndex,drawingOrientation,drawingPlane);
				// Closing the writer gives the reader end-of-stream, which lets the Ucf parse
				// finish; a failed write closes it as well.
				pipedWriter.close();
			
			}
			catch (IOException e){
				new ErrorMessage("The contours could not be measured: " + e.getMessage());
			}
		}  // end run
		
	}  // end class Piped Writer
	
	/**
	 * Measures each structure of the current orientation group on the shown plane and shows one
	 * table row per structure. For each structure with contours here, the writer runs on this
	 * thread into a pipe that a PipedUCFReader2D thread reads, and join waits for its values.
	 * Structures without contours on this plane keep zeros.
	 */
	class ContourAnalyzer2D implements ActionListener {
		final MultiTracer tracer = thisTracer;

		public void actionPerformed( ActionEvent event ) {

			if (!ofileisloaded[0])
				return;

			int piping = structureNames[orientation/2].length * 10;
			final double[] data = new double[piping];
			for (int i=0; i<piping; i++)
				data[i] = 0;

			// one row of ten values per structure; the model shows the name in place of the first value
			dataModel = new ContourAnalyzer2DTableModel(this, data);

			JTable table = new JTable( dataModel );

			JScrollPane scrollPane = new JScrollPane(table);
			
			int offset = 0;
			for (int s=0; s<structureNames[orientation/2].length; s++) {
	
				int levels = 0;
			
				for(short j=0; j<regionindex; j++)
					if (permregion[j].matches(s,orientation/2,tracker.getPlaneNumber()))
						levels++;
							
				if (levels!=0) {
						
					PipedReader pipedReader = new PipedReader();

					PipedUCFReader2D ucfReader =
						new PipedUCFReader2D(pipedReader,data,offset);
					Thread thread2 = new Thread(ucfReader);

					PipedUCFWriter ucfWriter = new PipedUCFWriter(
						levels,s,orientation/2,tracker.getPlaneNumber(),pipedReader,thread2);
						
					Thread thread1 = new Thread(ucfWriter);
					ucfWriter.run();
					// The table is shown once the reader has stored the values.
					try {thread2.join();} catch (InterruptedException e) {}
				
				} 			
				
				offset = offset + 10;
			}
		
			// The menu bar is added only once, so the Copy listener is registered once however
			// often the table is rebuilt.
			if (tableFrame.getMenuBar()==null) {
				MenuBar menuBar = new MenuBar();
				tableCopyMenuItem.addActionListener(new ContourClipBoarder());
				tableEditMenu.add(tableCopyMenuItem);
				menuBar.add(tableEditMenu);
				tableFrame.setMenuBar(menuBar);
			}
			
			tableFrame.getContentPane().removeAll();
			tableFrame.getContentPane().add( scrollPane );
			tableFrame.setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );	
			tableFrame.pack();
			tableFrame.setVisible(true);
			tableFrame.toFront();
	
		}
	}

	/**
	 * Works like ContourAnalyzer2D but over all planes and all three orientation groups, measuring
	 * only structures that hasIntegrity accepts. offset advances for every structure, so row r
	 * matches the r-th name when groups 0, 1 and 2 are taken in order.
	 */
	class ContourAnalyzer implements ActionListener {
		final MultiTracer tracer = thisTracer;

		public void actionPerformed( ActionEvent event ) {

			if (!ofileisloaded[0])
				return;

			int piping = ( structureNames[0].length + structureNames[1].length +
							structureNames[2].length ) * 10;
			final double[] data = new double[piping];
			for (int i=0; i<piping; i++)
				data[i] = 0;

			// one row of ten values per structure of every orientation; the model shows the name in place of the first value
			dataModel = new ContourAnalyzerTableModel(this, data);

			JTable table = new JTable( dataModel );

			JScrollPane scrollPane = new JScrollPane(table);
			
			int offset = 0;
			for (int o=0; o<3; o++) {
			
				for (int s=0; s<structureNames[o].length; s++) {
		
					if (hasIntegrity(s,o,false)) {
				
						int levels = 0;
				
						for(short j=0; j<regionindex; j++)
							if (permregion[j].matches(s,o))
								levels++;
								
						if (levels!=0) {
					
							PipedReader pipedReader = new PipedReader();
	
							PipedUCFReader ucfReader =
								new PipedUCFReader(pipedReader,data,offset);
							Thread thread2 = new Thread(ucfReader);

							PipedUCFWriter ucfWriter = new PipedUCFWriter(
								levels,s,o,-1,pipedReader,thread2);
								
							Thread thread = new Thread(ucfWriter);
							ucfWriter.run();
							try {thread2.join();} catch (InterruptedException e) {}
						}
					}
					offset = offset + 10;
				}
			}
			
			if (tableFrame.getMenuBar()==null) {
				MenuBar menuBar = new MenuBar();
				tableCopyMenuItem.addActionListener(new ContourClipBoarder());
				tableEditMenu.add(tableCopyMenuItem);
				menuBar.add(tableEditMenu);
				tableFrame.setMenuBar(menuBar);
			}
			
			tableFrame.getContentPane().removeAll();
			tableFrame.getContentPane().add( scrollPane );
			tableFrame.setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );	
			tableFrame.pack();
			tableFrame.setVisible(true);
			tableFrame.toFront();			
		}
	}
			
	/**
	 * Copies the latest table to the system clipboard as tab-separated text: a header row of
	 * column names, then one line per row.
	 */
	class ContourClipBoarder implements ActionListener {

		public void actionPerformed( ActionEvent event ) {
			
			String newLine = System.getProperty("line.separator");
			String tabulation = "";
			
			for (int i=0; i<dataModel.getColumnCount(); i++) {
			 	tabulation = tabulation + dataModel.getColumnName(i);
			 	if (i<dataModel.getColumnCount()-1)
			 		tabulation = tabulation + "\t";
			 	else
			 		tabulation = tabulation + newLine;
			}
			for (int i=0; i<dataModel.getRowCount(); i++) {
				for (int j=0; j<dataModel.getColumnCount(); j++) {
					tabulation = tabulation + dataModel.getValueAt(i,j).toString();
					if (j<dataModel.getColumnCount()-1)
				 		tabulation = tabulation + "\t";
				 	else
				 		tabulation = tabulation + newLine;		
				}
			}
			
			StringSelection ss = new StringSelection(tabulation);
		
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Clipboard systemClipboard = toolkit.getSystemClipboard();
		
			systemClipboard.setContents( ss , ss );
		}		
	}
	
	/**
	 * Writes each structure that has contours in any orientation group to its UCF file. A
	 * structure without a file gets a "not exported" message, and a write failure gets a "not
	 * saved" message.
	 */
	class ContourSaver implements ActionListener {

		public void actionPerformed( ActionEvent event ) {

			if (!ofileisloaded[0])
				return;

			for (int o=0; o<3; o++) {
			
				for (int s=0; s<structureNames[o].length; s++) {
		
					int levels = 0;
				
					for(short j=0; j<regionindex; j++)
						if (permregion[j].matches(s,o))
							levels++;
								
					if (levels!=0) {		
					
						try {
				
						 	if (ucfFiles[o][s] != null) {
				
								FileWriter fileWriter = new FileWriter( ucfFiles[o][s] );	
															
								writeAsUCF(fileWriter,levels,s,o,-1);	
																
								fileWriter.close();
							}
							else
								new ErrorMessage("File " + structureNames[o][s] + " was not exported");								
							
						} 
						catch ( IOException e ) {
			
							new ErrorMessage("File " + structureNames[o][s] + " was not saved");
					
						}
					}  // end if
				}  // end for structure index
			}  // end for orientation
		}  // end actionPerformed

		
	}  // end ContourSaver

	
	/**
	 * Checks the selected structure of the current group and confirms in a dialog when its planes
	 * are contiguous; hasIntegrity reports any failure itself.
	 */
	class IntegrityChecker implements ActionListener {

		public void actionPerformed( ActionEvent event ) {

			if (!ofileisloaded[0])
				return;

			if (!hasIntegrity(structureComboBox.getSelectedIndex(),orientation/2,true))
				return;
	
			JOptionPane.showMessageDialog(null,"Integrity confirmed.\n" +
							"The structure\n" +
							structureNames[orientation/2][structureComboBox.getSelectedIndex()] +
							"\nhas been traced on a contiguous block of planes");
		}
	}
	
	/**
	 * Sets user.dir to the chosen directory, which choosers here then start in, and recomputes the
	 * UCF file of each exportable structure name that is a relative path. A structure whose file
	 * cannot be made gets a warning and stays unexportable.
	 */
	class WorkingDirectorySetter implements ActionListener {
		
		public void actionPerformed( ActionEvent event )	{
			
			String wd = System.getProperty("user.dir");
			
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("New Working Directory");
			chooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
			chooser.setCurrentDirectory(new File(wd));
			
			int result = chooser.showDialog(null,"Set");
			
			if (result == JFileChooser.APPROVE_OPTION) {
			
				wd = chooser.getSelectedFile().getAbsolutePath();
			
				if ( new File( wd ).isDirectory() ) {
				
					System.setProperty("user.dir",wd);
				
					for (int o=0; o<3; o++) {
					
						for (int s=0; s<structureNames[o].length; s++) {  // for each m-file
					
							String mFileName = structureNames[o][s];
					
							if (mFileName.indexOf("unexportable") == -1) {		
					
								if (
							!(new File(mFileName).isAbsolute())
									   ) {
						
									int clobber = 2;
									structureComboBox.setClobber(clobber);
									ucfFiles[o][s] = structureComboBox.getExportableUcfFile(mFileName);
								
									if (ucfFiles[o][s] == null)
										new ErrorMessage("WARNING: UCF file corresponding to:\n" +
									mFileName + "\n cannot be created, so UCF is currently unexportable");
								}
							}
						}  // end for structure index
					}  // end for orientation
				}
			}
		}
	}

	class ApplicationQuitter implements ActionListener {

		public void actionPerformed( ActionEvent event )	{
			tryToQuit();
		}
	}

	class Annotater implements ItemListener {
	
		/**
		 * Checking the item shows the annotation window, unless no volume is loaded, in which case
		 * the item unchecks itself. When there is no note, a three-line blank placeholder sizes
		 * the window before the first pack and is cleared once the window shows. Unchecking saves
		 * the text with annotationsOut while the window is still visible, since annotationsOut
		 * ignores a hidden window, and only then hides the window.
		 */
		public void itemStateChanged( ItemEvent event ) {
		    
		    CheckboxMenuItem checkbox = (CheckboxMenuItem)event.getSource();
		    if (checkbox.getState()) {
		    	if (tracker==null) {
		    		checkbox.setState(false);
		    		return;
		    	}
		    	else
		    	if (!annotationFrame.isVisible()) {
		    		annotationFrame.invalidate();
		    		if (annotations[orientation/2][tracker.getPlaneNumber()] != null)
		    			annotationTextArea.setText(annotations[orientation/2][tracker.getPlaneNumber()]);
		    		else {
		    			annotationTextArea.setText("                                             \n" +
		    										 "                                             \n" +
		    										 "                                             ");
		    		}
		    		annotationFrame.pack();
		    		annotationFrame.setVisible(true); 
		    		if (annotations[orientation/2][tracker.getPlaneNumber()] == null)
		    			annotationTextArea.setText("");
		    	}
		    }
		    else {
		    	annotationsOut();
		    	annotationFrame.setVisible(false);
		    }
		}
	
	}

	class OrthoTraceShower implements ItemListener {

		public void itemStateChanged( ItemEvent event ) {
		
		    CheckboxMenuItem checkbox = (CheckboxMenuItem)event.getSource();
		    
		    showOrthogonalTraces = checkbox.getState();
		    
		    repaint();
		}	
	}

	class Originator implements ItemListener {
	
		public void itemStateChanged( ItemEvent event ) {
		    
		    CheckboxMenuItem checkbox = (CheckboxMenuItem)event.getSource();
		    
		    showTraceOrigin = checkbox.getState();
		    
		    // The origin display only redraws while trace editing is on.
		    if (tracingState.getState() == TracingState.TRACE_EDITING) {
		    	repaint();
		    }
		}	
	}

	class Restricter implements ItemListener {
	
		public void itemStateChanged( ItemEvent event ) {
		    
		    CheckboxMenuItem checkbox = (CheckboxMenuItem)event.getSource();
		    
		    restrictDisplay = checkbox.getState();
		    
		    // Rebuilding the display polygons applies the new filter.
		    instantiatePolygons();
			repaint();
		}	
	}

	/**
	 * Applies the magnification field on Enter and puts back the tracker's scale when focus leaves
	 * the field.
	 */
	static class Magnifier extends java.awt.event.FocusAdapter implements  java.awt.event.ActionListener {

		private final MultiTracer owner;

		Magnifier(MultiTracer arg) {
			owner = arg;
		}
	
		public void actionPerformed( java.awt.event.ActionEvent event )	{
			verify((javax.swing.JTextField)event.getSource());
		}
	
		public void focusLost( java.awt.event.FocusEvent event ) {
			if (owner.tracker==null)
				return;
			javax.swing.JTextField magnification = (javax.swing.JTextField)event.getSource();
			magnification.setText(Double.toString(owner.tracker.scale_xy));
		}

		public void focusGained( java.awt.event.FocusEvent event ) {
		}
	
		/**
		 * Accepts a positive number that differs from the current scale, capped at 8.0, so 12
		 * becomes 8.0 while 0 or -1 are ignored. On a change the plane is saved back, the tracker
		 * rescaled, and the scroll range, labels, polygons and loaded planes refreshed. The field
		 * is then reset to the tracker's scale, so 2 reads 2.0.
		 */
		private void verify(javax.swing.JTextField magnification) {
		
			if (!owner.ofileisloaded[0])
				return;
				
			String mags = magnification.getText(); 
			
			if (!mags.equals("")) {
				
				try {
				
					double newScaleXY = Double.parseDouble( mags );
				
					if (owner.tracker.scale_xy != newScaleXY) {
					
						if (newScaleXY > 8.0) {
							newScaleXY = 8.0;						
						}
					
						if (newScaleXY > 0) {

							owner.ovolume[0].out();
				
							if (owner.tracker.changeMagnification(newScaleXY)) {
								
								owner.scrollPane.setImageSize();
								owner.updatepixelsizes();
								
								for (short i=0; i<owner.regionindex; i++) {
									if (owner.permregion[i]!=null)
										owner.region[i] = owner.permregion[i].getLabelledPolygon(owner.restrictDisplay,
										                                             owner.structureComboBox.getSelectedIndex(),
										                                             owner.tracker.getPlaneNumber(),
													 								 owner.tracker,
													 				    			 owner.insets.left,owner.insets.top);
								}
								for (int j=0; j<owner.ofileisloaded.length; j++) {
									if (owner.ofileisloaded[j] == true) {
										owner.ovolume[j].in(0);
									}
								} 
								Cursor oldCursor = magnification.getCursor();
								magnification.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));		
								owner.repaint();
								magnification.setCursor(oldCursor);
							}
						}
					}
				}
			
				catch (java.lang.NumberFormatException ne ) {}
			}
			magnification.setText(Double.toString(owner.tracker.scale_xy));
		}
	}

	/**
	 * Passes slider changes on to the wand window.
	 */
	class WandSliderListener implements ChangeListener {
		
		public void stateChanged( ChangeEvent changeEvent ) {
			wandFrame.respondToChange();
		}

	}

   // ChooserURLButton
   static class ChooserURLButton extends JButton
   {
      /**
       * URL typed after the last button press, or null; it is reset at each press. Entering a URL
       * cancels the chooser, and the callers read that cancel as a URL import.
       */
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
                  theURL = null;
                  theURL = JOptionPane.showInputDialog("URL of 8- or 16-bit tiff, gif or jpeg:");
                  if (theURL != null)
                     {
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

   // Wandframe
   static class WandFrame extends JFrame
   {
      /**
       * Both sliders span 0 to 65535, with min starting at the top and max at the bottom. They
       * stay disabled until a click on the image sets the click attributes.
       */
      final JSlider minWandSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 65535);
      final JSlider maxWandSlider = new JSlider(JSlider.HORIZONTAL, 0, 65535, 0);
      private int xitem = 0;
      private int yitem = 0;
      private short column = 0;
      private short row = 0;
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
      /**
       * Sets the upper end of both sliders to i+1.
       */
      void setSliderMaximum(int i)
         {
         minWandSlider.setMaximum(i+1);
         maxWandSlider.setMaximum(i+1);
         minWandSlider.createStandardLabels((i+1)/3);
         maxWandSlider.createStandardLabels((i+1)/3);
         minWandSlider.validate();
         maxWandSlider.validate();
         }
      /**
       * Hiding also disables clicks and sliders, as clickDisable does.
       */
      public void hide()
         {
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
      /**
       * Remembers the tile that was clicked (xitem as column, yitem as row) together with the row
       * and column, and enables the sliders.
       */
      void setClickAttributes(int xitem, int yitem, short column, short row)
         {
         this.xitem = xitem;
         this.yitem = yitem;
         this.column = column;
         this.row = row;
         clickEnabled = true;
         maxWandSlider.setEnabled(true);
         minWandSlider.setEnabled(true);
         }
      /**
       * Once a slider settles, applies min and max to the clicked tile's volume and asks it for
       * the contour at the remembered row and column for the selected structure. That contour
       * replaces the last contour slot in both stored and display form. Drag steps are skipped,
       * and nothing happens without a click or when no contour comes back.
       */
      void respondToChange()
         {
         if(clickEnabled == false)
            {
            return;
            }
         if (minWandSlider.getValueIsAdjusting())
            {
            return; //ignore slider drag
            }
         if (maxWandSlider.getValueIsAdjusting())
            {
            return; //ignore slider drag
            }
         outer.ovolume[4 * yitem + xitem].setWand(getWandMinimum(), getWandMaximum());
         PermanentPolygon newPoly = outer.ovolume[4 * yitem + xitem].getPermanentPolygonAt(row, column, outer.structureComboBox.getSelectedIndex());
         if (newPoly != null)
            {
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
      /**
       * Empties slot number+1, and disables Replace when no reference volume is left.
       */
      public void actionPerformed (ActionEvent evt)
      {
         int count;
         ofileisloaded[number + 1] = false;
         if (ovolume[number + 1] != null)
         {
            ovolume[number + 1].clean();
         }
         ovolume[number + 1] = null;
         count = 0;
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
      /**
       * Imports into slot number+1 from the chosen files or, through the accessory button, from a
       * URL.
       */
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
      /**
       * Opens into slot number+1 with the same filters and the same filtering of the selection as
       * Open First Volume.
       */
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
         chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter()); // only the format filters are offered

         new ChooserHeaderPanel(chooser);

         switch (mostRecentlyLoadedFormat)
         {
            case ANALYZE_FORMAT:
               chooser.addChoosableFileFilter (new ExtensionFileFilter(".mnc", "MINC File Filter", false));
               chooser.setFileFilter (new ExtensionFileFilter(".hdr", "Analyze File Filter", true));
               break;
            case MINC_FORMAT:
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
            File[] selectedFiles = chooser.getSelectedFiles();
            FileFilter ff = chooser.getFileFilter();
            int count = 0;

            // The chooser can return selected files that the current filter would not show, so
            // they are counted first to size acceptedFiles exactly, then copied in a second pass.
            for (int tempI = 0; tempI < selectedFiles.length; tempI += 1)
            {
               if (ff.accept(selectedFiles[tempI]))
               {
                  count += 1;
               }
            }
            if (count == 0)
            {
               return;
            }
            File[] acceptedFiles = new File[count];
            int counter = 0;
            for (int tempI = 0; tempI < selectedFiles.length; tempI += 1)
            {
               if (ff.accept(selectedFiles[tempI]))
               {
                  acceptedFiles[counter] = selectedFiles[tempI];
                  counter += 1;
               }
            }
            OFileReader fileReader = new OFileReader(acceptedFiles, number + 1, false, false);
            new Thread (fileReader).start();
         }
      }
   }

   // OFileReader
   class OFileReader implements Runnable
   {
      /**
       * Target slot, 0 for the main volume.
       */
      private int  number;
      private boolean importing;
      private boolean importingURL;
      /**
       * Selects reading through the custom import class.
       */
      private boolean plugin;
      String fileURL = null;
      File filename[] = null;
      /**
       * Header of the main volume being replaced, compared with the new header to decide what to
       * discard.
       */
      Header2 oldHeader;

      /**
       * Runs on the calling thread. For slot 0 with unsaved contours it offers to save them. It
       * remembers the old main header and empties the slot, so nothing uses the slot during the
       * read.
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
      /**
       * Same preparation for a URL source; URL loads always count as imports.
       */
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
      /**
       * Returns the URL, or the first file's canonical path when that can be resolved and its
       * plain path otherwise.
       */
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
               s = filename[0].getCanonicalPath();
            }
            catch (java.io.IOException ioe)
            {
            }
            return s;
         }
      }
      /**
       * Reads the volume on its own thread and then installs it.
       */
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
         // The loop below runs from the last file to the first, so subLength ends with the first
         // file's value, which the title uses. Without importing, extensions are cut: .mnc and
         // .minc names stay whole, a .gz name loses 7 characters and any other name loses 4, so
         // brain.img becomes brain.
         int subLength = 0;
         if (importingURL)
         {
            path[0] = fileURL;
         }
         else
         {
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
                     subLength = 7;
                  }
                  else //".hdr"
                  {
                     subLength = 4;
                  }
                  path[count] = path[count].substring(0, filename[count].getPath().length() - subLength);
               }
            }
            // The last file's name sets which filter the next open preselects.
            if (filename[filename.length - 1].getPath().endsWith(".mnc"))
            {
               mostRecentlyLoadedFormat = MINC_FORMAT;
            }
            else
            {
               mostRecentlyLoadedFormat = ANALYZE_FORMAT;
            }
         }
         try
         {
            ovolume[number] = new DataVolumes(path, thisthis, thisTracer, Integer.toString(number + 1), importing, plugin);
         }
         catch (IOException ioe)
         {
            // A failed read leaves the slot empty and shows the message.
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
            // Running out of memory still records the file as the choosers' starting point.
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
            // A different header always drops the contours and then asks about the names. A
            // matching header asks about the contours if there are any, and about the names when
            // some row holds more than its placeholder.
            if (oldHeader != null)
            {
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
                  if (regionindex != 0)
                  {
                     int returnVal  = JOptionPane.showConfirmDialog(null, "Discard previous contours?", "WARNING",
                        JOptionPane.YES_NO_OPTION);
                     if (returnVal == JOptionPane.YES_OPTION)
                     {
                        deleteOldContours();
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

            // The new tracker takes zoom style, orientation, flips and magnification from the
            // controls, and the previous tracker is passed in as well.
            tracker = new PositionTracker(ovolume[0].myheader[0], zoomstyle, orientation, flx.getState(), fly.getState(),
               flz.getState(), Double.parseDouble(magnification.getText()), tracker);
            ovolume[0].setTracker(0, tracker);
            slicenumber.setText(Integer.toString(tracker.getPlaneNumber()));
            scrollPane.setImageSize ();
            updatepixelsizes();
            // Notes are reset to one empty entry per plane along each axis, whatever the previous
            // volume had.
            annotations[0] = new String[ovolume[0].myheader[0].z_dim];
            annotations[1] = new String[ovolume[0].myheader[0].y_dim];
            annotations[2] = new String[ovolume[0].myheader[0].x_dim];
            boolean visitedAtLeastOneOtherVolume = false;
            // Reference volumes whose headers differ from the new main volume are removed, with
            // one message for all of them; matching ones get the new tracker and are reloaded.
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
                     ovolume[i].in(0);
                  }
               }
            }
            if (visitedAtLeastOneOtherVolume)
            {
               new ErrorMessage("The image and the reference image have different sizes\n" +
                  "or dimensions. The references image have been removed.");
            }
            // The reference-slot menus become usable now that a main volume exists.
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
            // A reference read that finishes first waits, yielding, until the slot-0 reader has
            // created the tracker.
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
         // The flag is set last, after the volume has its tracker and plane, so painting never
         // sees a flagged slot that is empty.
         ovolume[number].in(0);
         ofileisloaded[number] = true;
         ortho1.touchVolume(number);
         ortho2.touchVolume(number);
         if (number != 0)
         {
            scrollPane.setImageSize ();
            breplace.setEnabled(true);
         }
         repaint();
         return;
      }
   }

  /**
   * Accessory for the open choosers that shows dimensions, voxel sizes and bits per pixel from the
   * selected file's header; the fields are blank on any failure and when nothing is selected.
   */
  static class ChooserHeaderPanel extends JPanel{
    ChooserHeaderPanel(final JFileChooser chooser){
      setBorder(BorderFactory.createLineBorder(Color.gray));
      setLayout(new GridLayout(3,1));

      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayout(1,3));

        final JPanel panel11 = new JPanel();
        panel11.setLayout(new GridLayout(2,1));

        final JLabel label = new JLabel(" x-dim ");

        Font oldfont=label.getFont();
        // Shrinks the font: sizes above 12 points lose 3, so 16 becomes 13; sizes above 9 become
        // 9; smaller sizes stay unchanged.
        float newfontsize=oldfont.getSize2D();
        if(newfontsize > 12)
          newfontsize=newfontsize-3;
        else if(newfontsize > 9)
          newfontsize=9;
        Font newfont=oldfont.deriveFont(newfontsize);
        label.setFont(newfont);
        
        panel11.add(label);

        final JTextField xdim = new JTextField();
        xdim.setFont(newfont);
        xdim.setEditable(false);
        xdim.setBackground(Color.white);
        panel11.add(xdim);
        panel1.add(panel11);

        final JPanel panel12 = new JPanel();
        panel12.setLayout(new GridLayout(2,1));

        final JLabel label2 = new JLabel(" y-dim ");
        label2.setFont(newfont);
        panel12.add(label2);

        final JTextField ydim = new JTextField();
        ydim.setFont(newfont);
        ydim.setEditable(false);
        ydim.setBackground(Color.white);
        panel12.add(ydim);
        panel1.add(panel12);

        final JPanel panel13 = new JPanel();
        panel13.setLayout(new GridLayout(2,1));

        final JLabel label3 = new JLabel(" z-dim ");
        label3.setFont(newfont);
        panel13.add(label3);

        final JTextField zdim = new JTextField();
        zdim.setFont(newfont);
        zdim.setEditable(false);
        zdim.setBackground(Color.white);
        panel13.add(zdim);
        panel1.add(panel13);

      add(panel1);

      final JPanel panel2 = new JPanel();
      panel2.setLayout(new GridLayout(1,3));

        final JPanel panel21 = new JPanel();
        panel21.setLayout(new GridLayout(2,1));

        final JLabel label4 = new JLabel(" x-size ");
        label4.setFont(newfont);

        panel21.add(label4);

        final JTextField xsize = new JTextField();
        xsize.setFont(newfont);
        xsize.setEditable(false);
        xsize.setBackground(Color.white);
        panel21.add(xsize);
        panel2.add(panel21);

        final JPanel panel22 = new JPanel();
        panel22.setLayout(new GridLayout(2,1));

        final JLabel label5 = new JLabel(" y-size ");
        label5.setFont(newfont);
        panel22.add(label5);

        final JTextField ysize = new JTextField();
        ysize.setFont(newfont);
        ysize.setEditable(false);
        ysize.setBackground(Color.white);
        panel22.add(ysize);
        panel2.add(panel22);

        final JPanel panel23 = new JPanel();
        panel23.setLayout(new GridLayout(2,1));

        final JLabel label6 = new JLabel(" z-size ");
        label6.setFont(newfont);
        panel23.add(label6);

        final JTextField zsize = new JTextField();
        zsize.setFont(newfont);
        zsize.setEditable(false);
        zsize.setBackground(Color.white);
        panel23.add(zsize);
        panel2.add(panel23);

      add(panel2);

      final JPanel panel3 = new JPanel();
      panel3.setLayout(new GridLayout(2,1));

        final JLabel label7 = new JLabel(" bits/pixel ");
        label7.setFont(newfont);

        panel3.add(label7);

        final JTextField bits = new JTextField();
        bits.setFont(newfont);
        bits.setEditable(false);
        bits.setBackground(Color.white);
        panel3.add(bits);

      add(panel3);

      chooser.setAccessory(this);
      
      chooser.addPropertyChangeListener(new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent e){

          if(chooser.getSelectedFile() != null){
            try{
              boolean minc=false;
              Header2 h2;
              String fullName=chooser.getSelectedFile().getPath();
              if(fullName.endsWith(".mnc"))
                minc=true;
              if(fullName.endsWith(".minc"))
                minc=true;
              if(minc)
                h2=MincWrapper.getHeader(fullName);
              else{
                // drop the file extension (seven characters when gzipped)
                int endrmv=4;
                if(fullName.endsWith(".gz"))
                  endrmv=7;
                String noext=fullName.substring(0,fullName.length()-endrmv);
                h2=new Header2(noext);
              }
              xdim.setText(Short.toString(h2.x_dim));
              ydim.setText(Short.toString(h2.y_dim));
              zdim.setText(Short.toString(h2.z_dim));
              xsize.setText(Float.toString(h2.x_size));
              xsize.setCaretPosition(0);
              ysize.setText(Float.toString(h2.y_size));
              ysize.setCaretPosition(0);
              zsize.setText(Float.toString(h2.z_size));
              zsize.setCaretPosition(0);
              bits.setText(Short.toString(h2.bits));
            } catch (Exception ex){
              System.out.println(ex);
              xdim.setText("");
              ydim.setText("");
              zdim.setText("");
              xsize.setText("");
              ysize.setText("");
              zsize.setText("");
              bits.setText("");
            }
          } else {
            xdim.setText("");
            ydim.setText("");
            zdim.setText("");
            xsize.setText("");
            ysize.setText("");
            zsize.setText("");
            bits.setText("");
          }
        }
      });
    }
  }

  /**
   * Adds one structure from another contour file to the current contours. The file is checked as a
   * full load would check it, the user picks a structure of the current orientation group and a
   * new name, and each contour of that structure in the group is appended under the index selected
   * in the combo box.
   */
  class StateAdder implements ActionListener{
    private File myfile;
    public void forgetFileName(){
      myfile=null;
    }
    public void actionPerformed(ActionEvent e){

      if(ovolume[0]==null){
        new ErrorMessage("An image file must be loaded before contours can be loaded");
        return;
      }

      final JPanel filep=new JPanel();
      filep.setBorder(BorderFactory.createLineBorder(Color.gray));
      filep.setLayout(new GridLayout(4,1));

      final JPanel p1=new JPanel();
      p1.setLayout(new BorderLayout());

        final JLabel v=new JLabel(" Version:");
        Font oldfont=v.getFont();
        float newfontsize=oldfont.getSize2D();
        if(newfontsize > 12)
          newfontsize=newfontsize-3;
        else if(newfontsize > 9)
          newfontsize=9;
        Font newfont=oldfont.deriveFont(newfontsize);
        v.setFont(newfont);
      p1.add(v,BorderLayout.WEST);

        final JTextField version=new JTextField();
        version.setFont(newfont);
        version.setEditable(false);
      p1.add(version,BorderLayout.CENTER);

      filep.add(p1);

      final JLabel background=new JLabel(" Image File:");
      background.setFont(newfont);
      filep.add(background);

      final JTextField backgroundf=new JTextField();
      backgroundf.setFont(newfont);
      backgroundf.setColumns(15);
      backgroundf.setEditable(false);
      filep.add(backgroundf);

      final JPanel p2=new JPanel();
      p2.setLayout(new BorderLayout());

        final JLabel l=new JLabel(" Saved By:");
        l.setFont(newfont);
      p2.add(l,BorderLayout.WEST);

        final JTextField name=new JTextField();
        name.setFont(newfont);
        name.setEditable(false);
      p2.add(name,BorderLayout.CENTER);

      filep.add(p2);

      final JFileChooser chooser=new JFileChooser(System.getProperty("user.dir"));
      chooser.setAccessory(filep);

      chooser.addPropertyChangeListener(new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent e){

          if(chooser.getSelectedFile() != null){
            // The preview reads only the version, the image path and, for versions above 3, the
            // saver name.
            try (FileInputStream fin = new FileInputStream(chooser.getSelectedFile())) {
              ObjectInputStream s = new ObjectInputStream(fin);
              double myversion=s.readDouble();
              version.setText(Double.toString(myversion));
              backgroundf.setText((String) s.readObject());
              if(myversion > 3)
                name.setText((String) s.readObject());
              else
                name.setText("");
            } catch (Exception ex){
              version.setText("");
              backgroundf.setText("");
              name.setText("");
            }
          } else {
            version.setText("");
            backgroundf.setText("");
            name.setText("");
          }
        }
      });
      int returnVal=chooser.showOpenDialog(thisthis);
      if(returnVal == JFileChooser.APPROVE_OPTION){
        myfile=chooser.getSelectedFile();
        File mytmpfile=myfile;
        try (FileInputStream fin = new FileInputStream(myfile)) {
          mytmpfile=myfile.getCanonicalFile();
          ObjectInputStream s = new ObjectInputStream(fin);
          double myversion=s.readDouble();
          // Versions 1 to 3 are refused.
          if(myversion==1 || myversion==2 || myversion==3){
            new ErrorMessage("This contour file was saved using an older file format\nthat is incompatible with this program");
            return;
          }
          String mybackgroundf=(String)s.readObject();
          String savedby=(String)s.readObject();
          Header myheader=(Header)s.readObject();
          String [][] loadnames=(String[][])s.readObject();
          Color [][] loadcolors=(Color[][])s.readObject();
          short loadregionindex=s.readShort();
          PermanentPolygon [] loadregion=(PermanentPolygon[]) s.readObject();
          String [][] loadannotations=(String[][])s.readObject();
          fin.close();
          // The contours fit only a volume whose header matches.
          if(!ovolume[0].myheader[0].matches(myheader)){
            new ErrorMessage("The image header does not match the header saved with the contours,\nwhich belonged to "+mybackgroundf);
            return;
          }
          final JComboBox jcb=new JComboBox(loadnames[orientation/2]);

          final JDialog dialog = new JDialog((Frame)null,true);

          final JLabel jspat=new JLabel(" Add Structure:");
          final JLabel jstn=new JLabel(" Using Structure Name:");
          final JTextField newsname=new JTextField();
          final JButton doit=new JButton("Done");
          doit.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
              dialog.dispose();
            }
          });

          dialog.getContentPane().setLayout(new GridLayout(5,1));
          dialog.getContentPane().add(jspat);
          dialog.getContentPane().add(jcb);
          dialog.getContentPane().add(jstn);
          dialog.getContentPane().add(newsname);
          dialog.getContentPane().add(doit);
          dialog.pack();
          // show blocks until Done disposes the modal dialog.
          dialog.show();
          if(!structureComboBox.addStructureName(newsname.getText())){
            JOptionPane.showMessageDialog(null,
              "The new structure name you specified was not useable",
              "Name Selection Error",
              JOptionPane.ERROR_MESSAGE);
            return;
          }
          // The new structure, which is last in its row, takes the source structure's color.
          structureColors[orientation/2][structureColors[orientation/2].length-1]=loadcolors[orientation/2][jcb.getSelectedIndex()];
          for(short i=0;i<loadregionindex;i++)
            if(loadregion[i].matches(jcb.getSelectedIndex(),orientation/2)){
              MultiTracer.this.permregion[MultiTracer.this.regionindex]=loadregion[i];
              MultiTracer.this.permregion[MultiTracer.this.regionindex].setIndex(MultiTracer.this.structureComboBox.getSelectedIndex());
              // The stored contour also fills the display slot until instantiatePolygons rebuilds
              // the display copies below.
              MultiTracer.this.region[MultiTracer.this.regionindex]=loadregion[i];
              MultiTracer.this.region[MultiTracer.this.regionindex].setIndex(MultiTracer.this.structureComboBox.getSelectedIndex());
              selectedregionindex=regionindex;
              regionindex++;
              if(regionindex==permregion.length){
                PermanentPolygon [] ppp=new PermanentPolygon[permregion.length+10];
                LabelledPolygon [] p=new LabelledPolygon[permregion.length+10];
                for(short j=0;j<regionindex;j++){
                  ppp[j]=permregion[j];
                  p[j]=region[j];
                }
                permregion=ppp;
                region=p;
              }
            }
          contoursNeedSaving=true;
          structureComboBox.setStructures(structureNames,structureColors,ucfFiles);
          structureComboBox.reformat();
          annotationsIn();
          instantiatePolygons();
          repaint();

        } catch(IOException ex){
          new ErrorMessage("Attempt to read "+mytmpfile.toString()+" failed");
          System.err.println(ex);
          return;
        } catch(ClassNotFoundException | ClassCastException ex){
          new ErrorMessage("Attempt to read "+mytmpfile.toString()+" failed");
          System.err.println(ex);
          return;
        }
      }
    }
  }

  class StateLoaderAndSaver implements ActionListener {
    /**
     * Loads and saves contours, names, colors and notes, telling the three menu items apart by
     * event source. myfile is the file Save writes to, and null makes the next save ask for one.
     */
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
              try (FileInputStream fis = new FileInputStream(chooser.getSelectedFile())) {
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
          // This local hides the field, so the loaded path is used only in the mismatch message,
          // and the field keeps the current volume's path.
          String currentImagePath;
          Header header2;
          // The file holds, in order: version, image path, saver name, header, names, colors,
          // contour count, contours and notes, the same order saveState writes. Fields are
          // assigned as they are read, so a failure part way through leaves a mix of old and new
          // state, which the catch blocks clear.
          try (FileInputStream fis = new FileInputStream(myfile)) {
            effectiveFile = myfile.getCanonicalFile();
            ObjectInputStream ois = new ObjectInputStream(fis);
            double version = ois.readDouble();
            if (version==1.0 || version == 2.0 || version == 3.0) {
              new ErrorMessage(
                 "This contour file was saved using an older file format\n"+
                 "that is incompatible with this program");
              myfile = null; // Save must not write over the file that was refused
              return;
            }
            currentImagePath = (String)ois.readObject();
            // The loaded saver name replaces userName and becomes the default in the next save
            // dialog.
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
          } catch (ClassNotFoundException | ClassCastException e) {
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
          // A header mismatch discards everything that was just loaded.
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
          // UCF files are recomputed for the loaded names, and placeholder names stay
          // unexportable.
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
          // Display slots are sized to the loaded contour array before they are rebuilt.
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

    /**
     * Saves the current note first, and with no file yet asks for a file and the saver's name.
     * contoursNeedSaving is cleared only after the whole write succeeds.
     */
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
      try (FileOutputStream fos = new FileOutputStream(myfile)) {
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        // Version 4.0: the loader refuses versions 1 to 3 and reads the saver name only for
        // versions above 3.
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

  /**
   * Holds the current editing mode and applies its effects on buttons and menus. Each turnOn
   * method sets the state, the trace menu items, the cursor and the button colors, and hides the
   * wand window, except wand mode, which shows the window and creates it on first use.
   */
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
    private int state = OFF;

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
      // The cut shortcut is removed outside trace-editing mode, so it cuts a trace only while one
      // is being edited.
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

    /**
     * The argument is not read; returns false when no main volume is loaded.
     */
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
      // Editing needs a selected contour that has points.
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
        wandFrame.show();
        wandFrame.toFront();
      } else {
        wandFrame.show();
        wandFrame.toFront();
      }
      return true;
    }

    public void actionPerformed(ActionEvent event) {
      // In Polygon mode, every button except Edit Trace resets the point-edit menu.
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

  /**
   * Building the frame starts reads of any volumes named on the command line; the frame is then
   * packed and shown.
   */
  static public void main(String args[]) throws IOException {

    MultiTracer multiTracer = new MultiTracer(args);

    multiTracer.pack();

    multiTracer.setVisible(true);

  }
}
