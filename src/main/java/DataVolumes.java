/*
 * Loads one or more 3D image volumes, whose headers must match the first one, into per-plane 8-bit
 * or 16-bit arrays and serves the planes shown by up to three PositionTracker views. The
 * constructor reads each file through Header2 with raw or gzipped .img data, through MincWrapper
 * for .mnc/.minc names, or through ImageJ (directly or via a reflectively called importer class),
 * and derives the display scale from the largest sample. in() and contrast() copy a view's current
 * plane into the short array of that view's InterpolatedImage, blending all volumes by their
 * contrast weights when there are several. out(), outsub(), inedited() and the clear methods move
 * editing results between view 0 and volume 0; the wand methods grow and outline a region of view
 * 0 within a trained value range; the save methods write the data, the blended data or the
 * rendered view to disk. setTracker(0, ...) must precede the methods that work on view 0, since
 * they read tracker[0] and planeData[0] without a null check.
 */
import com.sun.media.jai.codec.TIFFEncodeParam;
import com.sun.media.jai.codecimpl.TIFFImageEncoder;

import ij.ImagePlus;
import ij.ImageStack;
import ij.measure.Calibration;
import ij.process.ImageConverter;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import javax.swing.ProgressMonitorInputStream;

/**
 * Instances are tied to one MultiTracer: the constructor adds a ScalingPanel tab to its
 * scalingPane, and clean() removes that tab together with the contrast and graph frames.
 */
public class DataVolumes {	
	
	/**
	 * This is resolved when the class is first initialised. If RawImporter cannot be loaded,
	 * NoClassDefFoundError is thrown and DataVolumes itself fails to initialise.
	 * setImportClass can replace it later.
	 */
	private static Class myImportClass = RawImporter.class;
	
	/**
	 * Display gain applied after contrast_offset is subtracted; the constructor sets it so the
	 * largest sample maps to 65535, and it is handed to each InterpolatedImage and used by the
	 * scaled* methods and SaveFileWithContrasts.
	 */
	double scale=1.0;
	/**
	 * Subtracted from a sample before scale is applied, in the scaled* methods and in
	 * SaveFileWithContrasts; each InterpolatedImage receives it when built.
	 */
	int contrast_offset=0;

	/**
	 * One header per input file, in the order of files; the constructor rejects any file whose
	 * header does not match myheader[0], and most later code reads bits, dimensions and byte order
	 * from index 0 only.
	 */
	Header2[] myheader;

// The volume data from the minc or analyze file
// The first index is the volume number when
// showing several 3D volumes at once.
	private byte volume[][][];
	/**
	 * Same [file][plane][row * x_dim + column] layout as volume, filled for 16-bit data and for
	 * every MINC file.
	 */
	private short volume16[][][];
	
	/**
	 * Blend weight per volume, starting at 1/N each; the same array object goes to ContrastFrame
	 * and GraphFrame, and a weight of positive infinity drops that volume from contrast() and
	 * SaveFileWithContrasts. A length above 1 is the test the editing methods use to detect
	 * several volumes.
	 */
	private double [] contrasts;
	
	/**
	 * Unsigned sample of each volume at the voxel last passed to showGraph; the same array object
	 * is given to GraphFrame for plotting.
	 */
	private int [] values;

	/**
	 * Display image of each of the three views, built by NewInterpolatedImage and set to null by
	 * releaseImages; null means the view has no image yet.
	 */
	final InterpolatedImage im[] = new InterpolatedImage[3];
	
	// The image is transferred into this form
	// for use when the tracer is in use.
	private final short planeData[][][] = new short[3][][];                            
	// The work array
	private boolean[] include;

	/**
	 * Data width and height each view's image was built for, -1 until built; in() and contrast()
	 * rebuild the image when the tracker's dimensions differ from these.
	 */
	private short x_dim[] = { -1, -1, -1 };
	private short y_dim[] = { -1, -1, -1 };

	/**
	 * Largest sample over all files, read as unsigned (0 to 255 for bytes, 0 to 65535 for shorts,
	 * with signed 16-bit files clamped at 0 first) and kept in raw units; getMax() converts 8-bit
	 * values to 16-bit units.
	 */
	private int max = 0;

	ContrastFrame contrastFrame;

	GraphFrame graphFrame;

	ScalingPanel scalingPanel;

	/**
	 * View state per display; index 0 is the view that the wand, graph, edit, clear and save
	 * methods use, while in(which) serves any of the three.
	 */
	private final PositionTracker tracker[] = { null, null, null };

	/**
	 * Used as the scaling tab's title, the contrast window's title and the prefix of the graph
	 * label.
	 */
	String label;

	/**
	 * Last file chosen in saveAsTIFF, used as the chooser's starting point on the next save.
	 */
	private File latestSavedTIFFFile = null;

	MultiTracer multiTracer;

	// This is for the 'wand' style selections

	private int wand_max = Integer.MIN_VALUE;
	/**
	 * The initial range has min above max, so it accepts no value until trainWand or setWand
	 * widens it.
	 */
	private int wand_min = Integer.MAX_VALUE;
	
