/*
 * Builds the single-line input for text field editing, swapping in a masked password input when
 * the field's password flag is set.
 */
package com.solvalio.pdf.ui.field;

import com.solvalio.pdf.annotation.FieldWidget;
import com.solvalio.pdf.form.choice.TextField;
import com.solvalio.pdf.view.PageView;

import java.awt.Cursor;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Editor of single-line text fields in the viewer.
 */
public class TextFieldEditor extends FieldEditor {

	public TextFieldEditor(FieldWidget widget, Point2D location, PageView pageView) {
		super(widget, location, pageView);
		// The text cursor is shown only when the widget can be edited; FieldEditor also sets it on
		// mouse entry.
		if (widget.isEditable()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}
	}

	/**
	 * Creates the single-line input; a password field hides what is typed.
	 */
	@Override
	public JComponent createComponent() {
		JComponent c = super.createComponent();
		if (widget.getFormField() instanceof TextField
				&& (widget.getFormField().getFlags() & TextField.PASSWORD_FLAG) != 0) {
			JPasswordField p = new JPasswordField(currentText());
			p.setBorder(((JTextField) c).getBorder());
			p.setEditable(((JTextField) c).isEditable());
			// The parent's field is discarded, so listeners are added again; without them, Enter,
			// Escape and focus loss would never commit or close.
			p.addKeyListener(this);
			p.addFocusListener(this);
			return p;
		}
		return c;
	}
}
