package com.solvalio.pdf.util;

import com.solvalio.pdf.objects.PdfRef;

/**
 * A layer added to a document by the program. Its group dictionary is already stored, so the
 * layer is known by its reference.
 */
public class Layer0 extends OptionalContentGroup {
	/**
	 * Creates a layer.
	 * 
	 * @param ref
	 *            the reference of the stored optional content group dictionary.
	 * @param name
	 *            the name shown to the user.
	 * @param state
	 *            0 for hidden, any other value for visible.
	 */
	public Layer0(PdfRef ref, String name, int state) {
		super(ref, name, state);
	}

	/**
	 * @return the reference of the optional content group dictionary.
	 */
	public PdfRef getReference() {
		return (PdfRef) getObject();
	}
}
