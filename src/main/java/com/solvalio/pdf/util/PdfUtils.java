package com.solvalio.pdf.util;

import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.viewer.page.AbstractPage;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.Vector;

/**
 * Small helpers used throughout the library: null-safe string tests and conversions, number
 * conversions of PDF objects, and the transforms that turn a page by its rotation.
 */
public class PdfUtils {
	private static final SecureRandom random = new SecureRandom();

	private PdfUtils() {
	}

	// ------------------------------------------------------------------ strings

	/**
	 * @return true for null and for an object whose string form is empty
	 */
	public static boolean isEmpty(Object o) {
		return o == null || o.toString().length() == 0;
	}

	/**
	 * @return the string form of the object, or an empty string for null
	 */
	public static String asString(Object o) {
		return o == null ? "" : o.toString(); //$NON-NLS-1$
	}

	/**
	 * Same as {@link #asString(Object)}: the export value of a choice as written to the field
	 * dictionary.
	 */
	public static String asExportString(Object o) {
		return asString(o);
	}

	/**
	 * Same as {@link #asString(Object)}.
	 */
	public static String toText(Object o) {
		return asString(o);
	}

	/**
	 * @return the string, or an empty string for null
	 */
	public static String emptyIfNull(String s) {
		return s == null ? "" : s; //$NON-NLS-1$
	}

