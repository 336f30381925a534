package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A PDF dictionary. Keys are looked up ignoring case ("basefont" finds "BaseFont"); the getters
 * {@link #get(String)} and its synonyms follow references, {@link #getRaw(String)} does not.
 */
public class PdfDictionary extends PdfObject implements PdfElement {
	/**
	 * The entries under their keys as written, without the leading slash.
	 */
	protected Hashtable<String, PdfObject> entries = new Hashtable<String, PdfObject>();

	public PdfDictionary() {
	}

	/**
	 * Finds the key of an entry, first as given and then ignoring case.
	 * 
	 * @return the key as stored, or null
	 */
	private String findKey(String key) {
		if (key == null) {
			return null;
		}
		if (entries.containsKey(key)) {
			return key;
		}
		for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			if (k.equalsIgnoreCase(key)) {
				return k;
			}
		}
		return null;
	}

	/**
	 * @return the entry as stored, a reference is not followed, or null
	 */
	public PdfObject getRaw(String key) {
		String k = findKey(key);
		return k != null ? entries.get(k) : null;
	}

	/**
	 * @return the entry with references followed, or null
	 */
	public PdfObject get(String key) throws PDFException {
		return resolve(getRaw(key));
	}

	/**
	 * Same as {@link #get(String)}.
	 */
	public PdfObject getResolved(String key) throws PDFException {
		return get(key);
	}

	/**
	 * Same as {@link #get(String)}.
	 */
	public PdfObject getObject(String key) throws PDFException {
		return get(key);
	}

	/**
	 * Same as {@link #get(String)}.
	 */
	public PdfObject getEntry(String key) throws PDFException {
		return get(key);
	}

	/**
	 * Same as {@link #get(String)}.
	 */
	public PdfObject lookup(String key) throws PDFException {
		return get(key);
	}

	/**
	 * @return the Resources entry as resources, or null
	 */
	public PdfResources getResources() throws PDFException {
		PdfObject res = get("Resources"); //$NON-NLS-1$
		if (res instanceof PdfResources) {
			return (PdfResources) res;
		}
		if (res instanceof PdfDictionary) {
			return new PdfResources((PdfDictionary) res);
		}
		return null;
	}

	/**
	 * Sets an entry; a null value removes it. Keys are case-sensitive in PDF (CA and ca are two
	 * entries of a graphics state dictionary), so a key differing only in case is kept.
	 */
	public void put(String key, PdfObject value) {
		if (value == null) {
			remove(key);
			return;
		}
		adopt(value);
		entries.put(key, value);
	}

	/**
	 * Same as {@link #put(String, PdfObject)}.
	 */
	public void set(String key, PdfObject value) {
		put(key, value);
	}

	/**
	 * Same as {@link #put(String, PdfObject)}.
	 */
	public void putDirect(String key, PdfObject value) {
		put(key, value);
	}

	/**
	 * Stores the value as an indirect object and sets its reference as the entry.
	 * 
	 * @return the reference
	 */
	public PdfRef putIndirect(String key, PdfObject value) {
		PdfRef ref = makeIndirect(value);
		put(key, ref);
		return ref;
	}

	/**
	 * Same as {@link #putIndirect(String, PdfObject)}.
	 */
	public PdfReference putReference(String key, PdfObject value) {
		return putIndirect(key, value);
	}

	/**
	 * Removes an entry.
	 * 
	 * @return the value removed, or null
	 */
	public PdfObject remove(String key) {
		String k = findKey(key);
		if (k == null) {
			return null;
		}
		PdfObject old = entries.remove(k);
		if (old != null && old.parent == this) {
			old.parent = null;
		}
		return old;
	}

	/**
	 * @return the keys of the entries
	 */
	public Enumeration<String> keys() {
		return entries.keys();
	}

	/**
	 * @return the values of the entries as stored
	 */
	public Enumeration<PdfObject> elements() {
		return entries.elements();
	}

	public int size() {
		return entries.size();
	}

	public PdfObject copy() {
		PdfDictionary c = newInstance();
		copyInto(c);
		return c;
	}

	/**
	 * Same as {@link #copy()}.
	 */
	public PdfDictionary duplicate() {
		return (PdfDictionary) copy();
	}

	/**
	 * Creates an empty dictionary of the class of this one, for {@link #copy()}.
	 */
	PdfDictionary newInstance() {
		return new PdfDictionary();
	}

	void copyInto(PdfDictionary c) {
		for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			c.put(k, entries.get(k).copy());
		}
	}

	/**
	 * Replaces every reference within this dictionary and its direct contents that is a key of
	 * the mapping by the reference or object it is mapped to.
	 */
	public void remapReferences(Hashtable mapping) {
		remap(mapping);
	}

	void remap(Hashtable mapping) {
		Vector<String> keys = new Vector<String>(entries.keySet());
		for (int i = 0; i < keys.size(); i++) {
			String k = keys.get(i);
			PdfObject v = entries.get(k);
			PdfObject r = remapped(v, mapping);
			if (r != v) {
				entries.put(k, r);
				adopt(r);
			}
		}
	}

	/**
	 * Adds the entries of another dictionary that this one does not have, with their references
	 * remapped; where both have a dictionary under the same key, the two are merged in turn.
	 */
	public void merge(PdfDictionary source, Hashtable mapping) throws PDFException {
		for (Enumeration<String> e = source.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			PdfObject mine = get(k);
			PdfObject theirs = source.get(k);
			if (mine == null) {
				PdfObject v = source.getRaw(k).copy();
				put(k, remapped(v, mapping));
			} else if (mine instanceof PdfDictionary && theirs instanceof PdfDictionary && !(mine instanceof PdfStream)) {
				((PdfDictionary) mine).merge((PdfDictionary) theirs, mapping);
			}
		}
	}

	public void writeObject(com.solvalio.pdf.util.PdfOutputStream out,
			com.solvalio.pdf.crypt.StandardSecurityHandler securityHandler, int objectIndex, int generation)
			throws java.io.IOException, PDFException {
		out.writeString("<<"); //$NON-NLS-1$
		writeEntries(out, securityHandler, objectIndex, generation, null);
		out.writeString(">>"); //$NON-NLS-1$
	}

	/**
	 * Writes "/key value" for every entry but the skipped ones, the Type entry first.
	 */
	void writeEntries(com.solvalio.pdf.util.PdfOutputStream out,
			com.solvalio.pdf.crypt.StandardSecurityHandler securityHandler, int objectIndex, int generation,
			String[] skip) throws java.io.IOException, PDFException {
		Vector<String> keys = new Vector<String>(new java.util.TreeSet<String>(entries.keySet()));
		if (keys.remove("Type")) { //$NON-NLS-1$
			keys.insertElementAt("Type", 0); //$NON-NLS-1$
		}
		for (int i = 0; i < keys.size(); i++) {
			String k = keys.get(i);
			boolean skipped = false;
			for (int j = 0; skip != null && j < skip.length; j++) {
				skipped |= skip[j].equalsIgnoreCase(k);
			}
			if (!skipped) {
				PdfName.writeName(out, k);
				out.write(' ');
				writeValue(out, entries.get(k), securityHandler, objectIndex, generation);
			}
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("<<"); //$NON-NLS-1$
		for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			PdfObject o = entries.get(k);
			sb.append(" /").append(k).append(' '); //$NON-NLS-1$
			sb.append(o instanceof PdfDictionary || o instanceof PdfArray ? "..." : String.valueOf(o)); //$NON-NLS-1$
		}
		return sb.append(" >>").toString(); //$NON-NLS-1$
	}
}
