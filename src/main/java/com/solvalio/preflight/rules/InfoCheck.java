package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.PdfConverter;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PreflightReport;

import java.util.Date;

/**
 * The document has an information dictionary (Info) with its creation date. A conversion adds
 * the dictionary or the date.
 */
public class InfoCheck implements PreflightCheck, Repair {

	public void checkDocument (DocumentData data, PreflightReport report) throws PDFException {
		PdfDictionary info = Checks.dict (data.trailer, "Info"); //$NON-NLS-1$
		if (info == null) {
			report.addIssue ("DocumentInfo", "The document has no information dictionary (Info)", -1); //$NON-NLS-1$
		} else if (info.get ("CreationDate") == null) { //$NON-NLS-1$
			report.addIssue ("DocumentInfo", "The information dictionary has no creation date", -1); //$NON-NLS-1$
		}
	}

	public boolean repair (DocumentData data) throws PDFException {
		PdfDictionary info = Checks.dict (data.trailer, "Info"); //$NON-NLS-1$
		if (info != null && info.get ("CreationDate") != null) { //$NON-NLS-1$
			return false;
		}
		if (info == null) {
			info = new PdfDictionary ();
			data.trailer.putIndirect ("Info", info); //$NON-NLS-1$
		}
		PdfString now = PdfConverter.toPdfDate (new Date ());
		info.put ("CreationDate", now); //$NON-NLS-1$
		if (info.get ("ModDate") == null) { //$NON-NLS-1$
			info.put ("ModDate", new PdfString (now.getString ())); //$NON-NLS-1$
		}
		return true;
	}
}
