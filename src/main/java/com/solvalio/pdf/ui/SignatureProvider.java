package com.solvalio.pdf.ui;

/**
 * A widget that the viewer shows with a signature component.
 */
public interface SignatureProvider {
}
