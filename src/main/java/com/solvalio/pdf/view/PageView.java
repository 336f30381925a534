package com.solvalio.pdf.view;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.components.AnnotationComponent;
import com.solvalio.pdf.annotations.components.LinkComponent;
import com.solvalio.pdf.annotations.components.OverlayComponent;
import com.solvalio.pdf.annotations.components.PopupComponent;
import com.solvalio.pdf.annotations.components.WidgetComponent;
import com.solvalio.pdf.annotations.model.AnnotationModel;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.pdf.select.annotations.AnnotationSelection;
import com.solvalio.pdf.settings.viewer.ViewerOptions;
import com.solvalio.pdf.util.PageFocusPolicy;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.TileClient;
import com.solvalio.viewer.page.AbstractPage;
import com.solvalio.viewer.tiles.Tile;
import com.solvalio.viewer.tiles.TileManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JViewport;
import javax.swing.border.LineBorder;

/**
 * <p>
 * PageView.
 */
public class PageView extends BasePageView implements TileClient {

	/**
	 * The model component. The PageView acts as the view visual component for a
	 * model component, aka page
	 */
	protected PageModel page;

	/**
	 * Selection. We allow managing text and annotation selection here, but if
	 * one is set, the other should not be set.
	 */
	private TextSelection textSelection;
	private AnnotationSelection annotationSelection;

	/**
	 * The component visibility flag. If false, the child components other than
	 * the widget, link, popup and overlay components are hidden.
	 */
	private boolean componentsVisible = true;

	/**
	 * Highlight flag. If true, the painted page is inverted with XOR, giving
	 * white text on black background.
	 */
	private boolean highlighted = false;
	private Vector tileList;
	private final TileManager tileManager;
	private final PdfViewer viewContext;

	private Rectangle lastBounds = new Rectangle();
	private long lastTileTime = 0;

	/**
	 * XOR mode colors for paintComponent
	 */
	public static Color blackColor = Color.black;
	public static Color whiteColor = Color.white;

	/**
	 * Create a new instance of this page view.
	 * 
	 * @param page        the page model
	 * @param tileManager the tile manager. If this value is null, the page will
	 *                    be repainted directly
	 */
	public PageView(PageModel page, PdfViewer pdfViewer, boolean embeddedAnnotations,
			TileManager tileManager) {
		this.page = page;
		this.tileManager = tileManager;

		this.viewContext = pdfViewer;
		setBorder(new LineBorder(Color.black, 1));

		setPageBounds(new Rectangle(0, 0, (int) this.page.getPageWidth(), (int) this.page.getPageHeight()));

		setFocusCycleRoot(true);
		setFocusTraversalPolicy(new PageFocusPolicy(this));

		try {
			// A PDFException here leaves the view without annotations but still constructed.
			addAnnotations(page.getAnnotations(), pdfViewer, embeddedAnnotations);
		} catch (PDFException e) {
			// The page is shown without its annotations
		}

		setRotation(Math.toRadians(page.getPageRotation()));
	}

	public void rotate(int orient) {
		// Get page dimension
		setPageBounds(new Rectangle(0, 0, (int) page.getPageWidth(), (int) page.getPageHeight()));

		// orient, in degrees, is added to the page's own rotation. For example, 90 on a page
		// rotated 90 gives 180°.
		setRotation(Math.toRadians(orient + page.getPageRotation()));

		revalidate();
	}

	/**
	 * Paint this view
	 * 
	 * @param g2D a Graphics instance painted using the Java 2D API.
	 */
	public final void paintComponent(Graphics g2D) {
		if (tileManager != null) {
			paintPage(g2D);
		} else {
			paintDirect(g2D);
		}
	}

