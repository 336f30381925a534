package com.solvalio.pdf.store;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.io.ObjectTable;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfString;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The indirect objects and the trailer of a document, with the header version, the security
 * handler of an encrypted document and the flags used when the document is written.
 */
public class ObjectStore extends ObjectTable {
	protected PdfDictionary trailer = new PdfDictionary();
	protected int majorVersion = 1;
	protected int minorVersion = 4;
	protected boolean linearized;
	protected StandardSecurityHandler securityHandler;
	protected DocumentHandler documentHandler;

	/**
	 * Reads the objects of a document read from bytes, on demand; null for a new document.
	 */
	protected ObjectReader reader;

	public ObjectStore() {
	}

	/**
	 * Stores an object as an indirect object of this document. An object already stored here
	 * keeps its reference.
	 * 
	 * @return the reference of the object
	 */
	public PdfRef addObject(PdfObject obj) {
		return super.addObject(obj);
	}

	/**
	 * Same as {@link #addObject(PdfObject)}.
	 */
	public PdfRef addNewObject(PdfObject obj) {
		return addObject(obj);
	}

	/**
	 * Reads the header, cross-reference and trailer of a document, and opens an encrypted one
	 * with the passwords given (the empty user password is tried first). Objects are read when
	 * first asked for.
	 * 
	 * @throws PDFPermissionException
	 *             when the document needs a password and none is given
	 * @throws PDFException
	 *             when the document cannot be read or the password is wrong
	 */
	protected void read(byte[] data, IPassword password) throws PDFException {
		if (data == null) {
			throw new PDFException("The source of the document is closed."); //$NON-NLS-1$
		}
		reader = new ObjectReader(this, data);
		trailer = reader.open();
		majorVersion = reader.getMajorVersion();
		minorVersion = reader.getMinorVersion();
		if (objects.size() < reader.getSize()) {
			objects.setSize(reader.getSize());
		}

		PdfObject encrypt = trailer.get("Encrypt"); //$NON-NLS-1$
		if (encrypt instanceof PdfDictionary) {
			PdfObject id = trailer.get("ID"); //$NON-NLS-1$
			PdfObject first = id instanceof PdfArray && ((PdfArray) id).size() > 0 ? ((PdfArray) id).get(0) : null;
			PdfDictionary dict = (PdfDictionary) encrypt;
			securityHandler = new StandardSecurityHandler(dict, password,
					first instanceof PdfString ? ((PdfString) first).getBytes() : null);
			PdfObject meta = dict.get("EncryptMetadata"); //$NON-NLS-1$
			PdfRef ref = encrypt.getRef();
			reader.setCiphers(securityHandler.getStringCipher(), securityHandler.getStreamCipher(),
					!(meta instanceof PdfBoolean) || ((PdfBoolean) meta).booleanValue(), ref != null ? ref.getObjectNumber() : -1);
		}

		// the catalog may name a later version than the header
		PdfObject root = trailer.get("Root"); //$NON-NLS-1$
		PdfObject version = root instanceof PdfDictionary ? ((PdfDictionary) root).get("Version") : null; //$NON-NLS-1$
		if (version instanceof PdfName) {
			String v = ((PdfName) version).getName();
			int dot = v.indexOf('.');
			try {
				int major = Integer.parseInt(v.substring(0, dot));
				int minor = Integer.parseInt(v.substring(dot + 1));
				if (major > majorVersion || (major == majorVersion && minor > minorVersion)) {
					majorVersion = major;
					minorVersion = minor;
				}
			} catch (RuntimeException e) {
				// a Version that is not a number is ignored
			}
		}
	}

	/**
	 * Returns an object, reading it from the document when it has not been read yet.
	 */
	public PdfObject getObject(int number, int generation) {
		PdfObject obj = super.getObject(number, generation);
		if (obj != null || reader == null || number <= 0 || number >= objects.size()) {
			return obj;
		}
		synchronized (this) {
			obj = objects.get(number);
			if (obj == null && reader.claim(number)) {
				try {
					obj = reader.load(number);
				} catch (PDFException e) {
					LicenseValidator.logDebugException(e);
				} catch (RuntimeException e) {
					LicenseValidator.logDebugException(e);
				}
			}
			return obj;
		}
	}

