/*
 * Tests StreamFilters and PdfParser against known data. PDFBox's encoders and java.util.zip make
 * filtered bytes that StreamFilters must turn back into TEXT. Hand-built rows check the PNG and
 * TIFF predictors, and an object written in PDF syntax checks how PdfParser reads names, numbers,
 * strings, references and streams.
 */
package com.solvalio.pdf.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.FilterFactory;
import org.junit.Test;

/**
 * The stream filters and the object syntax read from documents.
 */
public class StreamFiltersTest {
	/**
	 * ISO-8859-1 gives one byte per character, so decoded output compares byte for byte.
	 */
	private static final byte[] TEXT = "BT /F1 12 Tf (aaaaaaaaaaaaaaaa bbbb aaaa) Tj ET\n0 0 m 100 100 l S\n".repeat(40)
			.getBytes(StandardCharsets.ISO_8859_1);

	private static byte[] pdfbox(COSName filter, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PDFBox is the reference encoder, called with an empty parameters dictionary and filter
		// index 0.
		FilterFactory.INSTANCE.getFilter(filter).encode(new ByteArrayInputStream(data), out, new COSDictionary(), 0);
		return out.toByteArray();
	}

	private static byte[] deflate(byte[] data, boolean nowrap) {
		// Level 9; nowrap true writes raw deflate without the zlib header and checksum. A single
		// deflate call fills a buffer of the input length plus 64 bytes, and only the n bytes
		// written are kept.
		Deflater d = new Deflater(9, nowrap);
		d.setInput(data);
		d.finish();
		byte[] out = new byte[data.length + 64];
		int n = d.deflate(out);
		d.end();
		return Arrays.copyOf(out, n);
	}

	private static PdfDictionary parms(int predictor, int bpc, int columns) {
		PdfDictionary dp = new PdfDictionary();
		dp.put("Predictor", new PdfNumber(predictor));
		dp.put("BitsPerComponent", new PdfNumber(bpc));
		dp.put("Columns", new PdfNumber(columns));
		return dp;
	}

	@Test
	public void decodesTheFiltersPdfboxEncodes() throws Exception {
		COSName[] names = { COSName.FLATE_DECODE, COSName.LZW_DECODE, COSName.ASCII85_DECODE, COSName.ASCII_HEX_DECODE,
				COSName.RUN_LENGTH_DECODE };
		for (COSName n : names) {
			byte[] enc = pdfbox(n, TEXT);
			assertArrayEquals(n.getName(), TEXT, StreamFilters.decode(enc, new PdfName(n.getName()), null));
		}
		// a chain, under abbreviated names
		OperandArray chain = new OperandArray();
		// Filters apply in array order, so the data is ASCII85-decoded first and then inflated,
		// the reverse of the encoding on the next line.
		chain.add(new PdfName("A85"));
		chain.add(new PdfName("Fl"));
		byte[] enc = pdfbox(COSName.ASCII85_DECODE, pdfbox(COSName.FLATE_DECODE, TEXT));
		assertArrayEquals(TEXT, StreamFilters.decode(enc, chain, null));
		// the example of the PDF specification for LZW
		byte[] lzw = { (byte) 0x80, 0x0B, 0x60, 0x50, 0x22, 0x0C, 0x0C, (byte) 0x85, 0x01 };
		assertArrayEquals(new byte[] { 45, 45, 45, 45, 45, 65, 45, 45, 45, 66 }, StreamFilters.lzw(lzw, 1));
	}

