package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Marquee zoom: the rectangle dragged on the pages is zoomed to fill the view; a click without dragging zooms in on
 * the point clicked, to twice the zoom.
 */
public class MagnifierTool extends ViewerTool {

	@Override
	public void start(PdfViewer viewer, ToolGlassPane glassPane) {
		activate(viewer, glassPane, Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	@Override
	protected void rectangleDragged(Rectangle rect, boolean done) {
		if (!done) {
			return;
		}
		if (rect.width < 4 || rect.height < 4) {
			// a click: half the visible area around the point
			Dimension view = viewer.getScroll().getViewport().getExtentSize();
			rect = new Rectangle(rect.x - view.width / 4, rect.y - view.height / 4, view.width / 2, view.height / 2);
		}
		viewer.zoomTo(rect);
	}
}
