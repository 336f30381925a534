package com.solvalio.pdf.ui;

/**
 * A widget that the viewer shows with a choice (list or combo box) component.
 */
public interface ChoiceProvider {
}
