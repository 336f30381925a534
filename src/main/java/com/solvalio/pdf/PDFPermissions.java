package com.solvalio.pdf;

/**
 * The access permissions of a document, read from the P entry of its encryption dictionary
 * (revision 3 and later bit layout). A document without security gets all permissions.
 */
public class PDFPermissions {
	/** Bit 3: print the document. */
	protected static final int PRINT = 1 << 2;
	/** Bit 4: change the document other than by the operations below. */
	protected static final int MODIFY = 1 << 3;
	/** Bit 5: copy or extract text and graphics. */
	protected static final int EXTRACT = 1 << 4;
	/** Bit 6: add or modify annotations, fill in form fields. */
	protected static final int ANNOTATE = 1 << 5;
	/** Bit 9: fill in existing form fields. */
	protected static final int FILL_FORMS = 1 << 8;
	/** Bit 11: assemble the document (insert, rotate, delete pages, bookmarks). */
	protected static final int ASSEMBLE = 1 << 10;

	private int permFlag;
	private boolean ownerPasswordEntered;

	/**
	 * Creates permissions that allow everything.
	 */
	public PDFPermissions() {
		this(0xfffffffc, false);
	}

	/**
	 * @param permFlag
	 *            the P entry of the encryption dictionary
	 * @param ownerPasswordEntered
	 *            true when the document was opened with the owner password
	 */
	public PDFPermissions(int permFlag, boolean ownerPasswordEntered) {
		this.permFlag = permFlag;
		this.ownerPasswordEntered = ownerPasswordEntered;
	}

	/**
	 * @return the permission bits as stored in the P entry
	 */
	public int getPermFlag() {
		return permFlag;
	}

	/**
	 * @return true when the document was opened with the owner password
	 */
	public boolean ownerPasswordEntered() {
		return ownerPasswordEntered;
	}

	protected boolean isSet(int bit) {
		return (permFlag & bit) != 0;
	}

	public boolean isPrintAllowed() {
		return isSet(PRINT);
	}

	public boolean isChangeDocumentAllowed() {
		return isSet(MODIFY);
	}

	public boolean isExtractTextGraphicsAllowed() {
		return isSet(EXTRACT);
	}

	public boolean isModifyAnnotsAllowed() {
		return isSet(ANNOTATE);
	}

	public boolean isFillFormFieldsAllowed() {
		return isSet(FILL_FORMS);
	}

	public boolean isAssembleDocumentAllowed() {
		return isSet(ASSEMBLE);
	}
}
