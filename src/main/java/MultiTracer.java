import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.TableModel;

// A volume data viewing and contouring application
// operates on three-dimensional grid locations

public class MultiTracer extends Frame {

  int orientation = 0;

  boolean contoursNeedSaving = false;

  // these variables are used to define how drawing works

  private String whichMouseAdapterIsChoosen = "";
  private String whichMouseAdapterIsSet = "";
  private MultitracerMouseInputAdapter mouseInputAdapter;

  private String editPointMode = "No choice";

  EditPointMenu editPointMenu = new EditPointMenu(this);

  /**
   * The trailing spaces are part of these values; compare structure names against these constants,
   * never against retyped text.
   */
  static final String unexportableLabel1 = "temp1_unexportable_unless_renamed                                   ";
  static final String unexportableLabel2 = "temp2_unexportable_unless_renamed                                 ";
  static final String unexportableLabel3 = "temp3_unexportable_unless_renamed                                 ";

  /**
   * Panel that asks the enclosing frame to repaint whenever it paints. The constructor argument is
   * not used; the frame is reached through the enclosing instance.
   */
  class RPanel extends Panel {
    RPanel(MultiTracer t) {
      super();
    }

    public void paint(Graphics g) {
      // repaint the main window along with this panel
      thisthis.repaint();
      super.paint(g);
    }
  }

  /**
   * Aliases of this, like thisthis and thisTracer below, let inner and anonymous classes reach the
   * frame where their own this would name the inner object.
   */
  final Frame thisthisthis = this;

  String userName = System.getProperty("user.name");

  // main data structures for contours

  String[][] structureNames = {{unexportableLabel1}, {unexportableLabel2}, {unexportableLabel3}};

  Color[][] structureColors = {{Color.red}, {Color.red}, {Color.red}};

  Color editingColor = Color.green;

  File[][] ucfFiles = new File[3][1];

  /**
   * Each row is null until assigned.
   */
  String[][] annotations = new String[3][];

  TableModel dataModel;

  boolean showTraceOrigin = false;

  boolean showOrthogonalTraces = true;

  final JButton bdrawtrace = new JButton("Trace");

  final JButton bedittrace = new JButton("Edit Trace");

  final JButton beditimage = new JButton("Erase Here...");

  final JButton breplace = new JButton("Replace Here...");

  final JButton bwand = new JButton("Wand");

  int drawingCanvasCursorType = Cursor.DEFAULT_CURSOR ;

  /**
   * Fields are set in the order written, so any object given this during field setup sees every
   * field declared below it still null or zero.
   */
  final DrawingCanvas drawingCanvas = new DrawingCanvas(this);

  final ScrollingPane scrollPane = new ScrollingPane(this);

  String currentImagePath;

  /**
   * The five buttons must be declared above this line; if they were moved below, TracingState
   * would receive nulls.
   */
  final TracingState tracingState = new TracingState(bdrawtrace,bedittrace,beditimage,breplace,bwand);

  /**
   * Relies on structureNames, structureColors and ucfFiles being assigned above.
   */
  final StructureComboBox structureComboBox = new StructureComboBox(this,structureNames,structureColors,ucfFiles);

  boolean restrictDisplay = false;

  final RPanel buttonpanel3 = new RPanel(this);

  /**
   * Holds up to 16 volumes, all null at start. ofileisloaded has one flag per slot at the same
   * index.
   */
  final DataVolumes[] ovolume = new DataVolumes[16];

  private int startX;

  private int startY;

  private int endX;

  private int endY;

  private int genesisX;

  private int genesisY;

  static final int PADX = 25;

  static final int PADY = 25;

  /**
   * Insets take top, left, bottom, right, so PADY pads top and bottom and PADX pads left and
   * right, each by 25 pixels.
   */
  final Insets insets = new Insets(PADY,PADX,PADY,PADX);

  File loadedfile = null;

  File mostRecentlyLoadedFile = null;

  File mostRecentlyLoadedPlugin = null;

  static final int ANALYZE_FORMAT = 0;

  static final int MINC_FORMAT = 1;

  int mostRecentlyLoadedFormat = ANALYZE_FORMAT;

  boolean traceon = false;

  boolean newimage = true;

  boolean polygondone = false;

  /**
   * region and permregion each hold 10 slots. regionindex and selectedregionindex index into them.
   */
  LabelledPolygon[] region = new LabelledPolygon[10];

  PermanentPolygon[] permregion = new PermanentPolygon[10];

  short regionindex = 0;

  /**
   * Starts at -1, which is not a valid index into region.
   */
  short selectedregionindex = -1;

  final JButton bincrement = new JButton("+");

  final JButton bdecrement = new JButton("-");

  String savingfile;

  PositionTracker tracker = null;

  double scale_xy = 1.0d;

  int tracification = -1;

  boolean flipx;

  boolean flipy;

  WandFrame wandFrame;

  final JTextField slicenumber = new JTextField("000",3);

  /**
   * Built from scale_xy, which is assigned above, so the field first shows "1.0".
   */
  final JTextField magnification = new JTextField(Double.toString(scale_xy),6);

  final Label magnifyby = new Label("Magnify by:",Label.RIGHT);

  boolean warnAboutMultipleTraces = true;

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
   * Index i is volume i+1, so saveTIFFs[0] is "1" and saveTIFFs[15] is "16".
   */
  final MenuItem[] saveTIFFs = { new MenuItem("1"),new MenuItem("2"),new MenuItem("3"),new MenuItem("4"), new MenuItem("5"),new MenuItem("6"),new MenuItem("7"),new MenuItem("8") , new MenuItem("9"),new MenuItem("10"),new MenuItem("11"),new MenuItem("12"), new MenuItem("13"),new MenuItem("14"),new MenuItem("15"),new MenuItem("16")};

