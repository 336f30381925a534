package com.solvalio.pdf.util;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;

import java.awt.geom.Rectangle2D;

/**
 * Conversions between PDF values and Java values: rectangles, numbers and text entries.
 */
public class PdfValues {

	private PdfValues() {
	}

	/**
	 * @return the rectangle array [llx lly urx ury]
	 */
	public static OperandArray createRectangle(int llx, int lly, int urx, int ury) {
		OperandArray a = new OperandArray();
		a.add(new PdfNumber(llx));
		a.add(new PdfNumber(lly));
		a.add(new PdfNumber(urx));
		a.add(new PdfNumber(ury));
		return a;
	}

	/**
	 * @return the rectangle array [x y x+width y+height] of a rectangle in PDF space
	 */
	public static OperandArray toArray(Rectangle2D r) {
		return RectUtils.toArray(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY());
	}

	/**
	 * Same as {@link #toArray(Rectangle2D)}.
	 */
	public static OperandArray rectangleToArray(Rectangle2D r) {
		return toArray(r);
	}

	/**
	 * Converts a rectangle of the page seen top down (y growing downwards) into a PDF rectangle
	 * array.
	 * 
	 * @param r
	 *            the rectangle, y measured from the top of the page
	 * @param pageHeight
	 *            height of the page
	 * @return [x pageHeight-y-height x+width pageHeight-y]
	 */
	public static OperandArray toRectArray(Rectangle2D r, double pageHeight) {
		return RectUtils.toArray(r.getMinX(), pageHeight - r.getMaxY(), r.getMaxX(), pageHeight - r.getMinY());
	}

	/**
	 * @return the rectangle of a PDF rectangle array, its corners in any order, or null when the
	 *         array is null or has fewer than four numbers
	 */
	public static Rectangle2D toRectangle(PdfArray a) {
		if (a == null || a.size() < 4) {
			return null;
		}
		double x1 = a.get(0).getDouble();
		double y1 = a.get(1).getDouble();
		double x2 = a.get(2).getDouble();
		double y2 = a.get(3).getDouble();
		return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	/**
	 * Converts a PDF rectangle array into a rectangle of the page seen top down (y growing
	 * downwards).
	 * 
	 * @return the rectangle, or null when the array is null or has fewer than four numbers
	 */
	public static Rectangle2D toRectangle(PdfArray a, double pageHeight) {
		Rectangle2D r = toRectangle(a);
		if (r == null) {
			return null;
		}
		return new Rectangle2D.Double(r.getX(), pageHeight - r.getMaxY(), r.getWidth(), r.getHeight());
	}

	/**
	 * @return the number as an int, or the default when the value is not a number
	 */
	public static int getInt(Object value, int defaultValue) {
		if (value instanceof PdfNumber) {
			return ((PdfObject) value).intValue();
		}
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return defaultValue;
	}

	/**
	 * @return the entry of the given dictionary with references followed, or null when the
	 *         dictionary is null or the entry is absent or cannot be read
	 */
	public static PdfObject readEntry(PdfDictionary dict, String key) {
		if (dict == null) {
			return null;
		}
		try {
			return dict.get(key);
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
			return null;
		}
	}

	/**
	 * @return the text of a string or name entry of the dictionary, or null
	 */
	public static String getText(PdfDictionary dict, String key) {
		PdfObject o = readEntry(dict, key);
		if (o instanceof PdfString) {
			return ((PdfString) o).getText();
		}
		return o != null ? o.getStringValue() : null;
	}

	/**
	 * Writes a string entry of the dictionary, when there is one; null removes it.
	 */
	public static void putText(PdfDictionary dict, String key, String text) {
		if (dict == null) {
			return;
		}
		if (text != null) {
			dict.put(key, new PdfString(text));
		} else {
			dict.remove(key);
		}
	}
}
