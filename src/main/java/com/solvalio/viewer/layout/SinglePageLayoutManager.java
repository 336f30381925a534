package com.solvalio.viewer.layout;

import com.solvalio.pdf.util.PageFlowLayout;

import java.awt.Container;

/**
 * Lays out the pages of the viewer one at a time: only the page shown is visible, centred with the page gaps around
 * it.
 */
public class SinglePageLayoutManager extends PageFlowLayout {

	public SinglePageLayoutManager(int gap, int gapSize) {
		super(0, gap, gapSize);
	}

	/**
	 * Makes the page at the given index the only visible page.
	 * 
	 * @param validate
	 *            true to lay out the container again at once
	 */
	public void showPage(Container parent, int index, boolean validate) {
		for (int i = 0; i < parent.getComponentCount(); i++) {
			parent.getComponent(i).setVisible(i == index);
		}
		if (validate) {
			parent.validate();
		}
	}
}
