package com.solvalio.pdf.objects;

import com.solvalio.pdf.parser.StreamFilters;

/**
 * A PDF stream: a dictionary and the bytes of the stream as stored, encoded by the filters its
 * Filter entry names.
 */
public class PdfStream extends PdfDictionary {
	private static final byte[] SAVE = { 'q', '\n' };
	private static final byte[] RESTORE = { '\n', 'Q', '\n' };

	/**
	 * The bytes as stored, encoded with the filters of the Filter entry.
	 */
	byte[] data = new byte[0];

	public PdfStream() {
	}

	/**
	 * @return the bytes as stored, without decoding
	 */
	public byte[] getRawBytes() {
		return data;
	}

	/**
	 * Sets the bytes as stored, still encoded with the filters of the Filter entry, which is
	 * left as it is.
	 */
	public void setRawBytes(byte[] bytes) {
		data = bytes != null ? bytes : new byte[0];
	}

	/**
	 * @return the bytes with the filters of the Filter entry undone; image filters (DCT, JPX,
	 *         CCITT fax, JBIG2) and what follows them are left for the image decoder
	 */
	public byte[] getDecodedData() {
		PdfObject filter = resolve(getRaw("Filter")); //$NON-NLS-1$
		if (filter == null || (filter instanceof PdfArray && ((PdfArray) filter).size() == 0)) {
			return getRawBytes();
		}
		PdfObject parms = resolve(getRaw("DecodeParms")); //$NON-NLS-1$
		return StreamFilters.decode(getRawBytes(), filter, parms);
	}

	/**
	 * Same as {@link #getDecodedData()}.
	 */
	public byte[] getDecodedBytes() {
		return getDecodedData();
	}

	/**
	 * Same as {@link #getDecodedData()}.
	 */
	public byte[] getData() {
		return getDecodedData();
	}

	/**
	 * Same as {@link #getDecodedData()}.
	 */
	public byte[] getBytes() {
		return getDecodedData();
	}

	/**
	 * Replaces the contents with unencoded bytes: the Filter and DecodeParms entries are removed
	 * and Length is set.
	 */
	public void setData(byte[] bytes) {
		data = bytes != null ? bytes : new byte[0];
		remove("Filter"); //$NON-NLS-1$
		remove("DecodeParms"); //$NON-NLS-1$
		put("Length", new PdfNumber(data.length)); //$NON-NLS-1$
	}

	/**
	 * Same as {@link #setData(byte[])}.
	 */
	public void setBytes(byte[] bytes) {
		setData(bytes);
	}

	/**
	 * Puts a save-state operator (q) before the content.
	 */
	public void beginWrap() {
		setData(concat(SAVE, getDecodedData()));
	}

	/**
	 * Puts a restore-state operator (Q) after the content.
	 */
	public void endWrap() {
		setData(concat(getDecodedData(), RESTORE));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	PdfDictionary newInstance() {
		return new PdfStream();
	}

	/**
	 * Writes the dictionary and the data; data without a filter is compressed with Flate, and
	 * the data of an encrypted document is encrypted with the stream cipher of the handler.
	 */
	public void writeObject(com.solvalio.pdf.util.PdfOutputStream out,
			com.solvalio.pdf.crypt.StandardSecurityHandler securityHandler, int objectIndex, int generation)
			throws java.io.IOException, com.solvalio.pdf.PDFException {
		byte[] bytes = getRawBytes();
		boolean deflate = getRaw("Filter") == null && getRaw("DecodeParms") == null && bytes.length > 64; //$NON-NLS-1$ //$NON-NLS-2$
		if (deflate) {
			java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream(bytes.length / 2 + 16);
			java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(buf);
			z.write(bytes);
			z.close();
			bytes = buf.toByteArray();
		}
		if (securityHandler != null) {
			bytes = securityHandler.getStreamCipher().encrypt(bytes, objectIndex, generation);
		}
		out.writeString("<<"); //$NON-NLS-1$
		writeEntries(out, securityHandler, objectIndex, generation, new String[] { "Length" }); //$NON-NLS-1$
		out.writeString((deflate ? "/Filter/FlateDecode" : "") + "/Length " + bytes.length + ">>\nstream\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		out.write(bytes);
		out.writeString("\nendstream"); //$NON-NLS-1$
	}

	void copyInto(PdfDictionary c) {
		super.copyInto(c);
		((PdfStream) c).data = getRawBytes().clone();
	}
}
