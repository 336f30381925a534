package com.solvalio.pdf.parser;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypt.ContentCipher;
import com.solvalio.pdf.io.ObjectTable;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Vector;

/**
 * Reads objects in PDF syntax from bytes held in memory: numbers, names, strings, arrays,
 * dictionaries, streams, references "n g R", booleans and null, and indirect objects
 * "n g obj ... endobj". References are made for the table of the document. When ciphers are
 * set, the strings and streams of the indirect object being read are decrypted.
 */
public class PdfParser {
	private final byte[] buf;
	private final int end;
	private int pos;
	private final ObjectTable table;

	private ContentCipher stringCipher;
	private ContentCipher streamCipher;
	private boolean decryptMetadata = true;
	private int objectNumber;
	private int generation;

	/**
	 * @param buf
	 *            the bytes
	 * @param table
	 *            the table references are resolved through, or null
	 */
	public PdfParser(byte[] buf, ObjectTable table) {
		this(buf, 0, buf.length, table);
	}

	public PdfParser(byte[] buf, int start, int end, ObjectTable table) {
		this.buf = buf;
		this.pos = start;
		this.end = Math.min(end, buf.length);
		this.table = table;
	}

	/**
	 * Sets the ciphers that decrypt the strings and streams of the indirect objects read next.
	 * 
	 * @param decryptMetadata
	 *            false when metadata streams are not encrypted
	 */
	public void setCiphers(ContentCipher stringCipher, ContentCipher streamCipher, boolean decryptMetadata) {
		this.stringCipher = stringCipher;
		this.streamCipher = streamCipher;
		this.decryptMetadata = decryptMetadata;
	}

	public int getPosition() {
		return pos;
	}

	public void setPosition(int pos) {
		this.pos = pos;
	}

	/**
	 * @return true when only white space and comments are left
	 */
	public boolean atEnd() {
		skipSpace();
		return pos >= end;
	}

	/**
	 * Reads the indirect object "n g obj ... endobj" at the current position.
	 * 
	 * @param expectedNumber
	 *            the number the object must have, or -1 for any
	 * @return the object, or null when the position holds no such object
	 */
	public PdfObject readIndirect(int expectedNumber) throws PDFException {
		int num = readInt();
		int gen = readInt();
		if (num < 0 || gen < 0 || !"obj".equals(readKeyword()) || (expectedNumber >= 0 && num != expectedNumber)) { //$NON-NLS-1$
			return null;
		}
		objectNumber = num;
		generation = gen;
		return readObject();
	}

	/**
	 * @return the number and generation of the last indirect object read
	 */
	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	/**
	 * Reads one object; a dictionary followed by the keyword stream is read as a stream.
	 * 
	 * @return the object, or null at the end of the bytes or at a closing delimiter
	 */
	public PdfObject readObject() throws PDFException {
		skipSpace();
		if (pos >= end) {
			return null;
		}
		int c = buf[pos] & 0xff;
		switch (c) {
		case '/':
			pos++;
			return new PdfName(readName());
		case '(':
			pos++;
			return decrypted(new PdfString(readLiteral(), PdfString.LITERAL));
		case '[':
			pos++;
			return readArray();
		case '<':
			if (pos + 1 < end && buf[pos + 1] == '<') {
				pos += 2;
				return readDictionaryOrStream();
			}
			pos++;
			return decrypted(new PdfString(readHex(), PdfString.HEX));
		case ']':
		case ')':
		case '>':
		case '{':
		case '}':
			return null;
		default:
			if (isNumberStart(c)) {
				return readNumberOrReference();
			}
			String kw = readKeyword();
			if ("true".equals(kw)) { //$NON-NLS-1$
				return new PdfBoolean(true);
			}
			if ("false".equals(kw)) { //$NON-NLS-1$
				return new PdfBoolean(false);
			}
			if ("null".equals(kw)) { //$NON-NLS-1$
				return new PdfNull();
			}
			if (kw.length() == 0) {
				pos++;
			}
			return null;
		}
	}

