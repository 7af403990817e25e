import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class MultiTracer extends Frame {

	int orientation = 0;
	final ScrollingPane scrollPane = new ScrollingPane(this);
	final TracingState tracingState = new TracingState(bdrawtrace,
													   bedittrace,
													   beditimage,
													   breplace,
													   bwand);
	final StructureComboBox structureComboBox =
		new StructureComboBox(this, structureNames,structureColors, ucfFiles);
	final DataVolumes[] ovolume = new DataVolumes[16];
	boolean traceon = false;
	boolean newimage = true;
	boolean polygondone = false;
	LabelledPolygon[] region = new LabelledPolygon[10];
	PermanentPolygon[] permregion = new PermanentPolygon[10];
	short regionindex = 0;
	/**
	 * -1 means no contour is selected.
	 */
	short selectedregionindex = (short)-1;
	PositionTracker tracker = null;
	int tracification=-1;
	WandFrame wandFrame;
	final JTextField slicenumber = new JTextField("000", 3);
	/**
	 * One flag per ovolume slot. Slot 0 is the base volume that the tracker, flips and slice
	 * changes depend on.
	 */
	boolean[] ofileisloaded = {false,false,false,false,false,false,false,false,
							  false,false,false,false,false,false,false,false};
	final MenuItem pasteTraceMenuItem = new MenuItem("Paste Trace",
													 pasteTraceShortcut);
	final CheckboxMenuItem[] tracestyle =
		{new CheckboxMenuItem("Closed"),
		 new CheckboxMenuItem("Open"),
		 new CheckboxMenuItem("Points"),
		 new CheckboxMenuItem("Vertices")};

	final CheckboxMenuItem flx = new CheckboxMenuItem("Flip Display Horizontal");
	final CheckboxMenuItem fly = new CheckboxMenuItem("Flip Display Vertical");
	final CheckboxMenuItem flz = new CheckboxMenuItem("Flip Display Depth");
	final CheckboxMenuItem[] imethods =
		{new CheckboxMenuItem("Nearest Neighbor"),
		 new CheckboxMenuItem("Trilinear"),
		 new CheckboxMenuItem("FFT/Chirp-z")};

	int[] selectedinterp = {2,2,2};
	final CheckboxMenuItem[] cubicmethods =
		{new CheckboxMenuItem("Display anisotropically"),
		 new CheckboxMenuItem("Scale to File X"),
		 new CheckboxMenuItem("Scale to File Y"),
		 new CheckboxMenuItem("Scale to File Z")};

	int zoomstyle = 0;

	final OrthoFrame1 ortho1 = new OrthoFrame1(this, ovolume);
	final OrthoFrame2 ortho2 = new OrthoFrame2(this, ovolume);

	LabelledPolygon copiedLabelledPolygon = null;

	static class ErrorMessage {
		/**
		 * The dialog is modal, so the constructor returns only after the user dismisses it. It is
		 * used for plain information as well as errors.
		 */
		public ErrorMessage(String message) {
			JOptionPane.showMessageDialog(null, message);
		}
	}
	
	
	static class FocusOnMeWhenAppropriate implements MouseListener {
		Window window;
		public FocusOnMeWhenAppropriate(Window window) {
			this.window = window;
		}

		public void mouseClicked(MouseEvent e) {}

		public void mouseEntered(MouseEvent e) {
			// Focus follows the mouse only inside the active window, so hovering never pulls focus
			// away from another application window.
			if (window.isActive())
				e.getComponent().requestFocus();
		}

		public void mouseExited(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
	}
	


	static class Focusonme implements MouseListener {
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {
			// Unlike FocusOnMeWhenAppropriate, this requests focus even when the window is
			// inactive.
			e.getComponent().requestFocus();
		}
		public void mouseExited(MouseEvent e) {} 
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
	}


	class ContourIncrementer implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (traceon) {
				return;
			}

			boolean alreadyselected=false;
			if (selectedregionindex >= 0 && selectedregionindex<regionindex) {
				alreadyselected=true;
			}

			short i;
			// Start just after the current selection, or at 0 when nothing valid is selected or
			// the last slot is selected. Null slots are skipped. With regionindex 5, selection 3
			// and region[4] null, this loop ends with i == 5 and the wrap below picks the first
			// non-null slot in 0..2.
			for (i=(short)(alreadyselected &&
								 selectedregionindex!=regionindex-1
								 ?(short)(selectedregionindex+1):(short)0);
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
				// If no other slot is non-null, the selection stays where it was.
				for (short i2 = 0; i2<selectedregionindex; i2++) {
					if (region[i2]==null) continue;
					selectedregionindex = i2;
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
		public void itemStateChanged(ItemEvent e) {
			// Clearing the old check first leaves only the newly clicked item checked. If the user
			// unchecked the current item, nothing is found, zoomstyle keeps its value and is
			// re-checked below, so exactly one item stays checked.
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
			// A resize and reload happen only when the tracker reports that the zoom style
			// actually changed. With no file loaded, the ortho frames are not updated either.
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
		public void actionPerformed(ActionEvent e) {
			if (traceon) {
				return;
			}
			// After lowering the frame, the pointer is moved to the frame's top-left corner. If
			// the Robot cannot be created, only the lowering happens.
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
		public void itemStateChanged(ItemEvent e) {
			int oldorientation;
			//If tracing was on, turn it off and recycle last region
			if (traceon) {
				// Discard the polygon being traced in the current slot so the view change does not
				// keep a half-drawn trace.
				traceon = false;
				polygondone = true;
				region[regionindex] = null;
				newimage = true;
			}

			oldorientation = orientation;
			orientme[orientation].setState(false);

			// Returns the first checked item. After the old one is cleared, that is the item just
			// clicked.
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
				// A copied trace does not carry over to another orientation, so it is dropped and
				// Paste is disabled.
				copiedLabelledPolygon = null;
				pasteTraceMenuItem.setEnabled(false);
				// Orientations come in pairs (0-1, 2-3, ...). Crossing pairs changes the slicing
				// axis, so the slice number, polygons and tracing state are rebuilt. Within a
				// pair, existing polygons are only reinstantiated.
				if (orientation/2 != oldorientation/2) {
					structureComboBox.reformat();
				}

				if (!ofileisloaded[0]) {
					return;
				}
				// The image and annotations are taken out under the old orientation before the
				// tracker changes it, and brought back in only after it has switched.
				ovolume[0].out();
				annotationsOut();

				if (tracker.changeOrientation(ovolume[0].myheader[0],
											  orientation)) {
					annotationsIn();
					scrollPane.setImageSize();
					updatepixelsizes();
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
		public void itemStateChanged(ItemEvent e) {
			int old_tracification = tracification;
			tracestyle[tracification].setState(false);

			for (int i=0; i<tracestyle.length; i++) {
				if (tracestyle[i].getState()) {
					tracification = i;
				}
			}

			repaint();
		}
	}

	class Interper implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			int ointerped = selectedinterp[0];

			imethods[selectedinterp[0]].setState(false);
			for (int i=0; i<imethods.length; i++) {
				if (imethods[i].getState()) {
					selectedinterp[0] = i;
				}
			}

			imethods[selectedinterp[0]].setState(true);

			// The new method is pushed to every loaded volume only when it differs from the
			// previous one, which avoids needless repaints.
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
			tracker.changeFlipz(flz.getState());
		}
	}

	class Flyer implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (!ofileisloaded[0]) {
				return;
			}

			if (tracker.changeFlipy(fly.getState())) {
				if (traceon) {
					traceon = false;
					polygondone = true;
					region[regionindex] = null;
					newimage = true;
				}
				ovolume[0].out();

				// Every loaded volume gets the same flip so overlays stay aligned with the base
				// volume, and the ortho views are recomputed to match.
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

		private void verify(JTextField slicenumberjText) {
			if (!multiTracer.ofileisloaded[0]) {
				return;
			}
			String slicenumbertext = slicenumberjText.getText();

			if (!slicenumbertext.equals("")) {
				try {
					// Out-of-range input is clamped to 0..z_dim-1. With z_dim 40, "57" gives 39
					// and "-3" gives 0. Non-numeric or empty text changes nothing.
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
			// The field always ends up showing the tracker's actual plane, which also undoes
			// rejected input.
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
				// Results fill values[offset+1..offset+9], so the array needs at least offset+10
				// entries. values[offset] is not written. On an IOException the remaining slots
				// keep their old values.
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
				// Same layout as the 2D reader, but slots 1-3 hold the three volume estimates
				// instead of area and lengths.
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

	class PipedUCFWriter implements Runnable {
		private int levels;
		private int structureIndex;
		private int drawingOrientation;
		private int drawingPlane;
		private PipedReader pipedReader;
		private Thread thread2;

		PipedUCFWriter(int levels, int structureIndex,
									 int drawingOrientation,
									 int drawingPlane,
									 PipedReader pipedReader,
									 Thread thread2) {
			this.levels = levels;
			this.structureIndex = structureIndex;
			this.drawingOrientation = drawingOrientation;
			this.drawingPlane = drawingPlane;
			this.pipedReader = pipedReader;
			this.thread2 = thread2;
		}

		public void run() {
			try {
				// The writer is connected before the reader thread starts, so the reader always
				// opens an already connected pipe. Closing it gives the reader end-of-stream.
				PipedWriter pipedWriter = new PipedWriter(pipedReader);
				thread2.start();
				writeAsUCF(pipedWriter, levels, structureIndex,
						   drawingOrientation, drawingPlane);
				pipedWriter.close();
			}
			catch (IOException ioe) {}
		}
	}
}
