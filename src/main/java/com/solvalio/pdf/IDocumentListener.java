package com.solvalio.pdf;

/**
 * Receives the changes made to a document.
 */
public interface IDocumentListener {
	/**
	 * Called on the thread that made the change, after the change is done.
	 * 
	 * @param event
	 *            the change.
	 */
	public void documentChanged(DocumentEvent event);
}
