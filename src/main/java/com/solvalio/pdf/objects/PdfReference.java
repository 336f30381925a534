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

	/**
	 * Points this reference at another number of a table, as when the store numbers its objects
	 * anew; with a null table the reference holds the given object, unnumbered.
	 */
	public void renumber(int objectNumber, ObjectTable table, PdfObject target) {
		this.objectNumber = objectNumber;
		this.generation = 0;
		this.table = table;
		this.target = table == null ? target : null;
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

	/**
	 * Writes "n g R" with the number the object gets in the file being written, or "null" when
	 * the object does not exist.
	 */
	public void writeObject(com.solvalio.pdf.util.PdfOutputStream out,
			com.solvalio.pdf.crypt.StandardSecurityHandler securityHandler, int objectIndex, int generation)
			throws java.io.IOException {
		PdfObject obj = resolve(this);
		int n = obj != null ? out.getObjectNumber(obj) : 0;
		if (n > 0) {
			out.writeString(n + " " + out.getGeneration(obj) + " R"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			out.writeString(obj != null && objectNumber > 0 ? toString() : "null"); //$NON-NLS-1$
		}
	}

	public String toString() {
		return objectNumber + " " + generation + " R"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
