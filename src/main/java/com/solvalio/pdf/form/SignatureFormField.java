package com.solvalio.pdf.form;

/**
 * A signature field as the form field family names it.
 */
public interface SignatureFormField extends SignatureField {
}
