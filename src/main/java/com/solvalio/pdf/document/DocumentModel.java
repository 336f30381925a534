package com.solvalio.pdf.document;

import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.model.PageModel;

import java.awt.print.PrinterException;

/**
 * A document as the viewer sees it: its pages, layers, form, permissions, the way it opens,
 * and printing.
 */
public interface DocumentModel {
	/**
	 * @param listener
	 *            receives the changes made to the document.
	 */
	public void addDocumentListener(IDocumentListener listener);

	/**
	 * @param listener
	 *            a listener added before.
	 */
	public void removeDocumentListener(IDocumentListener listener);

	/**
	 * @return the number of pages.
	 */
	public int getPageCount();

	/**
	 * @param index
	 *            the 0-based index of a page.
	 * @return the page.
	 */
	public PageModel getPage(int index);

	/**
	 * @return the number of layers.
	 */
	public int getLayerCount();

	/**
	 * @param index
	 *            the 0-based index of a layer.
	 * @return the layer.
	 */
	public Layer getLayer(int index);

	/**
	 * @return the interactive form, or null.
	 */
	public AcroFormModel getAcroForm();

	/**
	 * @return the permissions of the document.
	 */
	public PDFPermissions getPermissions();

	/**
	 * @return the path of the file the document was read from, or null.
	 */
	public String getFilePath();

	/**
	 * @return the zoom the document opens with (a percentage, Fit, FitH, FitBH, FitV,
	 *         FitActual), or null.
	 */
	public String getInitialZoom();

	/**
	 * @return the 0-based index of the page the document opens at.
	 */
	public int getOpenPageIndex();

	/**
	 * @return the name of the page layout the document opens with, or null.
	 */
	public String getPageLayout();

	/**
	 * @return the name of the page mode the document opens with, or null.
	 */
	public String getPageMode();

	/**
	 * @param watermark
	 *            the watermark drawn over the pages, or null.
	 */
	public void setWatermark(IWatermark watermark);

	/**
	 * Prints the document to the default printer.
	 * 
	 * @param settings
	 *            the print settings.
	 * @throws PDFPermissionException
	 *             if the document does not allow printing.
	 * @throws PrinterException
	 */
	public void print(PrintSettings settings) throws PDFPermissionException, PrinterException;
}
