/*
 * Backs the contrast table with the frame's weight array, one row per weight. Column 0 shows the
 * row number, column 1 the weight and column 2 the image name. Only column 1 is editable, and
 * edits write straight into the frame's array.
 */
import javax.swing.table.AbstractTableModel;

class ContrastTableModel extends AbstractTableModel {
  private final String[] filenames;
  private final ContrastFrame frame;

  ContrastTableModel(ContrastFrame frame, String[] filenames) {
    super();
    this.frame = frame;
    this.filenames = filenames;
  } // ContrastTableModel

  public int getColumnCount() {
    return 3;
  } // getColumnCount

  public int getRowCount() {
    // The row count is read from the frame's field on each call, so it follows whatever array that
    // field holds.
    return frame.mycontrasts.length;
  } // getRowCount

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      return new Integer(rowIndex);
    } else if (columnIndex == 1) {
      return new Double(frame.mycontrasts[rowIndex]);
    } else {
      // The name array needs at least as many entries as there are weights.
      return filenames[rowIndex];
    }
  } // getValueAt

  public Class getColumnClass(int columnIndex) {
    if (columnIndex == 0) {
      return Integer.class;
    } else if (columnIndex == 1) {
      return Double.class;
    } else {
      return String.class;
    }
  } // getColumnClass

  public String getColumnName(int columnIndex) {
    if (columnIndex == 0) {
      return "Image";
    } else if (columnIndex == 1) {
      return "Contrast";
    } else {
      return "Filename";
    }
  } // getColumnName

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return (columnIndex == 1 ? true : false);
  } // isCellEditable

  /**
   * Writes to any column but 1 are ignored. A value that is not a Double fails the cast, and the
   * old weight is put back.
   */
  public void setValueAt(Object val, int rowIndex, int columnIndex) {
    if (columnIndex != 1) {
      return;
    }
    double currentVal = frame.mycontrasts[rowIndex];
    try {
      frame.mycontrasts[rowIndex] = ((Double)val).doubleValue();
    } catch (Exception ex) {
      frame.mycontrasts[rowIndex] = currentVal;
    }
  } // setValueAt
}
