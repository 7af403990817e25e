import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;

public class MultiTracer extends Frame {
	// position tracking thing
	PositionTracker tracker=null;

	/** Class to provide functionality for plotting area. **/
	class DrawingCanvas extends Canvas {

		public void paint(Graphics g) {
			// The full repaint runs only for a new image with tile 0 loaded. The other branches
			// draw overlays only.
			if(MultiTracer.this.newimage&&MultiTracer.this.ofileisloaded[0]) {
				// draw the image with trace overlapped
				Cursor cursor=this.getCursor();
				// The wait cursor is restored at the end of this branch only.
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// image offset
				int offsetX=-MultiTracer.this.scrollPane.getHValue();
				int offsetY=-MultiTracer.this.scrollPane.getVValue();
				int numxpics=0;
				int numypics=0;
				for (int i=0;i<MultiTracer.this.ofileisloaded.length;i++) {
					if (MultiTracer.this.ofileisloaded[i]) {
						// Tile index i sits at column i%4 and row i/4, so index 5 is column 1, row
						// 1.
						int xpictile=i%4;
						int ypictile=i/4;
						if (xpictile>numxpics) numxpics=xpictile;
						if (ypictile>numypics) numypics=ypictile;
					}
				}
				// These become one past the furthest occupied column and row, not the number of
				// loaded tiles.
				numxpics++;
				numypics++;
				// Tiles sit on a grid four wide, each w+1 by h+1 including a one-pixel separator,
				// and the last separator is dropped. Two columns of 256-pixel tiles give 2*257-1 =
				// 513.
				int canvasx=numxpics*(MultiTracer.this.tracker.getWidth()+1)-1;
				int canvasy=numypics*(MultiTracer.this.tracker.getHeight()+1)-1;
				int margins=
					MultiTracer.this.insets.left+canvasx+MultiTracer.this.insets.right;
				int adjustedheight=MultiTracer.this.insets.top+canvasy+MultiTracer.this.insets.bottom;
				// clear screen
				if (getWidth()>margins) {
					g.clearRect(margins,0,getWidth()-margins,getHeight());
				}
				if (getHeight()>adjustedheight) {
					g.clearRect(0,adjustedheight,getWidth(),getHeight()-adjustedheight);
				}
				// The four inset strips around the tile block are cleared at the scrolled offset.
				g.clearRect(offsetX,offsetY,margins,MultiTracer.this.insets.top);
				g.clearRect(offsetX,offsetY+MultiTracer.this.insets.top,MultiTracer.this.insets.left,canvasy+MultiTracer.this.insets.bottom);
				g.clearRect(offsetX+MultiTracer.this.insets.left+canvasx,offsetY+MultiTracer.this.insets.top,MultiTracer.this.insets.right,canvasy+MultiTracer.this.insets.bottom);
				g.clearRect(offsetX+MultiTracer.this.insets.left,offsetY+MultiTracer.this.insets.top+canvasy,canvasx,MultiTracer.this.insets.bottom);
				int xwidth=MultiTracer.this.tracker.getWidth();
				int yheight=MultiTracer.this.tracker.getHeight();
				for (int i=0;i<MultiTracer.this.ofileisloaded.length;i++) {
					int xpoint=i%4;
					int ypoint=i/4;
					if (xpoint<numxpics)
						g.clearRect(offsetX+MultiTracer.this.insets.left+(xpoint+1)*(1+xwidth)-1,offsetY+MultiTracer.this.insets.top+ypoint*(1+yheight),1,yheight+1);
					if (ypoint<numypics) 
						g.clearRect(offsetX+MultiTracer.this.insets.left+xpoint*(1+xwidth),offsetY+MultiTracer.this.insets.top+(ypoint+1)*(1+yheight)-1,xwidth+1,1);
					// Unloaded tiles are blanked without their separators, which the two calls
					// above clear.
					if (!MultiTracer.this.ofileisloaded[i]) 
						g.clearRect(offsetX+MultiTracer.this.insets.left+xpoint*(1+xwidth),offsetY+MultiTracer.this.insets.top+ypoint*(1+yheight),xwidth,yheight);
				}
				// paint image
				paintTheImage(g);	 
				// paint reference images
				for(int index=1;index<MultiTracer.this.ofileisloaded.length;index++){
					// Index 0 is drawn by paintTheImage, so reference images start at 1.
					if(MultiTracer.this.ofileisloaded[index])
						paintTheReferenceImage(g,index);
				}
				// orthogonal traces
				if (MultiTracer.this.showOrthogonalTraces&&MultiTracer.this.permregion!=null) {
					int rat=120;
					// Plane numbers are scaled by rat so they match the coordinates returned
					// through a tracker built with the same rat of 120.
					int val1=MultiTracer.this.tracker.getPlaneNumber()*rat;
					for (short q = 0;q < MultiTracer.this.regionindex;q++) {
						if (MultiTracer.this.permregion[q]==null) continue;
						// This tracker uses the view two steps round from the current one,
						// (orientation/2+2)%3. The second loop below uses one step round, so
						// together they cover both other views.
						PositionTracker tempracker1=new PositionTracker
						(MultiTracer.this.ovolume[0].myheader[0],0,2*((MultiTracer.this.orientation/2+2)%3),false,false,false,rat,null);
						LabelledPolygon pt=MultiTracer.this.permregion[q].getLabelledPolygon
						(tempracker1,0,0);
						if (pt==null) continue;
						LabelledPolygon nt=new LabelledPolygon
							(MultiTracer.this.structureComboBox.getSelectedIndex());
						int j;
						switch (MultiTracer.this.orientation/2) {
						case 0 : 
							for (j=1;j<pt.npoints;j++) {
								// Each edge from vertex j-1 to j is tested against the scan value
								// val1, in either direction. A horizontal edge only matches the
								// first branch, so the interpolating branches never divide by
								// zero. A vertex lying exactly on val1 can be added twice: once as
								// the end of one edge and again as the start of the next.
								if (val1==pt.ypoints[j-1]) {
									int val2=pt.xpoints[j-1];
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1>pt.ypoints[j-1] && val1<=
												 pt.ypoints[j]) {
									// Linear interpolation rounded by adding 0.5 before the cast.
									// Example: an edge from (10,100) to (70,340) with val1=240
									// gives factor 140/240 and val2 = 10+35 = 45.
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									int val2=pt.xpoints[j-1]+
										(int)(factor*(pt.xpoints[j]-pt.xpoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1<pt.ypoints[j-1] && val1>=
												 pt.ypoints[j]) {
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									int val2=pt.xpoints[j-1]+
										(int)(factor*(pt.xpoints[j]-pt.xpoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}	  
							}
							// After the loop j equals npoints, so j-1 is the last vertex, which
							// the loop only ever tested as an edge end. When npoints is 0, the
							// npoints check stops pt.ypoints[0] from being read.
							if (pt.npoints!=0 && val1==pt.ypoints[j-1]) {
								int val2=pt.xpoints[j-1];
								nt.addPoint
									(MultiTracer.this.permregion[q].getPlane()*rat,val2);
							}
							break;
						case 1 :
							for (j=1;j<pt.npoints;j++) {
								if (val1==pt.ypoints[j-1]) {
									nt.addPoint
										(pt.xpoints[j-1],
										 MultiTracer.this.permregion[q].getPlane()*rat);
								}
								else if (val1>pt.ypoints[j-1] && val1<=
												 pt.ypoints[j]) {
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									nt.addPoint
										(pt.xpoints[j-1]+
										 (int)(factor*(pt.xpoints[j]-
																 pt.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat);
								}
								else if (val1<pt.ypoints[j-1] && val1>=
												 pt.ypoints[j]) {
									double factor
										=(double)(val1-pt.ypoints[j-1])/
										(pt.ypoints[j]-pt.ypoints[j-1]);
									nt.addPoint
										(pt.xpoints[j-1]+
										 (int)(factor*(pt.xpoints[j]-
																 pt.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat);
								}	  
							}
							if (pt.npoints!=0 && val1==pt.ypoints[j-1]) {
								nt.addPoint
									(pt.xpoints[j-1],
									 MultiTracer.this.permregion[q].getPlane()*rat);
							}
							break;
						case 2 : 
							for (j=1;j<pt.npoints;j++) {
								if (val1==pt.xpoints[j-1]) {
									int val2=pt.ypoints[j-1];
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1>pt.xpoints[j-1] && val1<=
												 pt.xpoints[j]) {
									double factor
										=(double)(val1-pt.xpoints[j-1])/
										(pt.xpoints[j]-pt.xpoints[j-1]);
									int val2=pt.ypoints[j-1]+
										(int)(factor*(pt.ypoints[j]-pt.ypoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
								else if (val1<pt.xpoints[j-1] && val1>=
												 pt.xpoints[j]) {
									double factor
										=(double)(val1-pt.xpoints[j-1])/
										(pt.xpoints[j]-pt.xpoints[j-1]);
									int val2=pt.ypoints[j-1]+
										(int)(factor*(pt.ypoints[j]-pt.ypoints[j-1])+0.5);
									nt.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat,val2);
								}
							}
							if (pt.npoints!=0 && val1==pt.xpoints[j-1]) {
								int val2=pt.ypoints[j-1];
								nt.addPoint
									(MultiTracer.this.permregion[q].getPlane()*rat,val2);
							}
							
							break;
						}
						// The colour is taken while tempracker1 still has the orthogonal
						// orientation. It must stay before changeOrientation, or the colour would
						// come from the current view's table.
						g.setColor
							(MultiTracer.this.structureColors[tempracker1.getOrientation()/2]
							 [MultiTracer.this.permregion
								[q].getIndex()]);
						tempracker1.changeOrientation(MultiTracer.this.ovolume[0].myheader[0],2*(MultiTracer.this.orientation/2));
						PermanentPolygon prout=new PermanentPolygon
							(nt,MultiTracer.this.tracker.getPlaneNumber(),tempracker1,0,0);
						LabelledPolygon ptt=prout.getLabelledPolygon
							(MultiTracer.this.tracker,offsetX+MultiTracer.this.insets.left,offsetY+MultiTracer.this.insets.top);
						if (ptt!=null) {
							for (int i=0;i<ptt.npoints;i++) {
								// Intersections are plotted as single pixels, a zero-length line
								// each, not joined into a polyline.
								g.drawLine(ptt.xpoints[i],ptt.ypoints[i],ptt.xpoints[i],ptt.ypoints[i]);
							}
						}
					}
					int rat2=120;
					int val2=MultiTracer.this.tracker.getPlaneNumber()*rat2;
					for (short q = 0;q < MultiTracer.this.regionindex;q++) {
						if (MultiTracer.this.permregion[q]==null) continue;
						// This is the view one step round from the current one, the counterpart of
						// tempracker1.
						PositionTracker tempracker2=new PositionTracker
						(MultiTracer.this.ovolume[0].myheader[0],0,2*((MultiTracer.this.orientation/2+1)%3),false,false,false,rat2,null);
						LabelledPolygon pt2=MultiTracer.this.permregion[q].getLabelledPolygon
						(tempracker2,0,0);
						if (pt2==null) continue;
						LabelledPolygon nt2=new LabelledPolygon
							(MultiTracer.this.structureComboBox.getSelectedIndex());
						int j;
						switch (MultiTracer.this.orientation/2) {
						case 0 : 
							for (j=1;j<pt2.npoints;j++) {
								if (val2==pt2.ypoints[j-1]) {
									nt2.addPoint
										(pt2.xpoints[j-1],
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2>pt2.ypoints[j-1] && val2<=
												 pt2.ypoints[j]) {
									double factor
										=(double)(val2-pt2.ypoints[j-1])/
										(pt2.ypoints[j]-pt2.ypoints[j-1]);
									nt2.addPoint
										(pt2.xpoints[j-1]+
										 (int)(factor*(pt2.xpoints[j]-
																 pt2.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2<pt2.ypoints[j-1] && val2>=
												 pt2.ypoints[j]) {
									double factor
										=(double)(val2-pt2.ypoints[j-1])/
										(pt2.ypoints[j]-pt2.ypoints[j-1]);
									nt2.addPoint
										(pt2.xpoints[j-1]+
										 (int)(factor*(pt2.xpoints[j]-
																 pt2.xpoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}	  
							}
							if (pt2.npoints!=0 && val2==pt2.ypoints[j-1]) {
								nt2.addPoint
									(pt2.xpoints[j-1],
									 MultiTracer.this.permregion[q].getPlane()*rat2);
							}
							break;
						case 1 :
							for (j=1;j<pt2.npoints;j++) {
								if (val2==pt2.xpoints[j-1]) {
									int coord=pt2.ypoints[j-1];
									nt2.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
								}
								else if (val2>pt2.xpoints[j-1] && val2<=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									int coord=pt2.ypoints[j-1]+
										(int)(factor*(pt2.ypoints[j]-pt2.ypoints[j-1])+0.5);
									nt2.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
								}
								else if (val2<pt2.xpoints[j-1] && val2>=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									int coord=pt2.ypoints[j-1]+
										(int)(factor*(pt2.ypoints[j]-pt2.ypoints[j-1])+0.5);
									nt2.addPoint
										(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
								}	  
							}
							if (pt2.npoints!=0 && val2==pt2.xpoints[j-1]) {
								int coord=pt2.ypoints[j-1];
								nt2.addPoint
									(MultiTracer.this.permregion[q].getPlane()*rat2,coord);
							}
							break;
						case 2 : 
							for (j=1;j<pt2.npoints;j++) {
								if (val2==pt2.xpoints[j-1]) {
									nt2.addPoint
										(pt2.ypoints[j-1],
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2>pt2.xpoints[j-1] && val2<=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									nt2.addPoint
										(pt2.ypoints[j-1]+
										 (int)(factor*(pt2.ypoints[j]-
																 pt2.ypoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
								else if (val2<pt2.xpoints[j-1] && val2>=
												 pt2.xpoints[j]) {
									double factor
										=(double)(val2-pt2.xpoints[j-1])/
										(pt2.xpoints[j]-pt2.xpoints[j-1]);
									nt2.addPoint
										(pt2.ypoints[j-1]+
										 (int)(factor*(pt2.ypoints[j]-
																 pt2.ypoints[j-1])+0.5),
										 MultiTracer.this.permregion[q].getPlane()*rat2);
								}
							}
							if (pt2.npoints!=0 && val2==pt2.xpoints[j-1]) {
								nt2.addPoint
									(pt2.ypoints[j-1],
									 MultiTracer.this.permregion[q].getPlane()*rat2);
							}
							break;
						}
						
						g.setColor
							(MultiTracer.this.structureColors[tempracker2.getOrientation()/2]
							 [MultiTracer.this.permregion
								[q].getIndex()]);
						tempracker2.changeOrientation(MultiTracer.this.ovolume[0].myheader[0],2*(MultiTracer.this.orientation/2));
						PermanentPolygon prout2=new PermanentPolygon
						(nt2,MultiTracer.this.tracker.getPlaneNumber(),tempracker2,0,0);
						LabelledPolygon ptt2=prout2.getLabelledPolygon
							(MultiTracer.this.tracker,offsetX+MultiTracer.this.insets.left,offsetY+MultiTracer.this.insets.top);
						if (ptt2!=null) {
							for (int i=0;i<ptt2.npoints;i++) g.drawLine(ptt2.xpoints[i],ptt2.ypoints[i],ptt2.xpoints[i],ptt2.ypoints[i]);
						}
					}	  
				}
				
				// when it is painted, set cursor back to the original state
				this.setCursor(cursor);
			}else if(MultiTracer.this.polygondone){
				if(MultiTracer.this.regionindex>0){
					// The newest region is the one at regionindex-1, and it may be null.
					if(MultiTracer.this.region[MultiTracer.this.regionindex-1] != null){
						// state 2 is editing
						if(MultiTracer.this.tracingState.getState()==2 &&
							 MultiTracer.this.selectedregionindex==MultiTracer.this.regionindex-1){
							g.setColor(MultiTracer.this.editingColor);
						}else{
							g.setColor(MultiTracer.this.structureColors
												 [MultiTracer.this.orientation/2]
												 [MultiTracer.this.region
								[MultiTracer.this.regionindex-1].getIndex()]);
						}
						g.drawPolyline(MultiTracer.this.region[MultiTracer.this.regionindex-
																				 1].xpoints,
													 MultiTracer.this.region[MultiTracer.this.regionindex-
																					 1].ypoints,
													 MultiTracer.this.region[MultiTracer.this.regionindex-
																					 1].npoints);
						// repeat the polyline on every loaded tile
						for (int i=1;i<MultiTracer.this.ofileisloaded.length;i++) {
							if (MultiTracer.this.ofileisloaded[i]) {
								// translate moves the region itself, so each shift is undone right
								// after drawing. Otherwise the offsets would add up across tiles
								// and repaints.
								MultiTracer.this.region[MultiTracer.this.regionindex-1].
									translate(i%4*(1+MultiTracer.this.tracker.getWidth
																 ()),i/4*(1+MultiTracer.this.tracker.getHeight()));
								g.drawPolyline(MultiTracer.this.region[MultiTracer.this.regionindex-
																						 1].xpoints,
															 MultiTracer.this.region[MultiTracer.this.regionindex-
																							 1].ypoints,
															 MultiTracer.this.region[MultiTracer.this.regionindex-
																							 1].npoints);
								MultiTracer.this.region[MultiTracer.this.regionindex-1].
									translate(i%4*(-1-MultiTracer.this.tracker.getWidth
																 ()),i/4*(-1-
																					MultiTracer.this.tracker.getHeight()));
							}
						}
					}
				}
			}else{
				int xtemp=MultiTracer.this.startX;
				int ytemp=MultiTracer.this.startY;
				int xexternal=MultiTracer.this.endX;
				int yexternal=MultiTracer.this.endY;
				int xpic=0;
				int ypic=0;
				if (MultiTracer.this.tracker!=null) {
					// The tile where the stroke began comes from genesisX/Y. Example: insets.left
					// 4, width 256, genesisX 300 gives (300-4)/257 = column 1.
					int xtile=((MultiTracer.this.genesisX-MultiTracer.this.insets.left)/
										 (1+MultiTracer.this.tracker.getWidth()));
					int ytile=((MultiTracer.this.genesisY-MultiTracer.this.insets.top)/
										 (1+MultiTracer.this.tracker.getHeight()));
					// note that genesisX/Y is safe base to make
					//make relative adjustments from
					xtemp=MultiTracer.this.startX-xtile*
						(1+MultiTracer.this.tracker.getWidth());
					ytemp=MultiTracer.this.startY-ytile*
						(1+MultiTracer.this.tracker.getHeight());
					xexternal=MultiTracer.this.endX-xtile*
						(1+MultiTracer.this.tracker.getWidth());
					yexternal=MultiTracer.this.endY-ytile*
						(1+MultiTracer.this.tracker.getHeight());
				}
				g.setColor
					(MultiTracer.this.structureColors[MultiTracer.this.orientation/2]
					 [MultiTracer.this.structureComboBox.getSelectedIndex()]);
				
				g.drawLine(MultiTracer.this.startX,MultiTracer.this.startY,
									 MultiTracer.this.endX,MultiTracer.this.endY);
				// The stroke, shifted back to tile 0 coordinates, is repeated on every loaded
				// tile. This includes the tile where it was drawn above, so that tile receives the
				// line twice.
				for (int i=0;i<MultiTracer.this.ofileisloaded.length;i++) {
					if (MultiTracer.this.ofileisloaded[i])
						g.drawLine(xtemp+i%4*(1+MultiTracer.this.tracker.getWidth()),
											 ytemp+i/4*(1+MultiTracer.this.tracker.getHeight()),
											 xexternal+i%4*(1+MultiTracer.this.tracker.getWidth()),
											 yexternal+i/4*(1+MultiTracer.this.tracker.getHeight()));
				}
			}
		}
		
	}


}
