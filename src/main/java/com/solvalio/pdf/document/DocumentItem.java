package com.solvalio.pdf.document;

/**
 * An item of a document shown in the side panels of the viewer (a bookmark, an annotation, an
 * attachment...), refreshed when it changes.
 */
public interface DocumentItem {
}
