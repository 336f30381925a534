package com.solvalio.images;

import com.solvalio.license.LicenseLauncher;
import com.solvalio.license.LicenseValidator;
import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.util.PdfUtils;

import java.applet.Applet;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Thin wrapper around one PdfDocument. Every public method hands its work to that object, and this
 * class adds no state of its own besides it.
 */
public class ImageDocument {
	private static final String productName = "jPDFImages v4.00"; //$NON-NLS-1$
	private static final String demoProductName = "jPDFImages v4.00 - Demo Version"; //$NON-NLS-1$
	/**
	 * Every constructor assigns this field, and nothing here reassigns it. So, unlike
	 * FieldDocument, these methods never check it for null.
	 */
	private PdfDocument document;
	
	
	// -----------------------------------------------------------
	/**
	 * New PDF document
	 * @throws PDFException
	 */
	public ImageDocument() throws PDFException {
		document = new PdfDocument();
	}
	
	// -----------------------------------------------------------
	/**
	 * New PDF document
	 * @throws PDFException
	 */
	public ImageDocument(String fileName, IPassword pw) throws PDFException {
		document = new PdfDocument(fileName, pw);
	}
	
	// -----------------------------------------------------------
	/**
	 * New PDF document
	 * @throws PDFException
	 */
	public ImageDocument(InputStream is, IPassword pw) throws PDFException {
		document = new PdfDocument(is, pw);
	}
	
	// -----------------------------------------------------------
	/**
	 * New PDF document
	 * @throws PDFException
	 */
	public ImageDocument(URL url, IPassword pw) throws PDFException {
		document = new PdfDocument(url, pw);
	}
		
	// -----------------------------------------------------------
	/**
	 * Retrieve document info
	 * @return DocumentInfo
	 */
	public DocumentInfo getDocumentInfo(){
		return document.getDocumentInfo();
	}
	
	// ------------------------------------------------------------
	/**
	 * This method allows you to verify your Key information.
	 * @param key
	 * @return true if the key is valid, false otherwise
	 */
	public static boolean verifyKey (String key) {
		// Uses the same byte value as Launcher.main. The other document classes pass different
		// values.
		return LicenseValidator.verifyKey (key, (byte) 24);
	}
	
	// ------------------------------------------------------------
	/**
	 * This method allows you to verify your Key information.
	 * @param key
	 * @param a
	 * @return true upon success, false otherwise
	 */
	public static boolean verifyKey (String key, Applet a) {
		return LicenseValidator.verifyKey (key, (byte) 24, a);
	}
	
