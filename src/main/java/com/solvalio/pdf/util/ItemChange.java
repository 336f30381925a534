package com.solvalio.pdf.util;

/**
 * Describes how a document item shown in a side panel changed.
 */
public class ItemChange {
}
