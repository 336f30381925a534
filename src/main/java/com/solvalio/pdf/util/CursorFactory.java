package com.solvalio.pdf.util;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Creates cursors from images on the class path.
 */
public class CursorFactory {

	/**
	 * Creates a cursor from an image resource. The default cursor is returned when the resource is missing or the
	 * platform has no custom cursors.
	 * 
	 * @param resource
	 *            absolute resource name of the image, e.g. /images/hand.gif
	 * @param hotSpot
	 *            the hot spot of the cursor in the image
	 */
	public static Cursor createCursor(String resource, Point hotSpot) {
		URL url = CursorFactory.class.getResource(resource);
		if (url == null) {
			return Cursor.getDefaultCursor();
		}
		try {
			Image image = new ImageIcon(url).getImage();
			return Toolkit.getDefaultToolkit().createCustomCursor(image, hotSpot, resource);
		} catch (Exception e) {
			// Headless or no custom cursor support
			return Cursor.getDefaultCursor();
		}
	}
}
