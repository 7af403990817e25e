import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;

/**
 * The graph window of a data set made of several files: each file's value at the last position
 * (DataVolumes.showGraph fills values) as a line, and under it each file's contrast as a bar.
 * The arrays are the data set's own, read whenever the graph is drawn.
 */
public class GraphFrame extends Frame {

  private final double[] contrasts;

  private final int[] values;

  ContrastFrame contrastFrame;

  private final Label label = new Label();

  private final Canvas graph = new Canvas() {
    public void paint(Graphics g) {
      plot(g, getWidth(), getHeight());
    }
  };

  GraphFrame(double[] contrasts, int[] values) {
    super("Graph");
    this.contrasts = contrasts;
    this.values = values;
    add(label, BorderLayout.NORTH);
    graph.setPreferredSize(new Dimension(300, 200));
    add(graph, BorderLayout.CENTER);
    pack();
    setVisible(true);
  }

  /**
   * The position the values belong to.
   */
  public void setLabel(String text) {
    label.setText(text);
  }

  /**
   * Redraws after the values changed.
   */
  public void regraph() {
    graph.repaint();
  }

  /**
   * Redraws after the contrasts changed.
   */
  public void repanel() {
    graph.repaint();
  }

  /**
   * The contrast window of the same data set; this window moves to its right.
   */
  public void setContrastFrame(ContrastFrame contrastFrame) {
    this.contrastFrame = contrastFrame;
    setLocation(contrastFrame.getX() + contrastFrame.getWidth() + 1, contrastFrame.getY());
  }

  /**
   * File i at x = (i + 0.5) * w / n. The values fill the top two thirds, scaled to the largest;
   * the contrasts are bars about the middle of the bottom third, scaled to the largest size.
   * An infinite contrast (a file left out of the mix) has no bar.
   */
  private void plot(Graphics g, int w, int h) {
    int n = values.length;
    int top = 2 * h / 3 - 5;
    int zero = 5 * h / 6;
    int maxValue = 1;
    double maxContrast = 0;
    for (int i = 0; i < n; i++) {
      maxValue = Math.max(maxValue, values[i]);
      if (contrasts[i] != Double.POSITIVE_INFINITY)
        maxContrast = Math.max(maxContrast, Math.abs(contrasts[i]));
    }
    g.setColor(Color.gray);
    g.drawLine(0, zero, w, zero);
    int lastX = 0, lastY = 0;
    for (int i = 0; i < n; i++) {
      int x = (int) ((i + 0.5) * w / n);
      int y = 5 + top - (int) ((long) top * values[i] / maxValue);
      g.setColor(Color.black);
      g.fillRect(x - 2, y - 2, 5, 5);
      if (i > 0)
        g.drawLine(lastX, lastY, x, y);
      lastX = x;
      lastY = y;
      if (maxContrast > 0 && contrasts[i] != Double.POSITIVE_INFINITY) {
        int bar = (int) (contrasts[i] / maxContrast * (h / 6 - 5));
        g.setColor(Color.blue);
        g.fillRect(x - 3, Math.min(zero, zero - bar), 7, Math.abs(bar));
      }
    }
  }
}
