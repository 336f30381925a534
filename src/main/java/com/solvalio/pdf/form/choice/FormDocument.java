package com.solvalio.pdf.form.choice;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFPermissions;

/**
 * The document as its form fields see it: the form they belong to and the permissions that decide
 * whether they may be filled.
 */
public class FormDocument {
	private final PdfDocument document;
	private final AcroForm acroForm;
	private final PermissionSource permissionSource = new PermissionSource();

	/**
	 * @param document
	 *            the document, or null for fields not in a document
	 * @param acroForm
	 *            the form of the document, or null
	 */
	public FormDocument(PdfDocument document, AcroForm acroForm) {
		this.document = document;
		this.acroForm = acroForm;
	}

	/**
	 * @return the document, or null
	 */
	public PdfDocument getDocument() {
		return document;
	}

	/**
	 * @return the form of the document, or null
	 */
	public AcroForm getAcroForm() {
		return acroForm;
	}

	/**
	 * @return what gives the permissions of the document; never null
	 */
	public PermissionSource getSecurityHandler() {
		return permissionSource;
	}

	/**
	 * Gives the permissions of the document to its fields.
	 */
	public class PermissionSource {
		/**
		 * @return the permissions of the document, or null when the fields are not in a document
		 */
		public PDFPermissions getPermissions() {
			return document != null ? document.getPermissions() : null;
		}
	}
}
