package com.solvalio.pdf;

/**
 * Checked exception thrown when a PDF document cannot be read, changed or written.
 */
public class PDFException extends Exception {
	private static final long serialVersionUID = 1L;

	public PDFException() {
		super();
	}

	public PDFException(String message) {
		super(message);
	}

	public PDFException(String message, Throwable cause) {
		super(message, cause);
	}

	public PDFException(Throwable cause) {
		super(cause);
	}
}