	/**
	 * Reads every file in order and, at the first file that cannot be opened, read, converted or
	 * matched against the first header, calls clean() and throws an IOException. imagejImport
	 * selects the ImageJ path; within it useProxy selects the reflective importer instead of
	 * ImagePlus's own opener.
	 */
	DataVolumes (String files[], Component frame, MultiTracer multiTracer,
		String label, boolean imagejImport, boolean useProxy) throws IOException {
		this.multiTracer = multiTracer;
		this.label = label;		
		
		myheader = new Header2[files.length];
		// The first index is the volume number when multiple
		// volumes measuring contrast are in use...
		volume = new byte[files.length][][];
		volume16 = new short[files.length][][];
		// This length should be the number of files, not the number of files + 1
		contrasts = new double[files.length];
		values = new int[files.length];

		// Equal weights that sum to 1, so four files get 0.25 each and a blend of equal samples
		// reproduces that sample.
		for (int f = 0; f < files.length; ++f)
			contrasts[f] = 1.0 / (double) files.length;

		// The contrast and graph windows exist only with several volumes; showGraph and clean()
		// check them for null.
		if (files.length > 1) {
			graphFrame = new GraphFrame(contrasts, values);
			contrastFrame = new ContrastFrame(contrasts, multiTracer, files);
			contrastFrame.setTitle(label);
			contrastFrame.setGraphFrame(graphFrame);
			graphFrame.setContrastFrame(contrastFrame);
		}

		for (int f = 0; f < files.length; ++f) {
			
			if(!imagejImport) {
				boolean do_minc = false;
				// Only the name's extension picks the MINC reader; any other name is passed to
				// Header2 and its samples are read from name.img or, failing that, name.img.gz.
				if (files[f].endsWith(".mnc")||files[f].endsWith(".minc"))
					do_minc = true;
	
				MincWrapper wrapper = null;
	
				if (do_minc) {
					wrapper = new MincWrapper(files[f], multiTracer);
				}
	
				if (do_minc)
					myheader[f] = wrapper.getHeader();
				else
					myheader[f] = new Header2(files[f]);
	
	
				// For f = 0 this compares the first header with itself; from then on every file
				// must match it.
				if (!myheader[0].matches(myheader[f])) {
					clean();
				
					String errorMessage =
						"The header of "
						+ files[f]
						+ " did not match that of "
						+ files[0];
					throw new IOException(errorMessage);
				}
	
				if (do_minc) {
					volume16[f] = wrapper.getVolume();
	
					// MINC samples are counted as unsigned, so a stored -1 counts as 65535 toward
					// max.
					for ( int z  = 0; z < myheader[f].z_dim; ++z )
						for ( int i  = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i ) {
							int val = volume16[f][z][i];
							if ( val < 0 )
								val += 65536;
							if ( val > max )
								max = val;
						}
	
					wrapper = null;
				} else {
					InputStream is;
	
					// The buffer holds one plane, x_dim * y_dim * bits / 8 bytes, so 256 by 256
					// 16-bit planes give 131072. The progress monitor wraps the file stream
					// itself, so in the gzip case it tracks compressed bytes.
					try {
						is = new BufferedInputStream(new ProgressMonitorInputStream(frame,
							"Reading " + files[f],
							new FileInputStream(new StringBuffer(files[f]).
									append(".img").toString())),
							(myheader[f].x_dim*
							 myheader[f].y_dim*
							 myheader[f].bits/8));
					} catch (FileNotFoundException e) {
						// Fall back to the gzipped image file
						try {
						is = new BufferedInputStream(
							new GZIPInputStream(
								new ProgressMonitorInputStream(frame,
									"Reading " + files[f],
									new FileInputStream(new StringBuffer(files[f]).
											append(".img.gz").toString())),
								(myheader[f].x_dim*
								 myheader[f].y_dim*
								 myheader[f].bits/8)
								));
						} catch (IOException gze) {
							clean();
							throw gze;
						}
					}
	
					switch (myheader[f].bits) { 
						case 8:
							// Each plane is a flat row-major array: sample (x, y) of plane z sits
							// at volume[f][z][y * x_dim + x].
							volume[f] = new byte[myheader[f].z_dim][myheader[f].x_dim * myheader[f].y_dim];
	
							for (int z = 0; z < myheader[f].z_dim; ++z) {
								// Give the others a chance to run as well.
								Thread.yield();
								
								// A plane that cannot be read in full ends the load with an
								// IOException.
								try {
									new DataInputStream(is).readFully(volume[f][z],0,myheader[f].x_dim*myheader[f].y_dim);
								} catch (Throwable t) {
									is.close();
									clean();
									throw new IOException("Plane " + z + " of " + files[f] + " could not be read");
								}
								
								// Java bytes are signed, so a stored -56 is sample 200 and is
								// counted as 200 toward max.
								for (int i = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i) {
									int val = volume[f][z][i];
									if (val < 0)
										val += 256;
									if (val > max)
										max = val;
								}
							}
							
							is.close();
							break;
						case 16:
							DataInputStream dis = new DataInputStream(is);
							volume16[f] = new short[myheader[f].z_dim][myheader[f].x_dim * myheader[f].y_dim];
	
							for (int z = 0; z < myheader[f].z_dim; ++z) {
								// Give the others a chance to run as well.
								Thread.yield();
								
								try {
									// The header decides the byte order; little-endian samples go
									// through Header2.readLEShort one at a time.
									if (myheader[f].isBigEndian) {
										for (int i = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i)
											volume16[f][z][i] = dis.readShort();
									} else {
										for (int i = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i)
											volume16[f][z][i] = Header2.readLEShort(dis);
									}
								} catch (Throwable t) {
									dis.close();
									clean();
									throw new IOException("Plane " + z + " of " + files[f] + " could not be read");
								}
								
								// A glmax below 32768 means signed samples: negatives are set to 0
								// in the array and cannot raise max. Otherwise the shorts hold
								// unsigned values, so a stored -25536 counts as 40000.
								if (myheader[f].glmax < 32768) {
									// Assume that we're dealing with signed shorts
									// in this case...
								
									for (int i = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i)
										if (volume16[f][z][i] < 0)
											volume16[f][z][i] = 0;
										else if (volume16[f][z][i] > max)
											max = volume16[f][z][i];
								} else {
									// Assume that we're really using unsigned
									// shorts.
								
									for (int i = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i) {
										int val = volume16[f][z][i];
										if (val < 0)
											val += 65536;
										if (val > max)
											max = val;
									}
								}
							}
							
							dis.close();
							break;
					}
				}

			} else {

				ImagePlus imagePlus = null;

				if (useProxy) {
					// Reflective equivalent of constructing the importer class with
					// the file name and calling its ImagePlus-returning method

					Constructor myImportConstructor;
					Object myImporter;
					Class[] paramTypes = { String.class };
					try {
						myImportConstructor = myImportClass.getConstructor( paramTypes );
						myImporter = myImportConstructor.newInstance( files[f] );
						Method imagePlusMethod = null;
						Method[] methods = myImportClass.getMethods();
						// Only the first method in the getMethods() array with an ImagePlus return
						// type is considered; the loop stops there whether or not it takes
						// arguments, and if it takes any the load fails just below.
						for ( int i = 0; i < methods.length; ++i ) {
							if ( !ImagePlus.class.isAssignableFrom( methods[i].getReturnType() ) ) 
								continue;
							if ( methods[i].getParameterTypes().length == 0 ) {
								imagePlusMethod = methods[i];
							}		
							break;
						}
						if ( imagePlusMethod == null ) {
							clean();
							throw new IOException( "Failed to use plugin class correctly:\nCould not find ImagePlus method" );
						}
						// Called with no arguments; a null result is rejected below like a failed
						// ImagePlus open.
						imagePlus = (ImagePlus)imagePlusMethod.invoke( myImporter, (Object[])null );
					} catch (NoSuchMethodException e) {
						clean();
						throw new IOException( "Failed to use plugin class correctly:\nNoSuchMethodException" );
					} catch (InstantiationException e) {
						clean();
						throw new IOException( "Failed to use plugin class correctly:\nInstantiationException" );
					} catch (IllegalAccessException e) {
						clean();
						throw new IOException( "Failed to use plugin class correctly:\nIllegalAccessException" );
					} catch (InvocationTargetException e) {
						clean();
						throw new IOException( "Failed to use plugin class correctly:\nInvocationTargetException" );
					}

				} else {		

					try {
						imagePlus = new ImagePlus( files[f] );
					} catch (Exception e) {
						clean();
						
						String errorMessage =
							"The file or URL "
							+ files[f]
							+ " was not imported successfully";
						throw new IOException(errorMessage);
					}

				}

				if (imagePlus == null) {
					clean();
					
					String errorMessage =
						"The file or URL "
						+ files[f]
						+ " was not imported successfully";
					throw new IOException(errorMessage);
				}
				
				ImageStack imageStack;
				
				try {
				    imageStack = imagePlus.getStack();
				} catch (NullPointerException e) {
				    clean();
				    String errorMessage =
				    "The file or URL "
				    + files[f]
                    + "\ncould not be converted to an ImageJ stack for importing";
				    throw new IOException(errorMessage);
				}

				int type = imagePlus.getType();
				
				// Anything other than 8 or 16 bit grayscale is converted to 16 bit grayscale
				
				if (type != ImagePlus.GRAY8
				&& type != ImagePlus.GRAY16) {
					// Types other than 8 and 16-bit grey are converted in place to 16-bit grey;
					// setDoScaling is a static ImageJ setting, so it stays on for any later
					// ImageConverter use.
					ImageConverter converter = new ImageConverter(imagePlus);
					ImageConverter.setDoScaling(true);
					
					try {
					converter.convertToGray16();
					} catch (IllegalArgumentException iae) {
					    clean();
					    throw new IOException("Could not convert image to grayscale");
					}
					
					type = imagePlus.getType();
					
					// Conversion left another type; the type number goes to standard output before
					// the load fails.
					if (type != ImagePlus.GRAY16) {
						System.out.println( "The file " + files[f] + " was of type " + type );
						clean();
						
						String errorMessage =
							"The file or URL "
							+ files[f]
							+ " was not an 8 or 16 bit file";
						throw new IOException(errorMessage);
					}
	    
				}
	    
				// NB. that for ImageJ x should be horizontal dimension
				
				short sizeX = (short) imageStack.getWidth();
				short sizeY = (short) imageStack.getHeight();
				short sizeZ = (short) imageStack.getSize();
				
				// Width, height and depth are narrowed to short, so a dimension of 40000 becomes
				// -25536 and is rejected here, as is an empty stack.
				if ((sizeX <= 0) || (sizeY <= 0) || (sizeZ <= 0)) {
					clean();
					
				    String errorMessage = 
				    "The file or URL "
				    + files[f]
                    + " had dimensions that were negative or zero";
				    throw new IOException(errorMessage); 
				}

				Calibration imageCalibration = imagePlus.getCalibration();
				// Voxel sizes come from the image's ImageJ calibration and must all be positive
				// before a header is built from them.
				float sizeXmm = (float)imageCalibration.pixelWidth;
				float sizeYmm = (float)imageCalibration.pixelHeight;
				float sizeZmm = (float)imageCalibration.pixelDepth;
				
				if ((sizeXmm <= 0) || (sizeYmm <= 0) || (sizeZmm <= 0)) {
				    clean();
				    
				    String errorMessage = 
				    "The file or URL "
				    + files[f]
                    + " had voxel sizes that were negative or zero";
				    throw new IOException(errorMessage); 
				}
	    
				// bits follow the ImageJ type after any conversion, so every image that is not
				// 8-bit grey is stored as 16 bits.
				if (type == ImagePlus.GRAY8)
					myheader[f] = new Header2((short)8, sizeX, sizeY, sizeZ, sizeXmm, sizeYmm, sizeZmm);
				else
					myheader[f] = new Header2((short)16, sizeX, sizeY, sizeZ, sizeXmm, sizeYmm, sizeZmm);
	    
				if (!myheader[0].matches(myheader[f])) {
			    clean();
			    
			    String errorMessage =
				"The header of "
				+ files[f]
				+ " did not match that of "
				+ files[0];
          		throw new IOException(errorMessage);
        
			    }
			    
			    // Taken from imagePlus again, after any conversion above, rather than from the
			    // imageStack obtained before it.
			    Object imageArray[] = imagePlus.getStack().getImageArray();
			    
			    switch (myheader[f].bits) { 
			    case 8:
			        volume[f] = new byte[sizeZ][];
			        
			        for (int z = 0; z < sizeZ; ++z) {
			        	try {
			        		// Each slice's pixel array becomes this file's plane; a slice that is
			        		// not byte[] raises ClassCastException, which is reported as an
			        		// IOException.
			        		volume[f][z] = (byte[])imageArray[z];
			        	} catch (ClassCastException castException)
			        	{
			        		clean();
			        		
						    String errorMessage =
						    "File " + files[f] + " could not be converted to a representable type"; 
							throw new IOException(errorMessage); 
			        	}
			            
			            // Same unsigned max tracking as the native reader.
			            for (int i = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i) {
			            	int val = volume[f][z][i];
			                if (val < 0) {val += 256;}
			                if (val > max) {max = val;}
			            }
			        }
			        
			        break;
			    case 16:
			        volume16[f] = new short[sizeZ][];
			        
			        for (int z = 0; z < sizeZ; ++z) {
			        	try {
			        		volume16[f][z] = (short[])imageArray[z];
			        	} catch (ClassCastException castException)
			        	{
			        		clean();
			        		
						    String errorMessage =
						    "File " + files[f] + " could not be converted to a representable type"; 
							throw new IOException(errorMessage); 
			        	}
			            
			            for (int i = 0; i < myheader[f].x_dim * myheader[f].y_dim; ++i) {
			            	int val = volume16[f][z][i];
			                if (val < 0) {val += 65536;}
			                if (val > max) {max = val;}
			            }
			        }

			        break;
			    }
			    
			}
		}

		// Maps the largest sample to 65535: an 8-bit max of 200 gives getMax() 51200 and scale
		// about 1.28, a 16-bit max of 4095 gives about 16.0. A volume that is zero everywhere
		// makes the divisor 0 and the scale infinite.
		scale = 65535.0 / (double) getMax();

		// The panel is created only after every file has loaded, so a load failure never leaves a
		// tab behind.
		scalingPanel = new ScalingPanel(this, this.multiTracer);

		// The new panel is added under this volume's label and selected, and the main window is
		// brought to the front. Volumes of the command line load on threads of their own, so one
		// adds its tab at a time.
		synchronized (multiTracer.scalingPane) {
			multiTracer.scalingPane.add(label, scalingPanel);
			multiTracer.scalingPane.setSelectedIndex(multiTracer.scalingPane.indexOfComponent(scalingPanel));
		}
		multiTracer.toFront();

	}