	private void paintPage(Graphics g2D) {
		// White background for tiles that are not rendered yet.
		g2D.setColor(Color.white);
		g2D.fillRect(0, 0, getWidth(), getHeight());

		// The child graphics is inset by one pixel on each side to stay inside the 1-pixel
		// LineBorder set in the constructor, and its origin moves to (1,1).
		Graphics2D g2d = (Graphics2D) g2D.create(1, 1, getWidth() - 2, getHeight() - 2);

		synchronized(tileManager.getLock()) {
			paintTiles(g2d);
		}
		
		// Tiles are painted in view pixels, so the page transform is applied only afterwards, for
		// the selection shape and highlight, which are in page space.
		if (hasSelection() || highlighted) {
			g2d.scale(scale, scale);
			g2d.transform(getPageTransform());
		}

		// If we have a selected text/annotation we want to xor that
		if (hasSelection()) {
			// xor the region
			g2d.setXORMode(blackColor);
			g2d.setColor(whiteColor);
			// In XOR mode each pixel is XORed with white^black, which inverts it. If the view is
			// also highlighted, the selected region is inverted a second time below and shows in
			// its normal colors.
			g2d.fill(selectionShape());
		}

		// If highlighted, xor the whole clip
		if (highlighted) {
			// Invert the image, white text on black background
			g2d.setXORMode(Color.white);
			g2d.setColor(Color.black);

			// After the page transform the clip bounds are in page coordinates, so the whole
			// visible part is inverted.
			Rectangle r = g2d.getClipBounds();
			g2d.fillRect(r.x, r.y, r.width, r.height);
		}
		g2d.dispose();
	}

	private Shape selectionShape() {
		assert hasSelection();

		if (textSelection != null) {
			return textSelection.getSelectionShape();
		} else if (annotationSelection != null) {
			return annotationSelection.getSelectionShape();
		}

		assert false;
		// Just return null
		return null;
	}

	private void paintDirect(Graphics g2D) {
		Graphics2D g2d = (Graphics2D) g2D.create(1, 1, getWidth() - 2, getHeight() - 2);
		AffineTransform at = g2d.getTransform();

		g2d.transform(getPageTransform());

		page.paintPage(g2d);

		// If we have a selected text/annotation we want to xor that
		if (hasSelection()) {
			// The transform is reset to the saved one and the page transform is applied again, so
			// the selection fill does not depend on any transform page.paintPage leaves on g2d.
			g2d.setTransform(at);
			g2d.transform(getPageTransform());

			// xor the region
			g2d.setXORMode(blackColor);
			g2d.setColor(whiteColor);
			g2d.fill(selectionShape());
		}

		// If highlighted, xor the whole page box
		if (highlighted) {
			// Invert the image, white text on black background
			g2d.setXORMode(Color.white);
			g2d.setColor(Color.black);

			Rectangle2D r = new Rectangle2D.Double(page.getBoxX(), page.getBoxY(), page
					.getPageWidth(), page.getPageHeight());
			g2d.fill(r);
		}
		g2d.dispose();
	}

	private void paintTiles(Graphics2D g2d) {
		// Paint the rendered tiles of this view that meet the clip
		Object[] tiles = tileManager.getTiles();
		Rectangle clipBounds = g2d.getClipBounds();

		Rectangle drawBounds = new Rectangle();
		for (int i = 0; i < tiles.length; i++) {
			Tile tilt = (Tile) tiles[i];
			if (tilt != null) {

				int buff = tilt.getBufferIndex();
				// Only tiles owned by this view and already rendered (buffer index not -1) are
				// drawn. Outdated tiles still have a buffer, so they stay visible until replaced.
				if (tilt.getOwner() == this && buff != -1) {
					// Scale the tile bounds when it was rendered at another scale
					double scale = this.scale / tilt.getScale();
					if (scale != 1) {
						drawBounds.setBounds(
								(int) (tilt.getBounds().x * scale),
								(int) (tilt.getBounds().y * scale),
								(int) (tilt.getBounds()
										.width
										* scale),
								(int) (tilt.getBounds().height * scale));
					} else {
						drawBounds.setBounds(tilt.getBounds());
					}

					boolean drawTile = drawBounds.intersects(clipBounds);
					if (drawTile) {
						// paintTile is given the unscaled tile origin together with the scale
						// ratio.
						tileManager.paintTile(g2d, buff, scale, tilt.getBounds().x, tilt.getBounds().y);
					}
				}
			}
		}

		// Build tiles as needed, then request the visible ones
		Vector tileSet = buildTiles();

		for (int i = 0; i < tileSet.size(); i++) {
			Tile tilt = (Tile) tileSet.get(i);

			// Tiles of the current grid that meet the clip are either kept as used or queued for
			// rendering by this view.
			if (tilt.getBounds().intersects(clipBounds)) {
				if (tilt.getBufferIndex() != -1) {
					tileManager.markUsed(tilt);
				} else {
					tileManager.requestTile(tilt, this);
				}
			}
		}

	}

