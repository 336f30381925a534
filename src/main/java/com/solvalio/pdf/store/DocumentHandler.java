package com.solvalio.pdf.store;

/**
 * Handler that a document's store is given through {@link ObjectStore#setDocumentHandler}; the
 * store keeps it for the code that loads and writes the document.
 */
public interface DocumentHandler {
}
