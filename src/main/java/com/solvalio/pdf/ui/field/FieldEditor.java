package com.solvalio.pdf.ui.field;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.scripting.field.ScriptField;
import com.solvalio.pdf.annotation.FieldWidget;
import com.solvalio.pdf.view.PageView;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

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
		setLayout(null);
		addMouseListener(this);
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
		PageView view = pageView != null ? pageView : (PageView) SwingUtilities.getAncestorOfClass(PageView.class, this);
		return view != null ? view.getScale() : 1;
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
		JTextField field = new JTextField(currentText());
		field.setOpaque(true);
		field.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		field.setEditable(widget.isEditable());
		field.addKeyListener(this);
		field.addFocusListener(this);
		return field;
	}

	/**
	 * Places the component taking the input on the editor.
	 */
	public void attachComponent(JComponent c) {
		add(c);
		c.setBounds(getEditorBounds());
		c.setVisible(false);
	}

	/**
	 * Returns the bounds of the component taking the input, in view pixels.
	 */
	public Rectangle getEditorBounds() {
		return new Rectangle(0, 0, getWidth(), getHeight());
	}

	/**
	 * Returns the transform from field space to the editor component.
	 */
	public AffineTransform getViewTransform() {
		return AffineTransform.getScaleInstance(getScale(), getScale());
	}

	/**
	 * Returns the transform from the editor component to field space.
	 */
	public AffineTransform getInverseTransform() {
		double scale = getScale();
		return AffineTransform.getScaleInstance(1 / scale, 1 / scale);
	}

	/**
	 * Returns the origin of the text in field space.
	 */
	public Origin getOrigin() {
		return new Origin(widget.getTextMargin());
	}

	/**
	 * Activates or deactivates the editor.
	 */
	public void setActive(boolean active) {
		JComponent c = getEditorComponent();
		if (c == null) {
			c = createComponent();
			attachComponent(c);
			editorComponent = c;
		}
		if (active) {
			if (c instanceof JTextComponent && !c.isVisible()) {
				((JTextComponent) c).setText(currentText());
			}
			c.setBounds(getEditorBounds());
			c.setVisible(true);
			c.requestFocusInWindow();
		} else {
			c.setVisible(false);
		}
		repaintWidget();
	}

	/**
	 * Saves the text entered to the field.
	 */
	public void saveText() throws PDFException {
		if (editorComponent instanceof JTextComponent && widget.getFormField() instanceof TextFormField) {
			String text = ((JTextComponent) editorComponent).getText();
			if (!text.equals(currentText())) {
				((TextFormField) widget.getFormField()).setValue(text);
			}
		}
		repaintWidget();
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
		if (e.getKeyCode() == KeyEvent.VK_ENTER && !e.isShiftDown()) {
			e.consume();
			commit();
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			e.consume();
			setActive(false);
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// the input component handles the key
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// the input component handles the key
	}

	@Override
	public void focusGained(FocusEvent e) {
		repaintWidget();
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (!e.isTemporary() && editorComponent != null && editorComponent.isVisible()) {
			commit();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (widget.isEditable()) {
			setActive(true);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// editing starts when the mouse is pressed
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// editing starts when the mouse is pressed
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		if (widget.isEditable()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		// the cursor set on entering stays with the editor
	}

	/**
	 * Saves the text entered and ends the editing.
	 */
	protected void commit() {
		clearFormatting();
		try {
			saveText();
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		resetFormatting();
		if (widget.getFormField() != null) {
			widget.getFormField().notifyChanged(1);
		}
		setActive(false);
	}

	/**
	 * Returns the current value of the field as text.
	 */
	protected String currentText() {
		Object v = widget.getFormField() instanceof TextFormField ? ((TextFormField) widget.getFormField()).getValue()
				: null;
		return v != null ? v.toString() : ""; //$NON-NLS-1$
	}

	/**
	 * Repaints the page view area of the widget.
	 */
	protected void repaintWidget() {
		Component p = getParent() != null ? getParent() : this;
		p.repaint();
	}

	@Override
	public void doLayout() {
		if (editorComponent != null) {
			editorComponent.setBounds(getEditorBounds());
		}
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
