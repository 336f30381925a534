package com.solvalio.pdfPrint;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.source.FileSource;
import com.solvalio.page.PdfPage;
import com.solvalio.license.LicenseValidator;
import com.solvalio.license.KeyInfo;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.print.DocFlavor;
import javax.print.SimpleDoc;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * This is the main class to call to print a PDF document within Java. The
 * <code>print</code> method is the key call here.
 * 
 * Users of PDFPrint must be aware of the permissions for the PDF file. For
 * example, it may not be possible to print the document.
 */
public class PDFPrint implements Printable {
	///////////////////////
	// Distribution variables - jPDFPrint
	///////////////////////
	/**
	 * Specifies the version of this software.
	 */
	final private static String version = "jPDFPrint v4.30";

	/**
	 * Specifies the demo version of this software
	 */
	final private static String demoVersion = "jPDFPrint v4.30 - Demo Version";

	/**
	 * Every public operation delegates to this document. It is set once by a constructor and never
	 * replaced, so one PDFPrint serves one PDF.
	 */
	private PdfDocument document;

	/**
	 * Constructor for a <code>PDFPrint</code>. A password may be needed to read
	 * the PDF file.
	 * 
	 * @param fname
	 *            The file path name of the PDF document
	 * @param pw
	 *            An object responsible for supplying a password to get access
	 *            to the PDF file. It is null if no password should be used.
	 */
	public PDFPrint(String fname, IPassword pw) throws PDFException {
		// The file is opened through a FileSource, which is the input source that close() later
		// shuts.
		document = new PdfDocument(new FileSource(fname), pw);
	}
	

	/**
	 * Constructor for a PDFPrint document. If the PDF file does not
	 * require a password, the IPassword argument can be null.
	 * 
	 * As a convenience, the user may check to see if the document can be printed using the isPrintAllowed() method 
	 * 
	 * @param pis
	 *            InputStream containing the PDF data
	 * @param pw
	 *            An object responsible for supplying a password to get access
	 *            to the PDF file. It is null if no password should be used.
	 */
	public PDFPrint(InputStream pis, IPassword pw) throws PDFException {
		document = new PdfDocument(pis, pw);
	}
	

	/**
	 * Constructor for a PDFPrint document. If the PDF file does not
	 * require a password, the IPassword argument can be null.
	 * 
	 * As a convenience, the user may check to see if the document can be printed using the isPrintAllowed() method. 
	 * 
	 * @param url
	 *            The URL of the document
	 * @param pw
	 *            An object responsible for supplying a password to get access
	 *            to the PDF file. It is null if no password should be used.
	 */
	public PDFPrint(URL url, IPassword pw) throws PDFException {
		document = new PdfDocument(url, pw);
	}

	/**
	 * This is a convenience method to print a PDF document. This
	 * method simplifies the development of code when there is only one PDF
	 * document to print.
	 * 
	 * @param fname
	 *            The file path name of the PDF document
	 * @param printSettings
	 *            The PrintSettings object.
	 * @param pw
	 *            An object responsible for supplying a password to get access
	 *            to the PDF file. It is null if no password should be used.
	 */
	public static void print(String fname, PrintSettings printSettings, IPassword pw) throws PrinterException, PDFException {
		// This overload hands the file name straight to PdfDocument rather than going through a
		// PDFPrint instance, so close() is never reached for this document.
		PdfDocument document = new PdfDocument(fname, pw);
		document.printDocument(printSettings);
	}

	/**
	 * This is a convenience method to print a PDF document to a named printer. This
	 * method simplifies the development of code when there is only one PDF
	 * document to print.
	 * 
	 * @param fname
	 *            The file path name of the PDF document
	 * @param printerName
	 *            The name of the printer
	 * @param printSettings
	 *            The PrintSettings object.
	 * @param pw
	 *            An object responsible for supplying a password to get access
	 *            to the PDF file. It is null if no password should be used.
	 */
	public static void print(String fname, String printerName, PrintSettings printSettings, IPassword pw) throws PrinterException,
			PDFException {
		// Going through an instance here lets printing use the named-printer path of the document.
		PDFPrint pp = new PDFPrint(fname, pw);
		pp.print(printerName, printSettings);
	}

	public void print(PrintSettings settings) throws PDFPermissionException, PrinterException {
		document.printDocument(settings);
	}
	
	public void print(String printerName, PrintSettings printSettings) throws PDFPermissionException, PrinterException {
		document.printDocument(printerName, printSettings);
	}
	
	/**
	 * This is used to print to a specific printer. This method is used after a call to a constructor.
	 * 
	 * As a convenience, the user may check to see if the document can be printed using the isPrintAllowed() method. 
	 *
	 * @param printerName
	 *            Specifies the name of the printer
	 * @param printSettings
	 *            Specifies the settings for the print job
	 * @param printAtrSet
	 *            The print request attributes
	 */
	public void print(String printerName, PrintSettings printSettings, PrintRequestAttributeSet printAtrSet) throws PDFPermissionException, PrinterException {
		document.printDocument(printerName, printSettings, printAtrSet);
	}

	/**
	 * This is used to print to the default printer. This method is used after a call to a constructor.
	 * 
	 * As a convenience, the user may check to see if the document can be printed using the isPrintAllowed() method. 
	 * 
	 * @param printSettings
	 *            The PrintSettings for this print job
	 */
	public void printToDefaultPrinter(PrintSettings printSettings) throws PDFPermissionException, PrinterException {
		// A null printer name is what selects the default printer.
		document.printDocument(null, printSettings);
	}

