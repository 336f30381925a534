/*
 * Implements a Type 3 font, whose glyphs are content-stream operator lists parsed from the font's
 * glyph procedures and stored by character code 0 to 255 according to the encoding's Differences
 * array. Drawing replays a glyph's operators under the font matrix and the size scale, then moves
 * the pen by the glyph's advance. Advances come from the first width operator in each procedure.
 * The inner Layout class records each glyph's operators and start position first and replays them
 * later in drawLayout. derive builds a copy that shares the parsed glyph lists, matrix and box
 * with this font.
 */
package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.PdfOperator;
import com.solvalio.pdf.content.operators.WidthOperator;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfResources;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.text.TextSegment;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.ContentSource;

import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.Vector;

public class Type3Font extends PdfFont
{
	/**
	 * Operator lists by character code; a slot stays null for codes the Differences array never
	 * names or whose procedure is absent.
	 */
	private Vector[] glyphs = new Vector[256];
	private AffineTransform fontMatrix;
	/**
	 * Font size; combined with the font matrix it maps glyph space to text space.
	 */
	private float scale;
	private Rectangle2D bbox;
	
	/**
	 * Reads the six-number font matrix and the four-number box; a box of zero width or height is
	 * rebuilt from the glyphs' own bounds while loading, and the box is then mapped through the
	 * font matrix.
	 */
	public Type3Font(PdfDictionary fontDict, String name, CharMapper charMapper, float size, DocumentContext docresources, FontLoader loader, RenderState initialState)
		throws PDFException
	{
		super(name, charMapper, fontDict.getResources(), initialState);
		
		this.scale = size;
		OperandArray arrMatrix = (OperandArray)fontDict.get("fontmatrix");
		
		fontMatrix = new AffineTransform(PdfUtils.toDouble(arrMatrix.get(0)), PdfUtils.toDouble(arrMatrix.get(1)), PdfUtils.toDouble(arrMatrix.get(2)),
					PdfUtils.toDouble(arrMatrix.get(3)), PdfUtils.toDouble(arrMatrix.get(4)), PdfUtils.toDouble(arrMatrix.get(5)));
		
		OperandArray arrBBox = (OperandArray)fontDict.get("fontbbox");
		
		bbox = new Rectangle2D.Double(PdfUtils.toDouble(arrBBox.get(0)), PdfUtils.toDouble(arrBBox.get(1)), PdfUtils.toDouble(arrBBox.get(2)), PdfUtils.toDouble(arrBBox.get(3)));
		
		boolean bComputeBBox = false;
		
		if (bbox.getWidth() == 0 || bbox.getHeight() == 0)
			bComputeBBox = true;
		
		loadGlyphs(fontDict, docresources, loader, bComputeBBox);
		
		if (fontMatrix != null)
			bbox = fontMatrix.createTransformedShape(bbox).getBounds2D();
	}
	
	/**
	 * Builds a copy from already-parsed parts without reading any dictionary, so it is marked
	 * loaded at once.
	 */
	private Type3Font(String name, CharMapper charMapper, float fSize, AffineTransform fontMatrix, Vector []glyphs, Rectangle2D bbox, PdfResources resources, RenderState initialState)
	{
		super(name, charMapper, resources, initialState);
		this.glyphs = glyphs;
		scale = fSize;
		this.fontMatrix = fontMatrix;
		
		this.bbox = bbox;
		
		setLoaded(true);
	}
	
	/**
	 * Returns a new transform made of the given one, then the font matrix, then the uniform size
	 * scale; the argument itself is left untouched.
	 */
	public AffineTransform applyMatrix(AffineTransform transform)
	{
		AffineTransform matrix = new AffineTransform(transform);
		matrix.concatenate(fontMatrix);
		matrix.scale(scale, scale);
		return matrix;
	}

