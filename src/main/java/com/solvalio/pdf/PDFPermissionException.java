package com.solvalio.pdf;

/**
 * Thrown when the permissions of a document do not allow the requested operation, or when a
 * protected document is opened without a valid password.
 */
public class PDFPermissionException extends PDFException {
	private static final long serialVersionUID = 1L;

	public PDFPermissionException(String message) {
		super(message);
	}

	public PDFPermissionException(String message, Throwable cause) {
		super(message, cause);
	}
}
