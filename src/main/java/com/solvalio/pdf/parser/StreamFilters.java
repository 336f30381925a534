/*
 * Decodes stream data by running each filter of the Filter entry in order, with each step's output
 * fed to the next. Every filter name is paired with its own decode parameters. FlateDecode and
 * LZWDecode output then passes through predict, which undoes a PNG or TIFF predictor when the
 * parameters name one. The chain stops at the first name it does not handle, except Crypt, which
 * is passed over. All methods are static and share no state, so calls need no order.
 */
package com.solvalio.pdf.parser;

import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Undoes the filters of a stream: FlateDecode (inflated by java.util.zip) and LZWDecode with
 * their PNG and TIFF predictors, ASCII85Decode, ASCIIHexDecode and RunLengthDecode, also under
 * the abbreviated names of inline images. The image filters DCTDecode, JPXDecode,
 * CCITTFaxDecode and JBIG2Decode stop the chain: their data is left for the image decoder.
 * Damaged data gives the bytes decoded before the damage.
 */
public class StreamFilters {

	private StreamFilters() {
	}

	/**
	 * @param data
	 *            the encoded bytes
	 * @param filter
	 *            a filter name or an array of them
	 * @param parms
	 *            the decode parameters: a dictionary, or an array with one per filter, or null
	 * @return the decoded bytes
	 */
	public static byte[] decode(byte[] data, PdfObject filter, PdfObject parms) {
		PdfObject[] filters;
		if (filter instanceof PdfArray) {
			PdfArray a = (PdfArray) filter;
			filters = new PdfObject[a.size()];
			for (int i = 0; i < filters.length; i++) {
				filters[i] = a.get(i);
			}
		} else {
			filters = new PdfObject[] { filter };
		}
		for (int i = 0; i < filters.length; i++) {
			// A filter entry that is not a name is passed over, and the chain goes on with the
			// next entry.
			if (!(filters[i] instanceof PdfName)) {
				continue;
			}
			String name = ((PdfName) filters[i]).getName();
			// An array of parameters is indexed like the filters; a missing slot gives null. A
			// single dictionary applies to every filter. For example, Filter [/A85 /Fl] with
			// DecodeParms [null <<Predictor 12>>] gives the predictor only to Flate.
			PdfObject p = parms instanceof PdfArray ? (i < ((PdfArray) parms).size() ? ((PdfArray) parms).get(i) : null)
					: parms;
			PdfDictionary dp = p instanceof PdfDictionary ? (PdfDictionary) p : null;
			if (name.equals("FlateDecode") || name.equals("Fl")) { //$NON-NLS-1$ //$NON-NLS-2$
				data = predict(inflate(data), dp);
			} else if (name.equals("LZWDecode") || name.equals("LZW")) { //$NON-NLS-1$ //$NON-NLS-2$
				data = predict(lzw(data, param(dp, "EarlyChange", 1)), dp); //$NON-NLS-1$
			} else if (name.equals("ASCII85Decode") || name.equals("A85")) { //$NON-NLS-1$ //$NON-NLS-2$
				data = ascii85(data);
			} else if (name.equals("ASCIIHexDecode") || name.equals("AHx")) { //$NON-NLS-1$ //$NON-NLS-2$
				data = asciiHex(data);
			} else if (name.equals("RunLengthDecode") || name.equals("RL")) { //$NON-NLS-1$ //$NON-NLS-2$
				data = runLength(data);
			} else if (!name.equals("Crypt")) { //$NON-NLS-1$
				// an image filter or one not known: the rest is left encoded
				break;
			}
		}
		return data;
	}

	/**
	 * Returns the default when the dictionary or key is absent, or when the value cannot give an
	 * int.
	 */
	private static int param(PdfDictionary dp, String key, int def) {
		if (dp == null) {
			return def;
		}
		try {
			PdfObject v = dp.get(key);
			return v != null ? v.intValue() : def;
		} catch (Exception e) {
			return def;
		}
	}

