package com.solvalio.pdf.annotation.component;

import com.solvalio.pdf.model.PageModel;

import javax.swing.JPanel;

/**
 * Component that shows a field widget on a page in a viewer and keeps the appearance content the
 * widget draws through it.
 */
public abstract class FieldComponent extends JPanel implements com.solvalio.pdf.ui.field.FieldComponent {
	private static final long serialVersionUID = 1L;

	private PageModel page;
	private Object appearanceContent;

	/**
	 * @return the page the component is shown on, or null
	 */
	public PageModel getPage() {
		return page;
	}

	public void setPage(PageModel page) {
		this.page = page;
	}

	/**
	 * @return the parsed appearance content of the widget (its content operators), or null
	 */
	public Object getAppearanceContent() {
		return appearanceContent;
	}

	public void setAppearanceContent(Object content) {
		this.appearanceContent = content;
	}

	/**
	 * Same as {@link #getAppearanceContent()}.
	 */
	public Object getStream() {
		return getAppearanceContent();
	}

	/**
	 * Gives the keyboard focus to the component or lets it go.
	 */
	public void setFocus(boolean focus) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
