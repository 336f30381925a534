package com.solvalio.pdf.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the visible pages of the viewer in one column at their preferred sizes, with a gap above each page and
 * below the last one. Alignment 0 centres the pages horizontally, any other value puts them at the left gap.
 */
public class PageFlowLayout implements LayoutManager {
	private final int align;
	private final int hgap;
	private final int vgap;

	/**
	 * @param align
	 *            0 to centre the pages, otherwise left aligned
	 * @param hgap
	 *            the gap at the left and right of the pages
	 * @param vgap
	 *            the gap above each page and below the last page
	 */
	public PageFlowLayout(int align, int hgap, int vgap) {
		this.align = align;
		this.hgap = hgap;
		this.vgap = vgap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
		// The layout keeps no state per component.
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		// The layout keeps no state per component.
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int width = 0;
			int height = vgap;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					width = Math.max(width, d.width);
					height += d.height + vgap;
				}
			}
			Insets ins = parent.getInsets();
			return new Dimension(width + 2 * hgap + ins.left + ins.right, height + ins.top + ins.bottom);
		}
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets ins = parent.getInsets();
			int available = parent.getWidth() - ins.left - ins.right;
			int y = ins.top + vgap;
			for (int i = 0; i < parent.getComponentCount(); i++) {
				Component c = parent.getComponent(i);
				if (c.isVisible()) {
					Dimension d = c.getPreferredSize();
					int x = ins.left + hgap;
					if (align == 0) {
						x = Math.max(x, ins.left + (available - d.width) / 2);
					}
					c.setBounds(x, y, d.width, d.height);
					y += d.height + vgap;
				}
			}
		}
	}
}
