package com.solvalio.pdf.content.operators;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.content.Paint2;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.viewer.page.OptionalContent;
import java.awt.geom.AffineTransform;

/**
 * Non-standard operator for showing a string of text at a given position. It
 * has no content stream form.
 */
public class ShowTextOperator implements PdfOperator {
	private char[] chars;
	private double x;
	private double y;
	private Font2 font;
	private Paint2 paint;
	private int rotation;
	private int alignment;

	/**
	 * Constructor
	 * 
	 * @param text
	 *            the text to show
	 * @param x
	 *            the x position to show it at
	 * @param y
	 *            the y position to show it at
	 * @param font
	 *            the font
	 * @param paint
	 *            the Paint2
	 * @param alignment
	 *            the text alignment
	 */
	public ShowTextOperator(String text, double x, double y, Font2 font, Paint2 paint, int alignment) {
		// text must not be null.
		this.chars = text.toCharArray();
		this.x = x;
		this.y = y;
		this.font = font;
		this.paint = paint;
		this.alignment = alignment;
	}

	/**
	 * Constructor for the Tj form: show a string with the font and position of the current
	 * graphics state.
	 * 
	 * @param text
	 *            the encoded text to show
	 * @param optionalContent
	 *            the optional content under which the text should only render when visible
	 */
	public ShowTextOperator(char[] text, OptionalContent optionalContent) {
		// The Tj form has no font of its own: it is written as "(text) Tj" and shows the text
		// with the font of the content it is part of.
		this.chars = text != null ? text : new char[0];
	}

	/**
	 * Set the rotation angle of the text
	 * 
	 * @param rotation
	 *            the rotation
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * Apply the operator: show the text
	 */
	public void apply(RenderContext renderContext) {
		// The transform is restored at the end, but the fill paint set on the content stream is
		// left in place.
		if (font == null)
			return;
		AffineTransform oldTransform = renderContext.graphics.getTransform();
		renderContext.getContentStream().setFillPaint(paint);

		if (rotation != 0) {
			// Rotation is in degrees. It is negated and applied around (x, y) before the
			// translation, so the text turns about its anchor.
			renderContext.graphics.rotate(Math.toRadians(-rotation), x, y);
		}

		// alignment 4 ends the text at x, alignment 0 centers it on x
		if (alignment == 4) {
			// For a text width of 100 at x = 300, alignment 4 starts drawing at 200 and alignment
			// 0 starts at 250.
			double tw = font.measureText(chars, renderContext.getContentStream().graphicsState);
			renderContext.graphics.translate(x - tw, y);
		} else if (alignment == 0) {
			double tw = font.measureText(chars, renderContext.getContentStream().graphicsState);
			renderContext.graphics.translate(x - tw / 2, y);
		} else {
			// Any other alignment value starts the text at x.
			renderContext.graphics.translate(x, y);
		}
		font.drawText(chars, renderContext, null, RenderContext.DEFAULT_RENDER_MODE);

		renderContext.graphics.setTransform(oldTransform);
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		if (font == null) {
			contentWriter.append(PdfString.encode(PdfString.toBytes(new String(chars)), true, true));
			contentWriter.writeOperatorOnly(" Tj"); //$NON-NLS-1$
		}
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		ShowTextOperator op = new ShowTextOperator(new String(chars), x, y, font, paint, alignment);
		op.setRotation(rotation);
		return op;
	}

	@Override
	public String getOperator() {
		// Null for both forms: write() emits the Tj form as its text and Tj, and nothing for the
		// positioned form.
		return null;
	}
}
