import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * The structure list of the main window: the structure names of the current orientation pair,
 * each in its colour. Choosing one tells the tracer through adaptToStructureSelection.
 */
public class StructureComboBox extends JComboBox {

  private final MultiTracer mt;

  /**
   * The tracer's own outer arrays, indexed [orientation / 2][structure]; rows are replaced in
   * place when a structure is added, so the tracer sees the longer rows.
   */
  private String[][] names;
  private Color[][] colors;
  private File[][] ucfFiles;

  /**
   * 2 lets getExportableUcfFile take an existing file without asking; below 2 it asks first.
   */
  private int clobber = 0;

  /**
   * True while reformat refills the list, whose selections are not the user's.
   */
  private boolean reformatting = false;

  StructureComboBox(MultiTracer mt, String[][] names, Color[][] colors, File[][] ucfFiles) {
    this.mt = mt;
    setStructures(names, colors, ucfFiles);
    setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index,
                                                    boolean isSelected, boolean hasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, hasFocus);
        // index -1 is the box itself, which shows the selected name
        int i = index == -1 ? getSelectedIndex() : index;
        if (i >= 0)
          setForeground(StructureComboBox.this.colors[pair()][i]);
        return this;
      }
    });
    reformat();
    // Item events come only when the selection really changes. The tracer's own setSelectedIndex,
    // showing the structure of the trace it has just selected, is no choice and does not call back.
    addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        MultiTracer t = StructureComboBox.this.mt;
        int s = t.selectedregionindex;
        if (!reformatting && e.getStateChange() == ItemEvent.SELECTED
            && !(s >= 0 && s < t.regionindex && t.region[s] != null && t.region[s].getIndex() == getSelectedIndex()))
          t.adaptToStructureSelection(getSelectedIndex());
      }
    });
  }

  private int pair() {
    return mt.orientation / 2;
  }

  /**
   * Refills the list from names[orientation / 2], keeping the selected index when it still
   * exists, else selecting the first name.
   */
  public void reformat() {
    reformatting = true;
    int selected = getSelectedIndex();
    removeAllItems();
    String[] list = names[pair()];
    for (int i = 0; i < list.length; i++)
      addItem(list[i]);
    setSelectedIndex(selected >= 0 && selected < list.length ? selected : 0);
    reformatting = false;
  }

  /**
   * New arrays, after a contour file has loaded; reformat shows them.
   */
  public void setStructures(String[][] names, Color[][] colors, File[][] ucfFiles) {
    this.names = names;
    this.colors = colors;
    this.ucfFiles = ucfFiles;
  }

  /**
   * Shows a changed structure colour.
   */
  public void touchColor() {
    repaint();
  }

  /**
   * Selects the next structure, after the last the first.
   */
  public void incrementStructure() {
    setSelectedIndex((getSelectedIndex() + 1) % getItemCount());
  }

  /**
   * The listener of Contours > Add Structure.
   */
  public ActionListener getStructureNameAdder() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String name = JOptionPane.showInputDialog("Name of the new structure:");
        if (name != null && !addStructureName(name))
          JOptionPane.showMessageDialog(null, "The new structure name you specified was not useable",
            "Name Selection Error", JOptionPane.ERROR_MESSAGE);
      }
    };
  }

  /**
   * Adds name to the structures of the current orientation pair, in red, with its UCF file, and
   * selects it. False, and nothing added, for an empty name or one already listed.
   */
  public boolean addStructureName(String name) {
    int pair = pair();
    if (name.trim().length() == 0)
      return false;
    int n = names[pair].length;
    for (int i = 0; i < n; i++)
      if (name.equals(names[pair][i]))
        return false;
    String[] newNames = new String[n + 1];
    Color[] newColors = new Color[n + 1];
    File[] newFiles = new File[n + 1];
    for (int i = 0; i < n; i++) {
      newNames[i] = names[pair][i];
      newColors[i] = colors[pair][i];
      newFiles[i] = ucfFiles[pair][i];
    }
    names[pair] = newNames;
    colors[pair] = newColors;
    ucfFiles[pair] = newFiles;
    names[pair][n] = name;
    colors[pair][n] = Color.red;
    ucfFiles[pair][n] = getExportableUcfFile(name);
    reformat();
    setSelectedIndex(n);
    return true;
  }

  public void setClobber(int clobber) {
    this.clobber = clobber;
  }

  /**
   * The file Export Contours As UCF's writes for the structure name: the name as a path, a
   * relative one taken against the working directory ("user.dir"). Null when it cannot be
   * written, or when it exists, the clobber level is below 2 and the user does not agree to
   * overwrite it.
   */
  public File getExportableUcfFile(String name) {
    File f = new File(name);
    if (!f.isAbsolute())
      f = new File(System.getProperty("user.dir"), name);
    if (f.isDirectory())
      return null;
    if (f.exists()) {
      if (clobber < 2 && JOptionPane.showConfirmDialog(null, "The file\n" + f + "\nexists. Overwrite it when exporting?",
            "WARNING", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
        return null;
      return f.canWrite() ? f : null;
    }
    File parent = f.getParentFile();
    return parent != null && parent.isDirectory() && parent.canWrite() ? f : null;
  }
}
