import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

public class MultiTracer extends Frame {
  final Frame thisthisthis = this;
  final DrawingCanvas drawingCanvas = new DrawingCanvas(this);
  /**
   * A 25-pixel margin surrounds the image grid on every side and is included in both the preferred
   * size and the scroll range.
   */
  final Insets insets = new Insets(25, 25, 25, 25);
  PositionTracker tracker = null;
  //arbitrary reference image support
  boolean[] ofileisloaded = { false, false, false, false,
                              false, false, false, false,
                              false, false, false, false,
                              false, false, false, false
                               };
  final Component thisthis = this;
  final MultiTracer thisTracer = this;

  static class ScrollBorderLayout extends BorderLayout {
	private final MultiTracer multi;
	ScrollBorderLayout(MultiTracer arg) {
	  multi = arg;
	}
    public void layoutContainer(Container target) {
      // The canvas size is known only after the base layout has run, so the scrollbar range is
      // recomputed after super.layoutContainer and not before.
      super.layoutContainer(target);
      multi.scrollPane.setImageSize();
    }
  }
  static class FocusOnMeWhenAppropriate implements MouseListener {
    Window window;
    public FocusOnMeWhenAppropriate(Window argFrame) {
      window = argFrame;
    }
    public void mouseClicked(MouseEvent event) {
    }
    public void mouseEntered(MouseEvent event) {
      // Focus is taken only while this window is active, so moving the mouse over the canvas never
      // pulls focus from another window. Keyboard input then reaches the arrow-key listener on the
      // canvas.
      if (window.isActive()) {
        event.getComponent().requestFocus();
      }
    }
    public void mouseExited(MouseEvent event) {
    }
    public void mousePressed(MouseEvent event) {
    }
    public void mouseReleased(MouseEvent event) {
    }
  }
  static class ScrollingPane extends Panel implements AdjustmentListener {
    final Scrollbar horizontalScrollbar;
    final Scrollbar verticalScrollbar;
    private final MultiTracer multi;

