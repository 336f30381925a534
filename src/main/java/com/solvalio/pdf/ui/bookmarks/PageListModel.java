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
	 * Adds a page at the end.
	 */
	public void addPage(Object page) {
		insertPage(pages.size(), page);
	}

	/**
	 * Inserts a page at the given index.
	 */
	public void insertPage(int index, Object page) {
		pages.add(index, page);
		fireIntervalAdded(this, index, index);
	}

	/**
	 * Removes the page at the given index and returns it.
	 */
	public Object removePage(int index) {
		Object page = pages.remove(index);
		fireIntervalRemoved(this, index, index);
		return page;
	}

	/**
	 * Tells the list that the page at the given index changed.
	 */
	public void pageChanged(int index) {
		fireContentsChanged(this, index, index);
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
