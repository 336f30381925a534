package com.solvalio.writer;

import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.objects.PdfDictionary;

import java.util.List;

/**
 * What a {@link CompactPdfWriter} writes: the trailer of the document, its page dictionaries in
 * order and the security handler that encrypts it.
 */
public class WriterConfig {
	private final PdfDictionary trailer;
	private final List pages;
	private final StandardSecurityHandler securityHandler;

	/**
	 * @param trailer
	 *            the trailer of the document
	 * @param pages
	 *            the page dictionaries, in order
	 * @param securityHandler
	 *            the handler that encrypts the document, or null
	 */
	public WriterConfig(PdfDictionary trailer, List pages, StandardSecurityHandler securityHandler) {
		this.trailer = trailer;
		this.pages = pages;
		this.securityHandler = securityHandler;
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}

	public List getPages() {
		return pages;
	}

	public StandardSecurityHandler getSecurityHandler() {
		return securityHandler;
	}
}
