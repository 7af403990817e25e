import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MultiTracer extends java.awt.Frame {

/**
 * Selects one of six coordinate orders (0-5) used when listing points and driving the orthogonal
 * views.
 */
int orientation = 0;
private String whichMouseAdapterIsChoosen = "";
private String whichMouseAdapterIsSet = "";
private MultitracerMouseInputAdapter mouseInputAdapter;
private String editPointMode = "No choice";

EditPointMenu editPointMenu = new EditPointMenu(this);
final DrawingCanvas drawingCanvas = new DrawingCanvas(this);
final ScrollingPane scrollPane = new ScrollingPane(this);
final TracingState tracingState = new TracingState(bdrawtrace,bedittrace,beditimage,breplace, bwand);

boolean restrictDisplay = false;
/**
 * One volume per cell of the 4x4 grid, indexed 4*row + column, parallel to ofileisloaded.
 */
final DataVolumes[] ovolume = new DataVolumes[16];
private int startX, startY;
private int endX, endY;
private int genesisX, genesisY;
final java.awt.Insets insets = new java.awt.Insets(25, 25, 25, 25);
boolean traceon = false;

/**
 * Holds at most 10 regions. regionindex counts the filled entries, and -1 in selectedregionindex
 * means none is selected.
 */
LabelledPolygon[] region = new LabelledPolygon[10];
short regionindex = 0;
short selectedregionindex = -1;
PositionTracker tracker = null;
/**
 * -1 means no style is chosen yet. Freehand and Tablet set it to 1, the index of Open in
 * tracestyle.
 */
int tracification = -1;

WandFrame wandFrame;

boolean[] ofileisloaded = {false, false, false, false, false, false, false, false,
false, false, false, false, false, false, false, false};

java.awt.CheckboxMenuItem selectFreehandAdapter;
java.awt.CheckboxMenuItem selectPolygonAdapter;
java.awt.CheckboxMenuItem selectTabletAdapter;

final java.awt.CheckboxMenuItem[] tracestyle = {new java.awt.CheckboxMenuItem("Closed"),
new java.awt.CheckboxMenuItem("Open"), new java.awt.CheckboxMenuItem("Points"),
new java.awt.CheckboxMenuItem("Vertices")};

final OrthoFrame1 ortho1 = new OrthoFrame1(this, ovolume);
final OrthoFrame2 ortho2 = new OrthoFrame2(this, ovolume);

final JFrame pointFrame = new JFrame("Points");
final JTextArea pointArea = new JTextArea();
final JScrollPane pointPane = new JScrollPane(pointArea);

public void listPoint() {
	if(tracker == null) return;

	// Content coordinates are the window pixel minus the inset plus the scroll offset. A negative
	// value means the click fell in the inset margin.
	int current_x = endX - insets.left + scrollPane.getHValue();
	int current_y = endY - insets.top + scrollPane.getVValue();
	if(current_x < 0 || current_y < 0) return; //the mouse is in the insets; ignore the click

	// The grid cell and the offset inside it come from the bordered slice size. With width 100,
	// content x 250 gives column 250/101 = 2 and offset 250%101 = 48.
	int column = current_x/(1 + tracker.getWidth()); //account for 1-pixel borders
	int row = current_y/(1 + tracker.getHeight());
	if(column < 0 || column > 3 || row < 0 || row > 3) return; //outside the 4x4 grid of slices; ignore the click
	if(!ofileisloaded[4*row + column]) return; //slice not loaded; ignore the click

	current_x %= 1 + tracker.getWidth(); //account for 1-pixel borders
	current_y %= 1 + tracker.getHeight();
	short x, y;

	// A zero first bound means image pixels count from the slice's left edge. Otherwise they count
	// backward from boundsx[0]-1, so offset 0 maps to (boundsx[0]-1)/scale_x.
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

	// This setup runs whenever the frame is not visible. The header line and menu are added at
	// that point, before the first point is appended.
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

	// Orders the in-plane x, y and the plane number to suit the orientation. Values outside 0-5
	// append nothing.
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

	// Arguments go in (plane, y, x) order. Volume 0 is known to be loaded by the check at the top,
	// so only the others are tested.
	ovolume[0].showGraph(tracker.getPlaneNumber(), y, x);
	for(int i=1; i<ofileisloaded.length; i++) {
		if(ofileisloaded[i]) ovolume[i].showGraph(tracker.getPlaneNumber(), y, x);
	}
	// Each orientation sends the clicked in-plane coordinates to the two orthogonal views as their
	// plane numbers. A coordinate outside 0..z_dim-1 leaves that view's plane unchanged.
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
	// The orthogonal views are redrawn only after their plane numbers are set.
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

public void adaptToStructureSelection(int structureIndex) {
	if(!restrictDisplay) {
		short i;
		// i lives outside the loop, so its final value tells whether a match was found. The break
		// keeps i at the match, and only an exhausted search, or an empty region list, leaves it
		// at -1.
		for (i = (short)(regionindex-1); i >= 0; i--) {
			// The search runs from the newest region down, so among regions sharing a structure
			// index the last one added wins.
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
 * Volume 0 is reloaded through inedited and the other loaded volumes through in(0). Polygons are
 * rebuilt afterwards so they match the new images.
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

public void createMenu(java.awt.Menu toolMenu) {
	selectFreehandAdapter = new java.awt.CheckboxMenuItem("Freehand");
	selectTabletAdapter = new java.awt.CheckboxMenuItem("Tablet");
	selectPolygonAdapter = new java.awt.CheckboxMenuItem("Polygon");
	selectFreehandAdapter.setShortcut(new java.awt.MenuShortcut(java.awt.event.KeyEvent.VK_F, true));
	selectTabletAdapter.setShortcut(new java.awt.MenuShortcut(java.awt.event.KeyEvent.VK_T, true));
	selectPolygonAdapter.setShortcut(new java.awt.MenuShortcut(java.awt.event.KeyEvent.VK_P, true));
	// Freehand starts checked to match the adapter installed by setDefaultMouseAdapter. The true
	// in each shortcut means it needs Shift.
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
 * The edit point menu is reset on every call, even when the chosen adapter is already installed.
 */
public void setMouseAdapter() {
	editPointMenu.reset();
	if(getWhichMouseAdapterIsChoosen() == "Freehand") {
		if(getWhichMouseAdapterIsSet() == "Freehand") {
			return;
		}
		// The old adapter is removed before the new one is added, so the canvas never gets events
		// from two adapters.
		drawingCanvas.removeMouseListener(mouseInputAdapter);
		drawingCanvas.removeMouseMotionListener(mouseInputAdapter);
		mouseInputAdapter = new FreehandMouseInputAdapter(this);
		drawingCanvas.addMouseListener(mouseInputAdapter);
		drawingCanvas.addMouseMotionListener(mouseInputAdapter);
		setWhichMouseAdapterIsSet("Freehand");
		// Freehand and Tablet always trace Open with Vertices disabled. Polygon re-enables
		// Vertices but leaves the current style.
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
 * Installs Freehand without removing anything, for first use on a fresh canvas. Recording it as
 * set makes a later Freehand choice a no-op.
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
 * After the normal layout, the image size is recomputed so the scroll range follows the new window
 * size.
 */
static class ScrollBorderLayout extends java.awt.BorderLayout {
	private final MultiTracer owner;

	ScrollBorderLayout(MultiTracer owner) {this.owner = owner;}
	public void layoutContainer (java.awt.Container target) {
		super.layoutContainer(target);
		owner.scrollPane.setImageSize();
	}
}


/**
 * Arrow keys move the pointer one pixel with a Robot, or scroll by one unit without one. Tab is
 * swallowed on both press and release.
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
		if(keyCode == 9) evt.consume(); //swallow the Tab key
		// Without a Robot the keys would scroll the image under an active trace, so they are
		// ignored while tracing.
		if(traceon && robot == null) return; //no action during tracing without a robot

		if(keyCode == evt.VK_DOWN || keyCode == evt.VK_KP_DOWN) {
			if(robot != null) {
				p = component.getLocationOnScreen();
				// endX and endY are the last recorded pointer position relative to the component's
				// origin on screen.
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
		if(evt.getKeyCode() == 9) evt.consume(); //swallow the Tab key
	}
	public void keyTyped (java.awt.event.KeyEvent evt) {}

}

/**
 * Moves the pointer to the same spot within slice number of the 4x4 grid, scrolling when that spot
 * is off the canvas. With width 100 and height 80, number 6 is column 2, row 1, so the offsets are
 * 2*101 = 202 and 1*81 = 81.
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
		// No slice jumps while a trace is in progress.
		if(traceon) return;
		if(robot != null && tracker != null && ofileisloaded[number]) {

			//same position within the slice, moved to slice number in the 4x4 grid
			slicex = (endX - insets.left + scrollPane.getHValue())%(1 + tracker.getWidth())
					  + number % 4 * (1 + tracker.getWidth());
			slicey = (endY - insets.top + scrollPane.getVValue())%(1 + tracker.getHeight())
					  +((number / 4)) * (1 + tracker.getHeight());
			// Converts content coordinates back to canvas coordinates for the robot.
			slicex += insets.left - scrollPane.getHValue();
			slicey += insets.right - scrollPane.getVValue();
			// Scrolls one slice (plus border) at a time. When a full step would pass the scrollbar
			// maximum, it jumps to the maximum and shifts slicex by the remaining distance
			// instead.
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
			// Repaints only if a scrollbar was moved.
			if(picturechanged) drawingCanvas.repaint();
			java.awt.Point p = component.getLocationOnScreen();
			robot.mouseMove(p.x + slicex, p.y + slicey);
		}
	}
}

}