	/**
	 * Draw text using this font and return its advance.
	 * Leaves both matrices unchanged after completing.
	 * @param encodedText The text to draw.
	 * @param ctx Where to draw the text.
	 * @param strokeState Stroke for the text.
	 * @param tmPreText Current text matrix before text is drawn.
	 */
	@Override
	public double drawText(char[] encodedText, RenderContext ctx, Stroke strokeState, AffineTransform tmPreText)
	{
		// Works on a copy of the context so operators run by glyph procedures don't leak into the
		// caller's state; the saved transform is put back at the end.
		RenderContext pContext = ctx.copy(true);
		AffineTransform origTransform = pContext.graphics.getTransform();
		pContext.graphics.transform(fontMatrix);
		pContext.graphics.scale(scale, scale);
		
		double fWidth = 0;	
	
		// pTmCopy tracks the pen in glyph space; each advance is appended as a translation and
		// installed before the next glyph draws.
		AffineTransform pTmCopy = pContext.graphics.getTransform();
		// textScale is the glyph-space-to-text-space factor. Spacing is
		// divided by it so it can be added in glyph units, and the total is multiplied back below.
		// Example: matrix scale 0.001 at size 12 gives 0.012, so a character spacing of 0.6
		// becomes 50 glyph units.
		double textScale = fontMatrix.getScaleX() * this.scale;
		for (int i = 0; i < encodedText.length; ++i)
		{
			double cw = 0;
			char c = encodedText[i];
			Vector vX = c < glyphs.length ? glyphs[c] : null;
			
			if (vX != null)
			{
				for (int f = 0; f < vX.size(); ++f)
				{
					PdfOperator op = (PdfOperator)vX.elementAt(f);
					// The width operator supplies the advance and is not executed; every other
					// operator draws part of the glyph.
					if (op instanceof WidthOperator)
						cw = ((WidthOperator)op).getWidth();
					else
						op.apply(pContext);
				}
			}
			
			// glyphAdvance may replace the procedure width; spacing is then added in glyph units.
			cw = glyphAdvance(encodedText[i], cw);
			cw += (pContext.getState().graphicsState.charSpacing / textScale);
			if (encodedText[i] == ' ')
				cw += (pContext.getState().graphicsState.wordSpacing / textScale);
			fWidth += cw;
			pTmCopy.translate(cw, 0);
			pContext.graphics.setTransform(pTmCopy);
		}
		pContext.graphics.setTransform(origTransform);
		
		// Converts the glyph-unit total to text space. Example: a total of 1000 with matrix scale
		// 0.001 at size 12 gives 12.
		fWidth *= (fontMatrix.getScaleX() * this.scale);
		return fWidth;
	}
	
	/**
	 * Positions and total width are scaled only by the font matrix, not by the size, so they are
	 * in units of the font size, matching the space width, top and bottom below, which are divided
	 * by scale.
	 */
	@Override
	public TextSegment layoutText(char[] encodedText, GraphicsState graphicsState)
	{
		double fWidth = 0;
	
		Vector cp = new Vector();
		for (int i = 0; i < encodedText.length; ++i)
		{
			char c = encodedText[i];
			double cw = getCharProcWidth(c);
			
			cw = adjustedWidth(encodedText[i], cw);
			// Stores each character's start offset before its width and spacing are added, so cp
			// holds offsets rather than widths.
			cp.add(new Double(fWidth));
			cw += (graphicsState.charSpacing / (fontMatrix.getScaleX() * getScale()));
			if (encodedText[i] == ' ')
				cw += (graphicsState.wordSpacing / (fontMatrix.getScaleX() * getScale()));
			fWidth += cw;
		}
		
		fWidth *= fontMatrix.getScaleX();
		
		for(int i = 0; i < cp.size(); ++i){
			Double xpos = (Double)cp.get(i);
			cp.set(i, new Double(xpos.doubleValue() * fontMatrix.getScaleX()));
		}
		
		double dSpaceWidth = charWidth(' ') / scale;
		double topOffset = getTop() / scale;	
		double bottomOffset = getBottom() / scale;
		
		// Decodes the codes into text for the segment; the offsets list has one entry per input
		// code.
		String decoded = charMapper.decode(encodedText, false);
		
		return new TextSegment(decoded, fWidth, cp, topOffset, bottomOffset, dSpaceWidth);	
	}
	