	/**
	 * This method creates a new <code>SimpleDoc</code> object for use by a
	 * <code>DocPrintJob</code>, with this object as the printable.
	 * 
	 * @param attr
	 *            a set of doc attributes
	 */
	public SimpleDoc createSimpleDoc(DocAttributeSet attr) {
		// SERVICE_FORMATTED.PRINTABLE requires the print data to implement Printable. The print
		// service then calls back print(Graphics, PageFormat, int) on this object for each page.
		return new SimpleDoc(this, DocFlavor.SERVICE_FORMATTED.PRINTABLE, attr);
	}

	/**
	 * Used to set the key for the authorization of the jPDFPrint.jar file.
	 * 
	 * @param str
	 *            The key to be used
	 * @return A boolean depending on whether or not the key was a valid key
	 */
	public static boolean setKey(String str) {
		// The byte passed here must match the one in setAppletKey and KeyInfoPrint, or a key
		// accepted by one path would not match the others.
		return LicenseValidator.setKey(str, (byte) 19);
	}

	/**
	 * Used to set the key for the authorization of the jPDFPrint.jar file
	 * from within an applet.
	 *  
	 * @param str
	 *            The key to be used
	 * @param a
	 *            Reference to the applet
	 * @return A boolean depending on whether or not the key was a
	 *         valid key
	 */
	public static boolean setAppletKey(String str, Applet a) {
		return LicenseValidator.setAppletKey(str, (byte) 19, a);
	}

	/**
	 * Returns the version string.
	 * 
	 * @return The string relating to the version of jPDFPrint
	 */
	public static String getVersion() {
		// Both version constants must be changed together so demo and licensed builds report the
		// same release.
		return LicenseValidator.isDemo() ? demoVersion : version;
	}
	
	/**
	 * Prints the page at the specified index into the specified
	 * {@link Graphics} context in the specified
	 * format.  A PrinterJob calls the
	 * <code>Printable</code> interface to request that a page be
	 * rendered into the context specified by
	 * <code>graphics</code>.  The format of the page to be drawn is
	 * specified by <code>pageFormat</code>.
	 *
	 * @param graphics the context into which the page is drawn
	 * @param pageFormat the size and orientation of the page being
	 * drawn
	 * @param pageIndex the zero based index of the page to be drawn
	 * @return PAGE_EXISTS if the page is rendered successfully, or
	 * NO_SUCH_PAGE if <code>pageIndex</code> specifies a
	 * non-existent page.
	 * @exception PrinterException
	 * thrown when the print job is terminated.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
		// Under the Printable contract, a job may ask for the same index more than once and stops
		// when NO_SUCH_PAGE is returned. That answer comes from the document.
		return document.print(graphics, pageFormat, pageIndex);
	}

	/**
	 * Getter for <i>printSettings</i>.
	 * 
	 * @return {@link PrintSettings} object.
	 */
	public PrintSettings getPrintSettings() {
		return document.getPrintSettings();
	}
	
	/**
	 * 
	 * @param job The initialized {@link PrinterJob}. 
	 * @return A {@link Pageable} object for this document.
	 */
	public Pageable getPageable(PrinterJob job) {
		return document.getPageable(job);
	}

	/**
	 * Setter for the <i>printSettings</i> object.
	 * 
	 * @param printSettings
	 *            The {@link PrintSettings} to set.
	 */
	public void setPrintSettings(PrintSettings printSettings) {
		document.setPrintSettings(printSettings);
	}

	/**
	 * This will return the PageFormat for the requested page number.
	 */
	public PageFormat getPageFormat(int pgNum) throws IndexOutOfBoundsException {
		// Page numbering follows the document's getPage, and an index outside its range throws
		// IndexOutOfBoundsException.
		PdfPage page = document.getPage(pgNum);
		
		Paper paper = new Paper();
		// Both Paper and PDF default user space measure in 1/72 inch, so the media box carries
		// over without scaling. For example, a 612 by 792 box gives an 8.5 by 11 inch sheet.
		paper.setSize(page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
		paper.setImageableArea(page.getOriginX() - page.getMediaBox().getX(), page.getTopOffset(), page.getWidth(), page.getHeight());
		
		// A new PageFormat starts in portrait orientation, and only the paper is set, so any page
		// rotation is not reflected in the result.
		PageFormat pag = new PageFormat();
		pag.setPaper(paper);
		return pag;
	}

	public int getPageCount() {
		return document.getPageCount();
	}
	
	public boolean isPrintAllowed() {
		// The print methods declare PDFPermissionException, so checking this first lets a caller
		// avoid that exception.
		return document.getPermissions().isPrintAllowed();
	}

	public void close() {
		try {
			// Only the underlying input source is closed; the document reference stays. An
			// IOException is swallowed and printed only in debug mode, so callers get no sign that
			// closing failed.
			document.getDocumentReader().getInputSource().close();
		} catch (IOException ioE) {
			if (LicenseValidator.isDebug())
				ioE.printStackTrace();
		}
	}
	
	public void setWatermark(IWatermark watermark) {
		document.setWatermark(watermark);
	}

	public IWatermark getWatermark() {
		return document.getWatermark();
	}
	
	public static class KeyInfoPrint extends KeyInfo {
		public static void main(String[] args) {
			// This passes the same version text and byte as setKey, along with the request and jar
			// file names, to the key request tool.
			new KeyInfoPrint().run(args, version, (byte)19, "jPDFPrint.keyreq", "jPDFPrint.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
