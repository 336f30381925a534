package com.solvalio.preflight.engine;

import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.profiles.PreflightProfile;
import com.solvalio.preflight.profiles.PreflightProgress;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PreflightAnalyzer;
import com.solvalio.preflight.report.PreflightReport;
import com.solvalio.preflight.rules.Repair;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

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
	 * Converts the document to the profile, as far as its checks can repair it (the document
	 * itself is changed), then runs the checks on the converted document and writes it. The
	 * result lists what the conversion could not repair.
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
		Vector checks = new Vector (profile.getDocumentChecks ());
		checks.addAll (profile.getPageChecks ());
		checks.addAll (profile.getContentChecks ());
		Set<Object> done = Collections.newSetFromMap (new IdentityHashMap<Object, Boolean> ());
		for (int i = 0; i < checks.size (); i++) {
			if (checks.get (i) instanceof Repair && done.add (checks.get (i))) {
				((Repair) checks.get (i)).repair (data);
			}
		}

		PreflightResultImpl result = analyze (profile, data, progress);
		data.document.writeDocument (out);

		return result;
	}
}
