import java.awt.Polygon;

/**
 * A polygon labelled with the index of the structure it outlines.
 */
public class LabelledPolygon extends Polygon {
  private int index;

  public LabelledPolygon(int index) {
    this.index = index;
  }

  public LabelledPolygon(int index, int[] x, int[] y, int n) {
    super(x, y, n);
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }
}
