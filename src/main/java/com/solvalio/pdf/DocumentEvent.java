package com.solvalio.pdf;

import com.solvalio.page.PdfDocument;

/**
 * Describes a change made to a document. The event type is a number chosen by the code that
 * makes the change (for example 3 when a page was added and 4 when one was removed); the page
 * index is -1 when the change is not tied to a page.
 */
public class DocumentEvent {
	/**
	 * The document that changed; may be null when the sender does not know it.
	 */
	private PdfDocument document;

	private int eventType;

	private int pageIndex;

	/**
	 * The object the change is about (an annotation, an embedded file, a map of annotations...),
	 * or null.
	 */
	private Object object;

	/**
	 * Creates an event without an object.
	 * 
	 * @param document
	 *            the document that changed.
	 * @param eventType
	 *            the kind of change.
	 * @param pageIndex
	 *            the 0-based index of the page concerned, or -1.
	 */
	public DocumentEvent(PdfDocument document, int eventType, int pageIndex) {
		this(document, eventType, pageIndex, null);
	}

	/**
	 * Creates an event about an object.
	 * 
	 * @param document
	 *            the document that changed.
	 * @param eventType
	 *            the kind of change.
	 * @param pageIndex
	 *            the 0-based index of the page concerned, or -1.
	 * @param object
	 *            the object the change is about.
	 */
	public DocumentEvent(PdfDocument document, int eventType, int pageIndex, Object object) {
		this.document = document;
		this.eventType = eventType;
		this.pageIndex = pageIndex;
		this.object = object;
	}

	/**
	 * @return the kind of change.
	 */
	public int getEventType() {
		return eventType;
	}

	/**
	 * @return the 0-based index of the page concerned, or -1.
	 */
	public int getPageIndex() {
		return pageIndex;
	}

	/**
	 * @return the object the change is about, or null.
	 */
	public Object getObject() {
		return object;
	}
}
