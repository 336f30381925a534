package com.solvalio.viewer.layout;

import java.awt.Container;

/**
 * Lays out the pages of the viewer two at a time, side by side: only the pair holding the page shown is visible, the
 * even-indexed page on the left.
 */
public class TwoPageLayoutManager extends TwoColumnLayoutManager {

	public TwoPageLayoutManager(int gap, int gapSize) {
		super(gap, gapSize);
	}

	/**
	 * Makes the pair of pages holding the page at the given index the only visible pages.
	 * 
	 * @param validate
	 *            true to lay out the container again at once
	 */
	public void showPage(Container parent, int index, boolean validate) {
		int first = index - index % 2;
		for (int i = 0; i < parent.getComponentCount(); i++) {
			parent.getComponent(i).setVisible(i == first || i == first + 1);
		}
		if (validate) {
			parent.validate();
		}
	}
}
