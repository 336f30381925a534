package com.solvalio.viewer.pages;

import com.solvalio.pdf.annotations.NoteAnnotation;
import com.solvalio.pdf.annotations.RectangleAnnotation;
import com.solvalio.pdf.font.loader.DocumentContext;

/**
 * The annotation factory of editable pages. Besides loading the annotations of a page, it
 * creates new annotations for the document.
 */
public class AnnotationFactory extends com.solvalio.viewer.page.AnnotationFactory {
	/**
	 * The context of the document the annotations are created for.
	 */
	private DocumentContext context;

	/**
	 * Creates the factory of a document.
	 * 
	 * @param context
	 *            the context of the document.
	 */
	public AnnotationFactory(DocumentContext context) {
		this.context = context;
	}

	/**
	 * Creates a note (text) annotation.
	 * 
	 * @param contents
	 *            the text of the note.
	 * @param open
	 *            whether the note starts open.
	 * @param iconName
	 *            the name of the icon the note is shown with.
	 * @return the note.
	 */
	public NoteAnnotation createNote(String contents, boolean open, String iconName) {
		return new NoteAnnotation(contents, open, iconName, context);
	}

	/**
	 * Creates a rectangle (square) annotation.
	 * 
	 * @param contents
	 *            the text of the annotation.
	 * @return the annotation.
	 */
	public RectangleAnnotation createRectangle(String contents) {
		return new RectangleAnnotation(contents, context);
	}
}
