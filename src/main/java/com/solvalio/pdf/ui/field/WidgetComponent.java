package com.solvalio.pdf.ui.field;

import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.model.Page;

import javax.swing.JPanel;

/**
 * Base of the Swing components that show an annotation on a page of the viewer. The component knows its page and the
 * listener to tell when the annotation changes through it.
 */
public class WidgetComponent extends JPanel {
	/**
	 * The page the component is on, or null while it is not attached to a page.
	 */
	protected Page page;

	/**
	 * The listener told about changes made through the component.
	 */
	protected IDocumentListener documentListener;

	public WidgetComponent() {
		setOpaque(false);
		setLayout(null);
	}

	/**
	 * Returns the page the component is on, or null.
	 */
	public Page getPage() {
		return page;
	}

	/**
	 * Returns the listener told about changes made through the component.
	 */
	public IDocumentListener getDocumentListener() {
		return documentListener;
	}

	/**
	 * Lays out and repaints the content after the annotation changed.
	 */
	public void refreshContent() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
