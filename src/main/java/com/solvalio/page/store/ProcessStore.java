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

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.io.RandomAccessBuffer;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.writer.LinearizedPdfWriter;
import com.solvalio.writer.PdfFileWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The store of a document being processed: either a new document built in memory or one read
 * from a source, which can then be secured, signed and written.
 */
public class ProcessStore extends ObjectStore {
	private SignatureDictionary signature;

	/**
	 * The source a document was read from, whose bytes a signed write appends to; null for a new
	 * document.
	 */
	protected DocumentSource source;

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
		this.source = source;
		read(source.getBytes(), password);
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
	 * Drops the objects no longer reachable from the trailer and numbers the others anew. A
	 * dropped object keeps its reference, unnumbered, so that it is numbered again if it is used
	 * later; the objects are numbered 1, 2... in the order the writer finds them.
	 */
	public void compact() {
		try {
			PdfFileWriter w = new PdfFileWriter(trailer, securityHandler);
			w.collect(null);
			Vector<PdfObject> kept = w.getObjects();
			Object[] own = w.ownReferences(this);
			Set<PdfObject> reachable = Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>());
			reachable.addAll(kept);
			Set<PdfObject> stored = Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>());
			for (int n = 1; n < objects.size(); n++) {
				PdfObject obj = objects.get(n);
				if (obj == null) {
					continue;
				}
				if (obj.getRef() != null && getObject(obj.getRef().getObjectNumber(), obj.getRef().getGeneration()) == obj) {
					stored.add(obj);
				}
				if (!reachable.contains(obj) && stored.contains(obj)) {
					// a dropped object keeps its reference, which holds it unnumbered
					obj.getRef().renumber(0, null, obj);
				}
			}
			objects.setSize(1);
			for (int i = 0; i < kept.size(); i++) {
				PdfObject obj = kept.get(i);
				objects.add(obj);
				if (obj.getRef() == null) {
					new PdfRef(i + 1, 0, this, obj);
				} else if (stored.contains(obj) || obj.getRef().getObjectNumber() == 0) {
					obj.getRef().renumber(i + 1, this, null);
				}
			}
			List refs = (List) own[0];
			List nums = (List) own[1];
			for (int i = 0; i < refs.size(); i++) {
				((PdfReference) refs.get(i)).renumber(((Integer) nums.get(i)).intValue(), this, null);
			}
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
	}

	/**
	 * @return the header version, raised to what the encryption needs
	 */
	String getVersion() {
		int major = majorVersion;
		int minor = minorVersion;
		if (securityHandler != null) {
			PdfObject v = securityHandler.getEncryptDict().getRaw("V"); //$NON-NLS-1$
			int need = v == null ? 4 : v.intValue() >= 5 ? 7 : v.intValue() == 4 ? 6 : 4;
			if (major == 1 && minor < need) {
				minor = need;
			}
		}
		return major + "." + minor; //$NON-NLS-1$
	}

	/**
	 * Writes the document: the objects reachable from the trailer, in the order they are
	 * reached from the catalog, with one cross-reference table; linearized when
	 * {@link #isLinearized()} says so.
	 */
	public void write(OutputStream out) throws IOException, PDFException {
		PdfFileWriter w = linearized ? new LinearizedPdfWriter(trailer, securityHandler)
				: new PdfFileWriter(trailer, securityHandler);
		w.collect(null);
		w.write(out, getVersion());
	}

	/**
	 * Writes the document and fills in the signature set by {@link #sign(SignatureDictionary)}.
	 * A document read from a source is written as an incremental update of its original bytes,
	 * so that the signatures it has stay valid.
	 */
	public void writeSigned(OutputStream out) throws IOException, PDFException {
		RandomAccessBuffer buffer = new RandomAccessBuffer();
		PdfFileWriter w = new PdfFileWriter(trailer, securityHandler);
		byte[] original = source != null ? source.getBytes() : null;
		if (original != null && original.length > 0) {
			PdfObject size = trailer.getRaw("Size"); //$NON-NLS-1$
			w.keepNumbers(this, Math.max(objects.size(), size != null ? size.intValue() : 0));
			w.collect(null);
			w.writeUpdate(buffer, original);
		} else {
			w.collect(null);
			w.write(buffer, getVersion());
		}
		if (signature != null) {
			signature.signDocument(0, buffer);
			signature = null;
		}
		buffer.writeTo(out);
	}
}