	/**
	 * Retrieve the width of the given array of text. Used for determining horizontal
	 * width when laying out text in a PDF document.
	 * @param encodedText The text to be measured.
	 * @param graphicsState GraphicsState for this text
	 * @return The width of the text given the current text space, matrix and graphics state
	 */
	@Override
	public double textWidth(char[] encodedText, GraphicsState graphicsState)
	{
		double fWidth = 0;
		int numSpaces = 0;
	
		for (int i = 0; i < encodedText.length; ++i)
		{
			char c = encodedText[i];
			double cw = getCharProcWidth(c);
			cw = adjustedWidth(encodedText[i], cw);
			fWidth += cw;
			
			if(encodedText[i]==' '){
				numSpaces++;
			}
		}
		
		// Scale to text space, then add word and character spacing
		fWidth *= (fontMatrix.getScaleX() * scale);
		// Spacing is added after scaling, so it is already in text space. Example: widths 500 and
		// 250, matrix scale 0.001, size 10 and character spacing 0.5 give 7.5 + 1.0 = 8.5.
		fWidth += (numSpaces * graphicsState.wordSpacing);
		fWidth += encodedText.length * graphicsState.charSpacing;
	
		return fWidth;
	}
	
	// Width given by the first width operator of the character's glyph procedure
	private double getCharProcWidth(char c) {
		// Codes of 256 or above, empty slots and procedures without a width operator all give 0.
		Vector vX = c < glyphs.length ? glyphs[c] : null;
		
		if (vX != null)
		{
			for (int f = 0; f < vX.size(); ++f)
			{
				PdfOperator op = (PdfOperator)vX.elementAt(f);
				if (op instanceof WidthOperator)
					return ((WidthOperator)op).getWidth();
			}
			return 0;
		}
		return 0;
	}

	@Override
	public double getBoxHeight() {
		// The box was mapped through the font matrix, so its values are fractions of the font size
		// before being multiplied by it.
		return bbox.getHeight() * getScale();
	}

	@Override
	public double getTop() {
		return bbox.getMaxY() * getScale();
	}

	@Override
	public double getBottom() {
		// Negated so that a box reaching below the baseline gives a positive depth.
		return -bbox.getMinY() * getScale();
	}

	@Override
	public float getScale() {
		return scale;
	}

	/**
	 * Walks the Differences array: a number sets the current code, and each name assigns its
	 * procedure to that code and moves on to the next code. Example: [65 /A /B 97 /a] fills codes
	 * 65, 66 and 97. The first element is read as the starting code.
	 */
	private void loadGlyphs(PdfDictionary fontDict, DocumentContext docresources, FontLoader loader, boolean bComputeBBox) throws PDFException
	{
		PdfDictionary charProcs = (PdfDictionary)fontDict.get("charprocs");
		PdfDictionary encoding = (PdfDictionary)fontDict.get("Encoding");
		OperandArray diff = (OperandArray)encoding.get("Differences");
		
		// Glyph procedures are parsed with a loader built from the font's own Resources entry.
		FontLoader resourcesLoader = docresources.withResources(loader, (PdfDictionary)fontDict.get("Resources"));
		
		int code = PdfUtils.toInt(diff.get(0));
		for (int i = 1; i < diff.size(); ++i)
		{
			PdfObject obj = diff.get(i);
			if (obj instanceof PdfNumber)
			{
				code = PdfUtils.toInt(obj);
				continue;
			}
			PdfName glyphName = (PdfName)obj;
			PdfStream pGlyph = (PdfStream)charProcs.getObject(glyphName.getName());
			// Names without a procedure, or codes outside 0 to 255, are skipped but still move the
			// code forward.
			if (pGlyph != null && code >= 0 && code < glyphs.length)
			{
				// Parse the glyph procedure into its operators
				PageRenderer pTextParser = new PageRenderer(resourcesLoader, docresources);
				pTextParser.parse(new ContentSource(pGlyph.getData()));
				glyphs[code] = pTextParser.getOperators();
			}
			++code;
		}
		
		if (bComputeBBox)
		{
			// Starts from an empty rectangle at the origin, so the computed box always includes
			// the point (0,0).
			bbox = new Rectangle2D.Double(0, 0, 0, 0);
			for (int i = 0; i < glyphs.length; ++i)
			{
				Rectangle2D rect = getGlyphBounds(glyphs[i]);
				if (rect != null)
					bbox.add(rect);
			}
		}
	}

