package com.solvalio.viewer.document;

import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.util.Platform;
import com.solvalio.viewer.PdfViewer;

import java.io.File;

/**
 * Opens an embedded file with the application the desktop associates with its type.
 */
public class EmbeddedFileLauncher {
	/**
	 * Saves the embedded file to a temporary file and opens it.
	 * 
	 * @param file
	 *            the embedded file.
	 * @param viewer
	 *            the viewer, which reports errors.
	 */
	public static void open(IEmbeddedFile file, PdfViewer viewer) {
		try {
			File tmp = saveToTemp(file);
			Platform.open(tmp, viewer);
		} catch (Throwable t) {
			viewer.showErrorWithCause("Error opening file", t); //$NON-NLS-1$
		}
	}

	/**
	 * Saves the embedded file to a new temporary file, deleted when the program ends, that keeps the file's name
	 * extension.
	 * 
	 * @return the temporary file
	 */
	public static File saveToTemp(IEmbeddedFile file) throws Exception {
		String name = file.getFileName() != null ? new File(file.getFileName()).getName() : "attachment"; //$NON-NLS-1$
		int dot = name.lastIndexOf('.');
		String prefix = dot > 0 ? name.substring(0, dot) : name;
		String suffix = dot > 0 ? name.substring(dot) : ".tmp"; //$NON-NLS-1$
		while (prefix.length() < 3) {
			prefix += "_"; //$NON-NLS-1$
		}
		File tmp = File.createTempFile(prefix, suffix);
		tmp.deleteOnExit();
		file.saveFile(tmp);
		return tmp;
	}
}
