import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import javax.swing.JColorChooser;
import org.junit.After;
import org.junit.Before;

/**
 * Plumbing of the contour job tests: each starts the real MultiTracer on a 32 x 32 x 4 volume, on
 * plane 0, and draws traces freehand with the mouse as a user does.
 */
public class ContourFixture extends TracerFixture {
  static final String TEMP1 = MultiTracer.unexportableLabel1;
  File dir;
  MultiTracer mt;
  String userDir = System.getProperty("user.dir");

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory("contours").toFile();
    mt = open(dir, 32);
  }

  @After
  public void tearDown() throws Exception {
    System.setProperty("user.dir", userDir);
    closeAll();
  }

  /** Starts the program on an n x n x 4 volume, on plane 0, the first structure selected. */
  static MultiTracer open(File dir, int n) throws Exception {
    MultiTracer mt = start(analyze(new File(dir, "v" + n), 8, n, n, 4, false));
    mt.warnAboutMultipleTraces = false;
    plane(mt, 0);
    return mt;
  }

  static void plane(MultiTracer mt, int p) throws Exception {
    type(mt.slicenumber, "" + p);
  }

  /** Drags a freehand trace round the voxel rectangle (x0, y0) - (x1, y1) on tile 1. */
  static void trace(MultiTracer mt, int x0, int y0, int x1, int y1) throws Exception {
    int[][] p = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
    mouse(mt, MouseEvent.MOUSE_PRESSED, p[0]);
    for (int i = 1; i < 4; i++) mouse(mt, MouseEvent.MOUSE_DRAGGED, p[i]);
    mouse(mt, MouseEvent.MOUSE_RELEASED, p[3]);
  }

  static void mouse(MultiTracer mt, int id, int[] v) throws Exception {
    int x = mt.insets.left - mt.scrollPane.getHValue() + v[0], y = mt.insets.top - mt.scrollPane.getVValue() + v[1];
    edt(() -> mt.drawingCanvas.dispatchEvent(new MouseEvent(mt.drawingCanvas, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  /** Contours > Add Structure, answered with the name. */
  static void addStructure(MultiTracer mt, String name) throws Exception {
    fire(mt, "Contours", "Add Structure");
    answer(name);
  }

  /** Picks the colour in the colour chooser that shows. */
  static void pickColor(Color c) throws Exception {
    Dialog d = dialog(k -> k instanceof JColorChooser);
    edt(() -> ((JColorChooser) holds(d, k -> k instanceof JColorChooser)).setColor(c));
    press("OK");
  }

  /** The points of a polygon, "x,y x,y ...". */
  static String text(Polygon p) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < p.npoints; i++) s.append(i > 0 ? " " : "").append(p.xpoints[i]).append(",").append(p.ypoints[i]);
    return s.toString();
  }

  /** The number of traces a contour file holds. */
  static short traces(File f) throws Exception {
    try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
      in.readDouble();
      for (int i = 0; i < 5; i++) in.readObject();
      return in.readShort();
    }
  }

  /** The main canvas as it paints now. */
  static BufferedImage shot(MultiTracer mt) throws Exception {
    BufferedImage img = new BufferedImage(mt.drawingCanvas.getWidth(), mt.drawingCanvas.getHeight(), BufferedImage.TYPE_INT_RGB);
    edt(() -> {
      Graphics g = img.getGraphics();
      mt.newimage = true;
      mt.drawingCanvas.paint(g);
      g.dispose();
    });
    return img;
  }

  /** The colour painted at voxel (x, y) of tile 1. */
  static Color at(BufferedImage img, int x, int y) {
    return new Color(img.getRGB(MultiTracer.PADX + x, MultiTracer.PADY + y));
  }
}
