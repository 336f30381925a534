package com.solvalio.pdf.objects;

import com.solvalio.pdf.io.ObjectTable;

/**
 * An indirect reference "n g R". A numbered reference is resolved through the table of its
 * document; a reference made for an object that has no number yet holds the object itself.
 */
public class PdfReference extends PdfObject {
	int objectNumber;
	int generation;
	ObjectTable table;
	PdfObject target;

	/**
	 * A reference to object number n, generation g, of the given table.
	 */
	public PdfReference(int objectNumber, int generation, ObjectTable table) {
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.table = table;
	}

	/**
	 * A reference that holds an object not numbered yet.
	 */
	public PdfReference(PdfObject target) {
		this.target = target;
	}

	/**
	 * @return the object number, 0 while the object has none
	 */
	public int getObjectNumber() {
		return objectNumber;
	}

	/**
	 * @return the generation number
	 */
	public int getGeneration() {
		return generation;
	}

	/**
	 * @return the object referred to, or null when it does not exist
	 */
	public PdfObject getObject() {
		if (target != null) {
			return target;
		}
		if (table != null) {
			return table.getObject(objectNumber, generation);
		}
		return null;
	}

	public PdfObject copy() {
		return this;
	}

	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof PdfReference)) {
			return false;
		}
		PdfReference r = (PdfReference) o;
		if (target != null || r.target != null) {
			return target == r.target && objectNumber == r.objectNumber;
		}
		return objectNumber == r.objectNumber && generation == r.generation && table == r.table;
	}

	public int hashCode() {
		if (target != null && objectNumber == 0) {
			return System.identityHashCode(target);
		}
		return objectNumber * 31 + generation;
	}

	public String toString() {
		return objectNumber + " " + generation + " R"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
