package com.solvalio.font.layout;

/**
 * A range of character codes mapped to consecutive values, starting with the value of the first
 * code. Ranges sort by their first code, so that a GlyphIndex can search them.
 */
public class CharRange implements Comparable {
	private int start;
	private int end;
	private int value;

	/**
	 * @param start
	 *            first code of the range
	 * @param end
	 *            last code of the range, inclusive
	 * @param value
	 *            value of the first code
	 */
	public CharRange(int start, int end, int value) {
		this.start = start;
		this.end = end;
		this.value = value;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * Value of a code inside the range.
	 */
	public int getValue(int code) {
		return value + (code - start);
	}

	/**
	 * Position of the range against a code.
	 * 
	 * @return a negative number if the range lies below the code, a positive one if it lies
	 *         above, 0 if it holds the code
	 */
	public int compareToCode(int code) {
		if (end < code)
			return -1;
		if (start > code)
			return 1;
		return 0;
	}

	public int compareTo(Object o) {
		int other = ((CharRange) o).start;
		return start < other ? -1 : (start == other ? 0 : 1);
	}
}