    public ScrollingPane(MultiTracer arg) {
      multi = arg;
      // Value 0, visible amount 1, range 0..0. The real maximum is set by setImageSize on each
      // layout.
      horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL, 0, 1, 0, 0);
      verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL, 0, 1, 0, 0);
      setLayout(new ScrollBorderLayout(multi));
      verticalScrollbar.addAdjustmentListener(this);
      add(verticalScrollbar, BorderLayout.EAST);
      horizontalScrollbar.addAdjustmentListener(this);
      add(horizontalScrollbar, BorderLayout.SOUTH);
      add(multi.drawingCanvas, BorderLayout.CENTER);
    }
    public Dimension getPreferredSize() {
      return new Dimension(420, 420);
    }
    public void adjustmentValueChanged(AdjustmentEvent e) {
      // Any scrollbar movement repaints the whole frame, because every image and region shifts
      // with the scroll offset.
      multi.thisthis.repaint();
    }
    int getHValue() {
        return horizontalScrollbar.getValue();
    }
    int getVValue() {
        return verticalScrollbar.getValue();
    }
    public void setHValue(int value) {
      // Setting a value programmatically fires no adjustment event, so the repaint is requested
      // here explicitly.
      horizontalScrollbar.setValue(value);
      multi.thisthis.repaint();
      multi.thisTracer.orthoize();
    }
    public void setVValue(int value) {
      verticalScrollbar.setValue(value);
      multi.thisthis.repaint();
      multi.thisTracer.orthoize();
    }
    //called from ScrollBorderLayout whenever the container is laid out
    void setImageSize() {
      // Without a tracker the scrollbars get a zero range, so they stay at 0.
      if (multi.tracker == null) {
        horizontalScrollbar.setMaximum(0);
        verticalScrollbar.setMaximum(0);
      } else {
        int col = 0;
        int row = 0;
        // Slots form a 4x4 grid (column i % 4, row i / 4). Only the highest loaded column and row
        // matter, so the scroll range covers the bounding rectangle of the loaded images.
        for (int i=0; i<multi.ofileisloaded.length; ++i) {
          if (multi.ofileisloaded[i]) {
            int newcol = i % 4;
            int newrow = i / 4;
            if (newcol > col) {
              col = newcol;
            }
            if (newrow > row) {
              row = newrow;
            }
          }
        }
        // Indices become counts here. Slot 0 always contributes, so there is at least one cell
        // even when no flag is set.
        ++col;
        ++row;
        // The maximum is content width minus visible width. With 25-pixel insets, width 256 and
        // two columns, the content is 25 + 2*257 - 1 + 25 = 563; with a 420-pixel canvas the
        // maximum is 143.
        horizontalScrollbar.setMaximum(multi.insets.left +
                                      col * (1 + multi.tracker.getWidth()) - 1 +
                                      multi.insets.right -
                                      multi.drawingCanvas.getWidth());
        verticalScrollbar.setMaximum(multi.insets.top +
                                    row * (1 + multi.tracker.getHeight()) - 1 +
                                    multi.insets.bottom -
                                    multi.drawingCanvas.getHeight());
      }
    }
  }

  static class DrawingCanvas extends Canvas {
    private final MultiTracer multi;

    public DrawingCanvas(MultiTracer arg) {
      multi = arg;
      setBackground(Color.lightGray);
      multi.setDefaultMouseAdapter((DrawingCanvas) this);
      addKeyListener(multi.new ArrowUser(this));
      addMouseListener(new FocusOnMeWhenAppropriate(multi.thisthisthis));
    }
    public Dimension getPreferredSize() {
      // Without a tracker there is no image size, so a fixed 420x420 is reported, matching the
      // scrolling pane.
      if (multi.tracker == null) {
        return new Dimension(420, 420);
      } else {
        int col = 0;
        int row = 0;
        for (int i=0; i<multi.ofileisloaded.length; ++i) {
          if (multi.ofileisloaded[i]) {
            int newcol = i % 4;
            int newrow = i / 4;
            if (newcol > col) {
              col = newcol;
            }
            if (newrow > row) {
              row = newrow;
            }
          }
        }
        ++col;
        ++row;
        // The one-pixel gap sits between cells only, hence the -1. Example: height 256 and one row
        // gives 25 + 257 - 1 + 25 = 306. This must stay in step with setImageSize and with the
        // offsets in paintTheReferenceImage.
        return new Dimension(multi.insets.left +
                             col * (multi.tracker.getWidth() + 1) - 1 +
                             multi.insets.right,
                             multi.insets.top +
                             row * (multi.tracker.getHeight() + 1) - 1 +
                             multi.insets.bottom);
      }
    }
    //paint without clearing the canvas first
    public void update(Graphics g) {
      paint(g);
    }
    /* Once an image (or an animation frame) is complete, it is drawn
    together with its traced regions directly onto the canvas.
    */
    public boolean imageUpdate(Image theimage, int infoflags, int x, int y, int width, int height) {
      // Drawing happens only once a whole frame or the whole image has arrived; partial pixel
      // updates are ignored. Returning true in every case keeps notifications coming, which
      // animated images need for later frames.
      if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0) {
        // getGraphics yields null while the canvas is not displayable, in which case the update is
        // dropped. The context is disposed in finally so it is released even if painting throws.
        Graphics lookout = multi.drawingCanvas.getGraphics();
        if (lookout != null) {
          try {
            // Each volume is matched by identity of its first image, so only notifications about
            // im[0] cause painting. Slot 0 is the traced image; the loop below starts at 1 and
            // reads a reference volume only when its slot is flagged as loaded.
            if (theimage == multi.ovolume[0].im[0]) {
              paintTheImage(lookout);
            } else {
              for (int fileindex = 1; fileindex < multi.ofileisloaded.length; ++fileindex) {
                if (multi.ofileisloaded[fileindex]) {
                  if (theimage == multi.ovolume[fileindex].im[0]) {
                    paintTheReferenceImage(lookout, fileindex);
                  }
                }
              }
            }
          } finally {
            lookout.dispose();
          } //close finally
        } //close if (lookout != null)
      } //close if ((infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) != 0)
      return true;
    } //close imageUpdate method
    public void paintTheImage(Graphics g) {
      int scrollrightites = -multi.scrollPane.getHValue();
      int scrolldownites = -multi.scrollPane.getVValue();
      g.drawImage(multi.ovolume[0].im[0], multi.insets.left + scrollrightites, multi.insets.top + scrolldownites, this);
      g.setColor(Color.red);
      // An index error ends this paint pass without being propagated, so any regions not yet drawn
      // are skipped for this pass.
      try {
        switch(multi.tracification) {
          case 0: //polygons
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != 2) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  // The colour row is picked by orientation / 2 and the column by the region's own
                  // index.
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  // Region points are stored in image coordinates and are shifted in place by the
                  // scroll offset for drawing. Every translate here is paired with the opposite
                  // translate after drawing, so the stored points are left as they were.
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  int loop;
                  for (loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  // After the loop, loop equals npoints, so this line is the closing edge from the
                  // last vertex back to the first.
                  g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                             multi.region[i].xpoints[0], multi.region[i].ypoints[0]);
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 1: //polylines
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != 2) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 2: //freehand plots
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != 2) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=0; loop<multi.region[i].npoints; ++loop) {
                    // Identical endpoints draw a single pixel per point.
                    g.drawLine(multi.region[i].xpoints[loop], multi.region[i].ypoints[loop],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 3: //freehand lines
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != 2) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  //mark every point with a dot
                  g.fillOval(multi.region[i].xpoints[0] - 2, multi.region[i].ypoints[0] - 2, 4, 4);
                  for (int loop=1; loop<multi.region[i].npoints; ++loop) {
                        g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                                   multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                    g.fillOval(multi.region[i].xpoints[loop] - 2, multi.region[i].ypoints[loop] - 2, 4, 4);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
        }
        if ((multi.tracingState.getState() == 2) &&
            (multi.selectedregionindex >= 0) && (multi.selectedregionindex < multi.region.length)) {
          if (multi.region[multi.selectedregionindex] != null) {
            multi.region[multi.selectedregionindex].translate(scrollrightites, scrolldownites);
            if (multi.showTraceOrigin) {
              g.setColor(Color.red);
              // A 7x7 circle centred on the first point marks where the trace starts.
              g.drawOval(multi.region[multi.selectedregionindex].xpoints[0] - 3,
                          multi.region[multi.selectedregionindex].ypoints[0] - 3, 7, 7);
            }
            g.setColor(multi.editingColor);
            switch (multi.tracification) {
              case 0: //polygons
                {
                  int vertex;
                  for (vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                    g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                               multi.region[multi.selectedregionindex].ypoints[vertex-1],
                               multi.region[multi.selectedregionindex].xpoints[vertex],
                               multi.region[multi.selectedregionindex].ypoints[vertex]);
                  }
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[0],
                             multi.region[multi.selectedregionindex].ypoints[0]);
                }
                break;
              case 1: //polylines
                for (int vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
              case 2: //freehand plots
                for (int vertex=0; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
              case 3: //freehand lines
                g.fillOval(multi.region[multi.selectedregionindex].xpoints[0] - 2,
                            multi.region[multi.selectedregionindex].ypoints[0] - 2, 4, 4);
                for (int loop=1; loop<multi.region[multi.selectedregionindex].npoints; ++loop) {
                      g.drawLine(multi.region[multi.selectedregionindex].xpoints[loop-1],
                                 multi.region[multi.selectedregionindex].ypoints[loop-1],
                                 multi.region[multi.selectedregionindex].xpoints[loop],
                                 multi.region[multi.selectedregionindex].ypoints[loop]);
                  g.fillOval(multi.region[multi.selectedregionindex].xpoints[loop] - 2,
                            multi.region[multi.selectedregionindex].ypoints[loop] - 2, 4, 4);
                }
                break;
            }
            multi.region[multi.selectedregionindex].translate(-scrollrightites, -scrolldownites);
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
      } //end catch
    } //end paintTheImage method

    public void paintTheReferenceImage(Graphics g, int fileindex) {
      int col = fileindex % 4;
      int row = fileindex / 4;
      // The grid has 4 columns, so fileindex 5 is column 1, row 1. Each cell is one image size
      // plus a one-pixel gap: with width 256, a horizontal scroll of 0 puts the image 257 pixels
      // right of the left inset. The same regions are drawn over every reference image.
      int scrollrightites = col * (1 + multi.tracker.getWidth()) - multi.scrollPane.getHValue();
      int scrolldownites = row * (1 + multi.tracker.getHeight()) - multi.scrollPane.getVValue();
      g.drawImage(multi.ovolume[fileindex].im[0], multi.insets.left + scrollrightites, multi.insets.top + scrolldownites, this);
      g.setColor(Color.red);
      // As in paintTheImage, an index error ends this pass and leaves the remaining regions
      // undrawn.
      try {
        switch(multi.tracification) {
          case 0: //polygons
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != 2) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  int loop;
                  for (loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                             multi.region[i].xpoints[0], multi.region[i].ypoints[0]);
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 1: //polylines
          // On reference images, freehand lines are drawn as plain polylines without point dots,
          // and the trace origin is not marked.
          case 3: //freehand lines
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != 2) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=1; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop-1], multi.region[i].ypoints[loop-1],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
          case 2: //freehand plots
            for (short i=0; i<multi.regionindex; ++i) {
              //don't draw the edited region if we are in the process of editing (state 2)
              if ((multi.tracingState.getState() != 2) || (i != multi.selectedregionindex)) {
                if (multi.region[i] != null) {
                  g.setColor(multi.structureColors[multi.orientation / 2][multi.region[i].getIndex()]);
                  multi.region[i].translate(scrollrightites, scrolldownites);
                  for (int loop=0; loop<multi.region[i].npoints; ++loop) {
                    g.drawLine(multi.region[i].xpoints[loop], multi.region[i].ypoints[loop],
                               multi.region[i].xpoints[loop], multi.region[i].ypoints[loop]);
                  }
                  multi.region[i].translate(-scrollrightites, -scrolldownites);
                }
              }
            }
            break;
        }
        if ((multi.tracingState.getState() == 2) &&
            (multi.selectedregionindex >= 0) && (multi.selectedregionindex < multi.region.length)) {
          g.setColor(multi.editingColor);
          if (multi.region[multi.selectedregionindex] != null) {
            multi.region[multi.selectedregionindex].translate(scrollrightites, scrolldownites);
            switch (multi.tracification) {
              case 0: //polygons
                {
                  int vertex;
                  for (vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                    g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                               multi.region[multi.selectedregionindex].ypoints[vertex-1],
                               multi.region[multi.selectedregionindex].xpoints[vertex],
                               multi.region[multi.selectedregionindex].ypoints[vertex]);
                  }
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[0],
                             multi.region[multi.selectedregionindex].ypoints[0]);
                }
                break;
              case 1: //polylines
              case 3: //freehand lines
                for (int vertex=1; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex-1],
                             multi.region[multi.selectedregionindex].ypoints[vertex-1],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
              case 2: //freehand plots
                for (int vertex=0; vertex<multi.region[multi.selectedregionindex].npoints; ++vertex) {
                  g.drawLine(multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex],
                             multi.region[multi.selectedregionindex].xpoints[vertex],
                             multi.region[multi.selectedregionindex].ypoints[vertex]);
                }
                break;
            }
            multi.region[multi.selectedregionindex].translate(-scrollrightites, -scrolldownites);
          }
        }
      } catch (ArrayIndexOutOfBoundsException e) {
      } //end catch
    } //end paintTheReferenceImage method
  } //end DrawingCanvas inner class

} //end MultiTracer frame
