package com.solvalio.pdf.ui;

/**
 * An annotation that the viewer shows with a caret component.
 */
public interface CaretProvider {
}
