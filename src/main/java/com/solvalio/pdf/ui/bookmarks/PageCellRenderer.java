package com.solvalio.pdf.ui.bookmarks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * Renders the entries of a page list, either as page labels or as page thumbnails: the page image with a frame, the
 * selected one inverted, and the page number below it.
 */
public class PageCellRenderer extends DefaultListCellRenderer {
	private boolean thumbnailMode = false;
	private final ThumbnailCell cell = new ThumbnailCell();

	public PageCellRenderer() {
		super();
	}

	/**
	 * Sets whether the pages are shown as thumbnails.
	 */
	public void setThumbnailMode(boolean thumbnailMode) {
		this.thumbnailMode = thumbnailMode;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		if (thumbnailMode && value instanceof PageThumbnail) {
			cell.thumbnail = (PageThumbnail) value;
			cell.label = String.valueOf(index + 1);
			cell.selected = isSelected;
			cell.setPreferredSize(cell.thumbnail.getSize());
			return cell;
		}
		Object text = value instanceof PageThumbnail ? "Page " + (index + 1) : value; //$NON-NLS-1$
		return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
	}

	/**
	 * The component painting one thumbnail.
	 */
	private static class ThumbnailCell extends JComponent {
		PageThumbnail thumbnail;
		String label;
		boolean selected;

		@Override
		protected void paintComponent(Graphics g) {
			Dimension size = thumbnail.getSize();
			int x = (getWidth() - thumbnail.getWidth()) / 2;
			int y = 8;
			Color bg = UIManager.getColor("List.background"); //$NON-NLS-1$
			g.setColor(bg != null ? bg : Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			thumbnail.paintHighlighted(g, x, y, Color.white, selected);
			g.setPaintMode();
			g.setColor(selected ? new Color(51, 102, 204) : Color.gray);
			g.drawRect(x - 1, y - 1, thumbnail.getWidth() + 1, thumbnail.getHeight() + 1);
			if (selected) {
				g.drawRect(x - 3, y - 3, thumbnail.getWidth() + 5, thumbnail.getHeight() + 5);
			}
			g.setColor(Color.black);
			FontMetrics fm = g.getFontMetrics();
			g.drawString(label, (getWidth() - fm.stringWidth(label)) / 2, Math.min(size.height, getHeight()) - 8);
		}
	}
}
