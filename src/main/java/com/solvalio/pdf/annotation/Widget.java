package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.scripting.action.ActionMap;

/**
 * An annotation that shows a form field on a page (Subtype Widget). A field can have several
 * widgets; each one keeps the field it belongs to and its own additional actions.
 */
public abstract class Widget extends Annotation implements com.solvalio.pdf.annots.Widget {
	/**
	 * The field this widget shows. Both names refer to the same field.
	 */
	protected FormField field;
	protected FormField formField;

	private ActionMap actions;
	private boolean highlighted;

	/**
	 * @param scale
	 *            the scale the widget is shown at
	 * @param field
	 *            the field the widget shows
	 * @param context
	 *            the document context
	 */
	public Widget(double scale, FormField field, DocumentContext context) {
		super(scale, context);
		this.field = field;
		this.formField = field;
		dictionary.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the field this widget shows
	 */
	public FormField getField() {
		return field;
	}

	/**
	 * Same as {@link #getField()}.
	 */
	public FormField getFormField() {
		return field;
	}

	/**
	 * @return the additional actions of this widget (mouse and focus triggers), or null
	 */
	public ActionMap getActions() {
		return actions;
	}

	public void setActions(ActionMap actions) {
		this.actions = actions;
	}

	/**
	 * @return true while the widget is shown with a highlight
	 */
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Turns the highlight of the widget on or off and repaints its component.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
		if (component != null) {
			component.repaint();
		}
	}

	/**
	 * Same as {@link #setPageTop(double)}: the top of the page media box the widget is placed on.
	 */
	public void setTopOffset(double top) {
		setPageTop(top);
		reloadBounds();
	}
}
