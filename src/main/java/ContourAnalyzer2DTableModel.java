/*
 * Shows a flat array of per-structure measurements as a read-only ten-column table. There is one
 * row per structure name in the name set picked by the tracer's current orientation. Column 0
 * shows the name, and columns 1 to 9 read from the array at row times ten plus column.
 */
import javax.swing.table.AbstractTableModel;

class ContourAnalyzer2DTableModel extends AbstractTableModel {
  private final double[] values;
  private final MultiTracer.ContourAnalyzer2D analyzer;

  ContourAnalyzer2DTableModel(MultiTracer.ContourAnalyzer2D anal, double[] values) {
    super();
    this.analyzer = anal;
    this.values = values;
  } // ContourAnalyzer2DTableModel

  public int getColumnCount() {
    return 10;
  } // getColumnCount

  public int getRowCount() {
    // Integer division picks the name set: orientation 0 or 1 gives set 0, and 2 or 3 gives set 1.
    return analyzer.tracer.structureNames[analyzer.tracer.orientation/2].length;
  } // getRowCount

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      return analyzer.tracer.structureNames[analyzer.tracer.orientation/2][rowIndex];
    } else {
      // Each row owns a stride of ten slots, and slot 0 is never read here, so row 2, column 3
      // reads index 23.
      return new Double(values[columnIndex+rowIndex*10]);
    }
  } // getValueAt

  public Class getColumnClass(int columnIndex) {
    if (columnIndex == 0) {
      return String.class;
    } else {
      return Double.class;
    }
  } // getColumnClass

  public String getColumnName(int columnIndex) {
    switch (columnIndex) {
      case 0: return "Structure";
      case 1: return "Area";
      case 2: return "Open Length";
      case 3: return "Closed Length";
      case 4: return "X Min";
      case 5: return "Y MIn";
      case 6: return "Z Min";
      case 7: return "X Max";
      case 8: return "Y Max";
      case 9: return "Z Max";
      default: return "";
    }
  } // getColumnName
}
