/*
 * Runs a preflight pass over one document. It creates the report, then runs each document-level
 * check once against the whole document data. Each page then goes to a PageChecker along with the
 * registry's page and content checks.
 */
package com.solvalio.preflight.report;

import com.solvalio.preflight.config.CheckRegistry;
import com.solvalio.preflight.config.ProgressMonitor;
import com.solvalio.preflight.rules.PreflightCheck;
import com.solvalio.pdf.PDFException;

import java.awt.geom.AffineTransform;
import java.util.Vector;

public class PreflightAnalyzer {

	public PreflightReport analyze (CheckRegistry checks, DocumentData docData, ProgressMonitor progress) throws PDFException {

		PreflightReport report = new PreflightReport (docData.document, checks);

		if (progress != null) {
			progress.update (0, 5, "Analyzing document structure");
		}

		// Do Document checks
		Vector docChecks = checks.getDocumentChecks ();
		for (int x = 0; x < docChecks.size (); x++) {
			PreflightCheck check = (PreflightCheck) docChecks.get (x);
			check.checkDocument (docData, report);
		}


		// Progress after the structure step is the share of pages done, using integer division:
		// with 3 pages, the updates read 33, 66 and 100.
		for (int x = 0; x < docData.pages.size (); x++) {
			if (progress != null) {
				progress.update (0, ((x + 1) * 100) / docData.pages.size (),
									"Analyzing page " + (x + 1));
			}

			// Page numbers passed on are 1-based.
			analyzePage (checks, (PageData) docData.pages.get (x), report, x + 1);
		}
		
		return report;
	}

	private void analyzePage (CheckRegistry checks, PageData pg, PreflightReport report, int index) throws PDFException {

		Vector pageChecks = checks.getPageChecks ();
		Vector contentChecks = checks.getContentChecks ();

		// Maps (x, y) to (x, height - y), flipping the vertical axis over the page height; with
		// height 792, y 0 becomes 792.
		AffineTransform mirror = new AffineTransform (1, 0, 0, -1, 0, pg.getHeight ());
		PageChecker pc = new PageChecker (pg, pageChecks, contentChecks, report, mirror);
		
		pc.run(pg.document.supportsForms ());
	}	
}
