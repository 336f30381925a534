package com.solvalio.viewer.actions;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.AnnotationHolder;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.source.DocumentSource;

import java.io.InputStream;
import java.net.URL;

/**
 * What carries out the actions of a document: the viewer. It shows a document, opens others,
 * follows actions and is told about the annotations added to its pages.
 */
public interface ActionTarget {
	/**
	 * Carries out an action.
	 */
	public void handleAction(PdfAction action);

	/**
	 * @return the document shown, or null
	 */
	public DocumentModel getDocument();

	public void setDocument(DocumentModel document);

	/**
	 * @return the form of the document shown, or null
	 */
	public AcroFormModel getAcroForm();

	public void openFile(String fileName) throws PDFException;

	public void openUrl(URL url) throws PDFException;

	public void openStream(InputStream in) throws PDFException;

	public void openSource(DocumentSource source) throws PDFException;

	/**
	 * An annotation was added to a page.
	 */
	public void onAnnotationAdded(AnnotationHolder annotation);

	/**
	 * An annotation was moved or resized.
	 */
	public void onAnnotationPositioned(AnnotationHolder annotation);

	/**
	 * An annotation was removed from a page.
	 */
	public void onAnnotationRemoved(AnnotationHolder annotation);
}
