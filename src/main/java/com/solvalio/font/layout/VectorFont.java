package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharCodes;
import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Font;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

public class VectorFont extends AwtFont{
	/**
	 * Identity transform with antialiasing and fractional metrics. Layout locks on this shared
	 * object, which serializes layout across all instances.
	 */
	private final static FontRenderContext renderContext2 = new FontRenderContext(new AffineTransform(), true, true);
	private int horizontalOffset;
	private int verticalOffset;

	public VectorFont(Font2 owner, Font font, float fSize, CharMapper charMapper, FontDescriptor d, int offsetX, int offsetY){
		super(owner, font, fSize, charMapper, d);
		horizontalOffset = offsetX;
		verticalOffset = offsetY;
	}
	
	protected static class MeasuredRun {
		public GlyphVector vector;
		public double advance;
		
		public MeasuredRun(GlyphVector vector, double advance){
			this.vector = vector;
			this.advance = advance; 
		}
	}
	
	
	/**
	 * Glyph positions are rewritten with this font's own advances plus spacing: along x in mode 0,
	 * along y otherwise. Each glyph is placed at its start, before its own width is added. Assumes
	 * one glyph per character code from start onward.
	 */
	protected double measureRun(GlyphVector gv, char []encodedText, int start, GraphicsState gs, int preMode){
		double advance = 0.0;
		
		for (int i = 0; i < gv.getNumGlyphs(); ++i){
			double t = 0.0;

			// Displace the glyphs for their advances.
			Point2D loc = gv.getGlyphPosition(i);
			if(getMode() == 0)
				loc.setLocation(advance, loc.getY());
			else
				loc.setLocation(0.0f, advance);
			gv.setGlyphPosition(i, loc);
			
			GlyphMetrics gm = gv.getGlyphMetrics(i);
			t = metrics.adjustedWidth(encodedText[i+start], gm.getAdvance());
			t += gs.charSpacing;
			if (encodedText[i+start] == ' ')
				t += gs.wordSpacing;
			advance += t;
		}
		
		return advance;
	}

	protected MeasuredRun layout(char[] encodedText, GraphicsState gs, FontRenderContext frc){
		
		double advance;
		GlyphVector gv; 
		CharCodes cc = charMapper.encode(encodedText);
		// Glyph codes drive shaping, while the character codes drive width adjustment and the
		// space test for word spacing.
		char []unicode = cc.getGlyphCodes(false);
		char []charCodes = cc.getCharCodes(false);
	
		synchronized (renderContext2) {
			gv = font.layoutGlyphVector(frc, unicode, 0, unicode.length, 0);
			advance = measureRun(gv, charCodes, 0, gs, 0);
		}
		
		return new MeasuredRun(gv, advance);
	}

	/**
	 * Draw an array of text onto the provided graphics. 
	 * 
	 * @param encodedText Text to draw.
	 * @param ctx Context for drawing this text
	 * @param strokeState Stroke for the text
	 * @param tmPreText Current text matrix before text is drawn.
	 * @return The advance of the drawn text, including character and word spacing.
	 */
	@Override
	public double drawText(char[] encodedText, RenderContext ctx, Stroke strokeState, AffineTransform tmPreText){	
		AffineTransform tmCopy = ctx.graphics.getTransform();
		
		if(getMode() == 1){
			// Offsets are in thousandths of the font size. Example: a horizontal offset of 1000 at
			// size 10 shifts by -5, i.e. half the width to the left.
			float horiz = (-0.5f * (float)horizontalOffset * getFontSize()) / 1000.0f;
			float vert = (float)verticalOffset * getFontSize()/1000.0f;
			ctx.graphics.translate(horiz, vert);
		}
		
		ctx.graphics.setFont(font);
		// Flips the y axis between the upward y of text space and the downward y of Java2D glyph
		// outlines.
		ctx.graphics.scale(1.0, -1.0);					// flip the y axis
		MeasuredRun gr = layout(encodedText, ctx.getState().graphicsState, renderContext2);
		
		if (ctx.getState().graphicsState.isFill())
			ctx.fillGlyphs(gr.vector, 0, 0);
		
		if (ctx.getState().graphicsState.isStroke()){
			// Draw outline
			Stroke pOrigStroke = ctx.graphics.getStroke();
			ctx.graphics.setStroke(strokeState);
			ctx.strokeShape(gr.vector.getOutline());
			ctx.graphics.setStroke(pOrigStroke);
		}
		
		if (ctx.getState().graphicsState.isOutlineFill())
			ctx.fillShape(gr.vector.getOutline());

		if(getMode() == 0)
			ctx.graphics.translate(gr.advance, 0.0f);
		else
			ctx.graphics.translate(0.0f, gr.advance);

		// Restores the transform saved on entry, which also undoes the offset, the flip and the
		// advance translation.
		ctx.graphics.setTransform(tmCopy);
		return gr.advance;
	}

	@Override
	public TextSegment layoutText(char[] encodedText, GraphicsState gs){
		MeasuredRun gr = layout(encodedText, gs, renderContext2);		
		Vector cp = new Vector();
		for(int i = 0; i < gr.vector.getNumGlyphs(); i++){
			// Positions and widths are divided by font size so they are per unit size. In vertical
			// mode the y coordinate serves as the position.
			double xpos = gr.vector.getGlyphPosition(i).getX() / getFontSize();
			if(getMode() == 1)
				xpos = gr.vector.getGlyphPosition(i).getY() / getFontSize();				
			cp.add(new Double(xpos));			
		}
		double fWidth = gr.advance / getFontSize();
		double dSpaceWidth = getCharWidth(' ') / getFontSize();
		double topOffset = getAscent() / getFontSize();	
		double bottomOffset = getDescent() / getFontSize();		
		char []unicode = charMapper.encode(encodedText).getUnicode(false);
		return new TextSegment(new String(unicode), fWidth, cp, topOffset, bottomOffset, dSpaceWidth, getMode() == 1);	
	}
	
	/**
	 * Retrieve the width of the given array of text. Used for determining horizontal
	 * width when laying out text in a PDF document.
	 * @param encodedText The text to be measured.
	 * @param gs GraphicsState for this text
	 * @return The width of the text given the current text space, matrix and graphics state
	 */
	@Override
	public double textWidth(char[] encodedText, GraphicsState gs){
		MeasuredRun gr = layout(encodedText, gs, renderContext2);
		return gr.advance * gs.textScale;
	}

	@Override
	public Glyph deriveFont(Font2 owner, CharMapper newmapper, float fSize) {
		return new VectorFont(owner, this.font, fSize, newmapper, descriptor, horizontalOffset, verticalOffset);
	}
	
}
