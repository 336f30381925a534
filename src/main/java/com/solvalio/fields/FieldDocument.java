package com.solvalio.fields;

import com.solvalio.license.LicenseLauncher;
import com.solvalio.license.LicenseValidator;
import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.FormField;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Wrapper whose constructors load form fields for every page right away. The methods below can
 * then reach the AcroForm without a separate loading step.
 */
public class FieldDocument {
	private static final String productName = "jPDFFields v3.10";  //$NON-NLS-1$
	private static final String demoProductName = "jPDFFields v3.10 - Demo Version";   //$NON-NLS-1$
	private PdfDocument document;

	
	// -----------------------------------------------------------
	/**
	 * New PDF document
	 * @throws PDFException
	 */
	public FieldDocument(InputStream is, IPassword pw) throws PDFException{
		document = new PdfDocument(is, pw);
		// Must run after document is assigned, because initFields reads document for the page
		// count and pages.
		initFields();
	}
	
	// -----------------------------------------------------------
	/**
	 * New PDF document - open an existing pdf document
	 * @throws PDFException
	 */
	public FieldDocument(String fileName, IPassword pw) throws PDFException{
		document = new PdfDocument(fileName, pw);
		initFields();
	}
	
	// -----------------------------------------------------------
	/**
	 * New PDF document - open an existing pdf document
	 * @throws PDFException
	 */
	public FieldDocument(URL url, IPassword pw) throws PDFException{
		document = new PdfDocument(url, pw);
		initFields();
	}
	
	// -----------------------------------------------------------
	/**
	 * Retrieve document info
	 * @return document info
	 */
	public DocumentInfo getDocumentInfo(){
		return document.getDocumentInfo();
	}
	
