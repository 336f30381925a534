package com.solvalio.font.layout;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.fontbox.cmap.CMapParser;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

/**
 * A CMap: a ToUnicode map, the Unicode map of a character collection or (as EncodingCMap) the
 * map from character codes to CIDs. Parsing and look-up are handed on to fontbox.
 */
public class CMap {
	/**
	 * The parsed map.
	 */
	protected org.apache.fontbox.cmap.CMap cmap;

	/**
	 * Parse a CMap from a stream. The stream is read to its end and closed.
	 */
	public CMap(InputStream in) throws IOException {
		this(parse(in));
	}

	/**
	 * Parse a CMap from the decoded data of a PDF stream.
	 */
	public CMap(PdfStream stream) throws IOException, PDFException {
		this(new ByteArrayInputStream(stream.getDecodedBytes()));
	}

	/**
	 * Wrap a map parsed by fontbox.
	 */
	protected CMap(org.apache.fontbox.cmap.CMap cmap) {
		this.cmap = cmap;
	}

	/**
	 * Parse a CMap with fontbox.
	 */
	static org.apache.fontbox.cmap.CMap parse(InputStream in) throws IOException {
		try {
			return new CMapParser().parse(new RandomAccessReadBuffer(in));
		} finally {
			in.close();
		}
	}

	/**
	 * Unicode text of a code.
	 * 
	 * @return the text, or null if the map has none for the code
	 */
	public String toUnicode(int code) {
		return cmap.toUnicode(code);
	}

	/**
	 * CID of a code, 0 if the map has none.
	 */
	public int toCID(int code) {
		return cmap.toCID(code);
	}

	/**
	 * Code bytes that map to the given Unicode text.
	 * 
	 * @return the bytes, or null if no code maps to the text
	 */
	public byte[] getCodes(String unicode) {
		return cmap.getCodesFromUnicode(unicode);
	}

	/**
	 * Writing mode, 0 horizontal and 1 vertical.
	 */
	public int getWritingMode() {
		return cmap.getWMode();
	}

	/**
	 * Name of the CMap, or null.
	 */
	public String getName() {
		return cmap.getName();
	}

	public boolean hasUnicodeMappings() {
		return cmap.hasUnicodeMappings();
	}
}
