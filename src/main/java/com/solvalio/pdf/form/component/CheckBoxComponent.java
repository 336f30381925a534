package com.solvalio.pdf.form.component;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.annotation.CheckBoxWidget;
import com.solvalio.pdf.annotation.component.FieldComponent;
import com.solvalio.viewer.form.FormAdjuster;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Component that shows a check box widget on a page and toggles it: a click (or the space bar) turns the widget's
 * state on or off. A radio button that may not be turned off stays on when clicked.
 */
public class CheckBoxComponent extends FieldComponent {
	private static final long serialVersionUID = 1L;

	private final CheckBoxWidget widget;

	/**
	 * @param widget
	 *            the check box widget
	 * @param location
	 *            the location of the page in the view
	 * @param adjuster
	 *            places the component on the page
	 */
	public CheckBoxComponent(CheckBoxWidget widget, Point2D location, FormAdjuster adjuster) {
		this.widget = widget;
		setFocusable(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				requestFocusInWindow();
				toggle();
			}
		});
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
					toggle();
				}
			}
		});
	}

	/**
	 * Returns true if the widget is on.
	 */
	public boolean isOn() {
		String state = widget.getState();
		return state != null && !"Off".equals(state); //$NON-NLS-1$
	}

	/**
	 * Turns the widget on or off, through its field so that the field value and its other widgets follow.
	 */
	public void toggle() {
		CheckBoxField field = widget.getField();
		if (field == null || field.isReadOnly()) {
			return;
		}
		int flags = field.getFlags();
		if (isOn() && (flags & CheckBoxField.RADIO_FLAG) != 0 && (flags & CheckBoxField.NO_TOGGLE_TO_OFF_FLAG) != 0) {
			return;
		}
		try {
			field.setValue(isOn() ? null : widget.getExportValue(), true);
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		repaintWidget();
	}
}
