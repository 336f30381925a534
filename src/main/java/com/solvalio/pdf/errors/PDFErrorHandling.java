package com.solvalio.pdf.errors;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;

import java.util.Vector;

/**
 * Collects the errors met while a page is rendered, so that rendering can go on and the caller
 * can check afterwards. Errors are kept per thread.
 */
public class PDFErrorHandling {
	private static final ThreadLocal<Vector> errors = new ThreadLocal<Vector>() {
		protected Vector initialValue() {
			return new Vector();
		}
	};

	private PDFErrorHandling() {
	}

	/**
	 * Records an error of the current thread.
	 * 
	 * @param t
	 *            the error
	 * @param message
	 *            what was being done
	 */
	public static void addError(Throwable t, String message) {
		LicenseValidator.debugLog(message);
		LicenseValidator.logDebugException(t);
		errors.get().add(new PDFException(message, t));
	}

	/**
	 * Forgets the errors of the current thread.
	 */
	public static void clearErrors() {
		errors.get().clear();
	}

	/**
	 * @return the errors recorded by the current thread since they were last cleared, as
	 *         PDFExceptions whose cause is the original error
	 */
	public static Vector getErrors() {
		return errors.get();
	}

	/**
	 * Throws when the current thread recorded an error.
	 * 
	 * @param message
	 *            message of the exception thrown
	 * @throws PDFException
	 *             with the first error as its cause
	 */
	public static void checkForErrors_UsePDFException(String message) throws PDFException {
		Vector v = errors.get();
		if (!v.isEmpty()) {
			Throwable first = (Throwable) v.get(0);
			throw new PDFException(message, first.getCause() != null ? first.getCause() : first);
		}
	}

	/**
	 * @return true: a font that cannot be loaded is replaced by a standard font instead of
	 *         failing the page
	 */
	public static boolean isUseSubstituteFont() {
		return true;
	}
}
