package com.solvalio.pdf.annotations.components;

import com.solvalio.pdf.annotation.Widget;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;

/**
 * Component that shows a form field widget in a page view; it holds the component that edits the field, and while
 * the widget is highlighted its area is tinted.
 */
public class WidgetComponent extends AnnotationComponent {
	private static final long serialVersionUID = 1L;

	private static final Color HIGHLIGHT = new Color(204, 215, 255, 160);

	@Override
	public void addNotify() {
		super.addNotify();
		if (hasAction()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		if (getAnnotation() instanceof Widget && ((Widget) getAnnotation()).isHighlighted() && !isEditing()) {
			g.setColor(HIGHLIGHT);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		super.paintComponent(g);
	}
}
