package com.solvalio.pdf.annotations;

import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.font.loader.DocumentContext;

/**
 * A note (text annotation) made by the annotation factory, e.g. for a preflight report.
 */
public class NoteAnnotation extends TextAnnotation {

	/**
	 * @param contents
	 *            the text of the note
	 * @param open
	 *            true to show the note open
	 * @param iconName
	 *            the icon, e.g. "Note"
	 * @param context
	 *            the document context
	 */
	public NoteAnnotation(String contents, boolean open, String iconName, DocumentContext context) {
		super(contents, open, iconName, context);
	}
}
