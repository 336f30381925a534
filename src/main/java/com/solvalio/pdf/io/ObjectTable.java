package com.solvalio.pdf.io;

import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;

import java.util.Vector;

/**
 * The indirect objects of a document, numbered from 1 in the order they are added.
 */
public class ObjectTable {
	/**
	 * The objects by number; index 0 is unused.
	 */
	protected Vector<PdfObject> objects = new Vector<PdfObject>();

	public ObjectTable() {
		objects.add(null);
	}

	/**
	 * Stores an object as an indirect object. An object already stored in this table keeps its
	 * reference.
	 * 
	 * @return the reference of the object
	 */
	public PdfRef addObject(PdfObject obj) {
		PdfRef ref = obj.getRef();
		if (ref != null && getObject(ref.getObjectNumber(), ref.getGeneration()) == obj) {
			return ref;
		}
		int number = objects.size();
		objects.add(obj);
		return new PdfRef(number, 0, this, obj);
	}

	/**
	 * @return the object with the number and generation, or null
	 */
	public PdfObject getObject(int number, int generation) {
		if (number <= 0 || number >= objects.size()) {
			return null;
		}
		return objects.get(number);
	}
}
