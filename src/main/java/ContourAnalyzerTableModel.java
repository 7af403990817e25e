/*
 * Shows per-structure volume and extent values as a read-only ten-column table. Its rows are the
 * structure names of all three name sets laid end to end. Column 0 shows the name, and the other
 * columns read from a flat array at row times ten plus column. The array therefore needs ten slots
 * for every row across the three sets.
 */
import javax.swing.table.AbstractTableModel;

class ContourAnalyzerTableModel extends AbstractTableModel {
  private final double[] values;
  private final MultiTracer.ContourAnalyzer analyzer;

  ContourAnalyzerTableModel(MultiTracer.ContourAnalyzer anal, double[] values) {
    super();
    this.analyzer = anal;
    this.values = values;
  } // ContourAnalyzerTableModel

  public int getColumnCount() {
    return 10;
  } // getColumnCount

  public int getRowCount() {
    // Rows for set 0 come first, then set 1, then set 2.
    return analyzer.tracer.structureNames[0].length + analyzer.tracer.structureNames[1].length + analyzer.tracer.structureNames[2].length;
  } // getRowCount

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (columnIndex == 0) {
      // The row is mapped back into its own set by subtracting the lengths of the sets before it.
      // With set lengths 3, 2 and 4, row 6 is at or past 3+2=5, so it reads name 1 of set 2.
      if (rowIndex >= analyzer.tracer.structureNames[0].length + analyzer.tracer.structureNames[1].length) {
        return analyzer.tracer.structureNames[2][rowIndex-analyzer.tracer.structureNames[0].length-analyzer.tracer.structureNames[1].length];
      } else if (rowIndex >= analyzer.tracer.structureNames[0].length) {
        return analyzer.tracer.structureNames[1][rowIndex-analyzer.tracer.structureNames[0].length];
      } else {
        return analyzer.tracer.structureNames[0][rowIndex];
      }
    } else {
      // Numbering runs across all three sets, so row 6, column 2 reads index 62.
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
      case 1: return "Classic Vol";
      case 2: return "Trap Vol";
      case 3: return "Frust Vol";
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
