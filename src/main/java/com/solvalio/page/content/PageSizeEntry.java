package com.solvalio.page.content;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * An object stored once per distinct size and name. Two entries are equal when their height,
 * width and name are equal, so a document can look up the entry it stored before.
 */
public class PageSizeEntry extends PdfDictionary {
	private double height;

	private double width;

	private String name;

	/**
	 * Creates an entry.
	 * 
	 * @param height
	 *            the height.
	 * @param width
	 *            the width.
	 * @param name
	 *            the name, may be null.
	 */
	public PageSizeEntry(double height, double width, String name) {
		this.height = height;
		this.width = width;
		this.name = name;
	}

	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof PageSizeEntry)) {
			return false;
		}

		PageSizeEntry other = (PageSizeEntry) o;

		return Double.compare(height, other.height) == 0 && Double.compare(width, other.width) == 0
				&& (name == null ? other.name == null : name.equals(other.name));
	}

	public int hashCode() {
		long bits = Double.doubleToLongBits(height) * 31 + Double.doubleToLongBits(width);

		return (int) (bits ^ (bits >>> 32)) * 31 + (name == null ? 0 : name.hashCode());
	}
}
