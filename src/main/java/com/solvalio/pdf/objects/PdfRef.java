package com.solvalio.pdf.objects;

import com.solvalio.pdf.io.ObjectTable;

/**
 * The reference handed out by a document's store for an indirect object. It is a
 * {@link PdfReference}, so it can be passed wherever one is declared.
 */
public class PdfRef extends PdfReference {

	public PdfRef(int objectNumber, int generation, ObjectTable table) {
		super(objectNumber, generation, table);
	}

	/**
	 * The reference under which a table stores the object; the object records it as its own.
	 */
	public PdfRef(int objectNumber, int generation, ObjectTable table, PdfObject obj) {
		super(objectNumber, generation, table);
		obj.reference = this;
	}

	public PdfRef(PdfObject target) {
		super(target);
	}
}
