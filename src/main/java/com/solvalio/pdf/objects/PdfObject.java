package com.solvalio.pdf.objects;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.io.ObjectTable;
import com.solvalio.pdf.util.PdfOutputStream;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Base class of the PDF object model: names, numbers, strings, booleans, null, arrays,
 * dictionaries, streams and indirect references. Every object knows the container it was put
 * into and, once it is stored as an indirect object, its own reference.
 */
public abstract class PdfObject {
	/**
	 * The array or dictionary that holds this object directly, or null.
	 */
	PdfObject parent;

	/**
	 * The reference of this object when it is stored as an indirect object, or null.
	 */
	PdfRef reference;

	/**
	 * @return the array or dictionary that holds this object directly, or null
	 */
	public PdfObject getParent() {
		return parent;
	}

	/**
	 * @return the reference of this object when it is an indirect object, or null
	 */
	public PdfRef getRef() {
		return reference;
	}

	/**
	 * Same as {@link #getRef()}.
	 */
	public PdfReference getReference() {
		return getRef();
	}

	/**
	 * Makes a copy of this object. Arrays, dictionaries and streams are copied with their direct
	 * contents; references are copied as references, so indirect objects are shared. Names,
	 * numbers, booleans and null cannot change and return themselves.
	 * 
	 * @return the copy
	 */
	public PdfObject copy() {
		return this;
	}

	/**
	 * @return the number held by this object, or 0 when it is not a number
	 */
	public double getDouble() {
		return 0;
	}

	/**
	 * Same as {@link #getDouble()}.
	 */
	public double getNumericValue() {
		return getDouble();
	}

	/**
	 * @return the number held by this object truncated to an int, or 0 when it is not a number
	 */
	public int intValue() {
		return (int) getDouble();
	}

	/**
	 * @return the text of a string, the name of a name, or the PDF syntax of other objects
	 */
	public String getStringValue() {
		return toString();
	}

	/**
	 * Same as {@link #getStringValue()}.
	 */
	public String asString() {
		return getStringValue();
	}

	/**
	 * Same as {@link #getStringValue()}.
	 */
	public String getValue() {
		return getStringValue();
	}

	/**
	 * Tests whether this object is a name equal, ignoring case, to the given one.
	 * 
	 * @param name
	 *            the name without the leading slash
	 * @return false unless this object is such a name
	 */
	public boolean equalsName(String name) {
		return false;
	}

	/**
	 * Same as {@link #equalsName(String)}.
	 */
	public boolean isName(String name) {
		return equalsName(name);
	}

	/**
	 * Same as {@link #equalsName(String)}.
	 */
	public boolean nameEquals(String name) {
		return equalsName(name);
	}

	/**
	 * Same as {@link #equalsName(String)}.
	 */
	public boolean matchesName(String name) {
		return equalsName(name);
	}

	/**
	 * Writes this object in PDF syntax, encrypting strings and streams with the handler.
	 * 
	 * @param out
	 *            the output
	 * @param securityHandler
	 *            the handler of an encrypted document, or null
	 * @param objectIndex
	 *            number of the indirect object being written
	 * @param generation
	 *            generation of the indirect object being written
	 */
	public void writeObject(PdfOutputStream out, StandardSecurityHandler securityHandler, int objectIndex, int generation)
			throws IOException, PDFException {
		out.writeString(toString());
	}

	/**
	 * Writes a value held by an array or dictionary: a stream held directly is written as a
	 * reference to it, since streams can only be indirect objects.
	 */
	static void writeValue(PdfOutputStream out, PdfObject value, StandardSecurityHandler securityHandler,
			int objectIndex, int generation) throws IOException, PDFException {
		if (value instanceof PdfStream) {
			int n = out.getObjectNumber(value);
			out.writeString(n > 0 ? n + " 0 R" : "null"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			value.writeObject(out, securityHandler, objectIndex, generation);
		}
	}

	/**
	 * Follows references until a direct object is reached.
	 */
	static PdfObject resolve(PdfObject obj) {
		int depth = 0;
		while (obj instanceof PdfReference && depth++ < 32) {
			obj = ((PdfReference) obj).getObject();
		}
		return obj;
	}

	/**
	 * Takes a direct value into a container: a value that already has a container elsewhere is
	 * left with it.
	 */
	void adopt(PdfObject value) {
		if (value != null && value.parent == null && value != this) {
			value.parent = this;
		}
	}

	/**
	 * The table the indirect objects of this object belong to: the one of its own reference or
	 * of the nearest container that has one.
	 */
	ObjectTable findTable() {
		int depth = 0;
		for (PdfObject o = this; o != null && depth < 64; o = o.parent, depth++) {
			if (o.reference != null && o.reference.table != null) {
				return o.reference.table;
			}
		}
		return null;
	}

	/**
	 * Stores an object as an indirect object of the table of this object; without a table the
	 * reference holds the object until it is numbered.
	 */
	PdfRef makeIndirect(PdfObject value) {
		if (value.reference != null) {
			return value.reference;
		}
		ObjectTable table = findTable();
		if (table != null) {
			return table.addObject(value);
		}
		PdfRef ref = new PdfRef(value);
		value.reference = ref;
		return ref;
	}

	/**
	 * Replaces, within the direct contents of this object, every reference found as a key of
	 * the mapping by the object it is mapped to.
	 */
	void remap(Hashtable mapping) {
	}

	/**
	 * The replacement of a value found in a container during remapping.
	 */
	static PdfObject remapped(PdfObject value, Hashtable mapping) {
		if (value instanceof PdfReference) {
			Object to = mapping.get(value);
			if (to instanceof PdfObject && to != value) {
				return (PdfObject) to;
			}
		} else if (value != null) {
			value.remap(mapping);
		}
		return value;
	}
}
