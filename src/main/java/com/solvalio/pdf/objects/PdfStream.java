package com.solvalio.pdf.objects;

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
	 * @return the bytes with the filters of the Filter entry undone
	 */
	public byte[] getDecodedData() {
		PdfObject filter = resolve(getRaw("Filter")); //$NON-NLS-1$
		if (filter == null || (filter instanceof PdfArray && ((PdfArray) filter).size() == 0)) {
			return getRawBytes();
		}
		throw new UnsupportedOperationException("PENDING Open PDF documents");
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

	void copyInto(PdfDictionary c) {
		super.copyInto(c);
		((PdfStream) c).data = (byte[]) getRawBytes().clone();
	}
}
