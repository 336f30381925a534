package com.solvalio.viewer.actions;

/**
 * Run a script.
 */
public class JavaScriptAction extends PdfAction {
	private final String script;

	/**
	 * @param script
	 *            the script
	 */
	public JavaScriptAction(String script) {
		this.script = script;
	}

	public String getType() {
		return "JavaScript"; //$NON-NLS-1$
	}

	public String getScript() {
		return script;
	}
}
