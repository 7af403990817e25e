import java.awt.Canvas;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;

public class MultiTracer extends Frame
{


	class DrawingCanvas extends Canvas {
				
		public void paintTracesForOthers(Graphics2D g2d)
		{
			try
			{
				// 0: closed outline, 1 and 3: open outline, 2: separate points
				switch (tracification)
				{case 0:
					for (short i=0; i<regionindex; i++)
						if ((tracingState.getState()!= 2) || (i!=selectedregionindex))
							if (region[i]!=null)
							{
								g2d.setColor(structureColors[orientation/2][region[i].getIndex()]);
								region[i].translate(-insets.left, -insets.top);		//removing offset of canvas
								int j; for (j=1; j<region[i].npoints; j++)
							  		g2d.drawLine(region[i].xpoints[j-1], region[i].ypoints[j-1], region[i].xpoints[j], region[i].ypoints[j]);
							  		// The loop leaves j at npoints, so this closing segment joins
							  		// the last point back to point 0 and runs once per region,
							  		// despite its indentation.
							  		g2d.drawLine(region[i].xpoints[j-1], region[i].ypoints[j-1], region[i].xpoints[0], region[i].ypoints[0]);						  	
							  		// Polygons are shifted in place, so this must undo the shift
							  		// above or the stored coordinates drift by the insets on every
							  		// repaint.
							  		region[i].translate(insets.left, insets.top);
							}			
					break;
				case 1:
				case 3:
					for (short i=0; i<regionindex; i++)
						if ((tracingState.getState()!= 2) || (i!=selectedregionindex))
							if (region[i]!=null)
							{
								g2d.setColor(structureColors[orientation/2][region[i].getIndex()]);
								region[i].translate(-insets.left, -insets.top);		//removing offset of canvas
								int j; for (j=1; j<region[i].npoints; j++)
							  		g2d.drawLine(region[i].xpoints[j-1], region[i].ypoints[j-1], region[i].xpoints[j], region[i].ypoints[j]);
							  	region[i].translate(insets.left, insets.top);
							}										
					break;
				case 2:
					for (short i=0; i<regionindex; i++)
						if ((tracingState.getState()!= 2) || (i!=selectedregionindex))
							if (region[i]!=null)
							{
								g2d.setColor(structureColors[orientation/2][region[i].getIndex()]);
								region[i].translate(-insets.left, -insets.top);		//removing offset of canvas
								int j; for (j=0; j<region[i].npoints; j++)
							  		g2d.drawLine(region[i].xpoints[j], region[i].ypoints[j], region[i].xpoints[j], region[i].ypoints[j]);
							  	region[i].translate(insets.left, insets.top);
							}
					break;
				}
				
				// show the region that is being edited
				if ((tracingState.getState()== 2)&& (selectedregionindex>=0)
				      && (selectedregionindex<region.length) && (region[selectedregionindex]!=null))
				{
					// correct for canvas offset
					region[selectedregionindex].translate(-insets.left, -insets.top);

					if (showTraceOrigin)
					{
						g2d.setColor(Color.red);
						// The 7-pixel box starts 3 pixels before the first point, so the circle is
						// centred on it.
						g2d.drawOval(region[selectedregionindex].xpoints[0]-3, region[selectedregionindex].ypoints[0]-3, 7, 7);
					}

					g2d.setColor(editingColor);
					int j;
					switch (tracification)
					{
					case 0:
						for (j=1; j<region[selectedregionindex].npoints; j++)
							g2d.drawLine(region[selectedregionindex].xpoints[j-1], region[selectedregionindex].ypoints[j-1],
									 region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j]);
						// As above, j equals npoints here, which closes the outline.
						g2d.drawLine(region[selectedregionindex].xpoints[j-1], region[selectedregionindex].ypoints[j-1],
									 region[selectedregionindex].xpoints[0], region[selectedregionindex].ypoints[0]);
					break;
					case 1:
					case 3:
						for (j=1; j<region[selectedregionindex].npoints; j++)
							g2d.drawLine(region[selectedregionindex].xpoints[j-1], region[selectedregionindex].ypoints[j-1],
									region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j]);
					break;
					case 2:
						for (j=0; j<region[selectedregionindex].npoints; j++)
							g2d.drawLine(region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j],
									region[selectedregionindex].xpoints[j], region[selectedregionindex].ypoints[j]);
					break;
					}
					// reinstate the canvas offset
					region[selectedregionindex].translate(insets.left, insets.top);
				}
			}
			catch (ArrayIndexOutOfBoundsException e) {} // ignored
		}
	}
	

}
