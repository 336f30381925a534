package com.solvalio.font.layout.text;

import com.solvalio.pdf.text.TextSegment;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Encodes text for the strings and content streams the library writes. Content-stream text is
 * written one byte per character (ISO Latin 1); text shown with the standard fonts is encoded in
 * WinAnsiEncoding (Windows code page 1252).
 */
public class TextEncoder {
	private static final TextEncoder instance = new TextEncoder();
	private static final Charset WIN_ANSI = Charset.forName("windows-1252");

	public static TextEncoder getInstance() {
		return instance;
	}

	/**
	 * Bytes of content-stream text: one byte per character, '?' for characters above 0xFF.
	 */
	public static byte[] getBytes(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = text.charAt(i);
			bytes[i] = (byte) (c <= 0xFF ? c : '?');
		}
		return bytes;
	}

	/**
	 * Same as getBytes.
	 */
	public static byte[] encode(String text) {
		return getBytes(text);
	}

	/**
	 * Encode text in WinAnsiEncoding.
	 * 
	 * @param strict
	 *            true returns null when a character has no code; false encodes it as '?'
	 * @return the bytes, or null
	 */
	public byte[] encode(String text, boolean strict) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			int code = code(text.charAt(i));
			if (code < 0) {
				if (strict)
					return null;
				code = '?';
			}
			bytes[i] = (byte) code;
		}
		return bytes;
	}

	/**
	 * Split text into segments that WinAnsiEncoding can encode (layout type 0) and segments it
	 * cannot (layout type 1, to be drawn as glyph outlines). Every segment has one byte per
	 * character; the bytes of a type 1 segment are '?'.
	 */
	public Vector getSegments(String text) {
		Vector segments = new Vector();
		int start = 0;
		while (start < text.length()) {
			boolean encodable = code(text.charAt(start)) >= 0;
			int end = start + 1;
			while (end < text.length() && (code(text.charAt(end)) >= 0) == encodable)
				end++;
			String part = text.substring(start, end);
			segments.add(new TextSegment(encode(part, false), encodable ? 0 : 1));
			start = end;
		}
		return segments;
	}

	/**
	 * WinAnsiEncoding code of a character, or -1.
	 */
	private static int code(char c) {
		if (c < 0x80)
			return c >= 0x20 || c == '\t' || c == '\n' || c == '\r' ? c : -1;
		if (c >= 0xA0 && c <= 0xFF)
			return c;
		byte[] b = String.valueOf(c).getBytes(WIN_ANSI);
		if (b.length == 1 && (b[0] & 0xFF) >= 0x80 && (b[0] & 0xFF) < 0xA0)
			return b[0] & 0xFF;
		return -1;
	}
}
