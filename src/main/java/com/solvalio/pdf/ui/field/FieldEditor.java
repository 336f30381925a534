package com.solvalio.pdf.ui.field;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.scripting.field.ScriptField;
import com.solvalio.pdf.annotation.FieldWidget;
import com.solvalio.pdf.view.PageView;

import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Base of the editors of text form fields in the viewer. The editor is placed over the widget on its page view; it
 * creates the Swing component that takes the input, and saves the text to the field when it loses the focus.
 */
public abstract class FieldEditor extends JComponent implements KeyListener, FocusListener, MouseListener {
	/**
	 * The widget edited.
	 */
	protected FieldWidget widget;

	/**
	 * The component taking the input, created on first use.
	 */
	protected JComponent editorComponent;

	/**
	 * Horizontal offset of the text origin in field space.
	 */
	protected double originX = 0;

	/**
	 * The offset of the page box origin.
	 */
	protected final Point2D location;

	/**
	 * The page view the editor is placed on.
	 */
	protected final PageView pageView;

	/**
	 * @param widget
	 *            the widget to edit
	 * @param location
	 *            the offset of the page box origin
	 * @param pageView
	 *            the page view the editor is placed on
	 */
	public FieldEditor(FieldWidget widget, Point2D location, PageView pageView) {
		this.widget = widget;
		this.location = location;
		this.pageView = pageView;
	}

	/**
	 * Returns the widget edited.
	 */
	public FieldWidget getWidget() {
		return widget;
	}

	/**
	 * Returns the scale of the page view.
	 */
	public double getScale() {
		return pageView != null ? pageView.getScale() : 1;
	}

	/**
	 * Returns the component taking the input, or null before it is created.
	 */
	public JComponent getEditorComponent() {
		return editorComponent;
	}

	/**
	 * Creates the component taking the input.
	 */
	public JComponent createComponent() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Places the component taking the input on the editor.
	 */
	public void attachComponent(JComponent c) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Returns the bounds of the component taking the input, in view pixels.
	 */
	public Rectangle getEditorBounds() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Returns the transform from field space to the editor component.
	 */
	public AffineTransform getViewTransform() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Returns the transform from the editor component to field space.
	 */
	public AffineTransform getInverseTransform() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Returns the origin of the text in field space.
	 */
	public Origin getOrigin() {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Activates or deactivates the editor.
	 */
	public void setActive(boolean active) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Saves the text entered to the field.
	 */
	public void saveText() throws PDFException {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Removes the display formatting of the field value while it is edited.
	 */
	public void clearFormatting() {
		if (widget.getFormField() != null) {
			widget.getFormField().setFormatSuspended(true);
		}
	}

	/**
	 * Applies the display formatting of the field value again after editing.
	 */
	public void resetFormatting() {
		if (widget.getFormField() != null) {
			widget.getFormField().setFormatSuspended(false);
		}
		try {
			widget.buildAppearance();
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
	}

	/**
	 * Filters text typed into the field through the field's keystroke rules.
	 * 
	 * @param input
	 *            the text typed
	 * @param current
	 *            the current text of the field
	 * @param offset
	 *            where the text is inserted
	 * @return the text to insert
	 */
	public String processInput(String input, String current, int offset) {
		FormField field = widget.getFormField();
		if (field == null || input == null) {
			return input;
		}
		String text = current != null ? current : ""; //$NON-NLS-1$
		int at = Math.max(0, Math.min(offset, text.length()));
		try {
			ScriptField event = field.executeKeystrokeScript(text.substring(0, at) + input + text.substring(at));
			if (event != null && !event.jsGet_rc().booleanValue()) {
				return ""; //$NON-NLS-1$
			}
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		return input;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void keyReleased(KeyEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void keyTyped(KeyEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void focusGained(FocusEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void focusLost(FocusEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void mousePressed(MouseEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	@Override
	public void mouseExited(MouseEvent e) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * The origin of the text in field space.
	 */
	public static class Origin {
		private final double offset;

		public Origin(double offset) {
			this.offset = offset;
		}

		/**
		 * Returns the horizontal offset of the text origin.
		 */
		public double getOffset() {
			return offset;
		}
	}
}
