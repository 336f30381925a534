package com.solvalio.pdf.annotations.components;

import com.solvalio.pdf.annotation.AnnotationImpl;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

/**
 * Component that shows the popup window of an annotation in a page view, while the popup is open: the text of the
 * annotation the popup belongs to.
 */
public class PopupComponent extends AnnotationComponent {
	private static final long serialVersionUID = 1L;

	private JTextArea text;

	@Override
	public void addNotify() {
		super.addNotify();
		if (text == null && getAnnotation() instanceof AnnotationImpl) {
			AnnotationImpl popup = (AnnotationImpl) getAnnotation();
			AnnotationImpl owner = popup.getParent() != null ? popup.getParent() : popup;
			text = new JTextArea(owner.getContents() != null ? owner.getContents() : ""); //$NON-NLS-1$
			text.setEditable(false);
			text.setLineWrap(true);
			text.setWrapStyleWord(true);
			text.setBackground(new Color(255, 255, 210));
			text.setBorder(BorderFactory.createLineBorder(Color.gray));
			add(text, BorderLayout.CENTER);
		}
	}
}
