package com.solvalio.pdf.resources.document;

import com.solvalio.pdf.font.loader.OptionalContentReader;

/**
 * The layers of a document: those read from its optional content properties and those added to
 * it since.
 */
public class OptionalContentManager extends OptionalContentReader {
}