	/**
	 * Bounds come from the first width operator; a procedure without one adds nothing to the
	 * computed box.
	 */
	private Rectangle2D getGlyphBounds(Vector vGlyphOps)
	{
		if (vGlyphOps == null)
			return null;

		for (int i = 0; i < vGlyphOps.size(); ++i)
		{
			PdfOperator pOperator = (PdfOperator)vGlyphOps.elementAt(i);
			if (pOperator instanceof WidthOperator)
				return ((WidthOperator)pOperator).getBounds();
		}

		return null;
	}
	
	@Override
	public Font2 derive(float fSize)
	{
		// The copy gets a fresh render state carrying this font's offsets and flags, plus its own
		// mapper copy.
		RenderState rstate = new RenderState();
    	rstate.offsetX = offsetX;
    	rstate.offsetY = offsetY;
    	rstate.offsets = offsets;
    	rstate.flags= flags;
		
		CharMapper copy = charMapper.copy();
		
		Type3Font f = new Type3Font(getName(), copy, fSize, fontMatrix, glyphs, bbox, getResources(), rstate);
		f.setLoaded(true);
		
		return f;
	}
	
	@Override
	public int getWritingMode()
	{
		// Horizontal writing mode
		return 0;
	}
	
	@Override
	public void setOffsets(int offsetX, int offsetY, double[] offsets){
		// The incoming array is copied; null keeps the previous offsets array.
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		if(offsets != null){
			this.offsets = new double[offsets.length];
			System.arraycopy(offsets, 0, this.offsets, 0, offsets.length);
		}
	}
	
	@Override
	protected double adjustedWidth(char c, double width){
		// Scales the glyph-unit width by the size before the superclass adjusts it, then divides
		// the result back into glyph units.
		return super.adjustedWidth(c, width * scale) / scale;
	}

	@Override
	public boolean canEncode(String str){
		// Rejects text that encode cannot map, and any code whose width is not positive, so codes
		// without a glyph procedure count as not encodable.
		byte []out = encode(str, true);
		if(out == null)
			return false;
		
		char[] encodedText = PdfString.toChars(out);

		for (int i = 0; i < encodedText.length; ++i){
			if(charWidth(encodedText[i]) <= 0)
				return false;
		}
		
		return true;
	}

	@Override
	public GlyphRun createLayout(GraphicsState graphicsState) {
		return this.new Layout(graphicsState);
	}

	/*
	 * Width of the character from its glyph procedure, mapped through the
	 * font matrix and the font scale.
	 */
	@Override
	public double charWidth(char c){
		double w = adjustedWidth(c, getCharProcWidth(c));
		// The delta transform ignores the matrix translation, and only the x part of the mapped
		// width is returned.
		Point2D.Double scaleVect = new Point2D.Double(w, 0);
		AffineTransform transform = new AffineTransform(fontMatrix);
		transform.scale(scale, scale);
		transform.deltaTransform(scaleVect, scaleVect);
		return scaleVect.getX();
	}
	
	/**
	 * Collects each glyph's operator list with its start position in text space, then replays them
	 * in drawLayout; addPosition inserts an empty glyph that moves the pen without drawing.
	 */
	protected class Layout extends GlyphLayoutBase {
		protected AffineTransform baseMatrix;
		protected AffineTransform scaleMatrix;
		protected AffineTransform glyphMatrix;
		
		public Layout(GraphicsState graphicsState) {
			super(graphicsState);
			initMatrices();
		}