	/**
	 * Puts an object read from the document under its number.
	 */
	void putLoaded(int number, int generation, PdfObject obj) {
		if (number > 0 && number < objects.size() && objects.get(number) == null) {
			objects.set(number, obj);
			new PdfRef(number, generation, this, obj);
		}
	}

	public PdfDictionary getTrailer() {
		return trailer;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * @return the handler of an encrypted document, or null
	 */
	public StandardSecurityHandler getSecurityHandler() {
		return securityHandler;
	}

	/**
	 * Sets whether the document is written linearized (for fast web view).
	 */
	public void setLinearized(boolean linearized) {
		this.linearized = linearized;
	}

	public boolean isLinearized() {
		return linearized;
	}

	public void setDocumentHandler(DocumentHandler documentHandler) {
		this.documentHandler = documentHandler;
	}

	public DocumentHandler getDocumentHandler() {
		return documentHandler;
	}

	/**
	 * @return true when the interactive form of the document has an XFA entry
	 */
	public boolean hasXfa() {
		try {
			PdfObject root = trailer.get("Root"); //$NON-NLS-1$
			if (!(root instanceof PdfDictionary)) {
				return false;
			}
			PdfObject form = ((PdfDictionary) root).get("AcroForm"); //$NON-NLS-1$
			return form instanceof PdfDictionary && ((PdfDictionary) form).get("XFA") != null; //$NON-NLS-1$
		} catch (PDFException e) {
			return false;
		}
	}

	/**
	 * Copies an object of another document into this one, with every object it refers to that
	 * the mapping does not already give a counterpart for. The mapping gets an entry from each
	 * source reference to the reference of its copy.
	 * 
	 * @param sourceRef
	 *            the reference of the object in its document, or null
	 * @param sourceObj
	 *            the object to copy
	 * @param mapping
	 *            source references to the references or objects that replace them
	 * @return the reference of the copy
	 */
	public PdfRef copyObject(Object sourceRef, PdfObject sourceObj, Hashtable mapping) {
		PdfObject copy = sourceObj.copy();
		PdfRef ref = addObject(copy);
		if (sourceRef != null) {
			mapping.put(sourceRef, ref);
		}
		relink(copy, mapping);
		return ref;
	}

	/**
	 * Replaces the references within the direct contents of a copied object by those of their
	 * copies, copying the objects not copied yet.
	 */
	private void relink(PdfObject obj, Hashtable mapping) {
		if (obj instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) obj;
			Vector<String> keys = new Vector<String>();
			for (Enumeration<String> e = dict.keys(); e.hasMoreElements();) {
				keys.add(e.nextElement());
			}
			for (int i = 0; i < keys.size(); i++) {
				PdfObject v = dict.getRaw(keys.get(i));
				PdfObject r = relinked(v, mapping);
				if (r != v) {
					dict.put(keys.get(i), r);
				}
			}
		} else if (obj instanceof PdfArray) {
			PdfArray arr = (PdfArray) obj;
			for (int i = 0; i < arr.size(); i++) {
				PdfObject v = arr.getRaw(i);
				PdfObject r = relinked(v, mapping);
				if (r != v) {
					arr.remove(i);
					arr.insert(r, i);
				}
			}
		}
	}

	private boolean isStoredHere(PdfObject obj) {
		PdfRef ref = obj.getRef();
		return ref != null && getObject(ref.getObjectNumber(), ref.getGeneration()) == obj;
	}

	private PdfObject relinked(PdfObject value, Hashtable mapping) {
		if (value instanceof PdfReference) {
			Object to = mapping.get(value);
			if (to instanceof PdfObject) {
				return (PdfObject) to;
			}
			PdfObject target = ((PdfReference) value).getObject();
			if (target == null || isStoredHere(target)) {
				return value;
			}
			return copyObject(value, target, mapping);
		}
		relink(value, mapping);
		return value;
	}
}