	/**
	 * Replaces the importer for every later load with useProxy; the class needs a public
	 * constructor taking a String and a public no-argument method returning ImagePlus.
	 */
	public static void setImportClass( final Class class_ ) { myImportClass = class_; }

	public static Class getImportClass() { return myImportClass; }

	/**
	 * Stores the tracker and then builds its image and plane array, which makes the view ready for
	 * in().
	 */
	public void setTracker(int which, PositionTracker tracker) {
		this.tracker[which] = tracker;

		// The image and data array
		NewInterpolatedImage(which);
	}

	public void unsetTracker(int which) {
		// Don't recreate the image data until necessary,
		// and free up space...
		this.tracker[which] = null;
		releaseImages(which);
	}

	/**
	 * Undoes the constructor's GUI work: disposes the frames, removes the scaling tab and detaches
	 * from the master scaling panel. Each constructor failure calls it before throwing, at a point
	 * where the frames may exist but the panel does not yet.
	 */
	public void clean() {

		if (graphFrame != null) {
			graphFrame.dispose();
			graphFrame = null;
		}

		if (contrastFrame != null) {
			contrastFrame.dispose();
			contrastFrame = null;
		}
		
		if (scalingPanel != null)
			multiTracer.scalingPane.remove(scalingPanel);
		
		if (multiTracer.masterScalingPanel != null)
			multiTracer.masterScalingPanel.removeDataVolume(this);
	}

	/**
	 * Maps a point of view 0, given as plane, row and column along that view's own axes, back to
	 * volume coordinates and plots every volume's value there. Does nothing with a single volume
	 * or for a point outside view 0.
	 */
	public void showGraph(short plane, short row, short column) {

		if (graphFrame == null)
			return;

		if (plane >= this.tracker[0].z_dim || plane < 0)  return;
		if (row >= this.tracker[0].y_dim || row < 0)  return;
		if (column >= this.tracker[0].x_dim || column < 0)  return;

		short pl, r, co;
		switch (myheader[0].bits) {
			case 8:

				// Don't choose a new image data to do this - for
				// the moment at least.

				switch (this.tracker[0].orientation) {
					// Orientations 0 and 1 cut through one volume plane, 2 and 3 through one
					// volume row, 4 and 5 through one volume column; the odd one of each pair
					// swaps the view's two in-plane axes. Orientation 2 at view plane 5, row 10,
					// column 3 reads volume plane 10, row 5, column 3.
					case 0:  pl = plane; r = row; co = column; break;
					case 1:  pl = plane; r = column; co = row; break;
					case 2:  pl = row; r = plane; co = column; break;
					case 3:  pl = column; r = plane; co = row; break;
					case 4:  pl = row; r = column; co = plane; break;
					case 5:  pl = column; r = row; co = plane; break;
					default:
						pl = plane; r = row; co = column; break;
				}

				// The label lists volume coordinates in x, y, z order: column, row, plane.
				graphFrame.setLabel( label + ": (" + co + ", " + r + ", " + pl + ")" );

				int tempval;
				for ( int i = 0; i < volume.length; ++i ) {
					// Read as unsigned, so a byte stored as -56 is graphed as 200.
					tempval = volume[i][pl][r * myheader[i].x_dim + co];
					values[i] = tempval < 0 ? tempval + 256 : tempval;
				} 
				graphFrame.regraph();
				break;

			case 16:

				// Don't choose a new image data to do this - for
				// the moment at least.

				switch (this.tracker[0].orientation) {
					case 0:  pl = plane; r = row; co = column; break;
					case 1:  pl = plane; r = column; co = row; break;
					case 2:  pl = row; r = plane; co = column; break;
					case 3:  pl = column; r = plane; co = row; break;
					case 4:  pl = row; r = column; co = plane; break;
					case 5:  pl = column; r = row; co = plane; break;
					default:
						pl = plane; r = row; co = column; break;
				}

				graphFrame.setLabel( label + ": (" + co + ", " + r + ", " + pl + ")" );

				for ( int i = 0; i < volume16.length; ++i ) {
					tempval = volume16[i][pl][r * myheader[i].x_dim + co];
					values[i] = tempval < 0 ? tempval + 65536 : tempval;
				} 
				graphFrame.regraph();
				

				break;
		}
	}

	// Clears the wand range before a new training phase
	public void resetWand() {
		wand_max = Integer.MIN_VALUE;
		wand_min = Integer.MAX_VALUE;
	}

	/**
	 * Sets the range directly, in the unsigned 16-bit units of planeData (256 per level for 8-bit
	 * data).
	 */
	public void setWand(int min, int max) {
		wand_min = min;
		wand_max = max;
	}
	
	public int getWandMin() {
		return wand_min;
	}
	
	public int getWandMax() {
		return wand_max;
	}

	/**
	 * Widens the wand range to cover the displayed value at row r, column c of view 0; points
	 * outside the view are ignored. planeData holds 16-bit units, so for 8-bit data a sample of
	 * 200 enters the range as 51200.
	 */
	public void trainWand(short r, short c) {
		if (r >= this.tracker[0].y_dim || r < 0)  return;
		if (c >= this.tracker[0].x_dim || c  < 0)  return;

		int val = planeData[0][r][c];
		if (val < 0)
			val += 65536;

		if (val > wand_max)
			wand_max = val;
		if (val < wand_min)
			wand_min = val;
	}
	
