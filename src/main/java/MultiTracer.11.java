import java.awt.CheckboxMenuItem;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/** The Multi-Tracer program.
  */

public class MultiTracer extends Frame {
	
	/**
	 * Only orientation/2 is used, as the index into the three-entry arrays, so orientation must
	 * stay below 6.
	 */
	int orientation=0;	
	
	String[][] structureNames = {{"temp1_unexportable_unless_renamed                                   "},
		                         {"temp2_unexportable_unless_renamed                                 "},
		                         {"temp3_unexportable_unless_renamed                                 "}};
									  
	/* UCF files for each structure, by orientation */
	File[][] ucfFiles = new File[3][1];

	/* Annotations for each plane */
	String[][] annotations = new String[3][];        
	
	TableModel dataModel;

	boolean showTraceOrigin = false;		// Display trace origin
	boolean showOrthogonalTraces = true;
	
	final ScrollingPane scrollPane = new ScrollingPane(this);
	
	final TracingState tracingState = new TracingState(bdrawtrace, bedittrace, beditimage, breplace, bwand);
	
	final StructureComboBox structureComboBox = new StructureComboBox(this, structureNames, structureColors, ucfFiles);
	
	boolean restrictDisplay = false;
	
	/** Output data volumes, one per GUI field.
	  */
	final DataVolumes[] ovolume = new DataVolumes[16];
	
	final Insets insets = new Insets(25, 25, 25, 25);
	
	/** Polygons currently displayed; they are rebuilt from permregion
	  * whenever the image magnification changes.
	  */
	LabelledPolygon[] region = new LabelledPolygon[10];
	
	PermanentPolygon[] permregion = new PermanentPolygon[10];
	
	/**
	 * Count of used entries in region and permregion; loops visit only indices below it, within
	 * the capacity of 10.
	 */
	short regionindex = 0; // next region in region[]
	PositionTracker tracker = null;
	
	double scale_xy = 1.0;  // magnification settings
	
	WandFrame wandFrame;
	/**
	 * One flag per GUI field, parallel to ovolume. Most actions do nothing until field 0 is
	 * loaded.
	 */
	boolean[] ofileisloaded = {false, false, false, false, false, false, false, false, false, false, false, false,
			false, false, false, false};	// ofileisloaded[i]==true if field #i of GUI is loaded
	
	final Menu tableEditMenu = new Menu("Edit", true);
	final MenuItem tableCopyMenuItem = new MenuItem("Copy",tableCopyShortcut);
	final JFrame tableFrame = new JFrame("Measurements");	
	final JFrame annotationFrame = new JFrame("Annotations");
	final JTextArea annotationTextArea = new JTextArea();

	static class PipedUCFReader2D implements Runnable {
	
		private PipedReader pipedReader;
		private double[] values;
		private int offset;
	
		PipedUCFReader2D(PipedReader p, double[] v, int o){
			pipedReader = p;
			values = v;
			offset = o; 
		}
	
		public void run() {
		
			try {
			
				Ucf ucf = new Ucf(pipedReader);
		
				// Slot offset+0 is never written; column 0 of that row shows the structure name
				// instead.
				values[offset + 1] = ucf.getArea();
				values[offset + 2] = ucf.getOpenLength();
				values[offset + 3] = ucf.getClosedLength();
			
				Vector3D minimum = ucf.getMin(); 
				values[offset + 4] = minimum.getX();
				values[offset + 5] = minimum.getY(); 
				values[offset + 6] = minimum.getZ();
		
				Vector3D maximum = ucf.getMax(); 
				values[offset + 7] = maximum.getX();
				values[offset + 8] = maximum.getY(); 
				values[offset + 9] = maximum.getZ();
			
			}
			catch (IOException e){
				System.out.println("Oops--an IOException");
				e.printStackTrace();
			}
		}  // end run
		
	}  // end class Piped Reader 2D

	class PipedUCFWriter implements Runnable {
	
		private int levels;
		private int structureIndex,drawingOrientation,drawingPlane;
		private PipedReader pipedReader;
		private Thread thread2;
	
		PipedUCFWriter(int l,
					   int d1,
					   int d2,
					   int d3,
		                PipedReader p, Thread t2) {
			 levels=l;
			 structureIndex=d1;
			 drawingOrientation=d2;
			 drawingPlane=d3;
			 pipedReader = p;
			 thread2 = t2;
		}
	
