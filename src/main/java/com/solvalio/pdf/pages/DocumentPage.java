package com.solvalio.pdf.pages;

/**
 * A page as the document keeps it in its page list.
 */
public interface DocumentPage {
}
