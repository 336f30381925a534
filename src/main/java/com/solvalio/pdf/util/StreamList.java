package com.solvalio.pdf.util;

import com.solvalio.pdf.objects.PdfStream;

import java.util.Vector;

/**
 * The streams of a page whose Contents entry is an array; together they form one content
 * stream.
 */
public class StreamList {
	private final Vector streams;

	/**
	 * @param streams
	 *            the streams, in order; entries that are not streams are skipped
	 */
	public StreamList(Vector streams) {
		this.streams = streams;
	}

	public int size() {
		return streams.size();
	}

	/**
	 * @return the stream at the index, or null when that entry is not a stream
	 */
	public PdfStream get(int index) {
		Object o = streams.get(index);
		return o instanceof PdfStream ? (PdfStream) o : null;
	}
}
