/*
 * Drives File-menu jobs through the real MultiTracer: each test traces with the mouse, fires items
 * by their labels, answers the chooser or dialog that opens, then checks the tracer's fields, the
 * files written or the message shown. Some tests close everything and reopen with open(dir, n), on
 * the same size for a fresh session or on another size to force a header mismatch. Process-wide
 * settings changed here, such as the uncaught exception handler, the security manager and
 * user.dir, are reset before the test ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import org.junit.Test;

/**
 * File menu jobs on contours through the real MultiTracer, traces drawn freehand with the mouse
 * on a 32 x 32 x 4 volume: Save / Load / Save As Contour Data, Add Contour Data From, Export
 * Contours As UCF's with Set Working Directory, and Quit.
 */
public class ContourFileJobsTest extends ContourFixture {

  @Test
  public void loadBringsBackSavedContoursNamesColoursAndAnnotations() throws Exception {
    // The save holds alpha, its blue, one trace and the note; the load must drop everything done
    // after it.
    File f = new File(dir, "c.ser");
    addStructure(mt, "alpha");
    fire(mt, "Contours", "Set Structure Color");
    pickColor(Color.blue);
    trace(mt, 5, 5, 15, 15);
    fire(mt, "Window", "Show Annotations");
    edt(() -> mt.annotationTextArea.setText("a note"));
    fire(mt, "File", "Save Contour Data");
    choose(f);
    assertFalse(mt.contoursNeedSaving);
    addStructure(mt, "beta");
    trace(mt, 2, 2, 8, 8);
    edt(() -> mt.annotationTextArea.setText("other"));
    fire(mt, "File", "Load Contour Data ...");
    choose(f);
    // One trace again: beta's trace and name are gone, and the points, names, colour and note
    // match the state at the save.
    assertEquals(1, mt.regionindex);
    assertEquals("30,30 40,30 40,40 30,40", text(mt.region[0]));
    assertArrayEquals(new String[] {TEMP1, "alpha"}, mt.structureNames[0]);
    assertEquals(2, mt.structureComboBox.getItemCount());
    assertEquals(Color.blue, mt.structureColors[0][1]);
    assertEquals("a note", mt.annotationTextArea.getText());
  }

