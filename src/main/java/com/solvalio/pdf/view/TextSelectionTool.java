package com.solvalio.pdf.view;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TextSelection;
import com.solvalio.viewer.PdfViewer;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Text selection: the text of a page between the point where the mouse is pressed and where it is released is
 * selected, in reading order; the selection is shown on the page and kept by its page view.
 */
public class TextSelectionTool extends ViewerTool {

	public TextSelectionTool(PdfViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		activate(viewer, glassPane, Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
	}

	@Override
	protected void rectangleDragged(Rectangle rect, boolean done) {
		if (done) {
			select(rect);
		}
	}

	/**
	 * Selects the text between two corners of a rectangle in the coordinates of the viewer's content pane: the
	 * selection runs on the page under the rectangle's top left corner (or the first page it meets), from that corner
	 * to the opposite one. The selections of the other pages are cleared.
	 * 
	 * @return the selection, or null if there is no text there
	 */
	public TextSelection select(Rectangle rect) {
		clearSelections();
		List pages = pagesIn(rect.width == 0 && rect.height == 0 ? new Rectangle(rect.x, rect.y, 1, 1) : rect);
		if (pages.isEmpty()) {
			return null;
		}
		PageView view = (PageView) pages.get(0);
		Point p1 = new Point(rect.x - view.getX(), rect.y - view.getY());
		Point p2 = new Point(rect.x + rect.width - view.getX(), rect.y + rect.height - view.getY());
		// view pixels to the page space the page reports text in: the border, the zoom, the page transform
		AffineTransform at = AffineTransform.getTranslateInstance(1, 1);
		at.scale(view.getScale(), view.getScale());
		at.concatenate(view.getPageTransform());
		Point2D a, b;
		try {
			a = at.inverseTransform(p1, null);
			b = at.inverseTransform(p2, null);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
		Rectangle2D r = new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
				Math.abs(a.getX() - b.getX()), Math.abs(a.getY() - b.getY()));
		try {
			TextSelection sel = view.selectText(r);
			if (sel == null || sel.getText() == null || sel.getText().length() == 0) {
				view.setTextSelection(null);
				view.repaint();
				return null;
			}
			view.setTextSelection(sel);
			view.repaint();
			return sel;
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
			return null;
		}
	}

	private void clearSelections() {
		Container cp = viewer.getRootPane().getContentPane();
		for (int i = 0; i < cp.getComponentCount(); i++) {
			if (cp.getComponent(i) instanceof PageView) {
				PageView v = (PageView) cp.getComponent(i);
				if (v.getTextSelection() != null) {
					v.setTextSelection(null);
					v.repaint();
				}
			}
		}
	}
}
