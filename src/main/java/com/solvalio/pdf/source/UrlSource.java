package com.solvalio.pdf.source;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A document read from a URL.
 */
public class UrlSource extends DocumentSource {
	private URL url;

	public UrlSource(URL url) throws PDFException {
		super(read(url));
		this.url = url;
	}

	/**
	 * @return the URL the document was read from
	 */
	public URL getUrl() {
		return url;
	}

	private static byte[] read(URL url) throws PDFException {
		try {
			InputStream in = url.openStream();
			try {
				return StreamUtils.readFully(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error reading " + url + " (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}
}