		@Override
		protected void addGlyph(char input, char mapped) {
			// Codes without a procedure are dropped: no glyph or position is stored and the
			// advance is unchanged.
			Vector vX = mapped < Type3Font.this.glyphs.length ? Type3Font.this.glyphs[mapped] : null;
			double width = 0;
			if (vX != null){
				glyphs.add(vX);
				positions.add(new Double(advance));
				for (int f = 0; f < vX.size(); ++f)
				{
					PdfOperator op = (PdfOperator)vX.elementAt(f);
					if (op instanceof WidthOperator)
					{
						width = ((WidthOperator)op).getWidth();
						break;
					}
				}
				width = Type3Font.this.glyphAdvance(mapped,  width);
				// glyphMatrix moves the width into text space, so the spacing below is added
				// unscaled, unlike in drawText.
				width *= glyphMatrix.getScaleX();
				// penPosition marks where the glyph itself ends; advance also includes the
				// spacing.
				penPosition = advance + width;
				width += state.charSpacing;
				if(mapped == ' ')
					width += state.wordSpacing;
				advance += width;
			}
			
		}

		@Override
		protected void addPosition(double pos) {
			positions.add(new Double(pos));
			glyphs.add(new Vector());
		}
		
		/**
		 * glyphMatrix applies the font matrix first and then the size scale.
		 */
		private void initMatrices(){
			baseMatrix = fontMatrix;
			scaleMatrix = createScaleMatrix();
			glyphMatrix = new AffineTransform(scaleMatrix);
			glyphMatrix.concatenate(baseMatrix);
		}
		
		private AffineTransform createScaleMatrix() {
			float fontscale = Type3Font.this.getScale();
			return new AffineTransform(fontscale, 0.0, 0.0, fontscale, 0.0, 0.0);
		}
		
		@Override
		public double drawLayout(RenderContext ctx, Stroke strokeState, AffineTransform tmPreText){
			if(glyphs.isEmpty())
				return 0.0;
			
			RenderContext pContext = ctx.copy(true);
			AffineTransform origTransform = pContext.graphics.getTransform();
			
			Iterator git = glyphs.iterator();
			int i = 0;
			
			// The pen first moves to the first stored position, then after each glyph by the gap
			// to the next one; tmPreText gets the same shifts, so the caller's text matrix ends up
			// past the run.
			shiftBy(pContext, tmPreText, getPosition(0));
			
			while(git.hasNext()){
				Vector vX = (Vector)git.next();
				drawGlyphs(pContext, vX);
	
				double shift = getSpan(i++);
				shiftBy(pContext, tmPreText, shift);
			}
			
			pContext.graphics.setTransform(origTransform);
			
			return advance;
		}
		
		private void drawGlyphs(RenderContext pContext, Vector glyph) {
			AffineTransform origTransform = pContext.graphics.getTransform();
			// The glyph matrix is applied per glyph and undone afterwards, so glyph transforms
			// don't build up.
			pContext.graphics.transform(glyphMatrix);
	
			for (int f = 0; f < glyph.size(); ++f){
				PdfOperator op = (PdfOperator)glyph.elementAt(f);
				op.apply(pContext);
			}
			
			pContext.graphics.setTransform(origTransform);			
		}
		/**
		 * The last glyph's span runs to the total advance. Example: positions 0, 6 and 13 with
		 * advance 20 give spans 6, 7 and 7.
		 */
		private double getSpan(int i) {
			double next = 0;
			
			if(i == (positions.size()-1)){
				next = this.advance;
			}else
				next = getPosition(i+1);
			
			return next - getPosition(i);
		}
		private double getPosition(int i) {
			Double pos = (Double)positions.get(i);
			return pos.doubleValue();
		}
		private void shiftBy(RenderContext pContext,
				AffineTransform tmPreText, double delta) 
		{
			pContext.graphics.translate(delta, 0);
			tmPreText.translate(delta, 0);		
		}
		
		@Override
		protected CharMapper getOwner(){
			return Type3Font.this.charMapper;
		}
		
		@Override
		protected int getMode(){
			// Zero marks horizontal layout, matching getWritingMode.
			return 0;
		}	
				
		@Override
		protected Font2 getFont(){
			return Type3Font.this;
		}	
		
		@Override
		protected double charWidth(char c){
			return Type3Font.this.charWidth(c);
		}

		@Override
		protected boolean isVertical() {
			return false;
		}
		
	}
}
