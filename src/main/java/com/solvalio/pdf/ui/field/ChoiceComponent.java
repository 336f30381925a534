package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.ChoiceWidgetAnnotation;
import com.solvalio.pdf.form.choice.ChoiceField;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Component showing a choice (list or combo box) widget on a page of the viewer: a click opens the list of the
 * field's options below it, the selected ones checked; choosing an option selects it in the field.
 */
public class ChoiceComponent extends WidgetComponent {
	private final ChoiceWidgetAnnotation annotation;

	/**
	 * @param choiceWidgetAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public ChoiceComponent(ChoiceWidgetAnnotation choiceWidgetAnnotation, Point2D offset, ViewContext viewContext) {
		this.annotation = choiceWidgetAnnotation;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showOptions();
			}
		});
	}

	/**
	 * Opens the list of options below the component.
	 */
	public void showOptions() {
		ChoiceField field = annotation.getChoiceField();
		if (field == null || field.isReadOnly()) {
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		Vector display = field.getDisplayValues();
		Vector export = field.getExportValues();
		Vector selected = field.getSelectedValues();
		for (int i = 0; display != null && i < display.size(); i++) {
			final String value = String.valueOf(export != null && i < export.size() ? export.get(i) : display.get(i));
			JMenuItem item = new JCheckBoxMenuItem(String.valueOf(display.get(i)), selected != null
					&& selected.contains(value));
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					choose(value);
				}
			});
			menu.add(item);
		}
		menu.show(this, 0, getHeight());
	}

	/**
	 * Selects an option, given by its export value, in the field.
	 */
	public void choose(String exportValue) {
		try {
			annotation.getChoiceField().setValue(exportValue);
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		refreshContent();
	}
}
