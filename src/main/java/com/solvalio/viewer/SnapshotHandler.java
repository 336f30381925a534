package com.solvalio.viewer;

import java.awt.image.BufferedImage;

/**
 * Receives the images taken with the snapshot tool of the viewer.
 */
public interface SnapshotHandler {
	/**
	 * A snapshot was taken.
	 * 
	 * @param image
	 *            the part of the pages chosen, rendered at the zoom of the viewer
	 */
	public void snapshotTaken(BufferedImage image);
}
