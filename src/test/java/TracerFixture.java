import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.GZIPOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import ucar.ma2.ArrayShort;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/**
 * Shared plumbing of the tests that drive the real MultiTracer: test volumes (Analyze written byte
 * by byte, MINC through NetCDF, TIFF stacks through ImageJ), starting the program as main does,
 * firing menu items and answering the dialogs a job opens, as a user would.
 */
public class TracerFixture {

  /** The test voxel at column x, row y, plane z: 1 + x + 2y + 3z (times 1000 in 16-bit files). */
  static int value(int x, int y, int z) {
    return 1 + x + 2 * y + 3 * z;
  }

  /**
   * An Analyze volume base.hdr + base.img (or .img.gz), 1 x 1 x 2 mm voxels, 8 or 16 bits; 16-bit
   * files are written little-endian. Returns the path of the .hdr.
   */
  static String analyze(File base, int bits, int nx, int ny, int nz, boolean gzip) throws Exception {
    return analyze(base, bits, nx, ny, nz, gzip, bits == 8 ? 1 : 1000);
  }

  /** The same with factor times the test voxel in each voxel. */
  static String analyze(File base, int bits, int nx, int ny, int nz, boolean gzip, int factor) throws Exception {
    return analyze(base, bits, nx, ny, nz, gzip, (x, y, z) -> factor * value(x, y, z));
  }

  /** The voxel value at column x, row y, plane z. */
  interface Voxels {
    int at(int x, int y, int z);
  }

