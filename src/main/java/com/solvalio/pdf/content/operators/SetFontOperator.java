package com.solvalio.pdf.content.operators;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * Set the current font.
 */
public class SetFontOperator implements GraphicsStateOperator {
	protected Font2 font;
	private String fontName;

	/**
	 * Constructor
	 * 
	 * @param font
	 *            the font
	 * @param fontName
	 *            the font name that was used in the content stream (e.g. F1)
	 */
	public SetFontOperator(Font2 font, String fontName) {
		this.font = font;
		this.fontName = fontName;
	}

	/**
	 * Apply the operator: set the font
	 */
	@Override
	public void apply(RenderContext renderContext) {
		// Only the font changes here; the font size is not set by this operator.
		renderContext.getContentStream().graphicsState.font = font;
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	@Override
	public void write(ContentWriter contentWriter) {
		// The writer gets both the font and its resource name (e.g. F1) so it can emit the Tf
		// reference.
		contentWriter.writeFont(font, fontName);
	}

	/**
	 * Apply this operator to an OperatorState
	 */
	@Override
	public void applyToState(OperatorState operatorState) {
		// The operator is recorded, and the state's font is updated so that later text layout in
		// the same state uses it.
		operatorState.fontOperator = this;
		operatorState.graphicsState.font = font;
	}

	/**
	 * Get the font name
	 * 
	 * @return the font name
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * Set the font name
	 * 
	 * @param fontName
	 *            the font name
	 */
	public void setFontName(String fontName) {
		// The setters change this operator in place; copies made earlier are not affected.
		this.fontName = fontName;
	}

	/**
	 * Set the font
	 * 
	 * @param font
	 *            the Font2
	 */
	public void setFont(Font2 font) {
		this.font = font;
	}

	/**
	 * Get the currently set font
	 * 
	 * @return the Font2
	 */
	public Font2 getFont() {
		return font;
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		// The copy shares the same Font2 instance.
		return new SetFontOperator(font, fontName);
	}

	@Override
	public String getOperator() {
		return "Tf";
	}
}
