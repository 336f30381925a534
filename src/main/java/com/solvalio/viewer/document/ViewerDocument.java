package com.solvalio.viewer.document;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.form.choice.AcroForm;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.source.DocumentSource;

import java.awt.print.PrinterException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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

	/**
	 * @return the outline dictionary of the catalog, or null if the document has no outline.
	 */
	public PdfDictionary getOutlineDictionary() throws PDFException {
		PdfObject o = getRoot().get("Outlines"); //$NON-NLS-1$
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	/**
	 * @return the files attached to the document (IEmbeddedFile), never null.
	 */
	public List getAttachedFiles() {
		return embeddedFiles != null && embeddedFiles.getFiles() != null ? embeddedFiles.getFiles() : new ArrayList();
	}

	/**
	 * Looks up a named destination, in the Dests dictionary of the catalog and in the Dests name tree.
	 * 
	 * @param name
	 *            the name of the destination.
	 * @return the explicit destination (an array), or null if the name is not defined.
	 */
	public PdfArray getNamedDestination(String name) throws PDFException {
		PdfDictionary root = getRoot();
		PdfObject dests = root.get("Dests"); //$NON-NLS-1$
		PdfObject d = dests instanceof PdfDictionary ? ((PdfDictionary) dests).get(name) : null;
		if (d == null) {
			PdfObject names = root.get("Names"); //$NON-NLS-1$
			PdfObject tree = names instanceof PdfDictionary ? ((PdfDictionary) names).get("Dests") : null; //$NON-NLS-1$
			d = lookupName(tree, name, 0);
		}
		if (d instanceof PdfDictionary) {
			d = ((PdfDictionary) d).get("D"); //$NON-NLS-1$
		}
		return d instanceof PdfArray ? (PdfArray) d : null;
	}

	private static PdfObject lookupName(PdfObject node, String name, int depth) throws PDFException {
		if (!(node instanceof PdfDictionary) || depth > 32) {
			return null;
		}
		PdfDictionary n = (PdfDictionary) node;
		PdfObject names = n.get("Names"); //$NON-NLS-1$
		if (names instanceof PdfArray) {
			PdfArray a = (PdfArray) names;
			for (int i = 0; i + 1 < a.size(); i += 2) {
				if (name.equals(text(a.get(i)))) {
					return a.get(i + 1);
				}
			}
		}
		PdfObject kids = n.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) kids).size(); i++) {
				PdfObject found = lookupName(((PdfArray) kids).get(i), name, depth + 1);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String text(PdfObject o) {
		return o instanceof PdfString ? ((PdfString) o).getText() : o != null ? o.getStringValue() : null;
	}
}
