package com.solvalio.pdf.form.impl;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.util.ScriptHost;
import com.solvalio.viewer.actions.JavaScriptAction;

/**
 * Runs the script of a JavaScript action with the fields of a form and a script host.
 */
public class FormScriptRunner {

	/**
	 * @param action
	 *            the action whose script runs
	 * @param form
	 *            the form whose fields the script sees, or null
	 * @param host
	 *            the host of the app and document objects
	 * @param title
	 *            the title shown by dialogs the script opens
	 * @throws PDFException
	 *             if the script fails
	 */
	public static void run(JavaScriptAction action, AcroFormModel form, ScriptHost host, String title) throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
