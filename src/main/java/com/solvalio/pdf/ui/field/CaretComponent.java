package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.CaretAnnotation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Component showing a caret annotation on a page of the viewer: the text to insert and the comment are the tool tip,
 * and a click opens or closes the note with the comment.
 */
public class CaretComponent extends WidgetComponent {
	private final CaretAnnotation annotation;

	/**
	 * @param caretAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public CaretComponent(CaretAnnotation caretAnnotation, Point2D offset, ViewContext viewContext) {
		this.annotation = caretAnnotation;
		refreshContent();
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				toggleNote(annotation);
			}
		});
	}

	@Override
	public void refreshContent() {
		String inserted = annotation.getInsertedText();
		String contents = annotation.getContents();
		StringBuffer tip = new StringBuffer();
		if (inserted != null && inserted.length() > 0) {
			tip.append("Insert: ").append(inserted); //$NON-NLS-1$
		}
		if (contents != null && contents.length() > 0) {
			tip.append(tip.length() > 0 ? " - " : "").append(contents); //$NON-NLS-1$ //$NON-NLS-2$
		}
		setToolTipText(tip.length() > 0 ? tip.toString() : null);
		super.refreshContent();
	}
}
