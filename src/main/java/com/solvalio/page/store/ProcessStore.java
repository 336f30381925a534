package com.solvalio.page.store;

import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.source.DocumentSource;
import com.solvalio.pdf.store.ObjectStore;
import com.solvalio.signing.SignatureDictionary;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The store of a document being processed: either a new document built in memory or one read
 * from a source, which can then be secured, signed and written.
 */
public class ProcessStore extends ObjectStore {
	private SignatureDictionary signature;

	/**
	 * Creates the store of a new, empty document: a trailer with the given file ID and a catalog
	 * with an empty page tree.
	 * 
	 * @param fileId
	 *            the ID array of the trailer
	 */
	public ProcessStore(OperandArray fileId) {
		PdfDictionary pages = new PdfDictionary();
		pages.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$
		pages.put("Kids", new OperandArray()); //$NON-NLS-1$
		pages.put("Count", new PdfNumber(0)); //$NON-NLS-1$

		PdfDictionary catalog = new PdfDictionary();
		catalog.put("Type", new PdfName("Catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		catalog.put("Pages", addObject(pages)); //$NON-NLS-1$

		trailer.put("Root", addObject(catalog)); //$NON-NLS-1$
		if (fileId != null) {
			trailer.put("ID", fileId); //$NON-NLS-1$
		}
	}

	/**
	 * Reads a document: header, cross-reference tables and streams, trailer, and the security
	 * handler when the document is encrypted.
	 * 
	 * @param source
	 *            the bytes of the document
	 * @param password
	 *            supplies the passwords of a protected document, or null
	 */
	public ProcessStore(DocumentSource source, IPassword password) throws IOException, PDFException {
		throw new UnsupportedOperationException("PENDING Open PDF documents");
	}

	/**
	 * Secures the document when it is written.
	 * 
	 * @param ownerPassword
	 *            the owner password
	 * @param userPassword
	 *            the user password, or null for none
	 * @param permissions
	 *            the permissions granted without the owner password
	 * @param fileId
	 *            the first file ID
	 * @param keyLength
	 *            40 for RC4 40-bit, 128 for RC4 128-bit, 256 for AES 256-bit; 0 to 3 select the
	 *            security handler's revision types directly (0 RC4 128-bit, 1 AES 128-bit, 2 RC4
	 *            40-bit, 3 AES 256-bit)
	 */
	public void setSecurity(String ownerPassword, String userPassword, PDFPermissions permissions, byte[] fileId,
			int keyLength) throws PDFException {
		int revisionType;
		switch (keyLength) {
		case 40:
			revisionType = 2;
			break;
		case 128:
			revisionType = 0;
			break;
		case 256:
			revisionType = 3;
			break;
		case 0:
		case 1:
		case 2:
		case 3:
			revisionType = keyLength;
			break;
		default:
			throw new PDFException("Unsupported key length: " + keyLength); //$NON-NLS-1$
		}
		securityHandler = new StandardSecurityHandler(ownerPassword, userPassword, permissions, fileId, revisionType);
		trailer.put("Encrypt", securityHandler.getEncryptDict()); //$NON-NLS-1$
	}

	/**
	 * Removes the security of the document: it is written unencrypted.
	 */
	public void clearSecurity() {
		securityHandler = null;
		trailer.remove("Encrypt"); //$NON-NLS-1$
	}

	/**
	 * Sets the signature dictionary that {@link #writeSigned(OutputStream)} fills in.
	 */
	public void sign(SignatureDictionary signature) {
		this.signature = signature;
	}

	/**
	 * Drops the objects no longer reachable from the trailer and numbers the others anew.
	 */
	public void compact() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes the document.
	 */
	public void write(OutputStream out) throws IOException, PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Writes the document and fills in the signature set by {@link #sign(SignatureDictionary)}.
	 */
	public void writeSigned(OutputStream out) throws IOException, PDFException {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
