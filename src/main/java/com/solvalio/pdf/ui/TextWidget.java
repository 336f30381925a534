package com.solvalio.pdf.ui;

/**
 * A widget holding text that the viewer edits with a text field editor.
 */
public interface TextWidget {
}