	private PdfObject decrypted(PdfString s) throws PDFException {
		if (stringCipher == null) {
			return s;
		}
		return new PdfString(stringCipher.decrypt(s.getBytes(), objectNumber, generation), s.getFormat());
	}

	private PdfObject readArray() throws PDFException {
		OperandArray arr = new OperandArray();
		while (true) {
			skipSpace();
			if (pos >= end) {
				return arr;
			}
			if (buf[pos] == ']') {
				pos++;
				return arr;
			}
			int before = pos;
			PdfObject o = readObject();
			if (o != null) {
				arr.add(o);
			} else if (pos > before || isKeywordAhead("endobj")) { //$NON-NLS-1$
				// a keyword ends an array that is not closed
				return arr;
			} else {
				pos++;
			}
		}
	}

	private PdfObject readDictionaryOrStream() throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		while (true) {
			skipSpace();
			if (pos >= end) {
				return dict;
			}
			if (buf[pos] == '>') {
				pos += pos + 1 < end && buf[pos + 1] == '>' ? 2 : 1;
				break;
			}
			if (buf[pos] != '/') {
				if (isKeywordAhead("endobj") || isKeywordAhead("stream")) { //$NON-NLS-1$ //$NON-NLS-2$
					return dict;
				}
				// skips a stray token
				int before = pos;
				if (readObject() == null && pos == before) {
					pos++;
				}
				continue;
			}
			pos++;
			String key = readName();
			PdfObject value = readObject();
			if (value != null && !(value instanceof PdfNull)) {
				dict.put(key, value);
			}
		}
		int save = pos;
		skipSpace();
		if (isKeywordAhead("stream")) { //$NON-NLS-1$
			return readStream(dict);
		}
		pos = save;
		return dict;
	}

	/**
	 * Reads the data of a stream: Length bytes after the end of line that follows the keyword
	 * stream, or up to the keyword endstream when Length is wrong.
	 */
	private PdfStream readStream(PdfDictionary dict) throws PDFException {
		pos += 6;
		if (pos < end && buf[pos] == '\r') {
			pos++;
		}
		if (pos < end && buf[pos] == '\n') {
			pos++;
		}
		int start = pos;
		PdfObject lenObj = dict.get("Length"); //$NON-NLS-1$
		int len = lenObj instanceof PdfNumber ? lenObj.intValue() : -1;
		int stop = -1;
		if (len >= 0 && len <= end - start) {
			pos = start + len;
			skipSpace();
			if (isKeywordAhead("endstream")) { //$NON-NLS-1$
				stop = start + len;
			}
		}
		if (stop < 0) {
			int e = indexOf(buf, "endstream", start, end); //$NON-NLS-1$
			stop = e < 0 ? end : e;
			pos = stop;
			if (stop > start && buf[stop - 1] == '\n') {
				stop--;
			}
			if (stop > start && buf[stop - 1] == '\r') {
				stop--;
			}
		}
		byte[] data = new byte[stop - start];
		System.arraycopy(buf, start, data, 0, data.length);
		if (isKeywordAhead("endstream")) { //$NON-NLS-1$
			pos += 9;
		}

		PdfStream stream = new PdfStream();
		Vector<String> keys = new Vector<String>(Collections.list(dict.keys()));
		for (int i = 0; i < keys.size(); i++) {
			stream.put(keys.get(i), dict.remove(keys.get(i)));
		}
		PdfObject type = stream.get("Type"); //$NON-NLS-1$
		boolean plain = type != null && (type.equalsName("XRef") //$NON-NLS-1$
				|| (!decryptMetadata && type.equalsName("Metadata"))); //$NON-NLS-1$
		if (streamCipher != null && !plain) {
			data = streamCipher.decrypt(data, objectNumber, generation);
		}
		stream.setRawBytes(data);
		return stream;
	}

	private PdfObject readNumberOrReference() throws PDFException {
		String token = readNumberToken();
		if (token.indexOf('.') >= 0 || token.indexOf('-') > 0 || token.indexOf('+') > 0) {
			return new PdfReal(parseReal(token));
		}
		long value;
		try {
			value = Long.parseLong(token.startsWith("+") ? token.substring(1) : token); //$NON-NLS-1$
		} catch (NumberFormatException e) {
			return new PdfReal(parseReal(token));
		}
		if (value >= 0 && value <= Integer.MAX_VALUE) {
			// n g R
			int save = pos;
			skipSpace();
			if (pos < end && isDigit(buf[pos])) {
				String g = readNumberToken();
				skipSpace();
				if (g.indexOf('.') < 0 && pos < end && buf[pos] == 'R' && (pos + 1 >= end || isDelimiterOrSpace(buf[pos + 1]))) {
					pos++;
					try {
						return new PdfRef((int) value, Integer.parseInt(g), table);
					} catch (NumberFormatException e) {
						// not a reference
					}
				}
			}
			pos = save;
		}
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			return new PdfNumber((double) value);
		}
		return new PdfNumber((int) value);
	}

	private static double parseReal(String token) {
		// tolerates "--5", "5-" and the like by keeping the first sign and the digits
		StringBuilder sb = new StringBuilder();
		boolean dot = false;
		for (int i = 0; i < token.length(); i++) {
			char ch = token.charAt(i);
			if (ch == '-' && sb.length() == 0) {
				sb.append(ch);
			} else if (ch == '.' && !dot) {
				dot = true;
				sb.append(ch);
			} else if (ch >= '0' && ch <= '9') {
				sb.append(ch);
			}
		}
		try {
			return Double.parseDouble(sb.toString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String readNumberToken() {
		int start = pos;
		while (pos < end && isNumberStart(buf[pos] & 0xff)) {
			pos++;
		}
		return new String(buf, start, pos - start, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads a non-negative integer, skipping white space before it.
	 * 
	 * @return the integer, or -1 when the position holds none
	 */
	public int readInt() {
		skipSpace();
		if (pos >= end || !isDigit(buf[pos])) {
			return -1;
		}
		long v = 0;
		while (pos < end && isDigit(buf[pos])) {
			v = v * 10 + (buf[pos++] - '0');
			if (v > Integer.MAX_VALUE) {
				return -1;
			}
		}
		return (int) v;
	}

	/**
	 * Reads a keyword, a run of regular characters, skipping white space before it.
	 * 
	 * @return the keyword, empty when the position holds a delimiter
	 */
	public String readKeyword() {
		skipSpace();
		int start = pos;
		while (pos < end && !isDelimiterOrSpace(buf[pos])) {
			pos++;
		}
		return new String(buf, start, pos - start, StandardCharsets.ISO_8859_1);
	}

	/**
	 * @return true when the keyword starts at the current position and ends there
	 */
	public boolean isKeywordAhead(String kw) {
		int n = kw.length();
		if (pos + n > end) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (buf[pos + i] != kw.charAt(i)) {
				return false;
			}
		}
		return pos + n == end || isDelimiterOrSpace(buf[pos + n]);
	}

	private String readName() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pos = readName(buf, pos, end, out);
		return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Reads the bytes of a name whose "/" is before pos, with its #xx escapes decoded.
	 * 
	 * @return the position after the name
	 */
	public static int readName(byte[] buf, int pos, int end, ByteArrayOutputStream out) {
		while (pos < end && !isDelimiterOrSpace(buf[pos])) {
			int c = buf[pos++] & 0xff;
			if (c == '#' && pos + 1 < end) {
				int h = hexValue(buf[pos]);
				int l = hexValue(buf[pos + 1]);
				if (h >= 0 && l >= 0) {
					c = h * 16 + l;
					pos += 2;
				}
			}
			out.write(c);
		}
		return pos;
	}

	private byte[] readLiteral() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pos = readLiteral(buf, pos, end, out);
		return out.toByteArray();
	}

	/**
	 * Reads the bytes of a literal string whose "(" is before pos, up to its balancing ")" or to
	 * end, with its escapes decoded and an unescaped end of line (CR, LF or CR LF) read as a line feed.
	 * 
	 * @return the position after the closing ")"
	 */
	public static int readLiteral(byte[] buf, int pos, int end, ByteArrayOutputStream out) {
		int depth = 1;
		while (pos < end) {
			int c = buf[pos++] & 0xff;
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (--depth == 0) {
					break;
				}
			} else if (c == '\\' && pos < end) {
				c = buf[pos++] & 0xff;
				switch (c) {
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case '\r':
					if (pos < end && buf[pos] == '\n') {
						pos++;
					}
					continue;
				case '\n':
					continue;
				default:
					if (c >= '0' && c <= '7') {
						int v = c - '0';
						for (int i = 0; i < 2 && pos < end && buf[pos] >= '0' && buf[pos] <= '7'; i++) {
							v = v * 8 + (buf[pos++] - '0');
						}
						c = v & 0xff;
					}
				}
			} else if (c == '\r') {
				if (pos < end && buf[pos] == '\n') {
					pos++;
				}
				c = '\n';
			}
			out.write(c);
		}
		return pos;
	}

	private byte[] readHex() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pos = readHex(buf, pos, end, out);
		return out.toByteArray();
	}

	/**
	 * Reads the bytes of hexadecimal data (a string whose "<" is before pos, or ASCIIHexDecode
	 * data) up to ">" or to end; other characters are skipped and an odd last digit is read as
	 * followed by 0.
	 * 
	 * @return the position after ">"
	 */
	public static int readHex(byte[] buf, int pos, int end, ByteArrayOutputStream out) {
		int high = -1;
		while (pos < end) {
			int c = buf[pos++] & 0xff;
			if (c == '>') {
				break;
			}
			int v = hexValue((byte) c);
			if (v < 0) {
				continue;
			}
			if (high < 0) {
				high = v;
			} else {
				out.write(high * 16 + v);
				high = -1;
			}
		}
		if (high >= 0) {
			out.write(high * 16);
		}
		return pos;
	}

	/**
	 * Skips white space and comments.
	 */
	public void skipSpace() {
		while (pos < end) {
			byte b = buf[pos];
			if (b == '%') {
				while (pos < end && buf[pos] != '\n' && buf[pos] != '\r') {
					pos++;
				}
			} else if (isSpace(b)) {
				pos++;
			} else {
				return;
			}
		}
	}

	public static boolean isSpace(byte b) {
		return b == 0 || b == 9 || b == 10 || b == 12 || b == 13 || b == 32;
	}

	public static boolean isDelimiterOrSpace(byte b) {
		switch (b) {
		case '(':
		case ')':
		case '<':
		case '>':
		case '[':
		case ']':
		case '{':
		case '}':
		case '/':
		case '%':
			return true;
		default:
			return isSpace(b);
		}
	}

	static boolean isDigit(byte b) {
		return b >= '0' && b <= '9';
	}

	private static boolean isNumberStart(int c) {
		return (c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.';
	}

	public static int hexValue(byte b) {
		if (b >= '0' && b <= '9') {
			return b - '0';
		}
		if (b >= 'a' && b <= 'f') {
			return b - 'a' + 10;
		}
		if (b >= 'A' && b <= 'F') {
			return b - 'A' + 10;
		}
		return -1;
	}

	/**
	 * @return the position of the first occurrence of the ASCII text in the range, or -1
	 */
	public static int indexOf(byte[] buf, String text, int from, int to) {
		int n = text.length();
		outer: for (int i = Math.max(from, 0); i + n <= to; i++) {
			for (int j = 0; j < n; j++) {
				if (buf[i + j] != text.charAt(j)) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * @return the position of the last occurrence of the ASCII text in the range, or -1
	 */
	public static int lastIndexOf(byte[] buf, String text, int from, int to) {
		int n = text.length();
		outer: for (int i = to - n; i >= Math.max(from, 0); i--) {
			for (int j = 0; j < n; j++) {
				if (buf[i + j] != text.charAt(j)) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
