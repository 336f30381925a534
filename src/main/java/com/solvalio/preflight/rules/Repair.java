package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.report.DocumentData;

/**
 * A preflight rule that a conversion profile can make the document meet.
 */
public interface Repair {

	/**
	 * Changes the document so that it meets the rule where it can.
	 * 
	 * @return true if the document was changed
	 */
	public boolean repair (DocumentData data) throws PDFException;
}
