package com.solvalio.pdf.ui.bookmarks;

import com.solvalio.concurrent.executor.WorkerFactory;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.RotatedBounds;
import com.solvalio.viewer.ui.Thumbnail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.lang.ref.SoftReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Lazily rendered, soft-cached page thumbnail. Rendering runs on a shared background pool and only
 * while the thumbnail is in the viewport.
 */
public class PageThumbnail implements Thumbnail {
	private static final ThreadPoolExecutor renderExecutor;
	static {
		Runtime.getRuntime().availableProcessors();
		int nbThreads = 1;
		// A single worker shared by all thumbnails renders pages one at a time. Allowing core
		// timeout lets the thread exit after 5 idle seconds.
		renderExecutor = new ThreadPoolExecutor(nbThreads, nbThreads, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new WorkerFactory(),
				new ThreadPoolExecutor.DiscardPolicy());
		renderExecutor.allowCoreThreadTimeOut(true);
	}

	private int width;
	private int height;

	private Dimension size;
	private boolean dirty = true;
	private SoftReference cachedImage = new SoftReference(null);
	private boolean rendering = false;
	private com.solvalio.page.PdfPage page;
	private boolean highlighted;

	private PageList pageList;

	private boolean disposed = false;

	private JViewport viewport;

	public PageThumbnail(com.solvalio.page.PdfPage thePage, int maxWidth, int maxHeight, PageList thePageList, JViewport theViewport) {
		page = thePage;
		pageList = thePageList;
		viewport = theViewport;

		computeSize(page, maxWidth, maxHeight);

		// Adds 20 pixels for borders and 39 for border and label to the image size.
		size = new Dimension(width + 20 /*borders*/, height + 39 /*border + label height*/);
	}

	/**
	 * Return the size of the thumbnail including the label
	 * 
	 * @return the size of the thumbnail including the label
	 */
	public Dimension getSize() {
		return size;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void resize(int maxWidth, int maxHeight) {
		computeSize(page, maxWidth, maxHeight);
		size = new Dimension(width + 20 /*borders*/, height + 39 /*border + label height*/);
		markDirty();
		cachedImage = new SoftReference(null);
	}

	/**
	 * Return the thumbnail image: If already cached, return it immediately. If not cached, start an asynchronous render
	 * of the content and return null.
	 */
	synchronized public Image getImage() {
		Image image = (Image) cachedImage.get();
		if ((dirty || image == null) && !rendering) {
			rendering = true;
			renderExecutor.execute(new Runnable() {

				public void run() {
					renderImage();
				}
			});
		}
		return image;
	}

	/**
	 * Mark this thumbnail as dirty (even if cached, new request will render from scratch)
	 */
	synchronized public void markDirty() {
		dirty = true;
	}

	/**
	 * Cache the given image representing the thumbnail. This updated cache also clears out the dirty flag and rendering
	 * flag
	 */
	synchronized private void cacheImage(Image theImage) {
		// Called from the worker thread; setting both flags under the lock lets the next getImage
		// see the finished state.
		cachedImage = new SoftReference(theImage);
		rendering = false;
		dirty = false;
	}

	/**
	 * Render the image for this thumbnail.
	 */
	public void renderImage() {

		// Disposed or scrolled-out thumbnails skip rendering. Resetting the flag lets a later
		// getImage queue a new render.
		if (!disposed && isVisibleInViewport()) {
			cacheImage(page.renderThumbnail(width, height, true));

			// Repaint the list so the thumbnail can be displayed
			try {
				// Blocks the worker until the list has repainted on the event thread. Any failure
				// while waiting is ignored.
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						pageList.revalidate();
						pageList.repaint();
					}
				});
			} catch (Throwable t) {
			}
		} else {
			synchronized (this) {
				rendering = false;
			}
		}
	}

	/**
	 * Return true if the thumbnail is visible in the viewport.
	 */
	private boolean isVisibleInViewport() {
		// Uses the page index as the list index, so list entries must be in page order.
		Point idxLoc = pageList.indexToLocation(page.getPageIndex());
		if (idxLoc != null) {
			Rectangle thumbRect = new Rectangle(idxLoc.x, idxLoc.y, width, height);
			return viewport.getViewRect().intersects(thumbRect);
		}
		return false;
	}

	/**
	 * Compute the size of the resulting thumbnail
	 */
	private void computeSize(com.solvalio.page.PdfPage thePage, int maxWidth, int maxHeight) {
		if (thePage != null) {
			// Transformation to be displayed
			RotatedBounds af = PdfUtils.rotate(Math.toRadians(thePage.getRotation()), thePage.getWidth(),
					thePage.getHeight());
			double rawWidth = Math.abs(af.extent.getX());
			double rawHeight = Math.abs(af.extent.getY());
			width = (int) Math.min(maxWidth, maxHeight * rawWidth / rawHeight);
			height = (int) Math.min(maxHeight, (width * rawHeight) / rawWidth);
		} else {
			width = maxWidth;
			height = maxHeight;
		}
	}

	/**
	 * Paint the thumbnail at the given location. If not yet available, render the content.
	 * 
	 * @param bgCol
	 *            Background color for page (used until actual content is rendered).
	 */
	public void paintHighlighted(Graphics g, int x, int y, Color bgCol, boolean selected) {
		paint(g, x, y, bgCol);
		if (selected) {
			// XOR with white over a black fill inverts every pixel of the thumbnail to show
			// selection.
			Rectangle2D rect = new Rectangle2D.Double(x, y, width, height);
			g.setXORMode(Color.WHITE);
			g.setColor(Color.BLACK);
			((Graphics2D) g).fill(rect);
		}
	}

	/**
	 * Paint the thumbnail at the given location. If not yet available, render the content.
	 * 
	 * @param bgCol
	 *            Background color for page (used until actual content is rendered).
	 */
	public void paint(Graphics g, int x, int y, Color bgCol) {
		Image image = getImage();
		// Until the background render finishes, the page area is filled with bgCol; the render
		// started by getImage later repaints the list.
		if (image == null) {
			// Use provided BG color
			g.setColor(bgCol);
			g.fillRect(x, y, width, height);

		} else {
			g.drawImage(image, x, y, null);
		}
	}

	public void setHighlighted(boolean b) {
		highlighted = b;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Return the page being rendered by this thumbnail
	 */
	public com.solvalio.page.PdfPage getPage() {
		return page;
	}

	/**
	 * Dispose this thumbnail.
	 */
	public void dispose() {
		disposed = true;
	}
}