	/**
	 *  Find pixel value.
	 */
	public int getValueAt(short r, short c)
	{
		int val = 0;
		
		// Points outside view 0 give 0.
		if (r >= this.tracker[0].y_dim || r < 0)  return val;
		if (c >= this.tracker[0].x_dim || c  < 0)  return val;
        
		short pn = tracker[0].getPlaneNumber();
		// Returns the stored value of volume 0 under the point in view 0's current plane without
		// unsigned conversion, so 8-bit samples above 127 and 16-bit samples above 32767 come back
		// negative.
		switch ( myheader[0].bits ) {
			case 8:
				switch(this.tracker[0].orientation) {
					case 0: 
						val = volume[0][pn][r * myheader[0].x_dim + c]; 				
						break;
					case 1: 
						val = volume[0][pn][c * myheader[0].x_dim + r]; 
						break;
					case 2: 
						val = volume[0][r][pn * myheader[0].x_dim + c]; 
						break;
					case 3: 
						val = volume[0][c][pn * myheader[0].x_dim + r]; 
						break;
					case 4: 
						val = volume[0][r][c * myheader[0].x_dim + pn]; 
						break;
					case 5: 
						val = volume[0][c][r * myheader[0].x_dim + pn]; 
						break;
					default: 
						val = volume[0][pn][r * myheader[0].x_dim + c]; 				
						break;
				}
				break;
			case 16:
				switch(this.tracker[0].orientation) {
					case 0: 
						val = volume16[0][pn][r * myheader[0].x_dim + c]; 				
						break;
					case 1: 
						val = volume16[0][pn][c * myheader[0].x_dim + r]; 
						break;
					case 2: 
						val = volume16[0][r][pn * myheader[0].x_dim + c]; 
						break;
					case 3: 
						val = volume16[0][c][pn * myheader[0].x_dim + r]; 
						break;
					case 4: 
						val = volume16[0][r][c * myheader[0].x_dim + pn]; 
						break;
					case 5: 
						val = volume16[0][c][r * myheader[0].x_dim + pn]; 
						break;
					default: 
						val = volume16[0][pn][r * myheader[0].x_dim + c]; 				
						break;
				}
			    
				break;
		}
		return val;
	}
	
	
	/**
	 *  Access image data to make automatic outline.
	 * 
	 *  Grows a 4-connected region of pixels within the wand range from the
	 *  given point in the current plane and returns its outline, or null if
	 *  the point is outside the image or the wand range.
	 */
	public PermanentPolygon getPermanentPolygonAt( short r, short c, int group_id )
	{
		if (r >= this.tracker[0].y_dim || r < 0)  return null;
		if (c >= this.tracker[0].x_dim || c  < 0)  return null;

		// The region is grown on planeData of view 0, so the wand range is compared in 16-bit
		// display units rather than raw 8-bit levels.
		final short pn = tracker[0].getPlaneNumber();
		final LabelledPolygon polygon = new LabelledPolygon( group_id );
		int val = 0;
		int tempval;
        
		switch (myheader[0].bits) {
            
			case 8:
				
				switch(this.tracker[0].orientation) {
					case 0: 
						val = volume[0][pn][r * myheader[0].x_dim + c]; 				
						break;
					case 1: 
						val = volume[0][pn][c * myheader[0].x_dim + r]; 
						break;
					case 2: 
						val = volume[0][r][pn * myheader[0].x_dim + c]; 
						break;
					case 3: 
						val = volume[0][c][pn * myheader[0].x_dim + r]; 
						break;
					case 4: 
						val = volume[0][r][c * myheader[0].x_dim + pn]; 
						break;
					case 5: 
						val = volume[0][c][r * myheader[0].x_dim + pn]; 
						break;
					default: 
						val = volume[0][pn][r * myheader[0].x_dim + c]; 				
						break;
				}
			    
				// Fill in include[]

				for (int row2 = 0; row2 < y_dim[0]; ++row2)
					for (int col = 0; col < x_dim[0]; ++col)
						include[row2 * x_dim[0] + col] = false;

				// The clicked pixel seeds the region; if it lies outside the wand range nothing is
				// grown. After resetWand with no training the range is empty, so every click
				// returns null.
				tempval = planeData[0][r][c];
				if (tempval < 0)
					tempval += 65536;

				if (tempval <= wand_max && tempval >= wand_min)
					include[r * x_dim[0] + c] = true;
				else
					return null;

				int ctr = 0;

				boolean change = true;
				// Repeats full raster sweeps, adding any pixel in range that touches an included
				// pixel above, below, left or right, until a sweep adds nothing. Pixels added
				// early in a sweep are examined later in the same sweep, so one sweep can add a
				// long run.
				while (change) {

					change = false;
					// Keep on including new pixels until they're all done

					for (int row2 = 0; row2 < y_dim[0]; ++row2)
						for (int col = 0; col < x_dim[0]; ++col) {
							if (include[row2 * x_dim[0] + col]) {

								// Find the neighbours
								int leftDx = -1;
								int rightDx = +1;
								int upDy = -1;
								int downDy = +1;

								// Offsets are pulled to 0 at the plane's edges so the neighbour
								// indices stay inside include.
								if (col+leftDx < 0)	 leftDx += 1;
								if (col+rightDx == x_dim[0]) rightDx -= 1;
								if ((row2+upDy) < 0)	 upDy += 1;
								if ((row2+downDy) == y_dim[0]) downDy -= 1;

								for ( int drow = upDy; drow <= downDy; ++drow) {
									for ( int dcol = leftDx; dcol <= rightDx; ++dcol) {
										// Only the four edge neighbours qualify: diagonals have
										// both offsets nonzero, and the pixel itself has both
										// zero.
										if ((dcol != 0 || drow != 0) &&
												(dcol == 0 || drow == 0) &&
													!include[(row2+drow) * x_dim[0] + (col+dcol)]) {
											// Now see if the new pixel should be included
											// as well...
											tempval = planeData[0][(row2+drow)][(col+dcol)];
											if (tempval < 0)
												tempval += 65536;

											if (tempval <= wand_max && tempval >= wand_min ) {
												include[(row2+drow) * x_dim[0] + (col+dcol)] = true;
												change = true;
												++ctr;
											}
										}
									}
								}
							}
						}
				}

				// Use what we've got to make an outline

				// Find the first point...

				boolean found = false;
				int x = 0;
				int y = 0;
				// The top-most, then left-most, included pixel starts the outline; nothing above
				// it is included, so it lies on the boundary.
				for (int row2 = 0; row2 < y_dim[0]; ++row2) {
					for (x = 0; x < x_dim[0]; ++x)
						if (include[row2 * x_dim[0] + x]) {
							found = true;
							break;
						}
					
					if (found) {
						y = row2;
						break;
					}
				}

				// Remember this for later...
				final int startx = x;
				final int starty = y;

				// Trace the outline

				final int xm[] = {0,+1,0,-1}, ym[]={-1,0,+1,0};
				// Direction to search first after each step
				final int dp[] = {3,0,1,2};

				// xm and ym index directions as 0 up, 1 right, 2 down, 3 left, with y growing
				// downwards. dp turns one step anticlockwise from the last move, so each search
				// tries left of the heading first, then straight on, right and back, and the outer
				// edge is followed clockwise.
				polygon.addPoint( x, y );

				// This variable finds what points on the compass to look in
				int target = 0;

				found = true;

				// Each pass moves to the first included neighbour in search order and records it;
				// the loop ends when no neighbour is included, which leaves a one-pixel region as
				// a single point, or when the next step would re-enter the start.
				while ( found ) {

					// Look in the target position first...
					found = false;

					for (int j = 0; j < 4; ++j) {
						boolean skip = false;
						final int possTarget = (target + j) % 4;
						final int yDest = y + ym[possTarget];

						if (yDest < 0 || yDest >= y_dim[0])
							skip = true;

						if (!skip) {
							final int xDest = x + xm[possTarget];
							if (xDest < 0 || xDest >= x_dim[0])
								skip = true;
							if (!skip) {
								if (include[yDest * x_dim[0] + xDest]) {
									// Stepping into the start ends the trace, except when arriving
									// from the right while the pixel below the start is included;
									// then the trace passes through so the part below is outlined
									// too. For pixels (0,0), (1,0) and (0,1) it goes right, back
									// left through (0,0), down to (0,1), and closes when the next
									// step would go up into the start.
									if (xDest != startx || yDest != starty || (possTarget == 3 &&
										(((y + 1) < y_dim[0]) && 
										 include[(y + 1) * x_dim[0] + startx]))) {
										// Include this point, but only if it isn't double counting
										// the starting point with the end point
										found = true;
										y = yDest;
										x = xDest;
										polygon.addPoint( x, y );
										// This is the preferred direction for the next
										// search...
										target = dp[possTarget];
										break;
									}
									// Back at the starting point: the outline is closed
									break;
								}
							}
						}
					}
				}

				// get the orientation to keep the tracer switched to the correct plane
				final int orientationOfTracerForPoints = this.tracker[0].orientation;
				// Points are view 0 column and row pairs; the polygon is returned with view 0's
				// current plane number and a new PositionTracker built on myheader[0] with view
				// 0's orientation.
				final PositionTracker temptracker = new PositionTracker( myheader[0], 0,
					orientationOfTracerForPoints, false, false, false, 1.0, null );
				// 0 colour, 0 phase
				return new PermanentPolygon( polygon, this.tracker[0].getPlaneNumber(), temptracker, 0, 0 ); 

			// Same region growing and tracing as the 8-bit case; planeData holds 16-bit units for
			// both depths, so the wand test is identical.
			case 16:

				switch(this.tracker[0].orientation) {
					case 0: 
						val = volume16[0][pn][r * myheader[0].x_dim + c]; 				
						break;
					case 1: 
						val = volume16[0][pn][c * myheader[0].x_dim + r]; 
						break;
					case 2: 
						val = volume16[0][r][pn * myheader[0].x_dim + c]; 
						break;
					case 3: 
						val = volume16[0][c][pn * myheader[0].x_dim + r]; 
						break;
					case 4: 
						val = volume16[0][r][c * myheader[0].x_dim + pn]; 
						break;
					case 5: 
						val = volume16[0][c][r * myheader[0].x_dim + pn]; 
						break;
					default: 
						val = volume16[0][pn][r * myheader[0].x_dim + c]; 				
						break;
				}
			    
				// Fill in include[]

				for (int row2 = 0; row2 < y_dim[0]; ++row2)
					for (int col = 0; col < x_dim[0]; ++col)
						include[row2 * x_dim[0] + col] = false;

				tempval = planeData[0][r][c];
				if (tempval < 0)
					tempval += 65536;

				if (tempval <= wand_max && tempval >= wand_min)
					include[r * x_dim[0] + c] = true;
				else
					return null;

				ctr = 0;

				change = true;
				while (change) {

					change = false;
					// Keep on including new pixels until they're all done

					for (int row2 = 0; row2 < y_dim[0]; ++row2)
						for (int col = 0; col < x_dim[0]; ++col) {
							if (include[row2 * x_dim[0] + col]) {

								// Find the neighbours
								int leftDx = -1;
								int rightDx = +1;
								int upDy = -1;
								int downDy = +1;

								if (col+leftDx < 0)	 leftDx += 1;
								if (col+rightDx == x_dim[0]) rightDx -= 1;
								if ((row2+upDy) < 0)	 upDy += 1;
								if ((row2+downDy) == y_dim[0]) downDy -= 1;

								for ( int drow = upDy; drow <= downDy; ++drow) {
									for ( int dcol = leftDx; dcol <= rightDx; ++dcol) {
										if ((dcol != 0 || drow != 0) &&
												(dcol == 0 || drow == 0) &&
													!include[(row2+drow) * x_dim[0] + (col+dcol)]) {
											// Now see if the new pixel should be included
											// as well...
											tempval = planeData[0][(row2+drow)][(col+dcol)];
											if (tempval < 0)
												tempval += 65536;

											if (tempval <= wand_max && tempval >= wand_min ) {
												include[(row2+drow) * x_dim[0] + (col+dcol)] = true;
												change = true;
												++ctr;
											}
										}
									}
								}
							}
						}
				}

				// Use what we've got to make an outline

				// Find the first point...

				found = false;
				x = 0;
				y = 0;
				for (int row2 = 0; row2 < y_dim[0]; ++row2) {
					for (x = 0; x < x_dim[0]; ++x)
						if (include[row2 * x_dim[0] + x]) {
							found = true;
							break;
						}
					
					if (found) {
						y = row2;
						break;
					}
				}

				// Remember this for later...
				final int startx2 = x;
				final int starty2 = y;

				// Trace the outline

				final int xm2[] = {0,+1,0,-1}, ym2[]={-1,0,+1,0};
				// Direction to search first after each step
				final int dp2[] = {3,0,1,2};

				polygon.addPoint( x, y );

				// This variable finds what points on the compass to look in
				target = 0;

				found = true;

				while ( found ) {

					// Look in the target position first...
					found = false;

					for (int j = 0; j < 4; ++j) {
						boolean skip = false;
						final int possTarget = (target + j) % 4;
						final int yDest = y + ym2[possTarget];

						if (yDest < 0 || yDest >= y_dim[0])
							skip = true;

						if (!skip) {
							final int xDest = x + xm2[possTarget];
							if (xDest < 0 || xDest >= x_dim[0])
								skip = true;
							if (!skip) {
								if (include[yDest * x_dim[0] + xDest]) {
									if (xDest != startx2 || yDest != starty2 || (possTarget == 3 &&
										(((y + 1) < y_dim[0]) && 
										 include[(y + 1) * x_dim[0] + startx2]))) {
										// Include this point, but only if it isn't double counting
										// the starting point with the end point
										found = true;
										y = yDest;
										x = xDest;
										polygon.addPoint( x, y );
										// This is the preferred direction for the next
										// search...
										target = dp2[possTarget];
										break;
									}
									// Back at the starting point: the outline is closed
									break;
								}
							}
						}
					}
				}

				// get the orientation to keep the tracer switched to the correct plane
				final int orientationOfTracerForPoints2 = this.tracker[0].orientation;
				final PositionTracker temptracker2 = new PositionTracker( myheader[0], 0,
					orientationOfTracerForPoints2, false, false, false, 1.0, null );
				// 0 colour, 0 phase
				return new PermanentPolygon( polygon, this.tracker[0].getPlaneNumber(), temptracker2, 0, 0 ); 

		}

		// Reached only when the first header's bits are neither 8 nor 16.
		return null;
	}
	
