package com.solvalio.pdf.crypt;

import com.solvalio.pdf.PDFPermissions;

/**
 * Permissions of a revision 2 security handler, which knows only bits 3 to 6: filling in form
 * fields follows the annotation bit and assembling follows the modify bit.
 */
public class LegacyPermissions extends PDFPermissions {

	public LegacyPermissions(int permFlag, boolean ownerPasswordEntered) {
		super(permFlag, ownerPasswordEntered);
	}

	public boolean isFillFormFieldsAllowed() {
		return isSet(ANNOTATE);
	}

	public boolean isAssembleDocumentAllowed() {
		return isSet(MODIFY);
	}
}
