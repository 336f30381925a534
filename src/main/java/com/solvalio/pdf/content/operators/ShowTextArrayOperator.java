package com.solvalio.pdf.content.operators;

import com.solvalio.font.layout.Font2;
import com.solvalio.font.layout.GlyphRun;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.text.TextSegment;
import com.solvalio.viewer.page.OptionalContent;

/**
 * Show a string of text
 */
public class ShowTextArrayOperator extends TextShowOperator {
	protected OperandArray operands;
	protected Object[] valueCache;

	/**
	 * Constructor
	 * 
	 * @param operands
	 *            the operands array
	 * @param optionalContent
	 *            the optional content
	 */
	public ShowTextArrayOperator(OperandArray operands, OptionalContent optionalContent) {
		super(optionalContent);
		this.operands = operands;
	}

	/**
	 * Cache the operands to avoid having to do so many retrievals
	 */
	private Object[] loadOperands(GraphicsState graphicsState) {
		// The cache is built once. Strings are stored as char[], and numbers are converted from
		// thousandths to font units, so -250 at 2048 unitsPerEm becomes -512. An operand that
		// fails to read leaves a null slot, which layout skips. Only setText() resets the cache; a
		// font change does not.
		if (valueCache == null) {
			valueCache = new Object[operands.size()];
			for (int i = 0; i < operands.size(); i++) {
				try {
					PdfObject p = operands.getOperand(i);
					if (p instanceof PdfString) {
						char string[] = ((PdfString) p).getChars();
						valueCache[i] = string;
					} else {
						double value = p.getNumericValue() / 1000d * graphicsState.font.getUnitsPerEm();
						valueCache[i] = new Double(value);
					}
				} catch (PDFException e) {
					LicenseValidator.logDebugException(e);
				}
			}
		}
		return valueCache;
	}

	/**
	 * Write this operator to a ContentWriter.
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		try {
			contentWriter.writeOperands(operands);
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		// The copy shares the same operand array.
		return new ShowTextArrayOperator(operands, optionalContent);
	}

	@Override
	public String getOperator() {
		return "TJ";
	}

	/**
	 * Get the operands for this operator
	 * 
	 * @return the operands
	 */
	public OperandArray getOperands() {
		return operands;
	}

	/**
	 * Check whether this operator's array of strings matches a given font
	 * 
	 * @param newFont
	 *            the new font
	 * @return true if all strings can be encoded, false otherwise
	 */
	public boolean matchesFont(Font2 newFont) {
		// An operand that cannot be read counts as a mismatch.
		for (int i = 0; i < operands.size(); i++)
			try {
				PdfObject operand = operands.getOperand(i);
				if (operand instanceof PdfString && !newFont.canEncode(((PdfString) operand).getChars()))
					return false;
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
				return false;
			}
		return true;
	}

	/**
	 * Layout the TextSegment of text for this operator
	 * 
	 * @param graphicsState
	 *            the current GraphicsState
	 * @return the TextSegment representing the text
	 */
	public TextSegment layout(GraphicsState graphicsState) {
		Font2 font = graphicsState.font;

		// Space width is in ems. If the font reports zero, its default space width is used.
		double spaceWidth = font.getCharWidth(' ') / font.getUnitsPerEm();

		if (spaceWidth == 0)
			spaceWidth = font.getDefaultSpaceWidth() / font.getUnitsPerEm();

		double textSize = graphicsState.fontSize / font.getUnitsPerEm();
		TextSegment segment = null;
		double width = 0;

		Object operandValues[] = loadOperands(graphicsState);

		for (int oI = 0; oI < operandValues.length; oI++) {
			Object operand = operandValues[oI];
			if (operand instanceof char[]) {
				TextSegment newSegment = font.layoutText((char[]) operand, graphicsState);
				double segmentWidth = newSegment.getWidth();

				if (segment == null)
					segment = newSegment;
				else {
					segment.append(newSegment);
				}

				width += segmentWidth;
			} else if (operand instanceof Double) {
				// Converts back to ems with the sign flipped. TJ -250 cached as -512 at 2048
				// unitsPerEm gives +0.25 em of gap.
				double operandWidth = -(Double) operand / font.getUnitsPerEm();
				if (segment != null) {
					// A gap that, added to textSize, reaches 60% of a space width counts as a word
					// break. A number after the last string is ignored for layout.
					if (operandWidth + textSize >= spaceWidth * 0.6 && oI < (operandValues.length - 1)) {
						// If the text already ends in a space, only the gap is added, with no
						// extra space character.
						if (segment.getText().length() > 0 && segment.getText().charAt(segment.getText().length() - 1) == ' ') {
							segment.appendAdjustment(operandWidth);
						} else if (operandValues[oI + 1] instanceof char[]) {
							char[] s = (char[]) operandValues[oI + 1];

							if (s.length > 0 && s[0] == ' ') {
								segment.appendAdjustment(operandWidth);
							} else {
								segment.appendAdjustment(' ', operandWidth);
							}
						} else
							segment.appendAdjustment(' ', operandWidth);
					} else if (oI < (operandValues.length - 1)) {
						segment.appendAdjustment(operandWidth);
					}
				}
				width += operandWidth;
			}
		}

		// Null when there are no string operands.
		return segment;
	}

	/**
	 * Create the GlyphRun representing the current string of text for this
	 * operator
	 * 
	 * @param graphicsState
	 *            the GraphicsState
	 * @return the new GlyphRun
	 */
	public GlyphRun createGlyphs(GraphicsState graphicsState) {
		GlyphRun glyphs = graphicsState.font.createGlyphRun(graphicsState);

		for (int i = 0; i < operands.size(); i++)
			try {
				PdfObject p = operands.getOperand(i);
				if (p instanceof PdfString)
					glyphs.appendText(((PdfString) p).getChars());
				else {
					// Advances are taken from the raw TJ numbers, negated, not from the cache
					// converted to font units.
					glyphs.appendAdvance(-p.getNumericValue());
				}
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
			}
		return glyphs;
	}

	/**
	 * Set the text this operator renders as a new array of characters
	 * 
	 * @param text
	 *            the character array of the text
	 */
	public void setText(char[] text) {
		// Replaces all operands with one string, dropping any spacing adjustments. Both caches are
		// cleared so they are rebuilt from the new text.
		operands = new OperandArray();
		operands.addOperand(new PdfString(PdfString.encode(new String(text))));
		valueCache = null;
		clearGlyphs();
	}
}