	/**
	 * Refreshes view which from the volume data at its tracker's current plane and regenerates its
	 * display image. Without a tracker it does nothing; with several volumes the blended plane
	 * from contrast() is shown instead.
	 */
	public void in( int which ) {  
		
		if (tracker[which] == null)
			return;
		
		final short pn = tracker[which].getPlaneNumber();
		
		// Plane numbers run along the view's depth axis, so the bound is the tracker's z_dim, not
		// the header's.
		if (tracker[which].z_dim <= pn) {
			System.err.println("DataVolumes().in called with out of bounds plane number");
			return;
		}

		// for the contrasts
		if (contrasts.length > 1) {
			contrast( which, pn );
			return;
		}

		// Rebuilt when the view's data size differs from the size the image was built for.
		if (im[which] == null ||
				x_dim[which] != tracker[which].x_dim ||
				y_dim[which] != tracker[which].y_dim)
			NewInterpolatedImage(which);

		// If the width and height of the screen change, the interpolated
		// image will have to be rebuilt
		if (im[which].getWidth() != tracker[which].getWidth() ||
				im[which].getHeight() != tracker[which].getHeight())
			NewInterpolatedImage(which);
  
		// planeData[which][y][x]
		// stored in height, width order

		switch ( myheader[0].bits ) {
			case 8:
				// 8-bit samples are multiplied by 256 so planeData always holds 16-bit units: byte
				// 200, stored as -56, gives (short)(-14336), which read unsigned is 51200 = 200 *
				// 256.
				for (int r = 0; r < tracker[which].y_dim; ++r) {
					for (int c = 0; c < tracker[which].x_dim; ++c) {
						// Same orientation mapping as showGraph, written inline with the flat
						// index volume[z][row * x_dim + column].
						switch(tracker[which].orientation) {
							case 0: planeData[which][r][c] = (short)(256*volume[0][pn][r * myheader[0].x_dim + c]); 				
							break;
							case 1: planeData[which][r][c] = (short)(256*volume[0][pn][c * myheader[0].x_dim + r]); 
							break;
							case 2: planeData[which][r][c] = (short)(256*volume[0][r][pn * myheader[0].x_dim + c]); 
							break;
							case 3: planeData[which][r][c] = (short)(256*volume[0][c][pn * myheader[0].x_dim + r]); 
							break;
							case 4: planeData[which][r][c] = (short)(256*volume[0][r][c * myheader[0].x_dim + pn]); 
							break;
							case 5: planeData[which][r][c] = (short)(256*volume[0][c][r * myheader[0].x_dim + pn]); 
							break;
						}
					}
				}
				break;
			case 16:
				for (int r = 0; r < tracker[which].y_dim; ++r) {
					for (int c = 0; c < tracker[which].x_dim; ++c) {
						switch(tracker[which].orientation) {
							case 0: planeData[which][r][c] = volume16[0][pn][r * myheader[0].x_dim + c]; 				
							break;
							case 1: planeData[which][r][c] = volume16[0][pn][c * myheader[0].x_dim + r]; 
							break;
							case 2: planeData[which][r][c] = volume16[0][r][pn * myheader[0].x_dim + c]; 
							break;
							case 3: planeData[which][r][c] = volume16[0][c][pn * myheader[0].x_dim + r]; 
							break;
							case 4: planeData[which][r][c] = volume16[0][r][c * myheader[0].x_dim + pn]; 
							break;
							case 5: planeData[which][r][c] = volume16[0][c][r * myheader[0].x_dim + pn]; 
							break;
						}
					}
				}
				break;
		}

		// Regenerated only after the whole plane has been written.
		im[which].generateDisplayImage();
	}

	/**
	 * Fills planeData of view which with the weighted sum of every volume at each view pixel,
	 * using the orientation mapping of in(). A volume with infinite weight is skipped, and a zero
	 * sample in any other volume makes the pixel 0.
	 */
	private void contrast( int which, short pn ) {  

		if (tracker[which] == null)
			return;    

		if (im[which] == null ||
				x_dim[which] != tracker[which].x_dim ||
				y_dim[which] != tracker[which].y_dim)
			NewInterpolatedImage(which);

		// If the width and height of the screen change, the interpolated
		// image will have to be rebuilt
		if (im[which].getWidth() != tracker[which].getWidth() ||
				im[which].getHeight() != tracker[which].getHeight())
			NewInterpolatedImage(which);

		// planeData[which][y][x]
		// stored in height, width order

		switch ( myheader[0].bits ) {
			case 8:

				short r,c;
				int plnext, rnext, cnext;

				for (r = 0; r < tracker[which].y_dim; ++r) {
					for (c = 0; c < tracker[which].x_dim; ++c) {

						switch(tracker[which].orientation) {
							case 0:  plnext = pn; rnext = r; cnext = c; break;
							case 1:  plnext = pn; rnext = c; cnext = r; break;
							case 2:  plnext = r; rnext = pn; cnext = c; break;
							case 3:  plnext = c; rnext = pn; cnext = r; break;
							case 4:  plnext = r; rnext = c; cnext = pn; break;
							case 5:  plnext = c; rnext = r; cnext = pn; break;
							default: plnext = pn; rnext = r; cnext = c; break;
						}

						// Repeated here for speed

						double total = 0;

						for (int i = 0; i < volume.length; ++i) {
							if ( contrasts[i] != Double.POSITIVE_INFINITY ) {

								int value = volume[i][plnext][rnext * myheader[i].x_dim + cnext];

								if (value == 0) {
									// This line allows the blank space on an image
									// to remain completely blank
									total = 0;
									break;
								}
								if (value < 0)
									value += 256;

								// For 8-bit data the weighted sum is taken in the 16-bit units of in(), 256 per level.
								total += (256*value*contrasts[i]);
							}
						}
						// Clamped to 0..65535, then values above 32767 drop by 65536 so the short
						// holds the unsigned value's bit pattern. 8-bit samples 100 and 200 at
						// weights 0.5 each give 12800 + 25600 = 38400, stored as -27136.
						if (total < 0)
							total = 0;
						else
							if (total > 65535)
								total = 65535;
						if  (total > 32767)
							total -= 65536;

						planeData[which][r][c] = (short)total;
					}
				}
				break;

				// end 8 bit

			case 16:
				for (r = 0; r < tracker[which].y_dim; ++r) {
					for (c = 0; c < tracker[which].x_dim; ++c) {
						switch(tracker[which].orientation) {
							case 0:  plnext = pn; rnext = r; cnext = c; break;
							case 1:  plnext = pn; rnext = c; cnext = r; break;
							case 2:  plnext = r; rnext = pn; cnext = c; break;
							case 3:  plnext = c; rnext = pn; cnext = r; break;
							case 4:  plnext = r; rnext = c; cnext = pn; break;
							case 5:  plnext = c; rnext = r; cnext = pn; break;
							default: plnext = pn; rnext = r; cnext = c; break;
						}

						// Repeated here for speed

						double total = 0;

						for (int i = 0; i < volume16.length; ++i) {
							if ( contrasts[i] != Double.POSITIVE_INFINITY ) {

								int value = volume16[i][plnext][rnext * myheader[i].x_dim + cnext];

								if (value == 0) {
									// This line allows the blank space on an image
									// to remain completely blank
									total = 0;
									break;
								}
								if (value < 0)
									value += 65536;

								// 16-bit samples are already in planeData's units, so no factor of
								// 256 is applied.
								total += (value*contrasts[i]);
							}
						}
						if (total < 0)
							total = 0;
						else
							if (total > 65535)
								total = 65535;
						if  (total > 32767)
							total -= 65536;

						planeData[which][r][c] = (short)total;
					}
				}

				break;
		}
		im[which].generateDisplayImage();
	}

