package com.solvalio.viewer.panels.swing;

import java.util.Vector;

/**
 * Runs the actions of an outline item chosen in a side pane.
 */
public interface ActionListHandler {
	/**
	 * Runs the given actions in order.
	 */
	public void handleActions(Vector actions);
}
