package com.solvalio.page.content;

import com.solvalio.page.PdfPage;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;

/**
 * A content stream being written for a page: drawing on the page appends operators to it.
 */
public class ContentStream extends PdfStream {
	/**
	 * The clip area currently set by the page, or null for none
	 */
	public Area clipArea;

	/**
	 * Constructor: an empty content stream
	 */
	public ContentStream() {
		super();
	}

	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

	/**
	 * Whether a q was written before the clip now in force.
	 */
	private boolean clipSaved;

	/**
	 * Whether the alpha in force may be below 1, so that opaque colours set the alpha
	 * back.
	 */
	private boolean transparent;

	/**
	 * Whether bytes were appended since the page last read its operators.
	 */
	private boolean appended;

	public byte[] getRawBytes() {
		if (pending.size() > 0) {
			byte[] old = super.getRawBytes();
			byte[] joined = new byte[old.length + pending.size()];
			System.arraycopy(old, 0, joined, 0, old.length);
			System.arraycopy(pending.toByteArray(), 0, joined, old.length, pending.size());
			pending.reset();
			setData(joined);
		}
		return super.getRawBytes();
	}

	public void setData(byte[] bytes) {
		pending.reset();
		super.setData(bytes);
	}

	static String n(double value) {
		return ContentWriter.number(value);
	}