	public void setRotation(double rotation) {
		// buildTiles rebuilds only on a null list or a size change, so the list is cleared here. A
		// rotation that keeps the size would otherwise reuse the old grid.
		clearTiles();
		super.setRotation(rotation);
	}

	public synchronized void clearTiles() {
		tileList = null;
	}

	private synchronized Vector buildTiles() {
		int width = getWidth();
		int height = getHeight();
		// Rebuild the tile list when missing or when the size changed
		if (tileList == null || lastBounds.width != width || lastBounds.height != height) {
			// A rebuild within 1000 ms of the previous one cancels this view's pending requests,
			// so they do not pile up during repeated resizes.
			if (System.currentTimeMillis() - lastTileTime < 1000) {
				// Rebuilt again within a second: cancel the pending requests of this view
				tileManager.cancelRequests(this);
			}
			lastTileTime = System.currentTimeMillis();

			lastBounds = getBounds();
			tileList = new Vector();

			// Set up tile block list
			int hTiles = (int) Math.ceil((double) width / TileManager.TILE_WIDTH);
			int vTiles = (int) Math.ceil((double) height / TileManager.TILE_HEIGHT);

			for (int y = 0; y < vTiles; y++) {
				for (int x = 0; x < hTiles; x++) {

					int xOff = x * TileManager.TILE_WIDTH;
					int yOff = y * TileManager.TILE_HEIGHT;

					int tileW = Math.min(TileManager.TILE_WIDTH, width - xOff);
					int tileH = Math.min(TileManager.TILE_HEIGHT, height - yOff);

					Rectangle r = new Rectangle(xOff, yOff, tileW, tileH);
					// Each tile records the scale at creation. paintTiles uses it to rescale the
					// tile after a zoom.
					tileList.add(new Tile(this, r, this.scale));
				}
			}
		}
		return tileList;
	}

	public synchronized void refreshTiles() {
		// Without a tile manager the page is painted directly, so there is nothing to refresh.
		if (tileManager == null)
			return;

		Object[] tiles = tileManager.getTiles();

		for (int i = 0; i < tiles.length; i++) {
			Tile tilt = (Tile) tiles[i];
			if (tilt != null && tilt.getOwner() == this) {
				// Unrendered tiles and tiles rendered at another scale are dropped. The rest are
				// marked outdated and requested again, and they keep being painted until
				// re-rendered.
				if (tilt.getBufferIndex() == -1 || tilt.getScale() != getScale()) {
					// not rendered, or rendered at another scale
					tileManager.removeTile(tilt);
				} else {
					// mark the tile outdated and request it again
					tilt.setOutdated(true);
					tileManager.requestTile(tilt, this);
				}

			}

		}
	}

	/**
	 * getComponents returns an array, so removing children inside the loop does not disturb the
	 * iteration.
	 */
	public void removeWidgets() {
		Component[] comps = this.getComponents();

		if (comps == null)
			return;

		for (int i = 0; i < comps.length; i++) {
			Component comp = comps[i];

			if (comp instanceof WidgetComponent) {
				this.remove(comp);
			}
		}
	}

