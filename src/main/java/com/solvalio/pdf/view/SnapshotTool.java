package com.solvalio.pdf.view;

import com.solvalio.license.LicenseValidator;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.SnapshotHandler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Snapshot: the rectangle dragged on the pages is rendered to an image that is handed to the snapshot handler. The
 * pages are rendered at the zoom and rotation of the viewer; the space between them stays grey.
 */
public class SnapshotTool extends ViewerTool {
	private final SnapshotHandler handler;

	public SnapshotTool(SnapshotHandler handler) {
		this.handler = handler;
	}

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		activate(viewer, glassPane, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	@Override
	protected void rectangleDragged(Rectangle rect, boolean done) {
		if (done && rect.width > 2 && rect.height > 2) {
			BufferedImage img = takeSnapshot(rect);
			if (handler != null) {
				handler.snapshotTaken(img);
			}
		}
	}

	/**
	 * Renders the pages under a rectangle of the viewer's content pane.
	 */
	public BufferedImage takeSnapshot(Rectangle rect) {
		BufferedImage img = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.gray);
		g.fillRect(0, 0, rect.width, rect.height);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		List pages = pagesIn(rect);
		for (int i = 0; i < pages.size(); i++) {
			PageView view = (PageView) pages.get(i);
			Graphics2D pg = (Graphics2D) g.create();
			try {
				// the page area inside the view's border
				pg.translate(view.getX() + 1 - rect.x, view.getY() + 1 - rect.y);
				pg.clipRect(0, 0, view.getWidth() - 2, view.getHeight() - 2);
				pg.setColor(Color.white);
				pg.fillRect(0, 0, view.getWidth() - 2, view.getHeight() - 2);
				pg.scale(view.getScale(), view.getScale());
				pg.transform(view.getPageTransform());
				view.getPage().paintPage(pg);
			} catch (RuntimeException e) {
				LicenseValidator.logDebugException(e);
			} finally {
				pg.dispose();
			}
		}
		g.dispose();
		return img;
	}
}
