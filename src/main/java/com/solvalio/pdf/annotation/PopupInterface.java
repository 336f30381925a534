package com.solvalio.pdf.annotation;

/**
 * A popup window of an annotation, open or closed.
 */
public interface PopupInterface {
	public boolean isOpen();

	public void setOpen(boolean open);
}