	public void removeOtherComponents() {
		Component[] comps = this.getComponents();

		if (comps == null)
			return;

		for (int i = 0; i < comps.length; i++) {
			Component comp = comps[i];

			// Keeps the same four component kinds that setComponentsVisible leaves untouched.
			if (!(comp instanceof WidgetComponent)
					&& !(comp instanceof LinkComponent)
					&& !(comp instanceof PopupComponent)
					&& !(comp instanceof OverlayComponent)) {
				this.remove(comp);
			}
		}
	}

	public boolean isComponentsVisible() {
		return componentsVisible;
	}

	/**
	 * Only current children are changed. Components added later keep their own visibility.
	 */
	public void setComponentsVisible(boolean visible) {
		this.componentsVisible = visible;

		Component comps[] = this.getComponents();

		if (comps == null)
			return;

		for (int i = 0; i < comps.length; i++) {
			Component comp = comps[i];

			if (!(comp instanceof WidgetComponent)
					&& !(comp instanceof LinkComponent)
					&& !(comp instanceof PopupComponent)
					&& !(comp instanceof OverlayComponent)) {
				comp.setVisible(visible);
			}
		}
	}

	/**
	 * Gives the keyboard focus to this page.
	 */
	public void focusPage() {
		this.grabFocus();
	}

	/**
	 * Add the annotations associated with this page.
	 * 
	 * @param sAnnots
	 *            the embedded PDF annotations vector
	 * @param viewer
	 *            the top-most viewer
	 * @param embeddedAnnotations
	 *            passed on to each added annotation
	 */
	public void addAnnotations(Vector sAnnots, PdfViewer viewer,
			boolean embeddedAnnotations) {

		// A null annotation vector adds nothing.
		if (sAnnots == null)
			return;

		Point2D.Double pgOffset = new Point2D.Double(page.getBoxX(),
				page.getBoxY());

		// Filter out annotations that won't be displayed
		Vector sFilteredAncts = PageFocusPolicy.filterAnnotations(sAnnots,
				(ViewerOptions) viewer.getViewerPrefs(),
				page.getPageIndex());

		for (int i = 0; i < sFilteredAncts.size(); i++) {
			AnnotationModel sAn = (AnnotationModel) sFilteredAncts.get(i);
			AnnotationComponent comp = (AnnotationComponent) sAn.createComponent(pgOffset, viewer);
			sAn.setComponent(comp);

			// Index 0 is the top of the Swing z-order, so each later annotation lies above the
			// earlier ones.
			add(comp, 0);

			sAn.setEmbedded(embeddedAnnotations);
		}
	}

	/**
	 * Get the page model
	 */
	public PageModel getPage() {
		return page;
	}

	public int getRotation() {
		return page.getPageRotation();
	}

	/**
	 * Set the text selection as the current one, for this PageView.
	 * 
	 * @param sTextSel
	 *            the text selection shape
	 */
	public void setTextSelection(TextSelection sTextSel) {
		// Text and annotation selection are kept exclusive: setting one clears the other.
		textSelection = sTextSel;
		annotationSelection = null;
	}

	/**
	 * Take the current text selection from this component and deselect it.
	 * 
	 * @return the text selection shape
	 */
	public TextSelection takeTextSelection() {
		TextSelection sSelData = textSelection;
		// Clear selection
		textSelection = null;
		// An annotation selection is handed out as a text selection. Both fields are cleared
		// either way.
		if (sSelData == null && annotationSelection != null) {
			sSelData = annotationSelection.toTextSelection();
		}

		annotationSelection = null;

		// clear selection
		if (sSelData != null) {
			// Get the selection and clear rendering
			Shape selShape = sSelData.getSelectionShape().getBounds();
			AffineTransform at = AffineTransform.getScaleInstance(scale, scale);
			at.concatenate(getPageTransform());
			Shape s2 = at.createTransformedShape (selShape);
			Rectangle sBounds = s2.getBounds();
			// Grow by one pixel on each side
			sBounds.grow(1, 1);
			paintImmediately(sBounds);
		}

		return sSelData;
	}

