package com.solvalio.viewer.actions;

/**
 * Run a command of the viewer by name, e.g. NextPage or Print.
 */
public class NamedAction extends PdfAction {
	private final String name;

	public NamedAction(String name) {
		this.name = name;
	}

	public String getType() {
		return "Named"; //$NON-NLS-1$
	}

	/**
	 * @return the name of the command
	 */
	public String getName() {
		return name;
	}
}
