/*
 * Shows and edits one contrast weight per image, working directly on the array passed in, whose
 * length sets the number of table rows. Every change goes through the table model into that array.
 * After a preset, shift, apply or file load, the frame repaints, asks the tracer to recompute its
 * contrast and redraws an attached graph frame. Menus load a whitespace-separated list of numbers
 * into the rows in order, or save the rows one per line. Buttons rotate the weights down or up by
 * one row.
 */
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StreamTokenizer;

import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

/** A frame which stores / modifies contrast information for the MultiTracer.
  *
  * @see MultiTracer
  **/
public class ContrastFrame extends Frame {
  /**
   * The field holds the same array object the caller passed, so writes made through the table
   * model are seen by every other holder of that array.
   */
  double[] mycontrasts;
  JTable jtable;
  JScrollPane jscrollpane;
  MultiTracer tracer;
  /**
   * Lets the inner listener classes pass this frame as the parent of their dialogs.
   */
  final ContrastFrame thisthis = this;
  GraphFrame graphFrame = null;
  /**
   * Static, so a new frame's file dialogs start at the file last loaded or saved by any frame.
   */
  static File mostRecentlyLoadedFile = null;
  /**
   * This frame's own last file; dialogs prefer it over the shared one.
   */
  File currentFile = null;

  ContrastFrame(double[] contrasts, MultiTracer tr, String[] imageNames) {
    super();

    this.mycontrasts = contrasts;
    this.tracer = tr;

    // Set up the menubar
    MenuBar mbar = new MenuBar();
      Menu menu = new Menu("File");
        MenuItem item;
        item = new MenuItem("Load Contrast File...");
        item.addActionListener(new ListLoader());
        menu.add(item);
        item = new MenuItem("Save Contrast File...");
        item.addActionListener(new ListSaver());
        menu.add(item);
      mbar.add(menu);
      menu = new Menu("Define");
        item = new MenuItem("First image only");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            deltaAt(0);
          }
        });
        menu.add(item);
        item = new MenuItem("Mean of images");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            mean();
          }
        });
        menu.add(item);
        item = new MenuItem("Invert current contrasts");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            invert();
          }
        });
        menu.add(item);
        item = new MenuItem("Function project default");
        item.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            cycle();
          }
        });
        menu.add(item);
      mbar.add(menu);
    setMenuBar(mbar);

    // Set up the table dialog
    TableModel model = new ContrastTableModel(this, imageNames);
    jtable = new JTable(model);
    jscrollpane = new JScrollPane(jtable);
    Box topbox = new Box(BoxLayout.Y_AXIS);
    topbox.add(jscrollpane);
    JPanel buttonBox = new JPanel();
    buttonBox.setLayout(new FlowLayout());
      JButton button = new JButton("-");
      button.addActionListener(new Retreater());
      buttonBox.add(button);
      button = new JButton("+");
      button.addActionListener(new Advancer());
      buttonBox.add(button);
      button = new JButton("Apply");
      button.addActionListener(new Applier());
      buttonBox.add(button);
    topbox.add(buttonBox);
    add(topbox);

    // The x position is one pixel past the tracer window's width.
    this.setLocation(tr.getWidth()+1,513);

    pack();

    setVisible(true); // show the window.
  } // ContrastFrame

  public void setGraphFrame(GraphFrame gf) {
    this.graphFrame = gf;
  } // setGraphFrame

  /**
   * Sets the weight at index to 1 and every other weight to 0, then scrolls toward that row. An
   * index at or past the row count does nothing.
   */
  public void deltaAt(int index) {
    if (index >= mycontrasts.length) {
      return;
    }
    int size = mycontrasts.length;
    for (int i = 0; i < size; ++i) {
      Double d = new Double(0);
      jtable.setValueAt(d, i, 1);
    }
    Double d = new Double(1.0);
    jtable.setValueAt(d, index, 1);
    JScrollBar sb = jscrollpane.getVerticalScrollBar();
    if (sb != null) {
      BoundedRangeModel model = sb.getModel();
      // The scroll position is the index times the scroll range divided by the row count, in
      // integer arithmetic. With a range of 400 and 20 rows, index 5 scrolls to 100.
      sb.setValue((index) * ((model.getMaximum() - model.getMinimum()) / mycontrasts.length));
    }
    makeItSo();
  } // deltaAt

  /**
   * Repeats a fixed 14-value pattern over each whole block of 14 rows and sets the rows of a
   * trailing partial block to 0. With 30 rows, rows 0 to 27 get two copies and rows 28 and 29
   * become 0. The zeroing sits inside the outer loop, so with fewer than 14 rows no row changes.
   */
  public void cycle() {
    double[] targetContrasts =  { 0, 0, 0, 0, -1, -1, -1, 0, 0, 0, 0, 1, 1, 1 };
    int clength = targetContrasts.length;
    int len = mycontrasts.length;
    int dex = len / clength;
    for (int j = 0; j < dex; ++j) {
      for (int p = 0; p < clength; ++p) {
        Double d = new Double(targetContrasts[p]);
        jtable.setValueAt(d, j*clength+p, 1);
      }
      for (int p = 0; p < len % clength; ++p) {
        Double d = new Double(0);
        jtable.setValueAt(d, dex*clength+p, 1);
      }
    }
    makeItSo();
  } // cycle

  /**
   * Each negated value goes back through the table so the model writes it into the array.
   */
  public void invert() {
    int len = mycontrasts.length;
    for (int j = 0; j < len; ++j) {
      Object d = jtable.getValueAt(j, 1);
      d = new Double(((Double)d).doubleValue() * -1);
      jtable.setValueAt(d, j, 1);
    }
    makeItSo();
  } // invert

  /**
   * Gives every row 1/len so the weights sum to 1; with 4 images each becomes 0.25.
   */
  public void mean() {
    int len = mycontrasts.length;
    Double d = new Double(1.0/len);
    for (int j = 0; j < len; ++j) {
      jtable.setValueAt(d, j, 1);
    }
    makeItSo();
  } // mean

  /**
   * The final step shared by every change: repaint, then have the tracer recompute, and only after
   * that redraw the graph frame if one is attached.
   */
  private void makeItSo() {
    this.repaint();
    tracer.recomputeContrast();
    if (graphFrame != null) {
      graphFrame.repanel();
    }
  } // makeItSo

  /**
   * Rotates the weights down one row, and the old last value wraps to row 0. The loop runs from
   * the end so each value is read before it is overwritten. For example, 0.1, 0.2, 0.3 becomes
   * 0.3, 0.1, 0.2.
   */
  class Advancer implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      Object lastValue = jtable.getValueAt(mycontrasts.length-1, 1);
      int index = mycontrasts.length-1;
      for (; index > 0; --index) {
        jtable.setValueAt(jtable.getValueAt(index-1, 1), index, 1);
      }
      jtable.setValueAt(lastValue,index,1);
      makeItSo();
    }
  } // Advancer

  /**
   * Rotates the weights up one row, and the old first value wraps to the last row. For example,
   * 0.1, 0.2, 0.3 becomes 0.2, 0.3, 0.1.
   */
  class Retreater implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      Object firstValue = jtable.getValueAt(0, 1);
      int index = 0;
      for (; index < mycontrasts.length-1; ++index) {
        jtable.setValueAt(jtable.getValueAt(index + 1, 1), index, 1);
      }
      jtable.setValueAt(firstValue, index, 1);
      makeItSo();
    }
  } // Retreater

  /**
   * Typed cell edits already reach the array through the model's setValueAt, which does not
   * recompute; this button runs the recompute for them.
   */
  class Applier implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      makeItSo();
    }
  } // Applier

  class ListLoader implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      JFileChooser fc;
      // The dialog starts at this frame's file, else at the last file used by any frame, else in
      // the working directory.
      if (currentFile == null) {
        if (mostRecentlyLoadedFile == null) {
          fc = new JFileChooser(System.getProperty("user.dir"));
        } else {
          fc = new JFileChooser(mostRecentlyLoadedFile);
        }
      } else {
        fc = new JFileChooser(currentFile);
      }
      int returnVal = fc.showOpenDialog(thisthis);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        try (FileReader fr = new FileReader(fc.getSelectedFile())) {
          // The file is recorded as soon as it opens, even if parsing later fails.
          currentFile = fc.getSelectedFile();
          mostRecentlyLoadedFile = currentFile;
          StreamTokenizer st = new StreamTokenizer(fr);
          int pointer = 0;
          boolean reuseCurrentToken = false;
          boolean readingNumberWithExponent = false;
          // currentNumber holds a value not yet stored, and readyForAll marks that one is pending.
          // readingNumberWithExponent marks that a bare "e" or "E" word was seen, so the next
          // number is its exponent.
          double currentNumber = 1.0;
          boolean readyForAll = false;

          // StreamTokenizer splits exponents ("e5", "E" followed by a number) off as words,
          // so a number is only stored once it is known whether an exponent follows.
          while (true) {

            // Loading stops once every row is filled; any further values in the file are ignored.
            if (pointer >= mycontrasts.length) {
              break;
            }

            int currentToken;
            if (reuseCurrentToken) {
              currentToken = st.ttype;
            } else {
              currentToken = st.nextToken();
            }
            if (currentToken == StreamTokenizer.TT_NUMBER) {
              if (readingNumberWithExponent) {
                readingNumberWithExponent = false;
                // The exponent is applied through an int power of ten. For "2.5e-2", the tokens
                // are 2.5, the word "e" and the number -2. The pending 2.5 is then divided by 100
                // and stored as 0.025.
                int expn = (int)st.nval;
                if (expn != 0) {
                  if (expn < 0) {
                    expn *= -1;
                    int tmp = 1;
                    for (int k = 0; k < expn; ++k) {
                      tmp *= 10;
                    }
                    currentNumber /= tmp;
                  } else {
                    int tmp = 1;
                    for (int k = 0; k < expn; ++k) {
                      tmp *= 10;
                    }
                    currentNumber *= tmp;
                  }
                }
                // The pending value has now been stored, so nothing is pending.
                jtable.setValueAt(new Double(currentNumber), pointer++, 1);
                readyForAll = false;
              } else {
                // A plain number stores the previous pending value, if any, and becomes pending
                // itself. So for "1 2 3", 1 is stored when 2 arrives, 2 when 3 arrives, and 3 at
                // end of file.
                if (readyForAll) {
                  jtable.setValueAt(new Double(currentNumber), pointer++,1);
                  currentNumber = st.nval;
                } else {
                  currentNumber = st.nval;
                  readyForAll = true;
                }
              }
            } else if (currentToken == StreamTokenizer.TT_WORD) {
              // Words not starting with "e" or "E" are skipped.
              String w = st.sval;
              if (w.startsWith("e") || w.startsWith("E")) {
                if (w.length() > 1) {
                  // For "1e5", the word "e5" gives exponent 5, so the pending 1 becomes 100000 and
                  // is stored. A suffix that is not an integer throws here, and the catch reports
                  // the failure.
                  int expn = Integer.parseInt(w.substring(1));
                  if (expn != 0) {
                    if (expn < 0) {
                      expn *= -1;
                      int tmp = 1;
                      for (int k = 0; k < expn; ++k) {
                        tmp *= 10;
                      }
                      currentNumber /= tmp;
                    } else {
                      int tmp = 1;
                      for (int k = 0; k < expn; ++k) {
                        tmp *= 10;
                      }
                      currentNumber *= tmp;
                    }
                  }
                  jtable.setValueAt(new Double(currentNumber), pointer++, 1);
                  readyForAll = false;
                } else {
                  readingNumberWithExponent = true;
                }
              }
            } else if (currentToken == StreamTokenizer.TT_EOF) {
              // At end of file, a value still pending becomes the last row written.
              if (readyForAll) {
                jtable.setValueAt(new Double(currentNumber), pointer++, 1);
              }
              break;
            }
          }
          // Reached only if nothing threw. On an exception the rows already written stay, no
          // recompute happens, and the user is told.
          fr.close();
          makeItSo();
        } catch(Exception ex) {
          JOptionPane.showMessageDialog(thisthis, "Attempt to read " + fc.getSelectedFile() + " failed:\n" + ex.getMessage());
        }
      }
    } // actionPerformed
  } // ListLoader

  class ListSaver implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      JFileChooser fc;
      if (currentFile == null) {
        if (mostRecentlyLoadedFile == null) {
          fc = new JFileChooser(System.getProperty("user.dir"));
        } else {
          fc = new JFileChooser(mostRecentlyLoadedFile);
        }
      } else {
        fc = new JFileChooser(currentFile);
      }

      int returnVal = fc.showSaveDialog(thisthis);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        try {
          // Double.toString may write exponent form such as 1.0E-4. The loader reads that back as
          // 1.0, the word "E" and the number -4.
          FileWriter fw = new FileWriter(fc.getSelectedFile());

          // The file is recorded before writing, so later dialogs start there even if the write
          // fails.
          currentFile = fc.getSelectedFile();
          mostRecentlyLoadedFile = currentFile;

          for (int i = 0; i < mycontrasts.length; ++i) {
            Double d = (Double)jtable.getValueAt(i, 1);
            fw.write(d.toString() + "\n");
          }
          fw.close();
        } catch(Exception ex) {
          JOptionPane.showMessageDialog(thisthis, "Attempt to save " + fc.getSelectedFile() + " failed:\n" + ex.getMessage());
        }
      }

    } // actionPerformed
  } // ListSaver

} // ContrastFrame
