package com.solvalio.pdf.ui.bookmarks;

import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * The pages of a page list.
 */
public class PageListModel extends AbstractListModel {
	private final Vector pages = new Vector();

	public PageListModel() {
		super();
	}

	@Override
	public int getSize() {
		return pages.size();
	}

	@Override
	public Object getElementAt(int index) {
		return pages.get(index);
	}

	/**
	 * Removes every page.
	 */
	public void removeAllPages() {
		int size = pages.size();
		if (size > 0) {
			pages.clear();
			fireIntervalRemoved(this, 0, size - 1);
		}
	}
}
