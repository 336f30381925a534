package com.solvalio.pdf;

/**
 * A layer (optional content group) of a document: content that can be shown or hidden as a
 * whole.
 */
public class Layer {
	private String name;

	private boolean visible;

	/**
	 * Creates a layer.
	 * 
	 * @param name
	 *            the name shown to the user.
	 * @param visible
	 *            whether the layer starts visible.
	 */
	protected Layer(String name, boolean visible) {
		this.name = name;
		this.visible = visible;
	}

	/**
	 * @return the name shown to the user.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return true if the content of the layer is shown.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Shows or hides the content of the layer.
	 * 
	 * @param visible
	 *            true to show the layer.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
