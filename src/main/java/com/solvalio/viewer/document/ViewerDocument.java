package com.solvalio.viewer.document;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.form.choice.AcroForm;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.source.DocumentSource;

import java.awt.print.PrinterException;
import java.io.InputStream;
import java.net.URL;

/**
 * A document opened in the viewer.
 */
public class ViewerDocument extends PdfDocument implements DocumentModel {
	/**
	 * Reads a document from a source.
	 * 
	 * @param source
	 *            the source.
	 * @param password
	 *            supplies the password of a protected document, may be null.
	 * @throws PDFException
	 */
	public ViewerDocument(DocumentSource source, IPassword password) throws PDFException {
		super(source, password);
	}

	/**
	 * Reads a document from a stream.
	 * 
	 * @param in
	 *            the stream.
	 * @param password
	 *            supplies the password of a protected document, may be null.
	 * @throws PDFException
	 */
	public ViewerDocument(InputStream in, IPassword password) throws PDFException {
		super(in, password);
	}

	/**
	 * Reads a document from a file.
	 * 
	 * @param fileName
	 *            the path of the file.
	 * @param password
	 *            supplies the password of a protected document, may be null.
	 * @throws PDFException
	 */
	public ViewerDocument(String fileName, IPassword password) throws PDFException {
		super(fileName, password);
	}

	/**
	 * Reads a document from a URL.
	 * 
	 * @param url
	 *            the URL.
	 * @param password
	 *            supplies the password of a protected document, may be null.
	 * @throws PDFException
	 */
	public ViewerDocument(URL url, IPassword password) throws PDFException {
		super(url, password);
	}

	/**
	 * @return the interactive form, or null if the document has none or its form was not
	 *         created as a form model.
	 */
	public AcroFormModel getAcroForm() {
		AcroForm form = super.getAcroForm();

		return form instanceof AcroFormModel ? (AcroFormModel) form : null;
	}

	public String getFilePath() {
		return source != null ? source.getPath() : null;
	}

	public String getInitialZoom() {
		return openAction;
	}

	public int getOpenPageIndex() {
		return openPage;
	}

	public String getPageLayout() {
		return pageLayout;
	}

	public String getPageMode() {
		return pageMode;
	}

	public void print(PrintSettings settings) throws PDFPermissionException, PrinterException {
		printDocument(settings);
	}
}
