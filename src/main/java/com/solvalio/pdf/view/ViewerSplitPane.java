package com.solvalio.pdf.view;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * Split pane whose left (top) and right (bottom) components can be hidden; the divider location is restored when a
 * hidden side is shown again.
 */
public class ViewerSplitPane extends JSplitPane {
	private int savedLocation = -1;

	public ViewerSplitPane(int orientation) {
		super(orientation);
		setOneTouchExpandable(false);
		setBorder(null);
	}

	public boolean isLeftVisible() {
		return getLeftComponent() != null && getLeftComponent().isVisible();
	}

	public boolean isRightVisible() {
		return getRightComponent() != null && getRightComponent().isVisible();
	}

	/**
	 * Shows or hides the left (top) component.
	 */
	public void setLeftVisible(boolean visible) {
		setSideVisible(getLeftComponent(), visible);
	}

	/**
	 * Shows or hides the right (bottom) component.
	 */
	public void setRightVisible(boolean visible) {
		setSideVisible(getRightComponent(), visible);
	}

	/**
	 * Sets the divider location in pixels.
	 */
	public void setDividerPosition(int location) {
		setDividerLocation(location);
	}

	private void setSideVisible(Component c, boolean visible) {
		if (c == null || c.isVisible() == visible) {
			return;
		}
		if (!visible) {
			savedLocation = getDividerLocation();
		}
		c.setVisible(visible);
		if (visible && savedLocation > 0) {
			setDividerLocation(savedLocation);
		}
		revalidate();
	}
}
