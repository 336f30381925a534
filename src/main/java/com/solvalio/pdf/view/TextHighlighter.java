package com.solvalio.pdf.view;

import javax.swing.text.DefaultHighlighter;

/**
 * Highlighter of the field editors; its painters are those of {@link DefaultHighlighter}, including the static
 * DefaultPainter used for the selection.
 */
public class TextHighlighter extends DefaultHighlighter {
}
