/*
 * Asks the user for the layout of a headerless raw image stack and opens the given file with
 * ImageJ's FileOpener using those settings. Dialog values are kept in static fields, so each run,
 * in any instance, starts from the values last accepted. A cancelled dialog keeps the old values
 * and leaves getImagePlus returning null.
 */
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.FileOpener;

public class RawImporter {
  /**
   * Index order must match the fileType switch: 0, 1 and 2 become GRAY8, GRAY16_SIGNED and
   * GRAY16_UNSIGNED.
   */
  private static String[] types = {"8-bit","16-bit Signed","16-bit Unsigned"};
  private static int choiceSelection = 2;
  private static int width = 256;
  private static double voxelWidth = 1.0;
  private static int height = 256;
  private static double voxelHeight = 1.0;
  private static int offset = 0;
  private static int nImages = 128;
  private static double voxelThickness = 1.0;
  private static int gapBetweenImages = 0;
  private static boolean whiteIsZero = false;
  private static boolean intelByteOrder = false;
  private ImagePlus imagePlus = null;

  public RawImporter() {}

  public RawImporter(String filepath) {run(filepath);}

  public void run(String filepath) {
    // Cleared first so that a cancel yields null instead of the previous run's image.
    imagePlus = null;
    GenericDialog gd = new GenericDialog("Import ...", null);
    gd.addChoice("Image Type:", types, types[choiceSelection]);
    gd.addNumericField("Width (pixels):", width, 0);
    gd.addNumericField("Voxel width (mm):", voxelWidth, 4);
    gd.addNumericField("Height (pixels):", height, 0);
    gd.addNumericField("Voxel height (mm):", voxelHeight, 4);
    gd.addNumericField("Offset to First Image (bytes):", offset, 0);
    gd.addNumericField("Number of Images:", nImages, 0);
    gd.addNumericField("Voxel thickness (mm):", voxelThickness, 4);
    gd.addNumericField("Gap Between Images (bytes):", gapBetweenImages, 0);
    gd.addCheckbox("White is Zero", whiteIsZero);
    gd.addCheckbox("Little-Endian Byte Order", intelByteOrder);
    gd.showDialog();
    if (gd.wasCanceled()) return;
    // The getNext calls must follow the order in which the fields were added; pixel and byte
    // counts are cast to int, which drops any fraction typed.
    choiceSelection = gd.getNextChoiceIndex();
    width = (int)gd.getNextNumber();
    voxelWidth = gd.getNextNumber();
    height = (int)gd.getNextNumber();
    voxelHeight = gd.getNextNumber();
    offset = (int)gd.getNextNumber();
    nImages = (int)gd.getNextNumber();
    voxelThickness = gd.getNextNumber();
    gapBetweenImages = (int)gd.getNextNumber();
    whiteIsZero = gd.getNextBoolean();
    intelByteOrder = gd.getNextBoolean();

    String typeSelection = types[choiceSelection];
    FileInfo fi = new FileInfo();
    fi.fileFormat = fi.RAW;
    fi.fileName = filepath;
    // The whole path goes in fileName with an empty directory, so directory plus name gives the
    // path unchanged.
    fi.directory = "";
    fi.unit = "mm";
    fi.width = width;
    fi.pixelWidth = voxelWidth;
    fi.height = height;
    fi.pixelHeight = voxelHeight;
    fi.offset = offset;
    fi.nImages = nImages;
    fi.pixelDepth = voxelThickness;
    fi.gapBetweenImages = gapBetweenImages;
    fi.intelByteOrder = intelByteOrder;
    fi.whiteIsZero = whiteIsZero;
    switch (choiceSelection) {
      case 0: fi.fileType = fi.GRAY8; break;
      case 1: fi.fileType = fi.GRAY16_SIGNED; break;
      case 2: fi.fileType = fi.GRAY16_UNSIGNED; break;
    }
    // open(false) loads the stack without displaying it; the result is kept for getImagePlus.
    imagePlus = new FileOpener(fi).open(false);
  }
  
  public ImagePlus getImagePlus() {return imagePlus;}

}
