package com.solvalio.preflight.engine;

import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.profiles.PreflightProfile;
import com.solvalio.preflight.profiles.PreflightProgress;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PreflightAnalyzer;
import com.solvalio.preflight.report.PreflightReport;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Tests a document against a preflight profile, and converts it for a conversion profile.
 */
public class Preflighter extends PreflightAnalyzer {

	/**
	 * Runs the checks of the profile on the document.
	 * 
	 * @param profile
	 *            the profile
	 * @param data
	 *            the document
	 * @param progress
	 *            receives the progress, may be null
	 * @return the result, whose report is based on the profile
	 */
	public PreflightResultImpl analyze (PreflightProfile profile, DocumentData data, PreflightProgress progress)
			throws PDFException {
		PreflightReport report = super.analyze (profile, data, progress);
		report.setProfile (profile);

		return new PreflightResultImpl (report);
	}

	/**
	 * Runs the checks of the profile on the document and writes the document converted to the
	 * profile.
	 * 
	 * @param profile
	 *            the conversion profile
	 * @param data
	 *            the document
	 * @param progress
	 *            receives the progress, may be null
	 * @param out
	 *            receives the converted document
	 * @return the result
	 */
	public PreflightResultImpl analyze (PreflightProfile profile, DocumentData data, PreflightProgress progress,
										OutputStream out) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Preflight and signing");
	}
}