  /** The same with the given voxel values. */
  static String analyze(File base, int bits, int nx, int ny, int nz, boolean gzip, Voxels voxels) throws Exception {
    boolean le = bits == 16;
    ByteBuffer h = ByteBuffer.allocate(348).order(le ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    h.putInt(0, 348).putShort(40, (short) 4).putShort(42, (short) nx).putShort(44, (short) ny);
    h.putShort(46, (short) nz).putShort(48, (short) 1).putShort(70, (short) (bits == 8 ? 2 : 4));
    h.putShort(72, (short) bits).putFloat(80, 1f).putFloat(84, 1f).putFloat(88, 2f).putInt(140, bits == 8 ? 255 : 65535);
    Files.write(new File(base + ".hdr").toPath(), h.array());
    OutputStream os = new FileOutputStream(base + (gzip ? ".img.gz" : ".img"));
    DataOutputStream d = new DataOutputStream(gzip ? new GZIPOutputStream(os) : os);
    for (int z = 0; z < nz; z++)
      for (int y = 0; y < ny; y++)
        for (int x = 0; x < nx; x++) {
          if (bits == 8) d.writeByte(voxels.at(x, y, z));
          else d.writeShort(Short.reverseBytes((short) voxels.at(x, y, z)));
        }
    d.close();
    return base + ".hdr";
  }

  /** A MINC volume of shorts (1000 times the test voxel), steps 1, 1, 2 mm. */
  static String minc(File file, int nx, int ny, int nz) throws Exception {
    NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
    Dimension[] dims = {nc.addDimension("zspace", nz), nc.addDimension("yspace", ny), nc.addDimension("xspace", nx)};
    nc.addVariable("image", DataType.SHORT, dims);
    String[] axes = {"xspace", "yspace", "zspace"};
    for (int a = 0; a < 3; a++) {
      nc.addVariable(axes[a], DataType.DOUBLE, new Dimension[0]);
      nc.addVariableAttribute(axes[a], "step", a == 2 ? 2.0 : 1.0);
    }
    nc.create();
    ArrayShort.D3 data = new ArrayShort.D3(nz, ny, nx);
    for (int z = 0; z < nz; z++)
      for (int y = 0; y < ny; y++)
        for (int x = 0; x < nx; x++)
          data.set(z, y, x, (short) (1000 * value(x, y, z)));
    nc.write("image", data);
    nc.close();
    return file.getPath();
  }

  /** An 8-bit TIFF stack of the test voxels that ImageJ reads back, 1 x 1 x 2 mm voxels. */
  static String tiff(File file, int nx, int ny, int nz) {
    ImageStack stack = new ImageStack(nx, ny);
    for (int z = 0; z < nz; z++) {
      byte[] p = new byte[nx * ny];
      for (int i = 0; i < p.length; i++) p[i] = (byte) value(i % nx, i / nx, z);
      stack.addSlice("" + z, p);
    }
    ImagePlus imp = new ImagePlus("t", stack);
    imp.getCalibration().pixelDepth = 2;
    new FileSaver(imp).saveAsTiffStack(file.getPath());
    return file.getPath();
  }

  /** Starts the program as main does, and waits until the given tiles have loaded. */
  static MultiTracer start(String... args) throws Exception {
    MultiTracer[] mt = new MultiTracer[1];
    mt[0] = new MultiTracer(args);
    edt(() -> {mt[0].pack(); mt[0].setVisible(true);});
    for (int k = 0; k < args.length; k++) loaded(mt[0], k);
    return mt[0];
  }

  static void loaded(MultiTracer mt, int tile) throws Exception {
    waitFor(() -> mt.ofileisloaded[tile] && mt.tracker != null, "tile " + (tile + 1) + " loads");
    sync();
  }

  /** Closes every window the test opened. */
  static void closeAll() throws Exception {
    edt(() -> {for (Window w : Window.getWindows()) w.dispose();});
  }

  static void edt(Runnable r) throws Exception {
    EventQueue.invokeAndWait(r);
  }

  /** Lets the event queue run what is pending (also inside a modal dialog's loop). */
  static void sync() throws Exception {
    edt(() -> {});
  }

  static void waitFor(BooleanSupplier done, String what) throws Exception {
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(what, done.getAsBoolean());
  }

  /** The menu item at a path of labels, e.g. ("File", "Open Volume Number", "2"). */
  static MenuItem item(MenuBar mb, String... path) {
    MenuItem found = null;
    for (int m = 0; m < mb.getMenuCount() && found == null; m++) found = find(mb.getMenu(m), path, 0);
    assertTrue("menu item " + String.join(" > ", path), found != null);
    return found;
  }

  private static MenuItem find(MenuItem it, String[] path, int i) {
    if (!it.getLabel().equals(path[i])) return null;
    if (i == path.length - 1) return it;
    if (!(it instanceof Menu)) return null;
    Menu menu = (Menu) it;
    for (int k = 0; k < menu.getItemCount(); k++) {
      MenuItem r = find(menu.getItem(k), path, i + 1);
      if (r != null) return r;
    }
    return null;
  }

  /**
   * Chooses a menu item as the user does, on the event thread: a check box item changes state and
   * tells its listeners; a plain item sends its action. Returns once the event has been handled or
   * a modal dialog it opened is showing.
   */
  static void fire(Frame f, String... path) throws Exception {
    MenuItem it = item(f.getMenuBar(), path);
    assertTrue(String.join(" > ", path) + " is enabled", it.isEnabled());
    EventQueue.invokeLater(() -> {
      if (it instanceof CheckboxMenuItem) {
        CheckboxMenuItem c = (CheckboxMenuItem) it;
        c.setState(!c.getState());
        c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getLabel(),
          c.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
      } else {
        it.dispatchEvent(new ActionEvent(it, ActionEvent.ACTION_PERFORMED, it.getActionCommand()));
      }
    });
    sync();
  }

  /** Clicks a button as the user does. */
  static void click(AbstractButton b) throws Exception {
    EventQueue.invokeLater(b::doClick);
    sync();
  }

  /** Moves the mouse over the drawing canvas to voxel (column, row) of tile 1 at magnification 1. */
  static void move(MultiTracer mt, int column, int row) throws Exception {
    java.awt.Component c = mt.drawingCanvas;
    edt(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_MOVED,
      System.currentTimeMillis(), 0, mt.insets.left + column, mt.insets.top + row, 0, false)));
  }

  /** Types text into a field and presses Enter. */
  static void type(javax.swing.JTextField field, String text) throws Exception {
    EventQueue.invokeLater(() -> {field.setText(text); field.postActionEvent();});
    sync();
  }

  /** The showing dialog with a component matching the test, waited for. */
  static Dialog dialog(Predicate<Component> has) throws Exception {
    Dialog[] d = new Dialog[1];
    waitFor(() -> {
      for (Window w : Window.getWindows())
        if (w instanceof Dialog && w.isShowing() && holds(w, has) != null) {d[0] = (Dialog) w; return true;}
      return false;
    }, "a dialog shows");
    return d[0];
  }

  static Component holds(Component c, Predicate<Component> has) {
    if (has.test(c)) return c;
    if (c instanceof Container)
      for (Component k : ((Container) c).getComponents()) {
        Component r = holds(k, has);
        if (r != null) return r;
      }
    return null;
  }

  /** The file chooser that shows, waited for. */
  static JFileChooser chooser() throws Exception {
    return (JFileChooser) holds(dialog(c -> c instanceof JFileChooser), c -> c instanceof JFileChooser);
  }

  /** Answers the file chooser that shows: selects the files and approves. */
  static void choose(File... files) throws Exception {
    choose(null, files);
  }

  /** The same, after picking the file filter of that description, when not null. */
  static void choose(String filter, File... files) throws Exception {
    JFileChooser ch = chooser();
    edt(() -> {
      for (javax.swing.filechooser.FileFilter f : ch.getChoosableFileFilters())
        if (f.getDescription().equals(filter)) ch.setFileFilter(f);
      if (ch.isMultiSelectionEnabled()) ch.setSelectedFiles(files); else ch.setSelectedFile(files[0]);
      ch.approveSelection();
    });
    sync();
  }

  /** Presses the button of that text in the message box or dialog that shows. */
  static void press(String text) throws Exception {
    Predicate<Component> p = c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())
      || c instanceof Button && text.equals(((Button) c).getLabel());
    Component b = holds(dialog(p), p);
    EventQueue.invokeLater(() -> {
      if (b instanceof AbstractButton) ((AbstractButton) b).doClick();
      else b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ((Button) b).getLabel()));
    });
    sync();
  }

  /** The text of the message box that shows. */
  static String message() throws Exception {
    Dialog d = dialog(k -> k instanceof javax.swing.JOptionPane);
    return String.valueOf(((javax.swing.JOptionPane) holds(d, k -> k instanceof javax.swing.JOptionPane)).getMessage());
  }

  /** Types the answer into the input box that shows and presses OK. */
  static void answer(String text) throws Exception {
    Dialog d = dialog(c -> c instanceof javax.swing.JOptionPane);
    edt(() -> ((javax.swing.JTextField) holds(d, c -> c instanceof javax.swing.JTextField)).setText(text));
    press("OK");
  }

  /**
   * Fills the ImageJ dialog that shows: its choice, numeric fields and check boxes in order, then
   * OK. A null entry leaves a field as it is.
   */
  static void fillGenericDialog(String choice, String[] numbers, boolean[] boxes) throws Exception {
    Dialog d = dialog(c -> c instanceof ij.gui.GenericDialog);
    edt(() -> {
      ((Choice) holds(d, c -> c instanceof Choice)).select(choice);
      int n = 0, b = 0;
      for (Object o : ((ij.gui.GenericDialog) d).getNumericFields()) {
        String v = numbers[n++];
        if (v != null) ((TextField) o).setText(v);
      }
      for (Object o : ((ij.gui.GenericDialog) d).getCheckboxes()) ((Checkbox) o).setState(boxes[b++]);
    });
    Button ok = ((ij.gui.GenericDialog) d).getButtons()[0];
    EventQueue.invokeLater(() -> ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel())));
    sync();
  }
}
