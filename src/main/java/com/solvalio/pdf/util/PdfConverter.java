package com.solvalio.pdf.util;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfString;

import java.awt.geom.Rectangle2D;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Conversions between PDF values and Java values: dates (PDF date strings) and rectangles.
 */
public class PdfConverter {
	/**
	 * Returns a date as a PDF date string, D:YYYYMMDDHHmmSSOHH'mm', in the default time zone.
	 * 
	 * @param date
	 *            the date.
	 * @return the PDF string.
	 */
	public static PdfString toPdfDate(Date date) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);

		int offset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;

		StringBuffer sb = new StringBuffer("D:"); //$NON-NLS-1$
		append(sb, cal.get(Calendar.YEAR), 4);
		append(sb, cal.get(Calendar.MONTH) + 1, 2);
		append(sb, cal.get(Calendar.DAY_OF_MONTH), 2);
		append(sb, cal.get(Calendar.HOUR_OF_DAY), 2);
		append(sb, cal.get(Calendar.MINUTE), 2);
		append(sb, cal.get(Calendar.SECOND), 2);

		if (offset == 0) {
			sb.append('Z');
		} else {
			sb.append(offset > 0 ? '+' : '-');
			offset = Math.abs(offset);
			append(sb, offset / 60, 2);
			sb.append('\'');
			append(sb, offset % 60, 2);
			sb.append('\'');
		}

		return new PdfString(sb.toString());
	}

	/**
	 * Reads a PDF date string (D:YYYYMMDDHHmmSSOHH'mm'; every part after the year is optional).
	 * 
	 * @param text
	 *            the date string, may be null.
	 * @return the date, or null if the string is null or not a date.
	 */
	public static Date toDate(String text) {
		if (text == null) {
			return null;
		}

		String s = text.trim();
		if (s.startsWith("D:")) { //$NON-NLS-1$
			s = s.substring(2);
		}

		if (s.length() < 4) {
			return null;
		}

		try {
			int[] fields = new int[] { 0, 1, 1, 0, 0, 0 };
			int[] widths = new int[] { 4, 2, 2, 2, 2, 2 };
			int pos = 0;

			for (int i = 0; i < fields.length && pos + widths[i] <= s.length()
					&& Character.isDigit(s.charAt(pos)); i++) {
				fields[i] = Integer.parseInt(s.substring(pos, pos + widths[i]));
				pos += widths[i];
			}

			TimeZone zone = TimeZone.getDefault();

			if (pos < s.length()) {
				char sign = s.charAt(pos);

				if (sign == 'Z') {
					zone = TimeZone.getTimeZone("UTC"); //$NON-NLS-1$
				} else if (sign == '+' || sign == '-') {
					String rest = s.substring(pos + 1).replace("'", ""); //$NON-NLS-1$ //$NON-NLS-2$
					int hours = rest.length() >= 2 ? Integer.parseInt(rest.substring(0, 2)) : 0;
					int minutes = rest.length() >= 4 ? Integer.parseInt(rest.substring(2, 4)) : 0;
					int millis = (hours * 60 + minutes) * 60000;

					zone = new java.util.SimpleTimeZone(sign == '-' ? -millis : millis, "PDF"); //$NON-NLS-1$
				}
			}

			Calendar cal = new GregorianCalendar(zone);
			cal.clear();
			cal.set(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);

			return cal.getTime();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Returns the rectangle of a PDF rectangle array [x1 y1 x2 y2], whose corners may come in
	 * any order.
	 * 
	 * @param array
	 *            the array, may be null.
	 * @return the rectangle, or null if the array is null or has fewer than four entries.
	 * @throws PDFException
	 */
	public static Rectangle2D toRectangle(PdfArray array) throws PDFException {
		if (array == null || array.size() < 4) {
			return null;
		}

		double x1 = PdfUtils.toDouble(array.get(0));
		double y1 = PdfUtils.toDouble(array.get(1));
		double x2 = PdfUtils.toDouble(array.get(2));
		double y2 = PdfUtils.toDouble(array.get(3));

		return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
	}

	private static void append(StringBuffer sb, int value, int width) {
		String s = String.valueOf(value);

		for (int i = s.length(); i < width; i++) {
			sb.append('0');
		}

		sb.append(s);
	}
}