	// ------------------------------------------------------------
	/**
	 * This method returns the product's name
	 * @return product name
	 */
	public static String getProductName () {
		if (LicenseValidator.isDemoVersion()) {
			return demoProductName;
		} else {
			return productName;
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes field data to an outputstream.  
	 * @param os outputstream which will be written to
	 * @param szDelimiter value used to separate fields
	 * @param bOneLine one line flag
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFieldData2(OutputStream os, String szDelimiter, boolean bOneLine) throws PDFException, IOException {
		// Every form method uses this guard. With no AcroForm the call does nothing, throws
		// nothing and writes nothing to os.
		if (document != null && document.getAcroForm() != null) {
			document.getAcroForm().exportFieldData2(os, szDelimiter, bOneLine);
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes field data to a file.  
	 * @param fileName file which will be written to
	 * @param bOneLine one line flag
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFieldData2(String fileName, boolean bOneLine) throws PDFException, IOException {
		if (document != null && document.getAcroForm() != null) {
			// With no AcroForm, this method does not create or touch fileName.
			document.getAcroForm().exportFieldData2(fileName, bOneLine);
		}
	}
	
	// ----------------------------------------------------------- 
	/**
	 * Adds field data to the appropriate PDF fields.
	 * 
	 * @param is stream for the field data
	 * @param szDelimiter delimiter
	 * @param bStopOnInvalidField stop on invalid field flag
	 * @throws PDFException
	 */
	public void importFieldData(InputStream is, String szDelimiter, boolean bStopOnInvalidField) throws PDFException {
		if (document != null && document.getAcroForm() != null) {
			   document.getAcroForm().importFieldData(is, szDelimiter, bStopOnInvalidField);
		}
   }
	
	// ----------------------------------------------------------- 
	/**
	 * Opens a textfile and adds data to the appropriate PDF fields.
	 * 
	 * @param fileName filename that contains field data
	 * @param bStopOnInvalidField stop on invalid field flag
	 * @throws PDFException
	 */
    public void importFieldData(String fileName, boolean bStopOnInvalidField) throws PDFException {
		if (document != null && document.getAcroForm() != null) {
    	   document.getAcroForm().importFieldData(fileName, bStopOnInvalidField);
		}
    }
	
	// -----------------------------------------------------------
	/**
	 * Writes field data to a file.
	 * 
	 * @param fileName file which will be written to
	 * @param bExportAllFields export all fields flag
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFieldData(String fileName, boolean bExportAllFields) throws IOException, PDFException {
		if (document != null && document.getAcroForm() != null) {
			document.getAcroForm().exportFieldData(fileName, bExportAllFields);
		}
	}
	
	// -----------------------------------------------------------
	/**
	 * Writes field data onto an outputstream.
	 * 
	 * @param os outputstream which will be written to
	 * @param szDelimiter delimiter
	 * @param bExportAllFields export all fields flag
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFieldData(OutputStream os, String szDelimiter, boolean bExportAllFields) throws IOException, PDFException {
		if (document != null && document.getAcroForm() != null) {
			document.getAcroForm().exportFieldData(os, szDelimiter, bExportAllFields);
		}
	}
	
	// -----------------------------------------------------------	
	/**
	 * Sets if the fields are read-only or not, and allows edit
	 * @param bReadOnly read-only flag
	 * @param bAllowEdit allow edit flag
	 * @throws PDFException
	 */
	public void setFlags(boolean bReadOnly, boolean bAllowEdit) throws PDFException {
		// Checks only document, not the AcroForm, so setFormsLocked is called even for a document
		// without a form.
		if (document != null) {
			document.setFormsLocked(bReadOnly, bAllowEdit);
		}
	}
			
	// -----------------------------------------------------------	
	/**
	 * Retrieves all the fields contained in the PDF document
	 * @return Vector of fields
	 */
	public Vector getFields(){
		if (document != null && document.getAcroForm() != null) {
			return document.getAcroForm().getFields();
		}
		// Null rather than an empty Vector when there is no form. Callers must handle both null
		// and empty.
		return null;
	}

	// -----------------------------------------------------------	
	/**
	 * Retrieves a specific field
	 * @param strName field name
	 * @return Field
	 */
	public FormField getField(String strName){
		if (document != null && document.getAcroForm() != null) {
			return document.getAcroForm().getField(strName);
		}
		// Also null when the document has no form, so a null result does not by itself say the
		// name was absent.
		return null;	
	}

	// ----------------------------------------------------------- 
	/**
	 * Adds field data from an inputstream to the appropriate PDF fields.
	 * 
	 * @param is inputstream that contains field data
	 * @throws PDFException
	 */
	public void importFieldData(InputStream is) throws PDFException {
		if (document != null && document.getAcroForm() != null) {
			   document.getAcroForm().importFieldData(is);
		}
  }
	
	// -----------------------------------------------------------	
	/**
	 * Opens a file and adds data to the appropriate PDF fields.
	 * 
	 * @param strFile file that contains field data
	 * @throws PDFException
	 */
	public void importFieldData(String strFile) throws PDFException {
		if (document != null && document.getAcroForm() != null) {
			document.getAcroForm().importFieldData(strFile);
		}
	}

 	// -----------------------------------------------------------	
	/**
	 * Adds field data from a stream to the appropriate PDF fields.
	 * 
	 * @param is file stream that contains field data
	 * @throws PDFException
	 */
	public void importFieldData2(InputStream is) throws PDFException {
		if(document != null && document.getAcroForm() != null)
			document.getAcroForm().importFieldData2(is);
	}

	// -----------------------------------------------------------	
	/**
	 * Writes field data to a file.
	 * 
	 * @param strFileName filename to export the values
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFieldData(String strFileName) throws PDFException, IOException {
		if(document != null && document.getAcroForm() != null)
			document.getAcroForm().exportFieldData(strFileName);
	}
	
	// -----------------------------------------------------------	
	/**
	 * Exports field data using the given stream.
	 * 
	 * @param os stream used for the export
	 * @throws IOException
	 * @throws PDFException
	 */
	public void exportFieldData(OutputStream os) throws PDFException, IOException{
		if(document != null && document.getAcroForm() != null)
			document.getAcroForm().exportFieldData(os);
	}
	
	// -----------------------------------------------------------
	public void resetField(String strFieldName) throws PDFException{
		// Resets one named field through the AcroForm. It does nothing when the document has no
		// form.
		if(document != null && document.getAcroForm() != null)
			document.getAcroForm().resetField(strFieldName);
	}

	// -----------------------------------------------------------	
	/**
	 * Flatten current document
	 * @throws PDFException
	 */
	public void flatten() throws PDFException {
		// With no AcroForm nothing is flattened and no exception is raised.
		if(document != null && document.getAcroForm() != null)
			document.getAcroForm().flatten();
	}
		
	// -----------------------------------------------------------	
	/**
	 * Saves the PDF document to the file specified - all changes are saved
	 * @param saveAs
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveDocument(String saveAs) throws IOException, PDFException {
		// Saves even when there is no form, since only document is checked.
		if(document != null)
			document.saveDocument(saveAs);
	}
	
	// -----------------------------------------------------------
	/**
	 * Saves the PDF document to the outputstream specified - all changes are saved
	 * @param os
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveDocument(OutputStream os) throws IOException, PDFException {
		if(document != null)
			document.saveDocument(os);
	}
	
	// ------------------------------------------------------------
	/**
	 * This method allows you to verify your Key information.
	 * @param key
	 * @param a
	 */
	public static void verifyKey (String key, Applet a) {
		// This overload discards the key-check result, while the String-only overload returns it.
		// Both use the byte value that Launcher.main passes.
		LicenseValidator.verifyKey (key, (byte) 21, a);
	}
	
	// ------------------------------------------------------------
	/**
	 * This method allows you to verify your Key information.
	 * @param key
	 * @return true upon success, false otherwise
	 */
	public static boolean verifyKey (String key) {
		return LicenseValidator.verifyKey (key, (byte) 21);
	}
	
	// -----------------------------------------------------------	
	/**
	 * Loads the form fields of every page
	 * @throws PDFException
	 */
	private void initFields() throws PDFException {
		// Indices run from 0 to getPageCount()-1, so getPage is zero-based. A document with no
		// pages skips the loop and loads nothing.
		for(int i = 0; i < document.getPageCount(); i++){
			PdfPage pp = document.getPage(i);
			// Loads each page's form fields before any field lookup, import or export on the
			// AcroForm.
			pp.loadFormFields();
		}
	}
	

	// ------------------------------------------------------------
	public static class Launcher extends LicenseLauncher {
		
		public static void main (String[] args) {
			Launcher l = new Launcher ();
			// Same byte value as both verifyKey overloads in this class.
			l.launch (args, productName, (byte) 21, "jPDFFields.keyreq", "jPDFFields.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