	// ------------------------------------------------------------
	/**
	 * This method returns the product's name
	 * @return product name
	 */
	public static String getProductName () {
		// Evaluated on every call rather than cached, so the name follows whatever
		// LicenseValidator reports at that moment.
		if (LicenseValidator.isDemoVersion()) {
			return demoProductName;
		} else {
			return productName;
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns a BufferedImage of the page
	 * @param iPageNumber page number
	 * @param dpi resolution
	 * @return BufferedImage
	 * @throws PDFException
	 */
	public BufferedImage getPageImage(int iPageNumber, int dpi) throws PDFException {
	    // iPageNumber goes to getPage unchanged, with no range check here.
	    // FieldDocument.initFields calls getPage with 0 to getPageCount()-1, so the first page is
	    // 0. The same applies to every iPageNumber below.
	    return document.getPage(iPageNumber).renderImage(dpi);
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns a BufferedImage of the page
	 * @param iPageNumber page number
	 * @param dpi resolution
	 * @param imageType the type of image to be returned
	 * @return BufferedImage
	 */
	public BufferedImage getPageImage(int iPageNumber, int dpi, int imageType) {
		// Passes false as the third renderImage argument. Unlike the two-argument overload, this
		// one declares no PDFException.
		// renderImage takes the size in pixels, so the rotated page size is scaled by dpi / 72, and
		// the result is copied into an image of the requested type.
		BufferedImage page = document.getPage(iPageNumber).renderImage((int) (getRotatedWidth(iPageNumber) * dpi / 72),
				(int) (getRotatedHeight(iPageNumber) * dpi / 72), false);
		BufferedImage image = new BufferedImage(page.getWidth(), page.getHeight(), imageType);
		java.awt.Graphics2D g = image.createGraphics();
		g.drawImage(page, 0, 0, null);
		g.dispose();
		return image;
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns a BufferedImage of a region of the page
	 * @param iPageNumber
	 * @param rectZoom
	 * @param dpi resolution
	 * @return BufferedImage
	 */
	public BufferedImage getPageImage(int iPageNumber, Rectangle2D rectZoom, int dpi) throws PDFException {
		// rectZoom and dpi pass through unchanged. No check is made here that the region lies on
		// the page.
		return document.getPage(iPageNumber).renderRegion(rectZoom, dpi);
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns the page width taking the page rotation into account
	 * @param iPageNumber
	 * @return PageWidth
	 */
	public double getPageWidth(int iPageNumber){
		// Uses getWidth3, whereas getRotatedWidth computes from getWidth and the rotation. Keep
		// the two apart when changing either.
		return document.getPage(iPageNumber).getWidth3();
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns the page height taking the page rotation into account
	 * @param iPageNumber
	 * @return PageHeight
	 */
	public double getPageHeight(int iPageNumber){
		return document.getPage(iPageNumber).getHeight3();
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns the CropBox as specified in the PDF document
	 * @param iPageNumber
	 * @return CropBox
	 */
	public Rectangle2D getCropBox(int iPageNumber){
		return document.getPage(iPageNumber).getCropBox();
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns the MediaBox as specified in the PDF document
	 * @param iPageNumber
	 * @return MediaBox
	 */
	public Rectangle2D getMediaBox(int iPageNumber){
		return document.getPage(iPageNumber).getMediaBox();
	}

	// -----------------------------------------------------------
	/**
	 * Returns the rotated page height
	 * @param iPageNumber
	 * @return PageHeight
	 */
	public double getRotatedHeight(int iPageNumber){
		PdfPage pp = document.getPage(iPageNumber);
		// The rotation is converted from degrees to radians for rotatePageSize. Math.abs keeps the
		// size non-negative when the rotated corner lands at a negative coordinate. If the corner
		// is rotated about the origin, a 612 x 792 page at 90 degrees moves to (-792, 612), giving
		// a height of 612. At 180 degrees it moves to (-612, -792), giving 792.
		return Math.abs(PdfUtils.rotatePageSize(Math.toRadians(pp.getRotation()), pp.getWidth(), pp.getHeight()).corner.getY());
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns the rotated page width
	 * @param iPageNumber
	 * @return PageWidth
	 */
	public double getRotatedWidth(int iPageNumber){
		PdfPage pp = document.getPage(iPageNumber);
		// Same computation as getRotatedHeight but taking X. For the 612 x 792 page at 90 degrees
		// this gives 792, so width and height swap.
		return Math.abs(PdfUtils.rotatePageSize(Math.toRadians(pp.getRotation()), pp.getWidth(), pp.getHeight()).corner.getX());
	}
	
	// -----------------------------------------------------------
	/**
	 * Returns the number of pages
	 * @return NumberOfPages
	 */	
	public int getPageCount() {
		return document.getPageCount();
	}

	// -----------------------------------------------------------
	/**
	 * Return page rotation
	 * @param iPageNumber
	 * @return PageRotation
	 */
	public int getRotation(int iPageNumber) {
		return document.getPage(iPageNumber).getRotation();
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes the image of the specified page into the output stream
	 * @param iPageNumber
	 * @param out
	 * @param iFilter
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeImage(int iPageNumber, OutputStream out, int iFilter) throws IOException, PDFException {
		document.getPage(iPageNumber).writeRaster(out, 72);
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes the image of the specified page into the file specified
	 * @param iPageNumber
	 * @param fileName
	 * @param iFilter
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeImage(int iPageNumber, String fileName, int iFilter) throws IOException, PDFException {
		// Opening the stream creates or truncates the file before rendering starts. A rendering
		// failure therefore leaves the file empty or partly written.
		FileOutputStream fos = new FileOutputStream(fileName);
		try {
			document.getPage(iPageNumber).writeRaster(fos, 72);
		} finally {
			fos.close();
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes the image of the specified page into the output stream
	 * @param iPageNumber
	 * @param out
	 * @param iFilter
	 * @param fQuality
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeImage(int iPageNumber, OutputStream out, int iFilter, float fQuality) throws IOException, PDFException {
		// iFilter is not a resolution: the page is written at 72 dpi. fQuality goes to writeJpeg as given.
		document.getPage(iPageNumber).writeJpeg(out, 72, fQuality);
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes the image of the specified page into the file specified
	 * @param iPageNumber
	 * @param fileName
	 * @param iFilter
	 * @param fQuality
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeImage(int iPageNumber, String fileName, int iFilter, float fQuality) throws IOException, PDFException {
		FileOutputStream fos = new FileOutputStream(fileName);
		try {
			document.getPage(iPageNumber).writeJpeg(fos, 72, fQuality);
		} finally {
			fos.close();
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes the image of the specified page into the file specified
	 * @param iPageNumber
	 * @param fileName
	 * @param tiffOptions
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeImage(int iPageNumber, String fileName, TIFFOptions tiffOptions) throws IOException, PDFException {
		// Starts as null so the finally block closes only a stream that was actually opened. It
		// closes it on normal and exceptional exit alike.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			document.getPage(iPageNumber).writeTiff(fos, tiffOptions);
		} finally {
			if (fos != null) fos.close();
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes the image of the specified page into the output stream
	 * @param iPageNumber
	 * @param out
	 * @param tiffOptions
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeImage(int iPageNumber, OutputStream out, TIFFOptions tiffOptions) throws IOException, PDFException {
		// The caller owns out. This method does not close it.
		document.getPage(iPageNumber).writeTiff(out, tiffOptions);
	}
	
	// -----------------------------------------------------------
	/**
	 * Generates a multi-paged TIFF of all the pages in the document
	 * @param fileName
	 * @param dpi
	 * @param compression
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeAllImages(String fileName, double dpi, String compression) throws PDFException, IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			// dpi is a double here, whereas the single-page render methods take an int.
			document.writeTiff(fos, dpi, compression);
		} finally {
			if (fos != null) fos.close();
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Generates a multi-paged TIFF of all the pages in the document
	 * @param fileName
	 * @param tiffOptions
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeAllImages(String fileName, TIFFOptions tiffOptions) throws PDFException, IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			document.writeTiff(fos, tiffOptions);
		} finally {
			if (fos != null) fos.close();
		}
		
		fos.close();
	}
	
	// -----------------------------------------------------------
	/**
	 * Generates a multi-paged TIFF of all the pages in the document
	 * @param out
	 * @param tiffOptions
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeAllImages(OutputStream out, TIFFOptions tiffOptions) throws PDFException, IOException {
		// Writes every page into the caller's stream and leaves closing it to the caller.
		document.writeTiff(out, tiffOptions);
	}
	
	// -----------------------------------------------------------
	/**
	 * Loads a PDF document from a file
	 * @param fileName
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(String fileName) throws PDFException, IOException{
		// Loads through the existing wrapped PdfDocument rather than creating a new one, so the
		// field keeps pointing at the same object.
		document.loadDocument(fileName);
	}

	// -----------------------------------------------------------
	/**
	 * Loads a PDF document from an inputstream
	 * @param is
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(InputStream is) throws PDFException, IOException{
		document.loadDocument(is);
	}
	
	// -----------------------------------------------------------
	/**
	 * Loads a PDF document from a file
	 * @param fileName
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument2(String fileName) throws PDFException, IOException{
		document.loadDocument2(fileName);
	}

	// -----------------------------------------------------------
	/**
	 * Loads a PDF document from an inputstream
	 * @param is
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument2(InputStream is) throws PDFException, IOException{
		document.loadDocument2(is);
	}

	// -----------------------------------------------------------
	/**
	 * Loads a PDF document from a file
	 * @param fileName
	 * @param iPassword
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(String fileName, int iPassword) throws PDFException, IOException{
		// The password argument here is an int, unlike the IPassword taken by the constructors. It
		// is passed through unchanged.
		document.loadDocument(fileName, iPassword);
	}

	// -----------------------------------------------------------
	/**
	 * Loads a PDF document from an inputstream
	 * @param is
	 * @param iPassword
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(InputStream is, int iPassword) throws PDFException, IOException{
		document.loadDocument(is, iPassword);
	}

	// -----------------------------------------------------------
	/**
	 * Loads a PDF document from a file
	 * @param fileName
	 * @param iPassword
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument2(String fileName, int iPassword) throws PDFException, IOException{
		document.loadDocument2(fileName, iPassword);
	}

	// -----------------------------------------------------------
	/**
	 * Decrypts a PDF document using the owner password
	 * @param ownerPassword
	 * @throws PDFException
	 * @throws IOException
	 */
	public void setOwnerPassword(String ownerPassword) throws PDFException, IOException {
		// Acts on the already loaded document, so a document must be loaded first.
		document.setOwnerPassword(ownerPassword);
	}

	// -----------------------------------------------------------	
	/**
	 * Loads a PDF document from an inputstream
	 * @param inputStream
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument3(InputStream inputStream) throws IOException, PDFException {
		document.loadDocument3(inputStream);
	}
			
	// -----------------------------------------------------------	
	/**
	 * Saves a PDF document to an outputstream after changes have been made
	 * @param outputStream
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveDocument(OutputStream outputStream) throws IOException, PDFException {
		document.saveDocument(outputStream);
	}
	
	// -----------------------------------------------------------	
	/**
	 * Saves a PDF document to a file after changes have been made
	 * @param fileName
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveDocument(String fileName) throws IOException, PDFException {
		document.saveDocument(fileName);
	}

	// -----------------------------------------------------------	
	/**
	 * Sets a watermark for the document.
	 * @param watermark
	 */
	public void setWatermark(IWatermark watermark) {
		// Stored on the wrapped document, which getWatermark reads back.
		document.setWatermark(watermark);
	}
	
	// -----------------------------------------------------------	
	/**
	 * Returns the watermark object used by the document
	 * @return The watermark object
	 */
	public IWatermark getWatermark() {
		return document.getWatermark();
	}
	
	/**
	 * Command-line entry point that hands the product name, the byte value and the two file names
	 * to LicenseLauncher.launch.
	 */
	public static class Launcher extends LicenseLauncher {
		
		public static void main (String[] args) {
			Launcher l = new Launcher ();
			// Always passes productName, never demoProductName, whatever getProductName would
			// return. The byte value matches the one given to verifyKey above.
			l.launch (args, productName, (byte) 24, "jPDFImages.keyreq", "jPDFImages.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
