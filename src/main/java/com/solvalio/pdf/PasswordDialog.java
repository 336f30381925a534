package com.solvalio.pdf;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Asks the user for the password of a protected document.
 */
public class PasswordDialog {

	/**
	 * Shows a modal dialog asking for the password.
	 * 
	 * @param message
	 *            the message shown above the password field, or null for the default one
	 * @param owner
	 *            the owner of the dialog, or null
	 * @return the password entered, as the only element of the array, or null if the dialog was cancelled
	 */
	public static String[] showAndGetPassword(String message, Frame owner) {
		JPasswordField field = new JPasswordField(20);
		Object[] content = { message != null ? message : "This document is protected. Enter the password:", field }; //$NON-NLS-1$
		int choice = JOptionPane.showConfirmDialog(owner, content, "Password", JOptionPane.OK_CANCEL_OPTION, //$NON-NLS-1$
				JOptionPane.QUESTION_MESSAGE);
		if (choice != JOptionPane.OK_OPTION) {
			return null;
		}
		return new String[] { new String(field.getPassword()) };
	}
}