  final MenuItem saveas = new MenuItem("Save First Volume As ...");

  final Menu openref2 = new Menu("Open Volume Number");

  /**
   * Starts at volume 2 because the first volume has its own items. Index i is volume i+2, which
   * gives 15 entries. importrefs, customImportRefs and closerefs follow the same layout.
   */
  final MenuItem[] openrefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  final Menu importref2 = new Menu("Import Volume Number");

  final MenuItem[] importrefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  final Menu customImportRef2 = new Menu("Custom Import Volume Number");

  final MenuItem[] customImportRefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  final Menu closeref2 = new Menu("Close Volume Number");

  final MenuItem[] closerefs = { new MenuItem("2"),new MenuItem("3"),new MenuItem("4"),new MenuItem("5"), new MenuItem("6"),new MenuItem("7"),new MenuItem("8"),new MenuItem("9"), new MenuItem("10"),new MenuItem("11"),new MenuItem("12"),new MenuItem("13"), new MenuItem("14"),new MenuItem("15"),new MenuItem("16") };

  /**
   * Items 1 to 9 use keys 1 to 9. Items 10 to 16 use Shift with keys 0 to 6; for example "10" is
   * Shift+0 and "16" is Shift+6. A true second argument means the shortcut needs Shift.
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

  /**
   * Same key as tabShortcut, with Shift held.
   */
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

  /**
   * Same key as advanceShortcut, with Shift held.
   */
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
  * The six items are every ordering of the three file axes, in the order listed.
  */
 final CheckboxMenuItem[] orientme = {new CheckboxMenuItem("Display x y z = File x y z"),new CheckboxMenuItem("Display x y z = File y x z"),new CheckboxMenuItem("Display x y z = File x z y"),new CheckboxMenuItem("Display x y z = File z x y"),new CheckboxMenuItem("Display x y z = File y z x"),new CheckboxMenuItem("Display x y z = File z y x")};


 // get interpolation method menu items


 final Menu interp = new Menu("Intensity",true);

 final Menu interpModelMenu = new Menu("Interpolation");

 final CheckboxMenuItem[] imethods = {new CheckboxMenuItem("Nearest Neighbor"),new CheckboxMenuItem("Trilinear"),new CheckboxMenuItem("FFT/Chirp-z")};

 /**
  * Three entries, each starting at 2, which is the index of "FFT/Chirp-z" in imethods.
  */
 int[] selectedinterp = {2, 2, 2};


 // get cubic voxel menu items


 final Menu cubic = new Menu("Voxels",true);

 final CheckboxMenuItem[] cubicmethods = {new CheckboxMenuItem("Display anisotropically"), new CheckboxMenuItem("Scale to File X"),new CheckboxMenuItem("Scale to File Y"),new CheckboxMenuItem("Scale to File Z")};


 final Menu windowMenu = new Menu("Window",true);


 final MenuShortcut sendToBackShortcut = new MenuShortcut(KeyEvent.VK_K);

 final MenuItem sendToBackMenuItem = new MenuItem("Send Main Window to Back",sendToBackShortcut);


 final CheckboxMenuItem annotationCheckboxMenuItem = new CheckboxMenuItem("Show Annotations");


 final MenuItem[] truedims = {new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem(),new MenuItem()};


 final MenuShortcut saveCoordShortcut = new MenuShortcut(KeyEvent.VK_T);

 final MenuItem saveCoord = new MenuItem("List Voxel at Cursor",saveCoordShortcut);


 final Menu tableEditMenu = new Menu("Edit", true);

 /**
  * Uses the same key as tabShortcut, but sits on its own Edit menu.
  */
 final MenuShortcut tableCopyShortcut = new MenuShortcut(KeyEvent.VK_C);

 final MenuItem tableCopyMenuItem = new MenuItem("Copy", tableCopyShortcut);



 // std tracing scheme values

 int zoomstyle = 0;



  final Color lightyellow = new Color(255,255,128);


  // create these windows at the start

  final OrthoFrame1 ortho1 = new OrthoFrame1(this,ovolume);

  final OrthoFrame2 ortho2 = new OrthoFrame2(this,ovolume);

  final JFrame scalingFrame = new JFrame("Image Intensity");

  final JTabbedPane scalingPane = new JTabbedPane();

  final ScalingPanel masterScalingPanel = new ScalingPanel(this);

  final JFrame tableFrame = new JFrame("Measurements");

  final JFrame pointFrame = new JFrame("Points");

  final JTextArea pointArea = new JTextArea();

  final JScrollPane pointPane = new JScrollPane(pointArea);

  final JFrame annotationFrame = new JFrame("Annotations");

  final JTextArea annotationTextArea = new JTextArea();

  final JScrollPane annotationPane = new JScrollPane(annotationTextArea);

  /**
   * Takes the three contour-state menu items declared above, so those must already be assigned.
   */
  final StateLoaderAndSaver stateLoaderAndSaver = new StateLoaderAndSaver(loadStateMenuItem, saveStateMenuItem, saveStateAsMenuItem);

  LabelledPolygon copiedLabelledPolygon = null;

  /**
   * pack() sizes the frame to its components' preferred sizes before setVisible(true) shows it.
   */
  static public void main(String args[]) throws IOException {

    MultiTracer multiTracer = new MultiTracer(args);

    multiTracer.pack();

    multiTracer.setVisible(true);

  }
}