	static byte[] inflate(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 3));
		// The raw deflate retry runs only when zlib decoding failed with no output, so any partial
		// output already decoded is kept.
		if (!inflate(data, false, out) && out.size() == 0) {
			// a stream without the zlib header
			inflate(data, true, out);
		}
		return out.toByteArray();
	}

	private static boolean inflate(byte[] data, boolean nowrap, ByteArrayOutputStream out) {
		Inflater inf = new Inflater(nowrap);
		try {
			inf.setInput(data);
			byte[] buf = new byte[8192];
			while (!inf.finished()) {
				int n = inf.inflate(buf);
				// Without this check, truncated input or input that needs a preset dictionary
				// would make inflate return 0 forever and the loop would never end.
				if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
					break;
				}
				out.write(buf, 0, n);
			}
			return true;
		} catch (DataFormatException e) {
			return false;
		} finally {
			inf.end();
		}
	}

	/**
	 * Undoes a PNG (10 and above) or TIFF (2) predictor.
	 */
	static byte[] predict(byte[] data, PdfDictionary dp) {
		int predictor = param(dp, "Predictor", 1); //$NON-NLS-1$
		// Predictor 1 or a missing predictor leaves the data unchanged.
		if (predictor < 2) {
			return data;
		}
		int colors = Math.max(1, param(dp, "Colors", 1)); //$NON-NLS-1$
		int bpc = Math.max(1, param(dp, "BitsPerComponent", 8)); //$NON-NLS-1$
		int columns = Math.max(1, param(dp, "Columns", 1)); //$NON-NLS-1$
		// Row length is rounded up to whole bytes. For example, 3 colors at 8 bits over 100
		// columns gives 300 bytes, and 1 color at 1 bit over 10 columns gives 2. Below 8 bits per
		// pixel, bpp is clamped to one byte.
		int rowLen = (colors * bpc * columns + 7) / 8;
		int bpp = Math.max(1, colors * bpc / 8);
		if (predictor == 2) {
			byte[] out = data.clone();
			// A trailing partial row is left undecoded.
			for (int row = 0; row + rowLen <= out.length; row += rowLen) {
				tiffRow(out, row, colors, bpc, columns);
			}
			return out;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		byte[] prev = new byte[rowLen];
		byte[] cur = new byte[rowLen];
		// Each PNG row is a type byte followed by rowLen bytes, and prev starts as zeros for the
		// first row. A short last row is zero-padded in cur, but only its n real bytes are
		// written.
		for (int p = 0; p < data.length; p += rowLen + 1) {
			int type = data[p] & 0xff;
			int n = Math.min(rowLen, data.length - p - 1);
			Arrays.fill(cur, (byte) 0);
			System.arraycopy(data, p + 1, cur, 0, Math.max(n, 0));
			for (int i = 0; i < rowLen; i++) {
				int left = i >= bpp ? cur[i - bpp] & 0xff : 0;
				int up = prev[i] & 0xff;
				int upLeft = i >= bpp ? prev[i - bpp] & 0xff : 0;
				int x = cur[i] & 0xff;
				// Type 0 and unknown types leave the row as stored.
				switch (type) {
				case 1:
					x += left;
					break;
				case 2:
					x += up;
					break;
				case 3:
					x += (left + up) / 2;
					break;
				case 4:
					int e = left + up - upLeft;
					int da = Math.abs(e - left);
					int db = Math.abs(e - up);
					int dc = Math.abs(e - upLeft);
					// Paeth ties prefer left, then up, then upLeft. For example, left 10, up 20
					// and upLeft 15 give e=15, da=5, db=5 and dc=0, so upLeft is chosen.
					x += da <= db && da <= dc ? left : (db <= dc ? up : upLeft);
					break;
				default:
					break;
				}
				cur[i] = (byte) x;
			}
			out.write(cur, 0, Math.max(n, 0));
			// Swapping the buffers makes prev hold the decoded row without copying it.
			byte[] t = prev;
			prev = cur;
			cur = t;
		}
		return out.toByteArray();
	}

	private static void tiffRow(byte[] b, int row, int colors, int bpc, int columns) {
		if (bpc == 8) {
			for (int i = colors; i < colors * columns; i++) {
				// The byte sum wraps modulo 256, which is the TIFF rule for 8-bit samples.
				b[row + i] = (byte) (b[row + i] + b[row + i - colors]);
			}
			return;
		}
		int mask = bpc >= 32 ? -1 : (1 << bpc) - 1;
		for (int i = colors; i < colors * columns; i++) {
			setBits(b, row, i, bpc, (getBits(b, row, i, bpc) + getBits(b, row, i - colors, bpc)) & mask);
		}
	}

	private static int getBits(byte[] b, int row, int index, int bpc) {
		int v = 0;
		// Samples are packed most significant bit first. Sample i starts at bit i*bpc of the row.
		long bit = (long) index * bpc;
		for (int k = 0; k < bpc; k++, bit++) {
			v = (v << 1) | ((b[row + (int) (bit >> 3)] >> (7 - (int) (bit & 7))) & 1);
		}
		return v;
	}

	private static void setBits(byte[] b, int row, int index, int bpc, int v) {
		long bit = (long) index * bpc;
		for (int k = bpc - 1; k >= 0; k--, bit++) {
			int at = row + (int) (bit >> 3);
			int m = 1 << (7 - (int) (bit & 7));
			b[at] = (byte) (((v >> k) & 1) != 0 ? b[at] | m : b[at] & ~m);
		}
	}

	static byte[] lzw(byte[] data, int earlyChange) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		byte[][] table = new byte[4096][];
		for (int i = 0; i < 256; i++) {
			table[i] = new byte[] { (byte) i };
		}
		// Codes 256 and 257 are clear and end-of-data, so the first new entry is 258.
		int next = 258;
		int width = 9;
		byte[] prev = null;
		long bits = 0;
		int nbits = 0;
		for (int p = 0; p < data.length || nbits >= width;) {
			while (nbits < width && p < data.length) {
				bits = (bits << 8) | (data[p++] & 0xff);
				nbits += 8;
			}
			if (nbits < width) {
				break;
			}
			int code = (int) ((bits >> (nbits - width)) & ((1 << width) - 1));
			nbits -= width;
			if (code == 256) {
				next = 258;
				width = 9;
				prev = null;
				continue;
			}
			if (code == 257) {
				break;
			}
			byte[] entry;
			if (code < next && table[code] != null) {
				entry = table[code];
			} else if (code == next && prev != null) {
				entry = new byte[prev.length + 1];
				System.arraycopy(prev, 0, entry, 0, prev.length);
				entry[prev.length] = prev[0];
			} else {
				// Any other unknown code ends decoding, keeping the output so far.
				break;
			}
			out.write(entry, 0, entry.length);
			if (prev != null && next < 4096) {
				byte[] add = new byte[prev.length + 1];
				System.arraycopy(prev, 0, add, 0, prev.length);
				add[prev.length] = entry[0];
				table[next++] = add;
			}
			prev = entry;
			// With earlyChange 1 the width grows one code early. For example, it becomes 10 bits
			// once next reaches 511 rather than 512.
			if (next + earlyChange >= 512 && width < 10) {
				width = 10;
			} else if (next + earlyChange >= 1024 && width < 11) {
				width = 11;
			} else if (next + earlyChange >= 2048 && width < 12) {
				width = 12;
			}
		}
		return out.toByteArray();
	}

	static byte[] ascii85(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
		long group = 0;
		int n = 0;
		// The optional "<~" opening is skipped.
		int start = data.length > 1 && data[0] == '<' && data[1] == '~' ? 2 : 0;
		for (int i = start; i < data.length; i++) {
			int c = data[i] & 0xff;
			if (c == '~') {
				break;
			}
			// 'z' stands for four zero bytes only between groups.
			if (c == 'z' && n == 0) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(0);
				continue;
			}
			// White space and other characters outside '!'..'u' are ignored.
			if (c < '!' || c > 'u') {
				continue;
			}
			group = group * 85 + (c - '!');
			if (++n == 5) {
				for (int k = 3; k >= 0; k--) {
					// out.write keeps the low 8 bits, so each shift emits one byte of the 32-bit
					// group.
					out.write((int) (group >> (8 * k)));
				}
				group = 0;
				n = 0;
			}
		}
		// A partial group of n characters yields n-1 bytes, and a lone character yields none. For
		// example, with n=3 two 'u' pads are added and the bytes for k=3 and k=2 are written.
		if (n > 1) {
			// a final partial group is padded with 'u'
			for (int k = n; k < 5; k++) {
				group = group * 85 + 84;
			}
			for (int k = 3; k > 4 - n; k--) {
				out.write((int) (group >> (8 * k)));
			}
		}
		return out.toByteArray();
	}

	static byte[] asciiHex(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 1);
		// Hex decoding stops at the first '>', and an odd final digit is padded with 0.
		PdfParser.readHex(data, 0, data.length, out);
		return out.toByteArray();
	}

	static byte[] runLength(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
		for (int i = 0; i < data.length;) {
			// A length byte of 0-127 copies the next len+1 bytes, 129-255 repeats the next byte
			// 257-len times, and 128 ends the data. For example, 254 repeats one byte 3 times.
			int len = data[i++] & 0xff;
			if (len == 128) {
				break;
			}
			if (len < 128) {
				// A literal run cut short by the end of the data copies only what remains.
				int n = Math.min(len + 1, data.length - i);
				out.write(data, i, n);
				i += n;
			} else if (i < data.length) {
				for (int k = 0; k < 257 - len; k++) {
					out.write(data[i]);
				}
				i++;
			}
		}
		return out.toByteArray();
	}
}
