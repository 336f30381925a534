package com.solvalio.pdf.util;

import java.awt.Component;
import java.io.File;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Shows open and save file choosers that remember the last directory used in each context.
 */
public class FileChooserUtil {
	/** Context of the dialogs opening documents */
	public static final String OPEN_CONTEXT = "open"; //$NON-NLS-1$
	/** Context of the dialogs saving files */
	public static final String SAVE_CONTEXT = "save"; //$NON-NLS-1$

	private static final Hashtable lastDirectories = new Hashtable();

	/**
	 * Shows an open dialog.
	 * 
	 * @param parent
	 *            the parent of the dialog
	 * @param fileName
	 *            the file selected at first, or null
	 * @param rememberDirectory
	 *            true to start in, and remember, the last directory of the context
	 * @param context
	 *            the context of the dialog, e.g. OPEN_CONTEXT
	 * @param filters
	 *            the file filters offered, or null
	 * @param selectedFilter
	 *            the filter selected at first, or null
	 * @param extension
	 *            the extension of the files looked for, used as filter when no filters are given
	 * @return the chosen file, or null if the dialog was cancelled
	 */
	public static File showOpenDialog(Component parent, String fileName, boolean rememberDirectory, Object context,
			FileFilter[] filters, FileFilter selectedFilter, String extension) {
		JFileChooser chooser = createChooser(fileName, rememberDirectory, context, filters, selectedFilter);
		if ((filters == null || filters.length == 0) && extension != null) {
			chooser.setFileFilter(new ExtensionFileFilter(extension, extension.toUpperCase() + " Files")); //$NON-NLS-1$
		}
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chosen(chooser, rememberDirectory, context);
	}

	/**
	 * Shows a save dialog.
	 * 
	 * @param parent
	 *            the parent of the dialog
	 * @param fileName
	 *            the file name proposed, or null
	 * @param rememberDirectory
	 *            true to start in, and remember, the last directory of the context
	 * @param context
	 *            the context of the dialog, e.g. SAVE_CONTEXT
	 * @param filters
	 *            the file filters offered, or null
	 * @param selectedFilter
	 *            the filter selected at first, or null
	 * @return the chosen file, or null if the dialog was cancelled
	 */
	public static File showSaveDialog(Component parent, String fileName, boolean rememberDirectory, Object context,
			FileFilter[] filters, FileFilter selectedFilter) {
		JFileChooser chooser = createChooser(fileName, rememberDirectory, context, filters, selectedFilter);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return chosen(chooser, rememberDirectory, context);
	}

	private static JFileChooser createChooser(String fileName, boolean rememberDirectory, Object context,
			FileFilter[] filters, FileFilter selectedFilter) {
		JFileChooser chooser = new JFileChooser();
		if (rememberDirectory && context != null && lastDirectories.get(context) != null) {
			chooser.setCurrentDirectory((File) lastDirectories.get(context));
		}
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				chooser.addChoosableFileFilter(filters[i]);
			}
		}
		if (selectedFilter != null) {
			chooser.setFileFilter(selectedFilter);
		}
		if (fileName != null) {
			chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), new File(fileName).getName()));
		}
		return chooser;
	}

	private static File chosen(JFileChooser chooser, boolean rememberDirectory, Object context) {
		File f = chooser.getSelectedFile();
		if (f != null && rememberDirectory && context != null && f.getParentFile() != null) {
			lastDirectories.put(context, f.getParentFile());
		}
		return f;
	}
}
