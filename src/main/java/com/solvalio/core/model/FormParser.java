package com.solvalio.core.model;

import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;

/**
 * The content parser used for the form XObjects of annotation appearances
 */
public class FormParser extends PageRenderer {
	/**
	 * Constructor
	 * 
	 * @param resources
	 *            the resources the forms refer to
	 * @param documentContext
	 *            the document
	 */
	public FormParser(FontLoader resources, DocumentContext documentContext) {
		super(resources, documentContext);
	}
}