	@Test
	public void undoesPredictorsAndStopsAtImageFilters() {
		// Predictor 12 with 3 columns of 8 bits gives rows of a tag byte plus 3 bytes, and each
		// row's tag picks its filter. Sub turns 10,5,5 into 10,15,20; Up adds the row above to
		// give 11,16,21; Average adds floor((left+up)/2) to zeros, giving 5,10,15; Paeth picks the
		// byte above each time here: 5+1, 10+1, 15+1.
		byte[] png = { 1, 10, 5, 5, 2, 1, 1, 1, 3, 0, 0, 0, 4, 1, 1, 1 };
		assertArrayEquals(new byte[] { 10, 15, 20, 11, 16, 21, 5, 10, 15, 6, 11, 16 },
				StreamFilters.decode(deflate(png, false), new PdfName("FlateDecode"), parms(12, 8, 3)));
		// TIFF predictor 2 adds each sample to the one on its left: 1,1,1 becomes 1,2,3. With
		// 4-bit samples, 0x11 0x11 holds 1,1,1,1, which becomes 1,2,3,4, packed as 0x12 0x34.
		assertArrayEquals(new byte[] { 1, 2, 3 }, StreamFilters.predict(new byte[] { 1, 1, 1 }, parms(2, 8, 3)));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, StreamFilters.predict(new byte[] { 0x11, 0x11 }, parms(2, 4, 4)));
		// deflate data without the zlib header, and damaged data giving what came before the damage
		assertArrayEquals(TEXT, StreamFilters.decode(deflate(TEXT, true), new PdfName("FlateDecode"), null));
		byte[] cut = deflate(TEXT, false);
		// Only the first half of the zlib stream is given; the result must be a non-empty prefix
		// of TEXT, not a failure.
		byte[] part = StreamFilters.decode(Arrays.copyOf(cut, cut.length / 2), new PdfName("FlateDecode"), null);
		assertTrue(part.length > 0 && part.length < TEXT.length);
		assertArrayEquals(Arrays.copyOf(TEXT, part.length), part);
		// a JPEG behind ASCIIHex is handed on still DCT-encoded
		PdfStream image = new PdfStream();
		OperandArray filters = new OperandArray();
		filters.add(new PdfName("ASCIIHexDecode"));
		filters.add(new PdfName("DCTDecode"));
		image.put("Filter", filters);
		// The '>' ends the hex data; DCTDecode is left undone, so getDecodedData stops after
		// ASCIIHex and returns the four JPEG bytes.
		image.setRawBytes("FFD8FFE0>".getBytes(StandardCharsets.ISO_8859_1));
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0 }, image.getDecodedData());
	}

	@Test
	public void readsObjectSyntax() throws Exception {
		// #41 in a name stands for 'A'. In the literal string, \( and \) escape parentheses, \101
		// is octal for 'A', and a backslash before a newline joins the lines. The hex string <48
		// 6> ignores the space and pads the odd last digit with 0, giving 0x48 0x60.
		byte[] src = ("7 0 obj\n<< /Type /Ex#41mple /Kids [1 0 R -2.5 +3 .5 (a\\(b\\)\\101\\\nc) <48 6>] /N null /B true"
				+ " /S 3 /Length 5 >>\nstream\r\nabcde\nendstream\nendobj").getBytes(StandardCharsets.ISO_8859_1);
		PdfParser p = new PdfParser(src, null);
		PdfObject o = p.readIndirect(7);
		assertTrue(o instanceof PdfStream);
		PdfStream s = (PdfStream) o;
		// The key is written /Type but looked up as "type", and the lookup still finds it.
		assertEquals("ExAmple", ((PdfName) s.get("type")).getName());
		OperandArray kids = (OperandArray) s.get("Kids");
		// getRaw leaves the reference unresolved, in its text form.
		assertEquals("1 0 R", kids.getRaw(0).toString());
		assertEquals(-2.5, kids.get(1).getDouble(), 0);
		assertEquals(3, kids.get(2).intValue());
		assertEquals(0.5, kids.get(3).getDouble(), 0);
		assertEquals("a(b)Ac", kids.get(4).getStringValue());
		assertEquals("H`", kids.get(5).getStringValue());
		assertEquals(null, s.getRaw("N"));
		assertEquals("true", s.get("B").toString());
		// The CR LF after the stream keyword is not part of the data, and Length 5 stops before
		// the newline ahead of endstream.
		assertEquals("abcde", new String(s.getRawBytes(), StandardCharsets.ISO_8859_1));
		// a wrong Length: the data runs to endstream
		byte[] bad = "1 0 obj <</Length 99>> stream\nxyz\nendstream endobj".getBytes(StandardCharsets.ISO_8859_1);
		// Length 99 runs past the end, so the parser takes the bytes up to endstream, without the
		// newline before it.
		assertEquals("xyz", new String(((PdfStream) new PdfParser(bad, null).readIndirect(1)).getRawBytes(),
				StandardCharsets.ISO_8859_1));
	}
}