	/**
	 * Counts planes along view 0's depth axis, testing volume 0 in that view's orientation, and
	 * returns the highest plane holding any nonzero sample. Plane 0 is never scanned but is the
	 * fallback, so an all-zero volume of 10 planes returns 0.
	 */
	public int getLastDataPlane() {
		switch (myheader[0].bits) {
			case 8:
				for (int z = this.tracker[0].z_dim - 1; z > 0; --z) {
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									if (volume[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 1: 
									if (volume[0][z][c * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 2: 
									if (volume[0][r][z * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 3: 
									if (volume[0][c][z * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 4: 
									if (volume[0][r][c * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								case 5: 
									if (volume[0][c][r * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								default: 
									if (volume[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
							}
						}
					}
				}
				break;
			case 16:
				for (int z = this.tracker[0].z_dim - 1; z > 0; --z) {
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									if (volume16[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 1: 
									if (volume16[0][z][c * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 2: 
									if (volume16[0][r][z * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 3: 
									if (volume16[0][c][z * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 4: 
									if (volume16[0][r][c * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								case 5: 
									if (volume16[0][c][r * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								default: 
									if (volume16[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
							}
						}
					}
				}
				break;
		}

		return 0;
	}
	
	/**
	 * Counterpart of getLastDataPlane: returns the lowest plane with a nonzero sample, scanning up
	 * to the second-to-last plane. The last plane is the fallback, so an all-zero volume of 10
	 * planes returns 9.
	 */
	public int getFirstDataPlane() {
		switch (myheader[0].bits) {
			case 8:
				for (int z = 0; z < (this.tracker[0].z_dim - 1); ++z) {
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									if (volume[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 1: 
									if (volume[0][z][c * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 2: 
									if (volume[0][r][z * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 3: 
									if (volume[0][c][z * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 4: 
									if (volume[0][r][c * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								case 5: 
									if (volume[0][c][r * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								default: 
									if (volume[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
							}
						}
					}
				}
				break;
			case 16:
				for (int z = 0; z < (this.tracker[0].z_dim - 1); ++z) {
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									if (volume16[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 1: 
									if (volume16[0][z][c * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 2: 
									if (volume16[0][r][z * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
								case 3: 
									if (volume16[0][c][z * myheader[0].x_dim + r] != 0) {
										return z;
									}
									break;
								case 4: 
									if (volume16[0][r][c * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								case 5: 
									if (volume16[0][c][r * myheader[0].x_dim + z] != 0) {
										return z;
									}
									break;
								default: 
									if (volume16[0][z][r * myheader[0].x_dim + c] != 0) {
										return z;
									}
									break;
							}
						}
					}
				}
				break;
		}

		return (this.tracker[0].z_dim - 1);
	}
	
	/**
	 * Zeroes volume 0 from view 0's current plane to its last plane, in that view's orientation;
	 * skipped when several volumes are loaded. Only the volume changes: planeData keeps the old
	 * pixels until in() refills it.
	 */
	public void clearToEnd() {
		
		// for the contrasts
		if (contrasts.length > 1) return;
		
		switch (myheader[0].bits) {
			case 8:
			    for (short z = this.tracker[0].getPlaneNumber(); z < this.tracker[0].z_dim; ++z) {
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									volume[0][z][r * myheader[0].x_dim + c] = 0;
									break;
								case 1: 
									volume[0][z][c * myheader[0].x_dim + r] = 0;
									break;
								case 2: 
									volume[0][r][z * myheader[0].x_dim + c] = 0;
									break;
								case 3: 
									volume[0][c][z * myheader[0].x_dim + r] = 0;
									break;
								case 4: 
									volume[0][r][c * myheader[0].x_dim + z] = 0;
									break;
								case 5: 
									volume[0][c][r * myheader[0].x_dim + z] = 0;
									break;
								default: 
									volume[0][z][r * myheader[0].x_dim + c] = 0;
									break;
							}
						}
					}
				}
				break;
			case 16:
			    for (short z = this.tracker[0].getPlaneNumber(); z < this.tracker[0].z_dim; ++z) {
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									volume16[0][z][r * myheader[0].x_dim + c] = 0;
									break;
								case 1: 
									volume16[0][z][c * myheader[0].x_dim + r] = 0;
									break;
								case 2: 
									volume16[0][r][z * myheader[0].x_dim + c] = 0;
									break;
								case 3: 
									volume16[0][c][z * myheader[0].x_dim + r] = 0;
									break;
								case 4: 
									volume16[0][r][c * myheader[0].x_dim + z] = 0;
									break;
								case 5: 
									volume16[0][c][r * myheader[0].x_dim + z] = 0;
									break;
								default: 
									volume16[0][z][r * myheader[0].x_dim + c] = 0;
									break;
							}
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Zeroes planes 0 through the current one inclusive, in view 0's orientation; the z_dim check
	 * stops the loop if the plane number lies beyond the last plane. Skipped with several volumes,
	 * and planeData is left unchanged.
	 */
	public void clearFromStart() {

		// for the contrasts
		if (contrasts.length > 1) return;

		switch (myheader[0].bits) {
			case 8:
			    for (short z = 0; z <= this.tracker[0].getPlaneNumber(); ++z) {
					if (z >= this.tracker[0].z_dim) {break;}
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									volume[0][z][r * myheader[0].x_dim + c] = 0;
									break;
								case 1: 
									volume[0][z][c * myheader[0].x_dim + r] = 0;
									break;
								case 2: 
									volume[0][r][z * myheader[0].x_dim + c] = 0;
									break;
								case 3: 
									volume[0][c][z * myheader[0].x_dim + r] = 0;
									break;
								case 4: 
									volume[0][r][c * myheader[0].x_dim + z] = 0;
									break;
								case 5: 
									volume[0][c][r * myheader[0].x_dim + z] = 0;
									break;
								default: 
									volume[0][z][r * myheader[0].x_dim + c] = 0;
									break;
							}
						}
					}
				}
				break;
			case 16:
			    for (short z = 0; z <= this.tracker[0].getPlaneNumber(); ++z) {
					if (z >= this.tracker[0].z_dim) {break;}
					for (int r = 0; r < this.tracker[0].y_dim; ++r) {
						for (int c = 0; c < this.tracker[0].x_dim; ++c) {
							switch(this.tracker[0].orientation) {
								case 0: 
									volume16[0][z][r * myheader[0].x_dim + c] = 0;
									break;
								case 1: 
									volume16[0][z][c * myheader[0].x_dim + r] = 0;
									break;
								case 2: 
									volume16[0][r][z * myheader[0].x_dim + c] = 0;
									break;
								case 3: 
									volume16[0][c][z * myheader[0].x_dim + r] = 0;
									break;
								case 4: 
									volume16[0][r][c * myheader[0].x_dim + z] = 0;
									break;
								case 5: 
									volume16[0][c][r * myheader[0].x_dim + z] = 0;
									break;
								default: 
									volume16[0][z][r * myheader[0].x_dim + c] = 0;
									break;
							}
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Writes view 0's erasures back to volume 0: each pixel that is 0 in planeData zeroes the
	 * voxel under it. Nonzero pixels are not written back, so only blanking an area in planeData
	 * changes the data; skipped with several volumes.
	 */
	public void out() {
		
		// for the contrasts
		if (contrasts.length > 1)
			return;
		
		final short pn = tracker[0].getPlaneNumber();

		if (tracker[0].z_dim <= pn) {
			System.err.println("DataVolumes().out called with out of bounds plane number");
			return;
		}

		switch (myheader[0].bits) {
			case 8:
				for (int r = 0; r < tracker[0].y_dim; ++r)
					for (int c = 0; c < tracker[0].x_dim; ++c) {
						switch(tracker[0].orientation) {
							case 0: 
								if (planeData[0][r][c] == 0)
									volume[0][pn][r * myheader[0].x_dim + c] = 0;
								break;
							case 1: 
								if (planeData[0][r][c] == 0)
									volume[0][pn][c * myheader[0].x_dim + r] = 0;
								break;
							case 2: 
								if (planeData[0][r][c] == 0)
									volume[0][r][pn * myheader[0].x_dim + c] = 0;
								break;
							case 3: 
								if (planeData[0][r][c] == 0)
									volume[0][c][pn * myheader[0].x_dim + r] = 0;
								break;
							case 4: 
								if (planeData[0][r][c] == 0)
									volume[0][r][c * myheader[0].x_dim + pn] = 0;
								break;
							case 5: 
								if (planeData[0][r][c] == 0)
									volume[0][c][r * myheader[0].x_dim + pn] = 0;
								break;
						}
					}
				break;
			case 16:
				for (int r = 0; r < tracker[0].y_dim; ++r)
					for (int c = 0; c < tracker[0].x_dim; ++c) {
						switch(tracker[0].orientation) {
							case 0: 
								if (planeData[0][r][c] == 0)
									volume16[0][pn][r * myheader[0].x_dim + c] = 0;
								break;
							case 1: 
								if (planeData[0][r][c] == 0)
									volume16[0][pn][c * myheader[0].x_dim + r] = 0;
								break;
							case 2: 
								if (planeData[0][r][c] == 0)
									volume16[0][r][pn * myheader[0].x_dim + c] = 0;
								break;
							case 3: 
								if (planeData[0][r][c] == 0)
									volume16[0][c][pn * myheader[0].x_dim + r] = 0;
								break;
							case 4: 
								if (planeData[0][r][c] == 0)
									volume16[0][r][c * myheader[0].x_dim + pn] = 0;
								break;
							case 5: 
								if (planeData[0][r][c] == 0)
									volume16[0][c][r * myheader[0].x_dim + pn] = 0;
								break;
						}
					}
				break;
		}
	}
	
	/**
	 * For each pixel of view 0 that is nonzero in planeData while its voxel in volume 0 is 0,
	 * copies that voxel from reference's volume 0 at the same index. reference must share this
	 * volume's dimensions and bit depth, since this volume's x_dim and bits are used to index it.
	 */
	public void outsub( DataVolumes reference ) {

		// for the contrasts
		if (contrasts.length > 1)
			return;

		final short pn = tracker[0].getPlaneNumber();

		if (tracker[0].z_dim <= pn) {
			System.err.println("DataVolumes().outsub called with out of bounds plane number");
			return;
		}

		switch (myheader[0].bits) {
			case 8:
				for (int r = 0; r < tracker[0].y_dim; ++r)
					for (int c = 0; c < tracker[0].x_dim; ++c) {
						switch(tracker[0].orientation) {
							case 0: 
								if (planeData[0][r][c] != 0)
									if (volume[0][pn][r * myheader[0].x_dim + c] == 0)
										volume[0][pn][r * myheader[0].x_dim + c] =
										reference.volume[0][pn][r * myheader[0].x_dim + c];
								break;
							case 1: 
								if (planeData[0][r][c] != 0)
									if (volume[0][pn][c * myheader[0].x_dim + r] == 0)
										volume[0][pn][c * myheader[0].x_dim + r] =
										reference.volume[0][pn][c * myheader[0].x_dim + r];
								break;
							case 2: 
								if (planeData[0][r][c] != 0)
									if (volume[0][r][pn * myheader[0].x_dim + c] == 0)
										volume[0][r][pn * myheader[0].x_dim + c] =
										reference.volume[0][r][pn * myheader[0].x_dim + c];
								break;
							case 3: 
								if (planeData[0][r][c] != 0)
									if (volume[0][c][pn * myheader[0].x_dim + r] == 0)
										volume[0][c][pn * myheader[0].x_dim + r] =
										reference.volume[0][c][pn * myheader[0].x_dim + r];
								break;
							case 4: 
								if (planeData[0][r][c] != 0)
									if (volume[0][r][c * myheader[0].x_dim + pn] == 0)
										volume[0][r][c * myheader[0].x_dim + pn] =
										reference.volume[0][r][c * myheader[0].x_dim + pn];
								break;
							case 5: 
								if (planeData[0][r][c] != 0)
									if (volume[0][c][r * myheader[0].x_dim + pn] == 0)
										volume[0][c][r * myheader[0].x_dim + pn] =
										reference.volume[0][c][r * myheader[0].x_dim + pn];
								break;
						}
					}
				break;
			case 16:
				for (int r = 0; r < tracker[0].y_dim; ++r)
					for (int c = 0; c < tracker[0].x_dim; ++c) {
						switch(tracker[0].orientation) {
							case 0: 
								if (planeData[0][r][c] != 0)
									if (volume16[0][pn][r * myheader[0].x_dim + c] == 0)
										volume16[0][pn][r * myheader[0].x_dim + c] =
										reference.volume16[0][pn][r * myheader[0].x_dim + c];
								break;
							case 1: 
								if (planeData[0][r][c] != 0)
									if (volume16[0][pn][c * myheader[0].x_dim + r] == 0)
										volume16[0][pn][c * myheader[0].x_dim + r] =
										reference.volume16[0][pn][c * myheader[0].x_dim + r];
								break;
							case 2: 
								if (planeData[0][r][c] != 0)
									if (volume16[0][r][pn * myheader[0].x_dim + c] == 0)
										volume16[0][r][pn * myheader[0].x_dim + c] =
										reference.volume16[0][r][pn * myheader[0].x_dim + c];
								break;
							case 3: 
								if (planeData[0][r][c] != 0)
									if (volume16[0][c][pn * myheader[0].x_dim + r] == 0)
										volume16[0][c][pn * myheader[0].x_dim + r] =
										reference.volume16[0][c][pn * myheader[0].x_dim + r];
								break;
							case 4: 
								if (planeData[0][r][c] != 0)
									if (volume16[0][r][c * myheader[0].x_dim + pn] == 0)
										volume16[0][r][c * myheader[0].x_dim + pn] =
										reference.volume16[0][r][c * myheader[0].x_dim + pn];
								break;
							case 5: 
								if (planeData[0][r][c] != 0)
									if (volume16[0][c][r * myheader[0].x_dim + pn] == 0)
										volume16[0][c][r * myheader[0].x_dim + pn] =
										reference.volume16[0][c][r * myheader[0].x_dim + pn];
								break;
						}
					}
				break;
		}
	}
	
	/**
	 * Largest sample in 16-bit units: an 8-bit max of 255 returns 65280.
	 */
	public int getMax() {
		if (myheader[0].bits == 8) 
			return (max * 256);
		
		return max;
	}
	
	/**
	 * Refreshes only the nonzero pixels of view 0 from volume 0, so pixels erased to 0 stay blank
	 * while voxels restored by outsub() show their values again. With several volumes the whole
	 * blended plane is rebuilt instead.
	 */
	public void inedited() {

		if (tracker == null)
			return;

		final short pn = tracker[0].getPlaneNumber();

		if (tracker[0].z_dim <= pn) {
			System.err.println("DataVolumes().inedited called with out of bounds plane number");
			return;
		}
		
		// for the contrasts
		if (contrasts.length > 1) {
			contrast( 0, pn );
			return;
		}

		switch (myheader[0].bits) {
			case 8:
				for (int r = 0; r < tracker[0].y_dim; ++r)
					for (int c = 0; c < tracker[0].x_dim; ++c) {
						if (planeData[0][r][c] != 0) {
							switch(tracker[0].orientation) {
								case 0: planeData[0][r][c] = (short)(256*volume[0][pn][r * myheader[0].x_dim + c]); 				
								break;
								case 1: planeData[0][r][c] = (short)(256*volume[0][pn][c * myheader[0].x_dim + r]); 
								break;
								case 2: planeData[0][r][c] = (short)(256*volume[0][r][pn * myheader[0].x_dim + c]); 
								break;
								case 3: planeData[0][r][c] = (short)(256*volume[0][c][pn * myheader[0].x_dim + r]); 
								break;
								case 4: planeData[0][r][c] = (short)(256*volume[0][r][c * myheader[0].x_dim + pn]); 
								break;
								case 5: planeData[0][r][c] = (short)(256*volume[0][c][r * myheader[0].x_dim + pn]); 
								break;
							}
						}
					}
				break;

			case 16:

				for (int r = 0; r < tracker[0].y_dim; ++r)
					for (int c = 0; c < tracker[0].x_dim; ++c) {
						if (planeData[0][r][c] != 0) {
							switch(tracker[0].orientation) {
								case 0: planeData[0][r][c] = volume16[0][pn][r * myheader[0].x_dim + c]; 				
								break;
								case 1: planeData[0][r][c] = volume16[0][pn][c * myheader[0].x_dim + r]; 
								break;
								case 2: planeData[0][r][c] = volume16[0][r][pn * myheader[0].x_dim + c]; 
								break;
								case 3: planeData[0][r][c] = volume16[0][c][pn * myheader[0].x_dim + r]; 
								break;
								case 4: planeData[0][r][c] = volume16[0][r][c * myheader[0].x_dim + pn]; 
								break;
								case 5: planeData[0][r][c] = volume16[0][c][r * myheader[0].x_dim + pn]; 
								break;
							}
						}
					}
				break;
		}

		im[0].generateDisplayImage();
	}

	/**
	 * Asks for a file name, renders view 0's image at its on-screen size with the traces of the
	 * other tracers drawn over it, and writes the result as TIFF with default encoder settings.
	 * Cancelling returns quietly; memory and write failures are shown in dialogs rather than
	 * thrown.
	 */
	public void saveAsTIFF() {
		File file = null;
		JFileChooser chooser;

		// The chooser opens at the last file saved here, otherwise at the working directory.
		if (latestSavedTIFFFile == null)
			chooser = new JFileChooser(System.getProperty("user.dir"));
		else
			chooser = new JFileChooser(latestSavedTIFFFile);

		if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
			file = chooser.getSelectedFile();

		if (file == null)
			return;

		// They pushed OK to save after choosing a filename

		latestSavedTIFFFile = file;

		Graphics2D g2 = null;
		BufferedImage bufferedImage = null;
		
		try {
		// Sized to view 0's on-screen width and height, not the data size, so the TIFF matches
		// what is displayed.
		bufferedImage =
			new BufferedImage(this.tracker[0].getWidth(), this.tracker[0].getHeight(),
					BufferedImage.TYPE_4BYTE_ABGR);
		} catch (OutOfMemoryError ome) {
		    // Warn the user.
		    JOptionPane.showMessageDialog(null, "The file was not saved because Java\nran out of memory",
			    "Memory Error", JOptionPane.ERROR_MESSAGE);
		    // Give up
		    return;
		}

		try {
		g2 = (Graphics2D)bufferedImage.getGraphics();
		} catch (java.lang.NullPointerException npe) {
		}

		// Without a graphics context the image is still encoded, blank.
		if (g2 != null) {

			// Draw the underlying image first

			g2.drawImage(this.im[0], 0, 0, this.tracker[0].getWidth(),
					this.tracker[0].getHeight(), null );

			// The lines and dots have to drawn by all of the tracers except
			// for this one

			multiTracer.drawingCanvas.paintTracesForOthers(g2);

			g2.dispose();
			g2 = null;
		}

		TIFFEncodeParam param = new TIFFEncodeParam();
		TIFFImageEncoder encoder = null;

		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
		} catch (java.io.FileNotFoundException fnfe) {
			JOptionPane.showMessageDialog(null, "The file was not saved:\n" + fnfe.getMessage(),
				"Save Error", JOptionPane.ERROR_MESSAGE);
		}

		if (output != null) {
			encoder = new TIFFImageEncoder(output, param);

			if (encoder != null) {
				try {
					encoder.encode(bufferedImage);
				} catch (java.io.IOException e) {
					JOptionPane.showMessageDialog(null, "The file was not saved:\n" + e.getMessage(),
						"Save Error", JOptionPane.ERROR_MESSAGE);
				}
			}
			// The stream is closed whether or not encoding succeeded; a failure to close is
			// ignored.
			try {
				output.close();
			} catch (java.io.IOException e) {
			}
			output = null;
		}

		bufferedImage = null;
	}
		

	/**
	 * Drops only the image; planeData keeps its last array until NewInterpolatedImage replaces it.
	 */
	private void releaseImages(int which) {
		im[which] = null;
	}

	/**
	 * Builds view which's image for the tracker's data size and screen size, with that view's
	 * interpolation choice, edge flags from the tracker's first bounds and the current scale and
	 * offset. include is reallocated for view 0 only, the only view the wand traces.
	 */
	private void NewInterpolatedImage(int which) {
		x_dim[which] = (short)tracker[which].x_dim;
		y_dim[which] = (short)tracker[which].y_dim;

		im[which] =
			new InterpolatedImage( x_dim[which], y_dim[which],
					tracker[which].getWidth(), tracker[which].getHeight(),
					multiTracer.selectedinterp[which],tracker[which].boundsx[0] != 0,
					tracker[which].boundsy[0] != 0, scale, contrast_offset);

		// in() and contrast() write into the array returned here and then call
		// generateDisplayImage on the same image.
		planeData[which] = im[which].getDataArray();

		if (which == 0)
			include =
				new boolean[x_dim[which] * y_dim[which]];
	}

	/**
	 * Updates the stored scale and every existing view image; im[0] is used without a null check,
	 * so view 0 must have an image first.
	 */
	public void setScale(double scale) {
		this.scale = scale;
		this.im[0].setScale( scale );
		if ( this.im[1] != null )
			this.im[1].setScale( scale );
		if ( this.im[2] != null )
			this.im[2].setScale( scale );
	}

	/**
	 * Same pattern as setScale, for the offset.
	 */
	public void setContrastOffset(int offset) {
		this.contrast_offset = offset;
		this.im[0].setContrastOffset(offset);
		if (this.im[1] != null)
			this.im[1].setContrastOffset(offset);
		if (this.im[2] != null)
			this.im[2].setContrastOffset(offset);
	}
	public double getScale() {
		return this.scale;
	}

	public int getContrastOffset() {
		return this.contrast_offset;
	}
	
	/**
	 * Maps a value in 16-bit units to an opaque grey ARGB pixel: values at or below the offset are
	 * black, anything above is at least grey level 1 and at most white. 30000 with offset 0 and
	 * scale 1.5 gives (int)45000.5 / 256 = 175, pixel 0xFFAFAFAF.
	 */
	int scaledpseudoshort(double val) {
		val -= contrast_offset;
		if (val <= 0)
			return 0xFF000000;
		val *= scale;
		// The cast binds before the division: the scaled value is rounded to an int, then divided
		// by 256 with truncation.
		int result = (int)(val + 0.5) / 256;
		if (result == 0)
			result = 1;
		if (result > 255)
			return 0xFFFFFFFF;
		// Grey level with an opaque alpha byte
		return 0x010101 * result + 0xFF000000;
	}

	/**
	 * Same mapping for a stored 16-bit sample read as unsigned. A raw 0 is black, but a nonzero
	 * sample at or below the offset becomes grey level 1 and stays distinct from blank space. A
	 * stored -1 is 65535, and with offset 0 and scale 1 it gives 255, white.
	 */
	int scaledshort(short val) {
		if (val == 0)
			return 0xFF000000;
		int unsigned = val;
		if (unsigned < 0)
			unsigned += 65536;
		unsigned -= contrast_offset;
		if (unsigned < 0)
			unsigned = 0;
		int result = (int)(scale * unsigned + 0.5) / 256;
		if (result == 0)
			result = 1;
		if (result > 255)
			return 0xFFFFFFFF;
		// Grey level with an opaque alpha byte
		return 0x010101 * result + 0xFF000000;
	}

	/**
	 * 8-bit counterpart of scaledpseudoshort: the scaled value is the grey level itself, with no
	 * division by 256.
	 */
	int scaledpseudobyte(double val) {
		val -= contrast_offset;
		if (val <= 0)
			return 0xFF000000;
		val *= scale;
		int result = (int)(val + 0.5);
		if (result == 0)
			result = 1;
		if (result > 255)
			return 0xFFFFFFFF;
		// Grey level with an opaque alpha byte
		return 0x010101 * result + 0xFF000000;
	}

	/**
	 * 8-bit counterpart of scaledshort: a stored -56 is 200, and with offset 0 and scale 1 it
	 * gives grey 200, pixel 0xFFC8C8C8.
	 */
	int scaledbyte(byte val) {
		if (val == 0)
			return 0xFF000000;
		int unsigned = val;
		if (unsigned < 0)
			unsigned += 256;
		unsigned -= contrast_offset;
		if (unsigned < 0)
			unsigned = 0;
		int result = (int)(scale * unsigned + 0.5);
		if (result == 0)
			result = 1;
		if (result > 255)
			return 0xFFFFFFFF;
		// Grey level with an opaque alpha byte
		return 0x010101 * result + 0xFF000000;
	}

	/**
	 * Writes volume 0 as f.img plus a header through saveHeader(f); with several volumes the
	 * blended data is written instead. The header comes last, so it is saved only once every plane
	 * has been written.
	 */
	void SaveFile(File f, Component parent) throws IOException {

		// for the contrasts
		if (volume.length > 1) {
			SaveFileWithContrasts(f, parent);
			return;
		}

		ProgressMonitor progressMonitor =
			new ProgressMonitor( parent,
					"Saving...",
					f.getName(), 1, myheader[0].z_dim);

		// .img is appended to f's path, the same name the constructor reads.
		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new StringBuffer(f.toString()).append(".img").toString()));

		switch (myheader[0].bits) { 
			case 8:
				for (int z = 0; z < myheader[0].z_dim; ++z) {
					progressMonitor.setProgress(z + 1);
					// Give the others a chance to run as well.
					Thread.yield();
					// A failing plane ends the save with an IOException, before the header is
					// written.
					try {
						os.write(volume[0][z],0,myheader[0].x_dim * myheader[0].y_dim);
					} catch (Throwable t) {
						progressMonitor.close();
						throw new IOException("Plane " + z + " could not be written: " + t.getMessage());
					}
				}
				os.close();
				break;
			case 16:
				DataOutputStream dos = new DataOutputStream(os);

				for (int z = 0; z < myheader[0].z_dim; ++z) {
					progressMonitor.setProgress(z + 1);
					// Give the others a chance to run as well.
					Thread.yield();

					try {
						// Byte order follows the header, the same rule the constructor used to
						// read the samples.
						if (myheader[0].isBigEndian) {
							for (int i = 0;
							i < myheader[0].x_dim * myheader[0].y_dim;
								++i)
								 dos.writeShort(volume16[0][z][i]);
						} else {
							for (int i = 0;
							i < myheader[0].x_dim * myheader[0].y_dim;
								++i)
								 Header2.writeLEShort(volume16[0][z][i], dos);
						}
					} catch (Throwable t) {
						progressMonitor.close();
						throw new IOException("Plane " + z + " could not be written: " + t.getMessage());
					}

				}
				dos.close();
				break;
		}

		myheader[0].saveHeader( f );

	}

	/**
	 * Writes the blended volume at the first header's bit depth, applying contrast_offset and
	 * scale as the display does, so the file holds the adjusted blend rather than any input's raw
	 * samples.
	 */
	void SaveFileWithContrasts(File f, Component parent) throws IOException {
		ProgressMonitor progressMonitor =
			new ProgressMonitor( parent,
					"Saving...",
					f.getName(), 1, myheader[0].z_dim);

		BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new StringBuffer(f.toString()).append(".img").toString()));
		int i;
		switch (myheader[0].bits) { 
			case 8:

				DataOutputStream dos = new DataOutputStream(os);

				for (int z = 0; z < myheader[0].z_dim; ++z) {
					progressMonitor.setProgress(z + 1);
					// Give the others a chance to run as well.
					Thread.yield();

					try {
						for (i = 0; i < myheader[0].x_dim * myheader[0].y_dim; ++i) {

							double result = 0;

							for (int r = 0; r < volume.length; ++r) {
								if ( contrasts[r] != Double.POSITIVE_INFINITY ) {
									int value;

									// A zero sample in any weighted volume zeroes the voxel, as in
									// contrast().
									if ((value = volume[r][z][i]) == 0) {
										result = 0;
										break;
									}

									if (value < 0)
										value += 256;

									result += (256 * value * contrasts[r]);
								}
							}
							if (result < 0)
								result = 0;
							else if (result > 65535)
								result = 65535;

							// Offset and scale apply to the clamped sum, and for 8 bits the result
							// is brought back to 0..255: bytes 100 and 200 at 0.5 each, offset 0
							// and scale 1 give 38400.5 / 256, about 150.0, written as 150.
							result -= contrast_offset;

							if (result < 0)
								result = 0;

							result *= scale;
							result = (result + 0.5) / 256.0;

							if (result > 255)
								result = 255;

							if (result >= 256.0)
								result -= 256.0;

							// writeByte keeps the low 8 bits, so 255 is written as 0xFF.
							dos.writeByte((byte)result);
						}

					} catch (Throwable t) {
						progressMonitor.close();
						throw new IOException("Plane " + z + " could not be written: " + t.getMessage());
					}
				}

				dos.close();
				os.close();

				break;
			case 16:
				dos = new DataOutputStream(os);

				for (int z = 0; z < myheader[0].z_dim; ++z) {
					progressMonitor.setProgress(z + 1);
					// Give the others a chance to run as well.
					Thread.yield();

					try {
						if (myheader[0].isBigEndian) {
							for (i = 0;
							i < myheader[0].x_dim * myheader[0].y_dim;
								++i) {

								double result = 0;

								for (int r = 0; r < volume.length; ++r) {
									if ( contrasts[r] != Double.POSITIVE_INFINITY ) {
										int value;

										if ((value = volume16[r][z][i]) == 0) {
											result = 0;
											break;
										}
										if (value < 0)
											value += 65536;

										result += (value * contrasts[r]);
									}
								}

								if (result < 0)
									result = 0;
								else if (result > 65535)
									result = 65535;

								result -= contrast_offset;

								if (result < 0)
									result = 0;

								// 16-bit results are not divided by 256; they are capped at 65535
								// and, from 32768 up, shifted down by 65536 so the short keeps the
								// unsigned bit pattern.
								result *= scale;
								result += 0.5;

								if (result > 65535)
									result = 65535;

								if (result >= 32768.0)
									result -= 65536.0;

								dos.writeShort((short)result);
							} }
						else {
							for (i = 0;
							i < myheader[0].x_dim * myheader[0].y_dim;
								++i) {

								double result = 0;

								for (int r = 0; r < volume.length; ++r) {
									if ( contrasts[r] != Double.POSITIVE_INFINITY ) {
										int value;

										if ((value = volume16[r][z][i]) == 0) {
											result = 0;
											break;
										}
										if (value < 0)
											value += 65536;

										result += (value * contrasts[r]);
									}
								}

								if (result < 0)
									result = 0;
								else if (result > 65535)
									result = 65535;

								result -= contrast_offset;

								if (result < 0)
									result = 0;

								result *= scale;
								result += 0.5;

								if (result > 65535)
									result = 65535;

								if (result >= 32768.0)
									result -= 65536.0;

								// Same per-sample computation as the big-endian branch, written
								// little-endian.
								Header2.writeLEShort( (short)result, dos);
							}
						}

					} catch (Throwable t) {
						progressMonitor.close();
						throw new IOException("Plane " + z + " could not be written: " + t.getMessage());
					}

				}
				dos.close();
				os.close();
				break;
		}

		// The samples are written unsigned, so the header must not have them read as signed.
		myheader[0].glmax = (1 << myheader[0].bits) - 1;
		// For 16 bits glmax becomes 65535, which is not below 32768, so reading the file back
		// takes the unsigned path; the change also stays in myheader[0] in memory.
		myheader[0].saveHeader( f );
	}
	
}
