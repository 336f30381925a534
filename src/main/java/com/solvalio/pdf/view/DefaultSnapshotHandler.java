package com.solvalio.pdf.view;

import com.solvalio.license.LicenseValidator;
import com.solvalio.viewer.SnapshotHandler;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Snapshot handler the viewer uses unless another one is set: the image is copied to the system clipboard.
 */
public class DefaultSnapshotHandler implements SnapshotHandler {

	@Override
	public void snapshotTaken(BufferedImage image) {
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageTransfer(image), null);
		} catch (RuntimeException e) {
			// no clipboard (headless or denied)
			LicenseValidator.logDebugException(e);
		}
	}

	/**
	 * An image on the clipboard.
	 */
	private static class ImageTransfer implements Transferable {
		private final Image image;

		ImageTransfer(Image image) {
			this.image = image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}
	}
}
