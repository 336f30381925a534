package com.solvalio.pdf.annotation;

import java.util.Vector;

/**
 * The widgets selected in a viewer, which resize handles act on.
 */
public class WidgetSelection {
	private final Vector widgets = new Vector();

	/**
	 * @return the selected widgets
	 */
	public Vector getWidgets() {
		return widgets;
	}

	public void add(Widget widget) {
		if (!widgets.contains(widget)) {
			widgets.add(widget);
		}
	}

	public void remove(Widget widget) {
		widgets.remove(widget);
	}
}
