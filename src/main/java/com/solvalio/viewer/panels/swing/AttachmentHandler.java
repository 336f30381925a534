package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.IEmbeddedFile;

import java.io.File;

/**
 * Carries out what the user asks for in the attachments pane.
 */
public interface AttachmentHandler {
	/**
	 * Opens an attached file.
	 */
	public void openFile(IEmbeddedFile file);

	/**
	 * Saves an attached file; returns true if it was saved.
	 */
	public boolean saveFile(IEmbeddedFile file);

	/**
	 * Deletes an attached file; returns true if it was deleted.
	 */
	public boolean deleteFile(IEmbeddedFile file);

	/**
	 * Returns true if files can be attached.
	 */
	public boolean canAddFiles();

	/**
	 * Attaches a file; returns true if it was attached.
	 */
	public boolean addFile(File file);
}
