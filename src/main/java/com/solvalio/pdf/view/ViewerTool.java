package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * An interactive tool that runs on the viewer's glass pane until it is cancelled. While it runs, the mouse events
 * over the pages go to the tool; a tool that works on a dragged rectangle gets it through
 * {@link #rectangleDragged(Rectangle, boolean)}, in the coordinates of the viewer's content pane.
 */
public abstract class ViewerTool {
	/**
	 * The glass pane the tool runs on while it is active.
	 */
	protected ToolGlassPane glassPane;

	/**
	 * The viewer the tool runs in while it is active.
	 */
	protected PdfViewer viewer;

	private Point dragStart;
	private Rectangle dragRect;
	private final MouseAdapter mouseHandler = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e)) {
				dragStart = e.getPoint();
				dragRect = new Rectangle(dragStart);
				mouseMovedTo(e.getPoint());
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			if (dragStart != null) {
				updateDrag(e.getPoint());
				rectangleDragged(toContent(dragRect), false);
			}
			mouseMovedTo(e.getPoint());
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (dragStart != null) {
				updateDrag(e.getPoint());
				Rectangle r = toContent(dragRect);
				dragStart = null;
				dragRect = null;
				if (glassPane != null) {
					glassPane.repaint();
				}
				rectangleDragged(r, true);
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			mouseMovedTo(e.getPoint());
		}

		@Override
		public void mouseExited(MouseEvent e) {
			mouseMovedTo(null);
		}
	};

	/**
	 * Starts the tool on the glass pane of the viewer.
	 */
	public abstract void start(PdfViewer viewer, ToolGlassPane glassPane);

	/**
	 * Makes this tool the active tool of the glass pane: the tool running before is cancelled, the glass pane is shown
	 * and its mouse events come to this tool.
	 */
	protected void activate(PdfViewer viewer, ToolGlassPane glassPane, Cursor cursor) {
		if (glassPane.getActiveTool() != null && glassPane.getActiveTool() != this) {
			glassPane.getActiveTool().cancel();
		}
		if (this.glassPane != null && this.glassPane != glassPane) {
			cancel();
		}
		this.viewer = viewer;
		if (this.glassPane != glassPane) {
			this.glassPane = glassPane;
			glassPane.addMouseListener(mouseHandler);
			glassPane.addMouseMotionListener(mouseHandler);
		}
		glassPane.setActiveTool(this);
		glassPane.setCursor(cursor);
		glassPane.setVisible(true);
	}

	/**
	 * Stops the tool and hides the glass pane it runs on.
	 */
	public void cancel() {
		if (glassPane != null) {
			glassPane.removeMouseListener(mouseHandler);
			glassPane.removeMouseMotionListener(mouseHandler);
			if (glassPane.getActiveTool() == this) {
				glassPane.setActiveTool(null);
			}
			glassPane.setCursor(null);
			glassPane.setVisible(false);
			glassPane = null;
		}
		dragStart = null;
		dragRect = null;
	}

	/**
	 * Returns true while the tool runs.
	 */
	public boolean isActive() {
		return glassPane != null;
	}

	/**
	 * A rectangle is being dragged, or was dragged when the mouse was released.
	 * 
	 * @param rect
	 *            the rectangle, in the coordinates of the viewer's content pane
	 * @param done
	 *            true once the mouse is released
	 */
	protected void rectangleDragged(Rectangle rect, boolean done) {
	}

	/**
	 * The mouse moved over the glass pane.
	 * 
	 * @param p
	 *            the mouse location on the glass pane, or null when it left it
	 */
	protected void mouseMovedTo(Point p) {
	}

	/**
	 * Paints what the tool shows over the pages; by default the rectangle being dragged.
	 */
	public void paint(Graphics2D g) {
		if (dragRect != null) {
			g.setColor(new Color(51, 102, 204, 60));
			g.fill(dragRect);
			g.setColor(new Color(51, 102, 204));
			g.drawRect(dragRect.x, dragRect.y, dragRect.width, dragRect.height);
		}
	}

	private void updateDrag(Point p) {
		dragRect = new Rectangle(dragStart);
		dragRect.add(p);
		if (glassPane != null) {
			glassPane.repaint();
		}
	}

	/**
	 * Converts a rectangle of the glass pane to the viewer's content pane.
	 */
	protected Rectangle toContent(Rectangle r) {
		return SwingUtilities.convertRectangle(glassPane, r, viewer.getRootPane().getContentPane());
	}

	/**
	 * Converts a point of the glass pane to the viewer's content pane.
	 */
	protected Point toContent(Point p) {
		return SwingUtilities.convertPoint(glassPane, p, viewer.getRootPane().getContentPane());
	}

	/**
	 * Returns the visible page views of the viewer that the rectangle (content pane coordinates) meets.
	 */
	protected List pagesIn(Rectangle r) {
		List pages = new ArrayList();
		Container cp = viewer.getRootPane().getContentPane();
		for (int i = 0; i < cp.getComponentCount(); i++) {
			Component c = cp.getComponent(i);
			if (c instanceof PageView && c.isVisible() && c.getBounds().intersects(r)) {
				pages.add(c);
			}
		}
		return pages;
	}
}