  @Test
  public void loadRefusesOlderFormatsAndTheContoursOfAnotherVolumeSize() throws Exception {
    File f = new File(dir, "c.ser"), old = new File(dir, "old.ser");
    trace(mt, 5, 5, 15, 15);
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(old))) {
      // Writes a file in the older layout by hand: a double, the image path, then the header, with
      // no user name after the path.
      out.writeDouble(3.0); // no user name follows the image path in this format
      out.writeObject("v32.hdr");
      out.writeObject(mt.ovolume[0].myheader[0].getHeader());
    }
    Throwable[] thrown = new Throwable[1];
    // Records any exception a thread leaves uncaught, so the test can show that the refusal ends
    // in a message and nothing escapes.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
    fire(mt, "File", "Load Contour Data ...");
    choose(old);
    assertTrue(message().startsWith("This contour file was saved using an older file format"));
    press("OK");
    sync();
    Thread.setDefaultUncaughtExceptionHandler(null);
    assertNull(thrown[0]);
    // The refused load leaves the trace drawn before it in place.
    assertEquals(1, mt.regionindex);
    fire(mt, "File", "Save Contour Data");
    choose(f);
    closeAll();
    // A 16 x 16 volume, so the header saved with the 32 x 32 contours no longer matches.
    mt = open(dir, 16);
    addStructure(mt, "alpha");
    fire(mt, "File", "Load Contour Data ...");
    choose(f);
    assertTrue(message().startsWith("The image header does not match the header saved with the contours"));
    press("OK");
    assertEquals(0, mt.regionindex);
    assertEquals(1, mt.structureComboBox.getItemCount()); // the names start anew
    // Drawing after the refused load must keep the name and colour arrays the same length and the
    // trace's structure index pointing at the selected name.
    click(mt.bdrawtrace);
    trace(mt, 5, 5, 10, 10);
    assertEquals(mt.structureNames[0].length, mt.structureColors[0].length);
    assertEquals(mt.structureNames[0][mt.region[0].getIndex()], mt.structureComboBox.getSelectedItem());
  }

  @Test
  public void saveAsWritesANewFileThatSaveThenKeeps() throws Exception {
    File a = new File(dir, "a.ser"), b = new File(dir, "b.ser");
    trace(mt, 5, 5, 15, 15);
    fire(mt, "File", "Save Contour Data");
    choose(a);
    trace(mt, 2, 2, 8, 8);
    fire(mt, "File", "Save Contour Data As ...");
    choose(b);
    trace(mt, 20, 20, 25, 25);
    fire(mt, "File", "Save Contour Data");
    // A contour file opens with a double and then the image path, here the canonical path of the
    // volume the tracer started with.
    try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(b))) {
      in.readDouble();
      assertEquals(new File(dir, "v32.hdr").getCanonicalPath(), in.readObject()); // the command line's volume
    }
    // File a keeps only the trace saved before Save As; the later Save went to b, which holds all
    // three.
    assertEquals(1, traces(a));
    assertEquals(3, traces(b));
    assertFalse(mt.contoursNeedSaving);
  }

  @Test
  public void addContourDataFromTakesOneStructureUnderANewName() throws Exception {
    File f = new File(dir, "c.ser");
    addStructure(mt, "alpha");
    trace(mt, 5, 5, 15, 15);
    plane(mt, 1);
    trace(mt, 6, 6, 16, 16);
    addStructure(mt, "beta");
    trace(mt, 2, 2, 8, 8);
    fire(mt, "File", "Save Contour Data");
    choose(f);
    closeAll();
    mt = open(dir, 32);
    fire(mt, "File", "Add Contour Data From ...");
    choose(f);
    Dialog d = dialog(k -> k instanceof JComboBox);
    assertEquals("the dialog shows its fields", d.getPreferredSize(), d.getSize());
    edt(() -> {
      ((JComboBox<?>) holds(d, k -> k instanceof JComboBox)).setSelectedItem("alpha");
      ((JTextField) holds(d, k -> k instanceof JTextField)).setText("gamma");
    });
    press("Done");
    assertTrue(mt.contoursNeedSaving);
    assertArrayEquals(new String[] {TEMP1, "gamma"}, mt.structureNames[0]);
    // Two traces came across, alpha's two, and beta's was not taken.
    assertEquals(2, mt.regionindex);
    assertTrue(mt.permregion[0].matches(1, 0, 0) && mt.permregion[1].matches(1, 0, 1));
    assertEquals("30,30 40,30 40,40 30,40", text(mt.region[0]));
  }

  @Test
  public void exportWritesOneUcfPerNamedStructureWhereTheWorkingDirectoryIs() throws Exception {
    // The first export goes to the process working directory, pointed here at the temporary
    // folder.
    System.setProperty("user.dir", dir.getPath());
    File elsewhere = Files.createTempDirectory("wd").toFile();
    addStructure(mt, "alpha");
    trace(mt, 5, 5, 15, 15);
    edt(() -> mt.structureComboBox.setSelectedIndex(0));
    trace(mt, 2, 2, 8, 8);
    fire(mt, "File", "Export Contours As UCF's");
    // The trace under the first, unexportable label is refused with a message, while alpha is
    // written as a file named after it.
    assertEquals("File " + TEMP1 + " was not exported", message());
    press("OK");
    assertTrue(new String(Files.readAllBytes(new File(dir, "alpha").toPath())).startsWith("<width=>\n32\n"));
    fire(mt, "File", "Set Working Directory ...");
    choose(elsewhere);
    fire(mt, "File", "Export Contours As UCF's");
    press("OK");
    assertTrue(new File(elsewhere, "alpha").isFile());
    // After Set Working Directory the export lands in the new folder, again alpha alone.
    assertEquals(1, elsewhere.list().length);
  }

  @Test
  public void quitAndClosingTheWindowAskBeforeUnsavedContoursAreLost() throws Exception {
    SecurityManager none = System.getSecurityManager();
    // Allows everything but exit, so a Quit that went through would throw rather than end the test
    // run.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(java.security.Permission p) {}
      public void checkExit(int status) {throw new SecurityException("no exit in tests");}
    });
    try {
      trace(mt, 5, 5, 15, 15);
      fire(mt, "File", "Quit");
      assertEquals("Quit without saving changes to contours or annotations?", message());
      press("Cancel");
      assertTrue(mt.isDisplayable());
      // Posts the window-closing event on the event thread, as the window system would; sync lets
      // the question appear.
      EventQueue.invokeLater(() -> mt.dispatchEvent(new WindowEvent(mt, WindowEvent.WINDOW_CLOSING)));
      sync();
      assertEquals("Quit without saving changes to contours or annotations?", message());
      press("Cancel");
      assertTrue(mt.isDisplayable());
    } finally {
      System.setSecurityManager(none);
    }
  }
}
