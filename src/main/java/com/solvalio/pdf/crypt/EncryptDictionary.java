package com.solvalio.pdf.crypt;

import com.solvalio.pdf.objects.PdfDictionary;

/**
 * The encryption dictionary (the Encrypt entry of the trailer) built for a document that is
 * secured when it is written.
 */
public class EncryptDictionary extends PdfDictionary {

	public EncryptDictionary() {
	}
}