		public void run() {
		
			try {
		
				PipedWriter pipedWriter = 
				new PipedWriter(pipedReader);
			
				// The reader thread must start before anything is written: a piped writer blocks
				// once the pipe's buffer is full, so writing with no reader draining it would
				// never finish.
				thread2.start();
				writeAsUCF(pipedWriter,levels,structureIndex,drawingOrientation,drawingPlane);
				// Closing the writer gives the reader end-of-stream, which lets the Ucf parse
				// finish.
				pipedWriter.close();
			
			}
			catch (IOException e){
			
			}
		}  // end run
		
	}  // end class Piped Writer

	static class ErrorMessage {

		public ErrorMessage(String string) {
			JOptionPane.showMessageDialog(null,string);
		}
	}			 
	
	class ContourAnalyzer2D implements ActionListener {

		public void actionPerformed( ActionEvent event ) {

			if (!ofileisloaded[0])
				return;

			int piping = structureNames[orientation/2].length * 10;
			final double[] data = new double[piping];
			for (int i=0; i<piping; i++)
				data[i] = 0;

			// one row of ten values per structure; the first value of each row holds the name
			dataModel = new AbstractTableModel() {
				private final String[] columns = {"Structure", "Area", "Open Length", "Closed Length",
						"Min X", "Min Y", "Min Z", "Max X", "Max Y", "Max Z"};

				public int getRowCount() {
					return data.length / 10;
				}

				public int getColumnCount() {
					return columns.length;
				}

				public String getColumnName(int column) {
					return columns[column];
				}

				// The model reads data on every call rather than copying it, so it shows whatever
				// the reader threads have stored by then.
				public Object getValueAt(int row, int column) {
					if (column == 0)
						return structureNames[orientation/2][row].trim();
					return Double.valueOf(data[row * 10 + column]);
				}
			};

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

					PipedUCFReader2D firstCopy =
						new PipedUCFReader2D(pipedReader,data,offset);
					Thread thread2 = new Thread(firstCopy);

					PipedUCFWriter secondCopy = new PipedUCFWriter(
						levels,s,orientation/2,tracker.getPlaneNumber(),pipedReader,thread2);
						
					Thread thread1 = new Thread(secondCopy);
					// run() is called directly, so the UCF text is written on this thread while
					// thread2 reads it.
					secondCopy.run();
				
				} 			
				
				// The offset advances even when a structure has no traced regions, so row s always
				// belongs to structure s; rows with nothing traced stay at zero.
				offset = offset + 10;
			}
		
			// The menu bar is built only once, so the Copy listener is registered once even though
			// either analyzer can run many times.
			if (tableFrame.getMenuBar()==null) {
				MenuBar menuBar = new MenuBar();
				tableCopyMenuItem.addActionListener(new ContourClipBoarder());
				tableEditMenu.add(tableCopyMenuItem);
				menuBar.add(tableEditMenu);
				tableFrame.setMenuBar(menuBar);
			}
			
