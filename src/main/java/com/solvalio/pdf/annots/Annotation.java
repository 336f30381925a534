package com.solvalio.pdf.annots;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.geom.Rectangle2D;

/**
 * Public view of an annotation on a page, as pages take and return it. Every annotation of the
 * library implements it through com.solvalio.pdf.annotation.AnnotationImpl.
 */
public interface Annotation {
	/**
	 * @return the annotation dictionary
	 * @throws PDFException
	 *             if the dictionary cannot be read
	 */
	public PdfDictionary getDictionary() throws PDFException;

	/**
	 * @return the rectangle of the annotation in page space, top-down
	 */
	public Rectangle2D getBounds();

	/**
	 * @return the text of the Contents entry, or null
	 */
	public String getContents();
}
