package com.solvalio.pdf.content.operators;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;

/**
 * Set the font and the font size (Tf, or the Font entry of a graphics state parameter
 * dictionary)
 */
public class SelectFontOperator extends SetFontOperator {
	protected double size;

	/**
	 * Constructor
	 * 
	 * @param font
	 *            the font, loaded at the size
	 * @param fontName
	 *            the resource name of the font, or null when set by a parameter dictionary
	 * @param size
	 *            the font size
	 */
	public SelectFontOperator(Font2 font, String fontName, double size) {
		super(font, fontName);
		this.size = size;
	}

	/**
	 * Get the font size
	 * 
	 * @return the size
	 */
	public double getSize() {
		return size;
	}

	public void apply(RenderContext renderContext) {
		super.apply(renderContext);
		renderContext.getContentStream().graphicsState.fontSize = size;
	}

	public void applyToState(OperatorState operatorState) {
		super.applyToState(operatorState);
		operatorState.graphicsState.fontSize = size;
	}

	/**
	 * Write Tf; a font set by a parameter dictionary is written by its gs operator
	 */
	public void write(com.solvalio.pdf.objects.ContentWriter contentWriter) {
		if (getFontName() != null)
			super.write(contentWriter);
	}

	public PdfOperator copy() {
		return new SelectFontOperator(font, getFontName(), size);
	}
}