	/**
	 * @return a line of text as shown, without line break characters at its end; an empty string
	 *         for null
	 */
	public static String asDisplayString(String s) {
		if (s == null) {
			return ""; //$NON-NLS-1$
		}
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == '\n' || s.charAt(end - 1) == '\r')) {
			end--;
		}
		return s.substring(0, end);
	}

	/**
	 * @return the text with line breaks and tabs replaced by spaces, as it is measured on one
	 *         line; an empty string for null
	 */
	public static String normalize(String s) {
		if (s == null) {
			return ""; //$NON-NLS-1$
		}
		return s.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
	}

	/**
	 * Same as {@link #normalize(String)}.
	 */
	public static String normalizeText(String s) {
		return normalize(s);
	}

	/**
	 * @return true when both strings are null or equal
	 */
	public static boolean stringsEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Same as {@link #stringsEqual(String, String)}.
	 */
	public static boolean stringEquals(String a, String b) {
		return stringsEqual(a, b);
	}

	/**
	 * Same as {@link #stringsEqual(String, String)}.
	 */
	public static boolean equalStrings(String a, String b) {
		return stringsEqual(a, b);
	}

	/**
	 * Same as {@link #stringsEqual(String, String)}.
	 */
	public static boolean isEqual(String a, String b) {
		return stringsEqual(a, b);
	}

	/**
	 * @return true when both strings are null or equal ignoring case
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Same as {@link #equalsIgnoreCase(String, String)}, for names; false when either is null.
	 */
	public static boolean matchesName(String name, String expected) {
		return name != null && name.equalsIgnoreCase(expected);
	}

	/**
	 * @return true for Boolean.TRUE and for a string or PDF boolean that is true
	 */
	public static boolean isTrue(Object o) {
		return getBoolean(o, false);
	}

	/**
	 * @return the value of a PDF boolean, Boolean or string "true"/"false", or the default
	 */
	public static boolean getBoolean(Object o, boolean defaultValue) {
		if (o instanceof PdfBoolean) {
			return ((PdfBoolean) o).booleanValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o).booleanValue();
		}
		if (o instanceof String) {
			if ("true".equalsIgnoreCase((String) o)) { //$NON-NLS-1$
				return true;
			}
			if ("false".equalsIgnoreCase((String) o)) { //$NON-NLS-1$
				return false;
			}
		}
		return defaultValue;
	}

	// ------------------------------------------------------------------ numbers

	/**
	 * @return the value of a PDF number, a Number or a numeric string; 0 otherwise
	 */
	public static double toDouble(Object o) {
		if (o instanceof PdfObject) {
			return ((PdfObject) o).getDouble();
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof String) {
			try {
				return Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Same as {@link #toDouble(Object)}.
	 */
	public static double getDouble(Object o) {
		return toDouble(o);
	}

	/**
	 * @return the value of a PDF number, a Number or a numeric string truncated to an int; 0
	 *         otherwise
	 */
	public static int toInt(Object o) {
		if (o instanceof PdfObject) {
			return ((PdfObject) o).intValue();
		}
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof String) {
			try {
				return (int) Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Same as {@link #toInt(Object)}.
	 */
	public static int getInt(Object o) {
		return toInt(o);
	}

	/**
	 * Same as {@link #toInt(Object)}: 0 for null.
	 */
	public static int asInt(Object o) {
		return toInt(o);
	}

	// ------------------------------------------------------------------ collections

	/**
	 * Inserts all elements of a vector into another before the given index.
	 */
	@SuppressWarnings("unchecked")
	public static void insertAll(Vector dest, Vector src, int index) {
		if (src != null) {
			dest.addAll(index, src);
		}
	}

	/**
	 * @return true when both vectors are null, or hold equal elements in the same order
	 */
	public static boolean sameValues(Vector a, Vector b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.equals(b);
	}

	// ------------------------------------------------------------------ identifiers

	/**
	 * @return a new unique name, as used for the NM entry of annotations
	 */
	public static String createUniqueId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @return 16 bytes for a new file identifier: the MD5 hash of the time and random bytes
	 */
	public static byte[] generateId() {
		byte[] seed = new byte[16];
		random.nextBytes(seed);
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
			md5.update(Long.toString(System.currentTimeMillis()).getBytes());
			md5.update(seed);
			return md5.digest();
		} catch (NoSuchAlgorithmException e) {
			return seed;
		}
	}

	// ------------------------------------------------------------------ page transforms

	/**
	 * The transform that scales and turns a w x h box by theta and moves the result back into
	 * the positive quadrant.
	 */
	private static AffineTransform turnIntoPlace(double theta, double scale, double w, double h) {
		AffineTransform turn = AffineTransform.getRotateInstance(theta);
		turn.scale(scale, scale);
		Rectangle2D r = turn.createTransformedShape(new Rectangle2D.Double(0, 0, w, h)).getBounds2D();
		AffineTransform at = AffineTransform.getTranslateInstance(-r.getX(), -r.getY());
		at.concatenate(turn);
		return at;
	}

	/**
	 * The corner (w, h) of a box turned by theta about the origin; its coordinates are negative
	 * when the box turns into a negative quadrant.
	 */
	private static Point2D corner(double theta, double scale, double w, double h) {
		AffineTransform turn = AffineTransform.getRotateInstance(theta);
		turn.scale(scale, scale);
		return turn.deltaTransform(new Point2D.Double(w, h), null);
	}

	/**
	 * @param theta
	 *            the page rotation in radians
	 * @param w
	 *            width of the page
	 * @param h
	 *            height of the page
	 * @return the transform that turns the page and moves it back to the origin, and the turned
	 *         corner (w, h)
	 */
	public static PageRotation rotation(double theta, double w, double h) {
		return rotationWithScale(theta, 1, w, h);
	}

	/**
	 * Like {@link #rotation(double, double, double)}, with the page first scaled.
	 */
	public static PageRotation rotationWithScale(double theta, double scale, double w, double h) {
		return new PageRotation(turnIntoPlace(theta, scale, w, h), corner(theta, scale, w, h));
	}

	/**
	 * Same as {@link #rotation(double, double, double)}, for a page view.
	 */
	public static PageViewInfo viewTransform(double theta, double w, double h) {
		return new PageViewInfo(turnIntoPlace(theta, 1, w, h), corner(theta, 1, w, h));
	}

	/**
	 * Same as {@link #rotation(double, double, double)}.
	 */
	public static RotatedBounds rotate(double theta, double w, double h) {
		return new RotatedBounds(turnIntoPlace(theta, 1, w, h), corner(theta, 1, w, h));
	}

	/**
	 * Same as {@link #rotation(double, double, double)}, for the size of a rectangle.
	 */
	public static RotatedBounds rotatedBounds(double theta, Rectangle2D bounds) {
		return rotate(theta, bounds.getWidth(), bounds.getHeight());
	}

	/**
	 * Same as {@link #rotatedBounds(double, Rectangle2D)}.
	 */
	public static RotatedBounds getRotatedBounds(double theta, Rectangle2D bounds) {
		return rotatedBounds(theta, bounds);
	}

	/**
	 * Same as {@link #rotatedBounds(double, Rectangle2D)}.
	 */
	public static AffineResult rotateBounds(double theta, Rectangle2D bounds) {
		return new AffineResult(turnIntoPlace(theta, 1, bounds.getWidth(), bounds.getHeight()), corner(theta, 1,
				bounds.getWidth(), bounds.getHeight()));
	}

	/**
	 * Same as {@link #rotation(double, double, double)}: a 612 x 792 page at 90 degrees gives the
	 * corner (-792, 612).
	 */
	public static PageRotation rotatePageSize(double theta, double w, double h) {
		return rotation(theta, w, h);
	}

	/**
	 * The view transform of a page: turned by theta, mirrored left to right when asked, and moved
	 * back to the origin.
	 */
	public static PageViewInfo calcTransform(double theta, boolean mirror, double w, double h) {
		AffineTransform at = turnIntoPlace(theta, 1, w, h);
		Point2D c = corner(theta, 1, w, h);
		if (mirror) {
			AffineTransform flip = AffineTransform.getTranslateInstance(Math.abs(c.getX()), 0);
			flip.scale(-1, 1);
			flip.concatenate(at);
			at = flip;
		}
		return new PageViewInfo(at, c);
	}

	/**
	 * @return the width of the page as shown
	 */
	public static double getPageWidth(PageModel page) {
		return page.getPageWidth();
	}

	/**
	 * @return the height of the page as shown
	 */
	public static double getPageHeight(PageModel page) {
		return page.getPageHeight();
	}

	/**
	 * Same as {@link #watermarkTransform(AbstractPage)}.
	 */
	public static AffineTransform getPageTransform(AbstractPage page) {
		return watermarkTransform(page);
	}

	/**
	 * @return the transform that moves the crop box corner, which page drawing shifts to the
	 *         origin, back to its place, so that a watermark is drawn over the crop box
	 */
	public static AffineTransform watermarkTransform(AbstractPage page) {
		return AffineTransform.getTranslateInstance(page.getOriginX(), page.getTopOffset());
	}

	/**
	 * @return the width of the crop box
	 */
	public static double watermarkWidth(AbstractPage page) {
		return page.getWidth();
	}

	/**
	 * @return the height of the crop box
	 */
	public static double watermarkHeight(AbstractPage page) {
		return page.getHeight();
	}
}
