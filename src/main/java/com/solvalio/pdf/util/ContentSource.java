package com.solvalio.pdf.util;

import com.solvalio.pdf.objects.PdfStream;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of a content stream to be parsed: those of one stream, or of the streams of a list
 * joined with a line feed between them. The streams of a list are decoded when the bytes are
 * first asked for.
 */
public class ContentSource {
	private byte[] data;
	private StreamList streams;

	/**
	 * @param data
	 *            the decoded bytes of the content
	 */
	public ContentSource(byte[] data) {
		this.data = data != null ? data : new byte[0];
	}

	/**
	 * @param streams
	 *            the streams that together form the content
	 */
	public ContentSource(StreamList streams) {
		this.streams = streams;
	}

	/**
	 * @return the decoded bytes of the content
	 */
	public byte[] getBytes() {
		if (data == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < streams.size(); i++) {
				PdfStream s = streams.get(i);
				if (s != null) {
					byte[] b = s.getDecodedData();
					out.write(b, 0, b.length);
					out.write('\n');
				}
			}
			data = out.toByteArray();
		}
		return data;
	}
}
