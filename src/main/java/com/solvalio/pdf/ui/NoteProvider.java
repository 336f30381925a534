package com.solvalio.pdf.ui;

/**
 * An annotation that the viewer shows with a note component.
 */
public interface NoteProvider {
}
