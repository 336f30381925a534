package com.solvalio.pdf.view;

import com.solvalio.license.LicenseValidator;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.tiles.TileManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Pan and zoom window: shows the current page in small with the visible part of the view marked on it. While it is
 * open and tracking, it follows the current page and the scroll position of the viewer. Pressing or dragging the
 * mouse on the small page scrolls the viewer to that place.
 */
public class PanZoomTool {
	private static final int SIZE = 200;

	private final PdfViewer viewer;
	private final TileManager tileManager;
	private Window window;
	private PageView currentPage;
	private boolean tracking = true;

	private BufferedImage image;
	private PageView imageView;
	private double imageRotation;
	private double imageScale;

	public PanZoomTool(PdfViewer viewer, TileManager tileManager) {
		this.viewer = viewer;
		this.tileManager = tileManager;
	}

	/**
	 * Opens the window on the given page.
	 */
	public void open(PageView page) {
		currentPage = page;
		if (window == null) {
			Window owner = SwingUtilities.getWindowAncestor(viewer);
			JDialog dialog = new JDialog(owner, "Pan & Zoom"); //$NON-NLS-1$
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setContentPane(new PagePanel());
			dialog.pack();
			dialog.setLocationRelativeTo(viewer);
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					if (window == e.getWindow()) {
						window = null;
						viewer.getToolbar().getPanZoomButton().setSelected(false);
					}
				}
			});
			window = dialog;
			window.setVisible(true);
		}
		window.repaint();
	}

	/**
	 * Closes the window.
	 */
	public void close() {
		if (window != null) {
			Window w = window;
			window = null;
			w.dispose();
		}
		image = null;
		imageView = null;
	}

	public boolean isOpen() {
		return window != null;
	}

	/**
	 * Sets the page the window follows.
	 */
	public void setCurrentPage(PageView page) {
		currentPage = page;
		if (window != null && tracking) {
			window.repaint();
		}
	}

	/**
	 * Repaints the window if it shows the given page.
	 */
	public void refreshPage(PageView page) {
		if (window != null && page == currentPage) {
			image = null;
			window.repaint();
		}
	}

	/**
	 * Turns following the viewer on or off, e.g. while the viewer zooms or rotates.
	 */
	public void setTracking(boolean tracking) {
		this.tracking = tracking;
	}

	/**
	 * Returns the part of the current page shown by the viewer, in pixels of the small page, or null.
	 */
	public Rectangle getVisibleArea() {
		if (currentPage == null || image == null) {
			return null;
		}
		Rectangle view = viewer.getScroll().getViewport().getViewRect();
		Rectangle page = currentPage.getBounds();
		Rectangle vis = view.intersection(page);
		if (vis.isEmpty()) {
			return null;
		}
		double f = thumbFactor();
		return new Rectangle((int) ((vis.x - page.x) * f), (int) ((vis.y - page.y) * f), (int) (vis.width * f),
				(int) (vis.height * f));
	}

	/**
	 * The ratio between the small page and the page view.
	 */
	private double thumbFactor() {
		return image.getWidth() / (double) Math.max(1, currentPage.getWidth());
	}

	/**
	 * Scrolls the viewer so that the given point of the small page is in the middle of the view.
	 */
	public void scrollTo(Point p) {
		if (currentPage == null || image == null) {
			return;
		}
		double f = thumbFactor();
		JViewport vp = viewer.getScroll().getViewport();
		Dimension extent = vp.getExtentSize();
		Dimension size = vp.getViewSize();
		int x = currentPage.getX() + (int) (p.x / f) - extent.width / 2;
		int y = currentPage.getY() + (int) (p.y / f) - extent.height / 2;
		x = Math.max(0, Math.min(x, size.width - extent.width));
		y = Math.max(0, Math.min(y, size.height - extent.height));
		vp.setViewPosition(new Point(x, y));
	}

	private BufferedImage pageImage() {
		PageView v = currentPage;
		if (image != null && imageView == v && imageRotation == v.getRotationAngle() && imageScale == v.getScale()) {
			return image;
		}
		double f = Math.min(SIZE / (double) Math.max(1, v.getWidth()), SIZE / (double) Math.max(1, v.getHeight()));
		int w = Math.max(1, (int) (v.getWidth() * f));
		int h = Math.max(1, (int) (v.getHeight() * f));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.scale(f, f);
			g.translate(1, 1);
			g.scale(v.getScale(), v.getScale());
			g.transform(v.getPageTransform());
			v.getPage().paintPage(g);
		} catch (RuntimeException e) {
			LicenseValidator.logDebugException(e);
		} finally {
			g.dispose();
		}
		image = img;
		imageView = v;
		imageRotation = v.getRotationAngle();
		imageScale = v.getScale();
		return img;
	}

	/**
	 * The small page with the visible area marked.
	 */
	private class PagePanel extends JPanel {
		PagePanel() {
			setPreferredSize(new Dimension(SIZE + 20, SIZE + 20));
			setBackground(Color.gray);
			MouseAdapter m = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					scrollTo(toImage(e.getPoint()));
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					scrollTo(toImage(e.getPoint()));
				}
			};
			addMouseListener(m);
			addMouseMotionListener(m);
		}

		private Point origin() {
			return new Point((getWidth() - image.getWidth()) / 2, (getHeight() - image.getHeight()) / 2);
		}

		private Point toImage(Point p) {
			if (image == null) {
				return p;
			}
			Point o = origin();
			return new Point(p.x - o.x, p.y - o.y);
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (currentPage == null) {
				return;
			}
			BufferedImage img = pageImage();
			Point o = origin();
			g.drawImage(img, o.x, o.y, null);
			Rectangle vis = getVisibleArea();
			if (vis != null) {
				Graphics2D g2 = (Graphics2D) g;
				g2.setColor(Color.red);
				g2.setStroke(new BasicStroke(2));
				g2.drawRect(o.x + vis.x, o.y + vis.y, vis.width, vis.height);
			}
		}
	}
}
