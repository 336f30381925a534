/*
 * Lays out, measures, hit-tests and draws text with a Java2D font, using width values from a Font2
 * metrics object and character codes from a CharMapper. Text is first mapped to CharCodes, then
 * split into bidirectional runs with java.text.Bidi, and each run becomes a GlyphVector laid out
 * against one shared static FontRenderContext. LineLayout stores those runs together with their
 * starting offsets, and its render, hit-test and bounds methods read that stored state. Mode 0
 * (horizontal) and mode 1 (vertical) take separate branches throughout, and the mode comes from
 * the CharMapper. GlyphRunSet is the simpler result that createMetrics uses.
 */
package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharCodes;
import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Bidi;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Text layout based on the Java2D font sub-system. The layout and rendering
 * methods are built around the {@link GlyphRun} class, which is extended by
 * {@link LineLayout}. Members are protected rather than private so that
 * subclasses can reach them.
 */
public class AwtFont implements Glyph {
	/**
	 * Java's font implementation 
	 */
	protected Font font;
	/**
	 * The font metrics associated with the font. 
	 */
	protected Font2 metrics;
	/**
	 * Associated CharMapper
	 */
	protected CharMapper charMapper;
	/**
	 * Ascent above baseline, per unit of font size.
	 */
	protected double ascent;
	/**
	 * Descent below baseline, per unit of font size.
	 */
	protected double descent;
    /**
     * The font descriptor for this font layout 
     */
	protected FontDescriptor descriptor;
	 
	/**
	 * Shared by every instance, so each layoutGlyphVector call on it is made inside a block
	 * synchronized on this object.
	 */
	private static final FontRenderContext renderContext = 
		new FontRenderContext(new AffineTransform(), true, true);
	
	/**
	 * With no descriptor, ascent and descent come from the maximum character bounds, whose top is
	 * negative in Java2D so its absolute value is taken; otherwise the descriptor values in 1/1000
	 * units are scaled, e.g. 800 becomes 0.8.
	 */
	public AwtFont(Font2 metrics, Font awtFont, float size, CharMapper mapper, FontDescriptor descriptor) {
		this.metrics = metrics;
		this.font = awtFont.deriveFont(size);
		charMapper = mapper;
		Rectangle2D maxCharRect = awtFont.getMaxCharBounds(
          new FontRenderContext(new AffineTransform(), true, true));
        if (descriptor == null){
            ascent = Math.abs(maxCharRect.getMinY());
            descent =  maxCharRect.getMaxY();
        }
        else{
			ascent = descriptor.getAscent() / 1000.0;
			descent = Math.abs(descriptor.getDescent()) / 1000.0;
        }
        this.descriptor = descriptor;
	}

	/**
	 * Builds a one-off LineLayout from the render context's text state and returns the advance
	 * that its render call reports.
	 */
	public double drawText(char [] text, RenderContext rc, Stroke stroke, AffineTransform transform) {
		LineLayout layout = new LineLayout(rc.getState().textState);
		layout.addText(text);
		return layout.render(rc, stroke, transform);
	}
	
	/**
	 * When the text is not mixed-direction, the whole string becomes one GlyphVector, with
	 * direction flag 1 (Font.LAYOUT_RIGHT_TO_LEFT) if it is right-to-left; otherwise each Bidi run
	 * gets its own vector, and the run is odd-levelled, thus RTL, when its level's low bit is set.
	 */
	protected GlyphRunSet layoutRuns(CharCodes codes, GraphicsState state) {
		char [] str = codes.getLayoutChars(false);
		Bidi bidiInfo = new Bidi(str, 0, null, 0, str.length, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidiInfo.isMixed() == false) {
			int dir = 0;
			if (bidiInfo.isRightToLeft()) {
			    dir = 1;
			}
			synchronized(renderContext) {
				GlyphVector gv = font.layoutGlyphVector(renderContext, str, 0, str.length, dir);
				double aw = measureRun(gv, codes.getCodeChars(false), 0, state, dir);
				return new GlyphRunSet(gv, aw);
			}
		}
		GlyphVector [] runs = new GlyphVector[bidiInfo.getRunCount()];
		double [] widths = new double[runs.length];
		for (int i = 0; i < runs.length; i++) {
			int start = bidiInfo.getRunStart(i);
			int end = bidiInfo.getRunLimit(i);
			int dir = 0;
			if ((bidiInfo.getRunLevel(i) & 1) == 1) {
			    dir = 1;
			}
			synchronized(renderContext) {
				runs[i] = font.layoutGlyphVector(renderContext, str, start, end, dir);
			}
			// Run widths are measured from the start index, so measureRun reads code chars at
			// start + glyph index.
			widths[i] = measureRun(runs[i], codes.getCodeChars(false), start, state, dir);
		}
		return new GlyphRunSet(runs, widths);
	}
	
