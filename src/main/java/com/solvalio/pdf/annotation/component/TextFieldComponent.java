package com.solvalio.pdf.annotation.component;

import com.solvalio.core.view.ViewContext;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.TextFieldAnnotation;
import com.solvalio.pdf.form.fields.TextFormField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JTextField;

/**
 * Component that shows and edits a text field widget on a page. The text is edited in a text field that shows only
 * while it has the focus; Enter or leaving the field stores the text in the form field, Escape gives the old text
 * back.
 */
public class TextFieldComponent extends FieldComponent {
	private static final long serialVersionUID = 1L;

	private final TextFieldAnnotation widget;
	private final JTextField editor;

	/**
	 * @param widget
	 *            the text field widget
	 * @param location
	 *            the location of the page in the view
	 * @param viewContext
	 *            the view
	 */
	public TextFieldComponent(TextFieldAnnotation widget, Point2D location, ViewContext viewContext) {
		this.widget = widget;
		setLayout(new BorderLayout());
		editor = new JTextField() {
			@Override
			protected void paintComponent(Graphics g) {
				// the widget's appearance shows the value while the field is not edited
				if (hasFocus()) {
					super.paintComponent(g);
				}
			}
		};
		editor.setOpaque(false);
		editor.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		editor.setBackground(Color.white);
		TextFormField field = widget.getFormField();
		editor.setEditable(field == null || !field.isReadOnly());
		editor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				editor.setText(getValue());
				editor.setOpaque(true);
				repaintWidget();
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (!e.isTemporary()) {
					commit();
				}
				editor.setOpaque(false);
				repaintWidget();
			}
		});
		editor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				commit();
			}
		});
		editor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					editor.setText(getValue());
				}
			}
		});
		add(editor, BorderLayout.CENTER);
	}

	/**
	 * Returns the value of the form field.
	 */
	public String getValue() {
		TextFormField field = widget.getFormField();
		String v = field != null ? field.getValue() : null;
		return v != null ? v : ""; //$NON-NLS-1$
	}

	/**
	 * Returns the text field the value is edited in.
	 */
	public JTextField getEditor() {
		return editor;
	}

	/**
	 * Stores the text edited in the form field, if it changed.
	 */
	public void commit() {
		TextFormField field = widget.getFormField();
		if (field == null || !editor.isEditable() || editor.getText().equals(getValue())) {
			return;
		}
		try {
			field.setValue(editor.getText());
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
			editor.setText(getValue());
		}
		repaintWidget();
	}
}
