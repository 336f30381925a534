package com.solvalio.viewer.actions;

import java.util.Vector;

/**
 * Reset the fields of the form to their default values.
 */
public class ResetFormAction extends PdfAction {
	/**
	 * Flag: reset all fields except those listed.
	 */
	public static final int EXCLUDE_FLAG = 1;

	private final Vector fields;
	private final int flags;

	/**
	 * @param fields
	 *            the fields or field names listed, or null for all fields
	 * @param flags
	 *            the flags; EXCLUDE_FLAG resets the fields not listed
	 */
	public ResetFormAction(Vector fields, int flags) {
		this.fields = fields;
		this.flags = flags;
	}

	public String getType() {
		return "ResetForm"; //$NON-NLS-1$
	}

	/**
	 * @return the fields or field names listed, or null for all fields
	 */
	public Vector getFields() {
		return fields;
	}

	public int getFlags() {
		return flags;
	}
}
