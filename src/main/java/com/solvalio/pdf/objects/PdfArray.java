package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A PDF array. {@link #get(int)} follows references; {@link #getRaw(int)} does not.
 */
public class PdfArray extends PdfObject {
	Vector<PdfObject> items = new Vector<PdfObject>();

	public PdfArray() {
	}

	/**
	 * Appends a value; a null value is appended as the null object.
	 */
	public void add(PdfObject value) {
		if (value == null) {
			value = new PdfNull();
		}
		adopt(value);
		items.add(value);
	}

	/**
	 * Same as {@link #add(PdfObject)}.
	 */
	public void addOperand(PdfObject value) {
		add(value);
	}

	/**
	 * Inserts a value before the given index.
	 */
	public void insert(PdfObject value, int index) {
		if (value == null) {
			value = new PdfNull();
		}
		adopt(value);
		items.insertElementAt(value, index);
	}

	/**
	 * Stores the dictionary as an indirect object and appends its reference.
	 * 
	 * @return the reference
	 */
	public PdfRef addIndirect(PdfDictionary dictionary) {
		PdfRef ref = makeIndirect(dictionary);
		add(ref);
		return ref;
	}

	/**
	 * Stores the object as an indirect object and appends its reference.
	 * 
	 * @return the reference
	 */
	public PdfReference addReference(PdfObject value) {
		PdfRef ref = makeIndirect(value);
		add(ref);
		return ref;
	}

	/**
	 * @return the element at the index with references followed
	 */
	public PdfObject get(int index) {
		return resolve(items.get(index));
	}

	/**
	 * Same as {@link #get(int)}.
	 * 
	 * @throws PDFException
	 *             if the element cannot be read
	 */
	public PdfObject getOperand(int index) throws PDFException {
		return get(index);
	}

	/**
	 * @return the element at the index as stored, a reference is not followed
	 */
	public PdfObject getRaw(int index) {
		return items.get(index);
	}

	/**
	 * Removes the element at the index.
	 * 
	 * @return the element removed
	 */
	public PdfObject remove(int index) {
		PdfObject old = items.remove(index);
		if (old != null && old.parent == this) {
			old.parent = null;
		}
		return old;
	}

	public int size() {
		return items.size();
	}

	public PdfObject copy() {
		PdfArray c = newInstance();
		copyInto(c);
		return c;
	}

	/**
	 * Creates an empty array of the class of this one, for {@link #copy()}.
	 */
	PdfArray newInstance() {
		return new PdfArray();
	}

	void copyInto(PdfArray c) {
		for (int i = 0; i < items.size(); i++) {
			c.add(items.get(i).copy());
		}
	}

	void remap(Hashtable mapping) {
		for (int i = 0; i < items.size(); i++) {
			PdfObject v = items.get(i);
			PdfObject r = remapped(v, mapping);
			if (r != v) {
				items.set(i, r);
				adopt(r);
			}
		}
	}

	public void writeObject(com.solvalio.pdf.util.PdfOutputStream out,
			com.solvalio.pdf.crypt.StandardSecurityHandler securityHandler, int objectIndex, int generation)
			throws java.io.IOException, PDFException {
		out.write('[');
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				out.write(' ');
			}
			writeValue(out, items.get(i), securityHandler, objectIndex, generation);
		}
		out.write(']');
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("["); //$NON-NLS-1$
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				sb.append(' ');
			}
			PdfObject o = items.get(i);
			sb.append(o instanceof PdfDictionary || o instanceof PdfArray ? "..." : String.valueOf(o)); //$NON-NLS-1$
		}
		return sb.append(']').toString();
	}
}
