package com.solvalio.viewer.page;

import com.solvalio.pdf.Layer;

/**
 * The optional content that a piece of page content belongs to (content marked with an OC
 * property or drawn by a form with an OC entry). The content is shown only while its layer and
 * every enclosing optional content are visible.
 */
public class OptionalContent {
	/**
	 * The layer of this content.
	 */
	private Layer layer;

	/**
	 * The optional content this one is nested in, or null.
	 */
	private OptionalContent parent;

	/**
	 * Creates the optional content of a layer.
	 * 
	 * @param layer
	 *            the layer of the content.
	 * @param parent
	 *            the optional content this one is nested in, or null.
	 */
	public OptionalContent(Layer layer, OptionalContent parent) {
		this.layer = layer;
		this.parent = parent;
	}

	/**
	 * @return true if the content is shown.
	 */
	public boolean isVisible() {
		if (layer != null && !layer.isVisible()) {
			return false;
		}

		return parent == null || parent.isVisible();
	}
}
