package com.solvalio.pdf.objects;

/**
 * Stands for a dictionary that is not stored yet, for example in a mapping of references:
 * references remapped to a holder resolve to the held dictionary.
 */
public class PdfObjectHolder extends PdfReference {

	public PdfObjectHolder(PdfDictionary dictionary) {
		super(dictionary);
	}

	/**
	 * @return the number of the held dictionary once it is stored, otherwise 0
	 */
	public int getObjectNumber() {
		PdfRef ref = target.getRef();
		return ref != null ? ref.getObjectNumber() : 0;
	}

	public int getGeneration() {
		PdfRef ref = target.getRef();
		return ref != null ? ref.getGeneration() : 0;
	}
}
