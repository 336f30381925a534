package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.TextAnnotation;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Component showing a text (note) annotation on a page of the viewer: its text is the tool tip, and a click opens or
 * closes the note with the text.
 */
public class NoteComponent extends WidgetComponent {
	private final TextAnnotation annotation;

	/**
	 * @param textAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public NoteComponent(TextAnnotation textAnnotation, Point2D offset, ViewContext viewContext) {
		this.annotation = textAnnotation;
		setToolTipText(textAnnotation.getContents());
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				toggleNote(annotation);
				annotation.setOpen(isNoteShown());
			}
		});
	}
}