	/**
	 * For left-to-right runs, glyphs are moved to the running pen position, and each step is the
	 * metrics width plus charSpacing, plus wordSpacing after a space; e.g. widths 5 and 3 with
	 * charSpacing 1 place the glyphs at 0 and 6 and return 10. Right-to-left runs keep Java2D's
	 * positions and return the logical width.
	 */
	protected double measureRun(GlyphVector vector, char [] originals, int logicStart, 
								GraphicsState state, int direction) {
		double w = 0.0;
		if (direction == 0) {
			for (int i = 0 ; i < vector.getNumGlyphs(); i++) {
				Point2D pt = vector.getGlyphPosition(i);
				pt.setLocation(w, pt.getY());
				vector.setGlyphPosition(i, pt);
				
				GlyphMetrics gm = vector.getGlyphMetrics(i);
				double awt = gm.getAdvance();
				// Glyph i is taken to match code char logicStart + i, one glyph per character.
				double cw = (metrics.getWidth(originals[i+logicStart], awt) + 
						state.charSpacing);
				if (originals[i + logicStart] == ' ') {
					cw += state.wordSpacing;
				}
				
				w += cw;
			}
		} else {
			w = vector.getLogicalBounds().getWidth();			
		}
		return w;
	}

	public double measureWidth(char[] text, GraphicsState state) {
		LineLayout layout = new LineLayout(state);
		layout.addText(text);
		return layout.getTotalWidth() * state.textScale;
	}
	