	/**
	 * Writes the colour operators of a paint: a colour (with its alpha as a graphics state), a
	 * gradient as a pattern, anything else as its average grey.
	 */
	private void setPaint(Paint paint, PdfPage page, boolean stroke) {
		if (paint == null) {
			return;
		}
		String op;
		if (paint instanceof GradientPaint) {
			try {
				op = "/Pattern " + (stroke ? "CS /" : "cs /") + page.getGradientName((GradientPaint) paint) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ (stroke ? " SCN" : " scn"); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (PDFException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		} else {
			Color c = paint instanceof Color ? (Color) paint : Color.GRAY;
			float[] rgb = c.getRGBColorComponents(null);
			op = n(rgb[0]) + " " + n(rgb[1]) + " " + n(rgb[2]) + (stroke ? " RG" : " rg"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			if (c.getAlpha() < 255 || transparent) {
				transparent = c.getAlpha() < 255;
				double a = c.getAlpha() / 255.0;
				try {
					op = "/" + page.addTransparencyGroup(a, a, null) + " gs\n" + op; //$NON-NLS-1$ //$NON-NLS-2$
				} catch (PDFException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}
		append(op + "\n"); //$NON-NLS-1$
	}

	/**
	 * Append text as it is
	 * 
	 * @param text
	 *            the content text
	 */
	public void append(String text) {
		appendBytes(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Append bytes as they are
	 * 
	 * @param bytes
	 *            the content bytes
	 */
	public void appendBytes(byte[] bytes) {
		pending.write(bytes, 0, bytes.length);
		appended = true;
	}

	/**
	 * @return whether bytes were appended since the last call
	 */
	public boolean takeAppended() {
		boolean was = appended;
		appended = false;
		return was;
	}

	/**
	 * Append a number operand
	 * 
	 * @param number
	 *            the number
	 */
	public void appendNumber(double number) {
		append(ContentWriter.number(number));
	}

	/**
	 * Append a path and the operator that paints or clips it
	 * 
	 * @param path
	 *            the path, in page space
	 * @param ox
	 *            x offset added to every point
	 * @param oy
	 *            y offset added to every point
	 * @param operator
	 *            the painting or clipping operator (e.g. "f", "S", "W n")
	 */
	public void appendPath(PathIterator path, double ox, double oy, String operator) {
		boolean evenOdd = path.getWindingRule() == PathIterator.WIND_EVEN_ODD;
		StringBuffer sb = new StringBuffer();
		double[] c = new double[6];
		double lastX = 0, lastY = 0;
		while (!path.isDone()) {
			int type = path.currentSegment(c);
			for (int i = 0; i < 6; i += 2) {
				c[i] += ox;
				c[i + 1] += oy;
			}
			switch (type) {
			case PathIterator.SEG_MOVETO:
				sb.append(n(c[0])).append(' ').append(n(c[1])).append(" m\n"); //$NON-NLS-1$
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				sb.append(n(c[0])).append(' ').append(n(c[1])).append(" l\n"); //$NON-NLS-1$
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_QUADTO:
				sb.append(n(lastX + 2.0 / 3 * (c[0] - lastX))).append(' ').append(n(lastY + 2.0 / 3 * (c[1] - lastY)))
						.append(' ').append(n(c[2] + 2.0 / 3 * (c[0] - c[2]))).append(' ')
						.append(n(c[3] + 2.0 / 3 * (c[1] - c[3]))).append(' ').append(n(c[2])).append(' ').append(n(c[3]))
						.append(" c\n"); //$NON-NLS-1$
				lastX = c[2];
				lastY = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				for (int i = 0; i < 6; i++) {
					sb.append(n(c[i])).append(' ');
				}
				sb.append("c\n"); //$NON-NLS-1$
				lastX = c[4];
				lastY = c[5];
				break;
			default:
				sb.append("h\n"); //$NON-NLS-1$
			}
			path.next();
		}
		if (evenOdd && (operator.startsWith("f") || operator.startsWith("W")) && operator.indexOf('*') < 0) { //$NON-NLS-1$ //$NON-NLS-2$
			operator = operator.substring(0, 1) + "*" + operator.substring(1); //$NON-NLS-1$
		}
		if (operator.startsWith("W") && !clipSaved) { //$NON-NLS-1$
			// the state is saved before a clip, so that resetClip can take the clip back
			sb.insert(0, "q\n"); //$NON-NLS-1$
			clipSaved = true;
		}
		append(sb.append(operator).append('\n').toString());
	}

	/**
	 * Append a matrix followed by an operator (e.g. " cm", " Tm")
	 * 
	 * @param transform
	 *            the matrix
	 * @param operator
	 *            the operator, with its leading space
	 */
	public void appendTransform(AffineTransform transform, String operator) {
		append(n(transform.getScaleX()) + " " + n(transform.getShearY()) + " " + n(transform.getShearX()) + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ n(transform.getScaleY()) + " " + n(transform.getTranslateX()) + " " + n(transform.getTranslateY()) //$NON-NLS-1$ //$NON-NLS-2$
				+ operator + "\n"); //$NON-NLS-1$
	}

	/**
	 * Begin an optional content section (/OC /name BDC)
	 * 
	 * @param name
	 *            the resource name of the optional content properties
	 */
	public void beginOptionalContent(String name) {
		append("/OC /" + name + " BDC\n/" + name + " Do\nEMC\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Take back the clip set before (by restoring the graphics state saved for it)
	 */
	public void resetClip() {
		if (clipSaved) {
			append("Q\n"); //$NON-NLS-1$
			clipSaved = false;
			transparent = true;
		}
	}

	/**
	 * Set the fill color or pattern
	 * 
	 * @param paint
	 *            the paint
	 * @param page
	 *            the page, for pattern resources
	 */
	public void setFillPaint(Paint paint, PdfPage page) {
		setPaint(paint, page, false);
	}

	/**
	 * Set the stroke color or pattern
	 * 
	 * @param paint
	 *            the paint
	 * @param page
	 *            the page, for pattern resources
	 */
	public void setStrokePaint(Paint paint, PdfPage page) {
		setPaint(paint, page, true);
	}

	/**
	 * Set the paint of text
	 * 
	 * @param paint
	 *            the paint
	 * @param page
	 *            the page, for pattern resources
	 */
	public void setTextPaint(Paint paint, PdfPage page) {
		setPaint(paint, page, false);
	}
}
