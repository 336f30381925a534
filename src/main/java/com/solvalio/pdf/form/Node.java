package com.solvalio.pdf.form;

/**
 * An entry of a NodeContainer, which knows whether it has changed.
 */
public abstract class Node {
	private boolean modified;

	/**
	 * @return true if the node has changed since the flag was last cleared
	 */
	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
