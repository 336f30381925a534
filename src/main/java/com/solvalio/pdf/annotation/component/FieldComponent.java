package com.solvalio.pdf.annotation.component;

import com.solvalio.pdf.model.PageModel;

import java.awt.Component;
import java.awt.KeyboardFocusManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Component that shows a field widget on a page in a viewer and keeps the appearance content the widget draws
 * through it. It is transparent: the widget's appearance is painted by the component it lies in.
 */
public abstract class FieldComponent extends JPanel implements com.solvalio.pdf.ui.field.FieldComponent {
	private static final long serialVersionUID = 1L;

	private PageModel page;
	private Object appearanceContent;

	protected FieldComponent() {
		setOpaque(false);
	}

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
	 * Gives the keyboard focus to the component (to its first child that takes it) or lets it go.
	 */
	public void setFocus(boolean focus) {
		if (focus) {
			for (int i = 0; i < getComponentCount(); i++) {
				if (getComponent(i).isFocusable()) {
					getComponent(i).requestFocusInWindow();
					return;
				}
			}
			requestFocusInWindow();
		} else {
			Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (owner != null && (owner == this || SwingUtilities.isDescendingFrom(owner, this))) {
				KeyboardFocusManager.getCurrentKeyboardFocusManager().clearFocusOwner();
			}
		}
	}

	/**
	 * Repaints the component the widget is shown in, after the widget changed.
	 */
	protected void repaintWidget() {
		Component p = getParent() != null ? getParent() : this;
		p.repaint();
	}
}