	/**
	 * Return the current selected text for this PageView
	 * 
	 * @return the TextSelection instance
	 */
	public TextSelection getTextSelection() {
		if (textSelection == null && annotationSelection != null) {
			// The converted selection is stored, so after this call both fields are non-null and
			// selectionShape uses the text one.
			textSelection = annotationSelection.toTextSelection();
		}
		return textSelection;
	}

	/**
	 * Return current selection
	 * 
	 * @return the TextSelection instance
	 */
	public TextSelection getCurrentSelection() {
		return getTextSelection();
	}

	/**
	 * Select text within the PageView, given the selection rectangle bounds.
	 * 
	 * @param s
	 *            the selection bounds
	 * @return the corresponding TextSelection from the page model
	 */
	public TextSelection selectText(Rectangle2D s) throws PDFException {
		textSelection = page.selectText(s);
		annotationSelection = null;
		return textSelection;
	}

	/**
	 * Get the page transform of this view, built from the view's rotation
	 * less the page's own rotation.
	 */
	public AffineTransform getPageTransform() {
		// To factor in the page's own rotation, compensate for it
		// with the PdfUtils.calcTransform() call

		double rotTo = getRotationAngle() - Math.toRadians(page.getPageRotation());
		boolean turned = page.getPageRotation() % 180 != 0;
		return PdfUtils.calcTransform(rotTo, getMirror(),
				turned ? PdfUtils.getPageHeight(page) : PdfUtils.getPageWidth(page),
				turned ? PdfUtils.getPageWidth(page) : PdfUtils.getPageHeight(page)).transform;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		repaint();
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public AffineTransform getDisplayTransform() {
		double h = ((AbstractPage) this.getPage()).getCropBox().getHeight()
				+ ((AbstractPage) this.getPage()).getCropBox().getY();
		// y' = h - y, with h the top of the crop box. For example, a crop box at y 0 with height
		// 792 maps y 0 to 792. Points go through the view transform first, then this flip.
		AffineTransform at1 = new AffineTransform(1, 0, 0, -1, 0, h);
		at1.concatenate (getViewTransform());
		return at1;
	}

	public AffineTransform getBaseTransform() {
		AffineTransform at = new AffineTransform(getOriginTransform());
		// Flip the Y coordinate about the top of the crop box
		double h = ((AbstractPage) this.getPage()).getCropBox().getHeight()
				+ ((AbstractPage) this.getPage()).getCropBox().getY();
		// Here the flip is applied to points first, then the origin transform.
		at.concatenate (new AffineTransform(1, 0, 0, -1, 0, h));
		return at;
	}

	public AnnotationSelection findAnnotation(Point2D mouseLoc) {
		annotationSelection = ((AbstractPage) page).findAnnotation(mouseLoc);
		textSelection = null;
		return annotationSelection;
	}

	public AnnotationSelection hitAnnotation(Point2D mouseLoc) {
		annotationSelection = ((AbstractPage) page).hitAnnotation(mouseLoc);
		textSelection = null;
		return annotationSelection;
	}

	public PdfViewer getViewContext() {
		return viewContext;
	}

	public boolean isTileVisible(Tile tilt) {
		JViewport scrollView = getViewContext().getScroll().getViewport();
		Rectangle visible = scrollView.getViewRect();

		Rectangle drawBounds = getBounds();

		// Tile bounds are relative to this view, so they are offset by the view's location in its
		// parent before testing against the viewport rectangle.
		return visible.intersects(tilt.getBounds().x + drawBounds.x,
				tilt.getBounds().y + drawBounds.y, tilt.getBounds().width, tilt
						.getBounds().height);
	}

	public void clearTilesUnregistered() {
		tileManager.releaseTiles(this);
	}

	private boolean hasSelection() {
		return textSelection != null || annotationSelection != null;
	}
}