			// The measurements frame is reused; its old table is dropped and the newly built one
			// shown in its place.
			tableFrame.getContentPane().removeAll();
			tableFrame.getContentPane().add( scrollPane );
			tableFrame.setDefaultCloseOperation( WindowConstants.HIDE_ON_CLOSE );	
			tableFrame.pack();
			tableFrame.setVisible(true);
			tableFrame.toFront();
	
		}
	}

	class ContourAnalyzer implements ActionListener {

		public void actionPerformed( ActionEvent event ) {

			if (!ofileisloaded[0])
				return;

			int piping = ( structureNames[0].length + structureNames[1].length +
							structureNames[2].length ) * 10;
			final double[] data = new double[piping];
			for (int i=0; i<piping; i++)
				data[i] = 0;

			// one row of ten values per structure of every orientation; the first value of each row holds the name
			dataModel = new AbstractTableModel() {
				private final String[] columns = {"Structure", "Volume", "Surface Area", "Length",
						"Min X", "Min Y", "Min Z", "Max X", "Max Y", "Max Z"};

				public int getRowCount() {
					return data.length / 10;
				}

				public int getColumnCount() {
					return columns.length;
				}

				public String getColumnName(int column) {
					return columns[column];
				}

				// Row numbers run through all orientations in turn. With lengths {1,1,1}, row 2
				// passes over orientations 0 and 1 and resolves to orientation 2, structure 0.
				public Object getValueAt(int row, int column) {
					if (column == 0) {
						int o = 0;
						int s = row;
						while (s >= structureNames[o].length) {
							s -= structureNames[o].length;
							o++;
						}
						return structureNames[o][s].trim();
					}
					return Double.valueOf(data[row * 10 + column]);
				}
			};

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
	
							PipedUCFReader registeredInstance =
								new PipedUCFReader(pipedReader,data,offset);
							Thread thread2 = new Thread(registeredInstance);

							PipedUCFWriter newCopy = new PipedUCFWriter(
								levels,s,o,-1,pipedReader,thread2);
								
							Thread thread = new Thread(newCopy);
							newCopy.run();
						}
					}
					// The offset advances for every structure, traced or not, so rows keep the
					// order of structureNames across all three orientations.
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
			
	class ContourClipBoarder implements ActionListener {

		public void actionPerformed( ActionEvent event ) {
			
			// Output is tab separated with platform line endings: a header row, then one line per
			// model row. It copies whichever analyzer built dataModel last.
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
				
						 	// A structure without a UCF file is reported rather than written.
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
					
							// Names containing "unexportable", such as the starting temp names,
							// are skipped.
							if (mFileName.indexOf("unexportable") == -1) {		
					
								// Only relative names are looked up again, since they resolve
								// against the new user.dir.
								if (
							!(new File(mFileName).isAbsolute())
									   ) {
						
									int clobber = 2;
									structureComboBox.setClobber(clobber);
									ucfFiles[o][s] = structureComboBox.getExportableUcfFile(mFileName);
								
									// The entry stays null, and ContourSaver then reports that
									// structure as not exported.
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
	
		public void itemStateChanged( ItemEvent event ) {
		    
		    CheckboxMenuItem checkbox = (CheckboxMenuItem)event.getSource();
		    if (checkbox.getState()) {
		    	// Annotations belong to a plane, so with no tracker the checkbox goes back to
		    	// unchecked.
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
		    			// Blank padding is set before pack() so the frame is sized for three lines
		    			// of text. When there is no annotation it is cleared again after the frame
		    			// is shown.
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
		    	// annotationsOut runs before the frame is hidden, while the text area still holds
		    	// the edited text.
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
		    
		    // The origin display only redraws while the tracing state is 2.
		    if (tracingState.getState() == 2) {
		    	repaint();
		    }
		}	
	}

	class Restricter implements ItemListener {
	
		public void itemStateChanged( ItemEvent event ) {
		    
		    CheckboxMenuItem checkbox = (CheckboxMenuItem)event.getSource();
		    
		    restrictDisplay = checkbox.getState();
		    
		    // Polygons are rebuilt before the repaint because restrictDisplay changes which ones
		    // are produced.
		    instantiatePolygons();
			repaint();
		}	
	}

	static class Magnifier extends java.awt.event.FocusAdapter implements  java.awt.event.ActionListener {

		private final MultiTracer owner;

		Magnifier(MultiTracer arg) {
			owner = arg;
		}
	
		public void actionPerformed( java.awt.event.ActionEvent event )	{
			verify((javax.swing.JTextField)event.getSource());
		}
	
		/**
		 * Leaving the field throws away any value not yet applied and shows the scale in effect.
		 */
		public void focusLost( java.awt.event.FocusEvent event ) {
			if (owner.tracker==null)
				return;
			javax.swing.JTextField magnification = (javax.swing.JTextField)event.getSource();
			magnification.setText(Double.toString(owner.tracker.scale_xy));
		}

		public void focusGained( java.awt.event.FocusEvent event ) {
		}
	
		private void verify(javax.swing.JTextField magnification) {
		
			if (!owner.ofileisloaded[0])
				return;
				
			String mags = magnification.getText(); 
			
			if (!mags.equals("")) {
				
				try {
				
					double newScaleXY = Double.parseDouble( mags );
				
					if (owner.tracker.scale_xy != newScaleXY) {
					
						// Magnification is capped at 8.0; zero or below is ignored, as is text
						// that fails to parse.
						if (newScaleXY > 8.0) {
							newScaleXY = 8.0;						
						}
					
						if (newScaleXY > 0) {

							// Volume 0 is taken out before the magnification changes, and every
							// loaded volume is put back afterwards with in(0).
							owner.ovolume[0].out();
				
							if (owner.tracker.changeMagnification(newScaleXY)) {
								
								owner.scrollPane.setImageSize();
								owner.updatepixelsizes();
								
								// Displayed polygons are rebuilt from permregion at the new scale,
								// offset by the left and top insets.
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
			// The field always ends up showing the scale actually in effect, whether or not the
			// input was used.
			magnification.setText(Double.toString(owner.tracker.scale_xy));
		}
	}

	class WandSliderListener implements ChangeListener {
		
		public void stateChanged( ChangeEvent changeEvent ) {
			wandFrame.respondToChange();
		}

	}
}
