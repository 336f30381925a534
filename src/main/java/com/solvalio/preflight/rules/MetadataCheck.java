/*
 * Reports a document-level issue, with -1 in place of a page number like the other document
 * checks, when the catalog's Metadata entry is not a stream.
 */
package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PreflightReport;

/**
 * The catalog has an XMP metadata stream (Metadata).
 */
public class MetadataCheck implements PreflightCheck {

	public void checkDocument (DocumentData data, PreflightReport report) throws PDFException {
		// A Metadata entry of another type counts as missing.
		if (!(data.catalog.get ("Metadata") instanceof PdfStream)) { //$NON-NLS-1$
			report.addIssue ("Metadata", "The document has no XMP metadata stream", -1); //$NON-NLS-1$
		}
	}
}