	/**
	 * Glyph x positions are made absolute by adding the advances of the runs before them, then
	 * divided by the font size; e.g. with size 10, a glyph at 5 in a run that follows a run of
	 * advance 20 gives 2.5. All returned measures are in units of font size.
	 */
	public TextSegment createMetrics(char[] text, GraphicsState state) {
		CharCodes codes = charMapper.map(text);
		GlyphRunSet runs = layoutRuns(codes, state);
		double offset = 0;
		Vector buckets = new Vector();
		for (int i = 0; i < runs.glyphVectors.length; i++) {
			for (int j = 0; j < runs.glyphVectors[i].getNumGlyphs(); j++) {
				double pos = (offset + runs.glyphVectors[i].getGlyphPosition(j).getX()) / getFontSize();
				buckets.add(new Double(pos));
			}
			offset += runs.runAdvances[i];
		}
		double dw = offset / getFontSize();
		double spaceWidth = getCharWidth(' ') / getFontSize();
		double ascent = getAscent() / getFontSize();
		double descent = getDescent() / getFontSize();
		String s = new String(codes.getText(false));
		return new TextSegment(s, dw, buckets, ascent, descent, spaceWidth);
	}

	
	/**
	 * Needs both the AWT font to display the whole string and every mapped code to have a positive
	 * metrics width; a single zero width rejects the text.
	 */
	public boolean canDisplay(String text) {
		if (font.canDisplayUpTo(text) == -1) {
			CharCodes codes = charMapper.map(text);
			char [] chars = codes.getCodeChars(false);
			for( int i=0; i < chars.length; i++ ){
				if( metrics.getWidth( chars[i], 0 ) <= 0 ){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public double getAscent() {	
		return ascent * font.getSize2D();
	}

	public double getDescent() {
		return descent * font.getSize2D();
	}
	
	public float getFontSize() {
		return font.getSize2D()	;
	}

	/**
	 * The second argument to getWidth is passed as 0 here, so a non-positive result sends the
	 * lookup to the AWT string bounds instead.
	 */
	public double getCharWidth(char key) {
		double width = metrics.getWidth( key, 0);
		// fall back to the AWT font when the metrics have no width for the character
		if( width <= 0 )
			return font.getStringBounds( Character.toString( key ), renderContext ).getWidth();
		else 
			return width;
	}

	/**
	 * Returns the given transform unchanged.
	 */
	public AffineTransform applyTransform(AffineTransform transform) {
		return transform;
	}

	/**
	 * Reuses this font and descriptor, and the constructor derives the new size from them.
	 */
	public Glyph deriveFont(Font2 metrics2, CharMapper charMapper, float fontSize) {
		return new AwtFont(metrics2, font, fontSize, charMapper, descriptor);
	}

	public void setMetrics(Font2 metrics2) {
		metrics = metrics2;
	}

	public void setCharMapper(CharMapper charMapper2) {
		charMapper = charMapper2;
	}

	public GlyphRun createLayout(GraphicsState g) {
		return new LineLayout(g);
	}
	
	/**
	 * Holds one line as two parallel lists, where glyphs[i] is a GlyphVector or null for a gap and
	 * offsets[i] is that entry's start along the line. The advance and width fields from GlyphRun
	 * grow as runs are added.
	 */
	protected class LineLayout extends GlyphRun {
		/**
		 * A list of the GlyphVector objects in the line object. 
		 */
		protected List glyphs = new java.util.ArrayList();
		/**
		 * A list of the offset positions (Double objects) for each of the 
		 * GlyphVectors. 
		 */
		protected List offsets = new java.util.ArrayList(); // of Double
		
		public LineLayout(GraphicsState g) {
			super(g);
		}
		
		/**
		 * Calls startSegment only when hasNext reports true, and then applies the mapped
		 * properties before the runs are added.
		 */
		public void addText(char[] text) {
			CharCodes codes = charMapper.map(text);
			if (hasNext()) {
				startSegment();
			}
			applyProperties(codes.getProperties());
			addBidiRuns(codes.getLayoutChars(false), codes.getCodeChars(false));
		}
		
		/**
		 * Each Bidi run is laid out separately and gets a copy of its own code chars, so
		 * positionGlyphs can index them by the glyph's char index within the run.
		 */
		private void addBidiRuns(char [] str, char [] pos) {
			Bidi bidiInfo = new Bidi(str, 0, null, 0, str.length,
										Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
			int runCount = bidiInfo.getRunCount();
			for (int i = 0; i < runCount; i++) {
				int start = bidiInfo.getRunStart(i);
				int end = bidiInfo.getRunLimit(i);
				int dir = 0;
				if (bidiInfo.getRunLevel(i) % 2 == 1) {
				    dir = 1;
				}
				GlyphVector gv = null;
				synchronized(renderContext) {
					gv = font.layoutGlyphVector(renderContext, str, start, end, dir);
				}
					
				addGlyphVector(gv, Arrays.copyOfRange(pos, start, end), dir);
				
			}
		}
		
		/**
		 * The offset and w are both read before positionGlyphs moves advance, so each holds the
		 * start of this run.
		 */
		private void addGlyphVector(GlyphVector runs, char [] str, int dir) {
			glyphs.add(runs);
			offsets.add(new Double(getTotalWidth()));
			double w = getTotalWidth();
			positionGlyphs(runs, str, dir);
			bounds.add(vectorBounds(runs, w));
		}

        /**
         * In horizontal mode the box runs from 0 to width and from -descent up to ascent, taken
         * from the metrics.
         */
        public Rectangle2D getBounds(){
            if( getMode() == 0 ){
                double ascent = getMetrics().getAscent();
                double descent = getMetrics().getDescent();
                return new Rectangle2D.Double(0, -descent, width, ascent + descent); 
            }else{
                return super.getBounds();
            }
        }
        
		/**
		 * Horizontal boxes are shifted right by the run start w and get the full line height.
		 * Vertical boxes keep their x extent and are moved down by w, because vertical text grows
		 * in negative y.
		 */
		private Rectangle2D vectorBounds(GlyphVector v, double w) {
			Rectangle2D bounds = v.getVisualBounds();
            if( getMode() == 0 ){
                double ascent = getMetrics().getAscent();
                double descent = getMetrics().getDescent();
                bounds.setRect( w + bounds.getMinX(), -descent,
                        bounds.getWidth(), ascent + descent );
            }else{
                bounds.setRect(bounds.getMinX(), 
                               -(bounds.getHeight() + w), 
                               bounds.getWidth(), 
                               bounds.getHeight());
            }
                    
			
			return bounds;
		}
				
		/**
		 * For vertical text with ExtendedMetrics, glyphs are centred by shifting x by half the
		 * horizontal width, e.g. width 1000 at size 12 gives -6, and each step is
		 * -verticalAdvance/1000 × size, e.g. -12. The pen starts at verticalOriginY scaled the
		 * same way.
		 */
		private void positionGlyphs(GlyphVector v, char [] source, int dir)  {
            boolean isVertical = (getMode() == 1);
			double w = 0.0;
            ExtendedMetrics e = null;
            double vertical_X = 0;
            double vertical_Y = 0;
            if( isVertical && getMetrics() instanceof ExtendedMetrics ){
                e = (ExtendedMetrics) getMetrics();
                vertical_X = -(e.horizontalWidth/2000.0*getFontSize());
                vertical_Y = -(e.verticalAdvance/1000.0*getFontSize());
            }

			if ((dir & 0x1) == 0) {
                
                // Spacing is subtracted in vertical mode so that it moves in the same negative
                // direction as the vertical advance.
                w = isVertical && e != null? 
                    e.verticalOriginY/1000.0 * getFontSize() : 0;
                // end of the last glyph, without trailing spacing
                double glyphEnd = w;
				for (int i = 0; i < v.getNumGlyphs(); i++) {
					Point2D pt = v.getGlyphPosition(i);
                    if ( isVertical && e != null ){
                        pt.setLocation( vertical_X, w);
                    } else {
                        pt.setLocation( w, pt.getY() );        
                    }
					v.setGlyphPosition(i, pt);
					
					GlyphMetrics gm = v.getGlyphMetrics(i);
					int charIndex = v.getGlyphCharIndex(i);		
					double cw = metrics.getWidth( source[charIndex], gm.getAdvance() );
                    if ( isVertical && e != null ){
                        cw = vertical_Y;
                    }
					assert cw > 0; // There should really be metrics for all the characters
                    glyphEnd = w + cw;
                    w += cw;
					w += (isVertical?-state.charSpacing:state.charSpacing);
                    if (source[charIndex] == ' ') {
                        w += (isVertical?-state.wordSpacing:state.wordSpacing);
					}
				}
				// width ends at the last glyph while advance includes its trailing spacing; e.g.
				// glyphs 5 and 3 with charSpacing 1 from advance 0 give width 9 and advance 10.
				width = advance + glyphEnd;
				advance += w;
			} else {
				// Right-to-left runs are not repositioned, and width and advance both move by the
				// logical width.
				advance += v.getLogicalBounds().getWidth();
				width = advance;
			}
		}

		/**
		 * Adds a null glyph entry, which counts as one glyph in the counts, hit tests and bounds
		 * lookups, and stores the given value as its offset.
		 */
		protected void addGap(double gap) {
			offsets.add(new Double(gap));
			glyphs.add(null);
		}
        
        /**
         * Horizontal ranges are line-height boxes starting at xpos. Vertical ranges are columns as
         * wide as the scaled horizontal width that extend downward from -xpos.
         */
        protected Rectangle2D rangeBounds( double xpos, double advance ){
            if( getMode() == 0 ){
                return new Rectangle2D.Double( xpos, -getDescent(), advance, getHeight() );
            } else{
                return new Rectangle2D.Double( 0, -xpos-advance, getScaledSpacing(), advance );
            }
        }
        
        private double getScaledSpacing(){
            if( getMetrics() instanceof ExtendedMetrics ){
                return ((ExtendedMetrics)getMetrics()).horizontalWidth * getFontSize() / 1000f;
            }
            return 0;
        }

		/**
		 * Each gap (null entry) counts as one glyph.
		 */
		public int getGlyphCount() {
			int count = 0;
			for (Iterator g = glyphs.iterator(); g.hasNext();) {
				GlyphVector vi = (GlyphVector) g.next();
				count += (vi == null ? 1 : vi.getNumGlyphs());
			}
			return count;
		}

		public int hitTest(Point2D point) {
            if( getMode() == 0 ){
                return hitTestHorizontal(point);
            } else {
                return hitTestVertical(point);
            }
        }

        /**
         * Points more than 1.5 × ascent above the baseline map to index 0, and points more than
         * 1.5 × descent below it map to the glyph count. Otherwise the first offset is skipped and
         * each later offset is taken as the end of the entry before it. For example, offsets [0,
         * 20] and a hit at 25 move past entry 0, and entry 1 is searched between 20 and advance.
         */
        protected int hitTestHorizontal(Point2D point ) {
			if (point.getY() > getOwner().getAscent() * 1.5) {
				return 0;
			}
			if (point.getY() < -getOwner().getDescent() * 1.5) {
				return getGlyphCount();
			}
			double hit = point.getX();
			double lastX = 0;
			Iterator os = offsets.iterator();
			if (os.hasNext()) {
				//start at offset 0
				os.next();
				int i = 0;
				int offset = 0;
				while (os.hasNext()) {
					GlyphVector v = (GlyphVector) glyphs.get(i);
					double nextX = ((Double) os.next()).doubleValue();
					if (hit < nextX) {
						return offset + findGlyphIndex(v, hit, lastX, nextX);
					}
					offset += (v == null ? 1 : v.getNumGlyphs());
					lastX = nextX;
					++i;
				}
				return offset + findGlyphIndex((GlyphVector) glyphs.get(i), hit, lastX, advance);
			}
			return 0;
		}
        
        /**
         * Works the same way as the horizontal search along negated y, with the limits taken from
         * the x extent of the line bounds times 1.5.
         */
        protected int hitTestVertical( Point2D point ){
            if (point.getX() > bounds.getMaxX() * 1.5) {
                return 0;
            }
            if (point.getX() < bounds.getMinX() * 1.5) {
                return getGlyphCount();
            }
            double hit = -point.getY();
            double lastY = 0;
            Iterator os = offsets.iterator();
            if (os.hasNext()) {
                //start at offset 0
                os.next();
                int i = 0;
                int offset = 0;
                while (os.hasNext()) {
                    GlyphVector v = (GlyphVector) glyphs.get(i);
                    double nextY = ((Double) os.next()).doubleValue();
                    if (hit < nextY) {
                        return offset + findVerticalGlyphIndex(v, hit, lastY, nextY);
                    }
                    offset += (v == null ? 1 : v.getNumGlyphs());
                    lastY = nextY;
                    ++i;
                }
                return offset + findVerticalGlyphIndex((GlyphVector) glyphs.get(i), hit, lastY, advance);
            }
            return 0;
        }

		/**
		 * A gap gives 0 for its first half and 1 after it. For a vector, glyph i is chosen when
		 * the hit is at or before the midpoint of the previous right edge and this glyph's right
		 * edge; e.g. boxes [0,6] and [6,10] give 0 for 2, 1 for 7 and 2 for 9.
		 */
		private int findGlyphIndex(GlyphVector v, double hit, double lastX, double nextX) {
			if (v == null) {
				hit -= lastX;
				return (hit <= (nextX - lastX) / 2 ? 0 : 1);
			}
			double mid = 0;
			for (int i = 0; i < v.getNumGlyphs(); i++) {
				double nextMid = v.getGlyphLogicalBounds(i).getBounds2D().getMaxX();
				if (hit - lastX <= (nextMid + mid) / 2) {
					return i;
				}
				mid = nextMid;
			}
			return v.getNumGlyphs();
		}
        
        private int findVerticalGlyphIndex( GlyphVector v, double hit,
                                            double lastY, double nextY ){
            if( v == null ) {
                hit -= lastY;
                return (hit <= (nextY - lastY) / 2 ? 0 : 1);
            }
            double mid = 0;
            for( int i=0; i < v.getNumGlyphs(); i++ ){
                double nextMid = v.getGlyphLogicalBounds(i).getBounds2D().getMaxY();
                if( hit - lastY <= (nextMid + mid) / 2 ){
                    return i;
                }
                mid = nextMid;
            }
            return v.getNumGlyphs();
        }

		/**
		 * Walks the entries while subtracting their glyph counts from the index. A gap returns its
		 * own offset, and an index past the end returns (width, 0).
		 */
		public Point2D getGlyphPoint(int index) {
			Iterator offs = offsets.iterator();
			for (Iterator gs = glyphs.iterator(); gs.hasNext();) {
				Double offset = (Double) offs.next();
				GlyphVector gvector = (GlyphVector) gs.next();
				if (index < (gvector == null ? 1 : gvector.getNumGlyphs())) {
					if (gvector == null) {
						return new Point2D.Double(offset.doubleValue(), 0.0);
					}
					Point2D pt = gvector.getGlyphPosition(index);
					return new Point2D.Double(pt.getX() + offset.doubleValue(), pt.getY());
				}
				index -= (gvector == null ? 1 : gvector.getNumGlyphs());
			}
			return new Point2D.Double(width, 0.0);
		}

		/**
		 * A gap's box reaches the next offset, or advance for the last entry. A glyph box has its
		 * y flipped through -maxY and is shifted by the run offset, and an index past the end
		 * gives an empty rectangle.
		 */
		public Rectangle2D getGlyphBounds(int index) {
			Iterator offs = offsets.iterator();
			for (Iterator gs = glyphs.iterator(); gs.hasNext();) {
				Double offset = (Double) offs.next();
				GlyphVector gvector = (GlyphVector) gs.next();
				if (index < (gvector == null ? 1 : gvector.getNumGlyphs())) {
					if (gvector == null) {
						double end = 0.0;
						if (!offs.hasNext()) {
							end = advance;
						} else {
							end = ((Double) offs.next()).doubleValue();
						}
						return new Rectangle2D.Double(offset.doubleValue(),
                                                      -metrics.getDescent(),
													  end - offset.doubleValue(),
                                                      getHeight());
					}
					Rectangle2D r = gvector.getGlyphLogicalBounds(index).getBounds2D();
                    r.setRect( r.getMinX() + offset.doubleValue(), -r.getMaxY(),
                               r.getWidth(), r.getHeight() );
					return r;
				}
				index -= (gvector == null ? 1 : gvector.getNumGlyphs());
			}
			return new Rectangle2D.Double();
		}

		/**
		 * The union of the two end boxes also covers the glyphs between them.
		 */
		public Rectangle2D getRangeBounds(int start, int end) {
			Rectangle2D result = getGlyphBounds(start);
			result.add(getGlyphBounds(end));
			return result;
		}
        
        /**
         * Falls back to the metrics default width when even the AWT fallback in getCharWidth gives
         * zero.
         */
        public double getSpaceWidth(){
            double width = getCharWidth( ' ' );
            if( width == 0 ) width = metrics.getDefaultWidth();
            return width;
        }

		/**
		 * Vertical lines advance downward, so the advance is returned as negative y.
		 */
		public double[] getAdvanceVector() {
            if( getMode() == 0 ){
                return new double[]{advance, 0};
            } else {
                return new double[]{ 0, -advance };
            }
		}

		protected Glyph getOwner() {
			return AwtFont.this;
		}

		protected Font2 getMetrics() {
			return metrics;
		}
		
		/**
		 * Flips y for drawing and restores the context afterwards, and returns the line advance.
		 */
		public double render(RenderContext rc, Stroke stroke, AffineTransform tform) {
			rc.saveAndScale(1.0, -1.0);
			renderGlyphs(rc, stroke);
			rc.restore();
			return advance;
		}
		
		/**
		 * The pen first moves to the first offset and then after each entry by the distance to the
		 * next offset, with the last step reaching advance, so the total move is always advance.
		 */
		private void renderGlyphs(RenderContext rc, Stroke stroke) {
			if (glyphs.isEmpty()) {
				return;
			}
			Iterator gs = glyphs.iterator();
			int index = 0;
			shiftPen(rc, getOffset(0) );
			while( gs.hasNext() ) {
				GlyphVector v = (GlyphVector) gs.next();
				if (v != null) {
					renderVector(v, rc, stroke);
				}
				double gapWidth = getGapWidth(index++);
				shiftPen(rc, gapWidth);
			}
		}
        
        private void shiftPen( RenderContext rc, double amount ){
            if( getMode() == 0 ){
                rc.graphics.translate(amount, 0 );
            } else {
                rc.graphics.translate(0, amount);
            }
        }

		/**
		 * Fill, stroke and clip are each checked on their own, so one glyph vector can be both
		 * filled and stroked. The caller's stroke is restored after outlining.
		 */
		private void renderVector(GlyphVector v, RenderContext rc, Stroke stroke) {
			if( rc.getState().textState.isFill()){
				rc.drawGlyphVector(v, 0.0f, 0.0f);
			}
			if( rc.getState().textState.isStroke()){
				Stroke oldStroke = rc.graphics.getStroke();
				rc.graphics.setStroke(stroke);
                Shape shape = v.getOutline();
				rc.strokeShape( shape );
				rc.graphics.setStroke(oldStroke);
			}
			if( rc.getState().textState.isClip() ) {
				rc.addClip(v.getOutline());
			}
		}
        
        /**
         * The last entry's gap reaches the line advance, and earlier entries reach the next
         * offset.
         */
        private double getGapWidth(int index) {
            double maxWidth = advance;
            if (index < offsets.size() - 1) {
                maxWidth = getOffset(index+1);
            }
            return maxWidth - getOffset(index);
        }
        
		private double getOffset(int index) {
            return ((Double) offsets.get(index)).doubleValue();
        }
		 
		public double getTotalWidth() {
			return advance;
		}
        
        protected boolean isVertical(){
            return (getMode() == 1 ? true : false );
        }
        
        
	}
	
	/**
	 * Holds parallel arrays of run vectors and their advances, with totalAdvance as their sum.
	 */
	protected static class GlyphRunSet {
		public GlyphVector [] glyphVectors;
		public double [] runAdvances;
		public double totalAdvance;
		
		public GlyphRunSet(GlyphVector glyphs, double advance) {
			glyphVectors = new GlyphVector [] { glyphs };
			runAdvances = new double [] { advance };
			totalAdvance = advance;
		}
		public GlyphRunSet(GlyphVector [] glyphs, double [] advances) {
			glyphVectors = glyphs;
			runAdvances = advances;
			totalAdvance = 0.0;
			for (int i = 0; i < advances.length; i++) {
				totalAdvance += advances[i];
			}
		}
	}


	/**
	 * The mode comes from the CharMapper, and the layout code treats 0 as horizontal and 1 as
	 * vertical.
	 */
	public int getMode() {
		return charMapper.getMode();
	}
	
	/**
	 * Uses the maximum character bounds of the sized font against the shared render context.
	 */
	public double getLineHeight() {
		return font.getMaxCharBounds(renderContext).getHeight();	
	}
}
