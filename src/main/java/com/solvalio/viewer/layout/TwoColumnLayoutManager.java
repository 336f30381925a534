package com.solvalio.viewer.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the visible pages of the viewer in two columns, the first page on the left, pages of a row aligned at their
 * tops and the block centred horizontally.
 */
public class TwoColumnLayoutManager implements LayoutManager {
	private final int gap;
	private final int gapSize;

	/**
	 * @param gap
	 *            the horizontal gap at the sides and between the columns
	 * @param gapSize
	 *            the vertical gap above each row and below the last one
	 */
	public TwoColumnLayoutManager(int gap, int gapSize) {
		this.gap = gap;
		this.gapSize = gapSize;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// The layout keeps no state per component.
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		// The layout keeps no state per component.
	}

	/**
	 * Returns the widths of the left and right columns and the total height of the rows.
	 */
	private int[] measure(Container parent) {
		int[] m = new int[3];
		int column = 0;
		int rowHeight = 0;
		m[2] = gapSize;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			Component c = parent.getComponent(i);
			if (c.isVisible()) {
				Dimension d = c.getPreferredSize();
				m[column] = Math.max(m[column], d.width);
				rowHeight = Math.max(rowHeight, d.height);
				if (column == 1) {
					m[2] += rowHeight + gapSize;
					rowHeight = 0;
				}
				column = 1 - column;
			}
		}
		if (column == 1) {
			m[2] += rowHeight + gapSize;
		}
		return m;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int[] m = measure(parent);
			Insets ins = parent.getInsets();
			return new Dimension(m[0] + m[1] + 3 * gap + ins.left + ins.right, m[2] + ins.top + ins.bottom);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			int[] m = measure(parent);
			Insets ins = parent.getInsets();
			int available = parent.getWidth() - ins.left - ins.right;
			int left = ins.left + Math.max(gap, (available - m[0] - m[1] - gap) / 2);
			int y = ins.top + gapSize;
			int column = 0;
			int rowHeight = 0;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					// Left pages are aligned to the middle gap, right pages start after it
					int x = column == 0 ? left + m[0] - d.width : left + m[0] + gap;
					c.setBounds(x, y, d.width, d.height);
					rowHeight = Math.max(rowHeight, d.height);
					if (column == 1) {
						y += rowHeight + gapSize;
						rowHeight = 0;
					}
					column = 1 - column;
				}
			}
		}
	}
}
