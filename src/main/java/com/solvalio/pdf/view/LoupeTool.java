package com.solvalio.pdf.view;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.page.AbstractPage;
import com.solvalio.viewer.tiles.TileManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Loupe: a lens that follows the mouse and shows the page under it enlarged, three times the zoom of the viewer (less
 * for very large pages). The page is rendered once for the lens while the zoom and rotation stay the same.
 */
public class LoupeTool extends ViewerTool {
	private static final int LENS_WIDTH = 240;
	private static final int LENS_HEIGHT = 160;
	private static final double MAGNIFICATION = 3;
	private static final int MAX_IMAGE_SIDE = 2500;

	private final TileManager tileManager;
	private boolean annotationsVisible = false;
	private Point mouse;

	private PageView cachedView;
	private double cachedScale;
	private double cachedRotation;
	private BufferedImage cachedImage;
	private double cachedMagnification;

	/**
	 * @param tileManager
	 *            the tile manager of the viewer
	 */
	public LoupeTool(TileManager tileManager) {
		this.tileManager = tileManager;
	}

	/**
	 * Sets whether the annotations are shown in the lens.
	 */
	public void setAnnotationsVisible(boolean visible) {
		if (annotationsVisible != visible) {
			annotationsVisible = visible;
			cachedImage = null;
		}
	}

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		activate(viewer, glassPane, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	@Override
	public void cancel() {
		super.cancel();
		mouse = null;
		cachedImage = null;
		cachedView = null;
	}

	@Override
	protected void mouseMovedTo(Point p) {
		mouse = p;
		if (glassPane != null) {
			glassPane.repaint();
		}
	}

	@Override
	public void paint(Graphics2D g) {
		if (mouse == null || viewer == null) {
			return;
		}
		Point cp = toContent(mouse);
		List pages = pagesIn(new Rectangle(cp.x, cp.y, 1, 1));
		if (pages.isEmpty()) {
			return;
		}
		PageView view = (PageView) pages.get(0);
		BufferedImage img = pageImage(view);
		if (img == null) {
			return;
		}
		double mag = cachedMagnification;
		int lensX = mouse.x - LENS_WIDTH / 2;
		int lensY = mouse.y - LENS_HEIGHT / 2;
		int srcX = (int) ((cp.x - view.getX() - 1) * mag);
		int srcY = (int) ((cp.y - view.getY() - 1) * mag);
		Graphics2D lens = (Graphics2D) g.create();
		try {
			lens.clipRect(lensX, lensY, LENS_WIDTH, LENS_HEIGHT);
			lens.setColor(Color.gray);
			lens.fillRect(lensX, lensY, LENS_WIDTH, LENS_HEIGHT);
			lens.drawImage(img, mouse.x - srcX, mouse.y - srcY, null);
		} finally {
			lens.dispose();
		}
		g.setColor(Color.darkGray);
		g.setStroke(new BasicStroke(2));
		g.drawRect(lensX, lensY, LENS_WIDTH, LENS_HEIGHT);
	}

	/**
	 * Returns the image of the page of a view at the lens magnification, rendering it when the view, its zoom or its
	 * rotation changed.
	 */
	private BufferedImage pageImage(PageView view) {
		if (cachedImage != null && cachedView == view && cachedScale == view.getScale()
				&& cachedRotation == view.getRotationAngle()) {
			return cachedImage;
		}
		int w = Math.max(1, view.getWidth() - 2);
		int h = Math.max(1, view.getHeight() - 2);
		double mag = Math.min(MAGNIFICATION, (double) MAX_IMAGE_SIDE / Math.max(w, h));
		BufferedImage img = new BufferedImage((int) Math.ceil(w * mag), (int) Math.ceil(h * mag),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.scale(view.getScale() * mag, view.getScale() * mag);
			g.transform(view.getPageTransform());
			PageModel page = view.getPage();
			if (annotationsVisible && page instanceof AbstractPage) {
				((AbstractPage) page).paintPageContent(g, true);
			} else {
				page.paintPage(g);
			}
		} catch (RuntimeException e) {
			LicenseValidator.logDebugException(e);
		} finally {
			g.dispose();
		}
		cachedView = view;
		cachedScale = view.getScale();
		cachedRotation = view.getRotationAngle();
		cachedMagnification = mag;
		cachedImage = img;
		return img;
	}
}
