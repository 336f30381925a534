package com.solvalio.secure;

import com.solvalio.license.LicenseLauncher;
import com.solvalio.license.LicenseValidator;
import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.form.choice.AcroForm;
import com.solvalio.pdf.form.SignatureField;

import java.applet.Applet;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

/**
 * Wrapper that has no no-argument constructor, so it always starts from an opened existing
 * document. All work is passed to the wrapped PdfDocument.
 */
public class SecureDocument {
	private static final String productName = "jPDFSecure v3.10"; //$NON-NLS-1$
	private static final String demoProductName = "jPDFSecure v3.10 - Demo Version"; //$NON-NLS-1$
	private PdfDocument document;

	
	// -----------------------------------------------------------
	/**
	 * New PDF document - open an existing pdf document
	 * @throws PDFException
	 */
	public SecureDocument(String fileName, IPassword pd) throws PDFException{
		document = new PdfDocument(fileName, pd);
	}

	// -----------------------------------------------------------
	/**
	 * New PDF document - open an existing pdf document
	 * @throws PDFException
	 */
	public SecureDocument(InputStream is, IPassword pd) throws PDFException{
		document = new PdfDocument(is, pd);
	}

	// -----------------------------------------------------------
	/**
	 * New PDF document - open an existing pdf document
	 * @throws PDFException
	 */
	public SecureDocument(URL url, IPassword pd) throws PDFException{
		document = new PdfDocument(url, pd);
	}


	// -----------------------------------------------------------
	/**
	 * Encrypt or protect current document
	 * 
	 * @param userPassword	the password to assign to the user
	 * @param ownerPassword	the owner password
	 * @param permissions	The permissions flags
	 * @param currentPassword the password that authorizes the change when the document is already secured
	 * @param keyLength the key length
	 */
	public void protect(String userPassword, 
						  String ownerPassword, 
						  PDFPermissions permissions, 
						  String currentPassword, 
						  int keyLength) throws PDFException{
		// All five arguments go to changeSecurity unchanged. This method does no checking or
		// defaulting of its own.
		document.changeSecurity(ownerPassword, userPassword, permissions, currentPassword, keyLength);
	}

	// -----------------------------------------------------------
	/**
	 * Whether the PDF document is encrypted or not
	 * @return document encrypted status
	 */
	public boolean isEncrypted(){
		return document.isEncrypted();
	}

	// -----------------------------------------------------------
	/**
	 * Retrieve document info
	 * @return document info
	 */
	public DocumentInfo getDocumentInfo(){
		return document.getDocumentInfo();
	}

	// -----------------------------------------------------------
	/**
	 * Retrieve permissions
	 * @return a PDFPermissions object containing the permissions.
	 * @see com.solvalio.pdf.PDFPermissions PDFPermissions
	 */
	public PDFPermissions getPermissions(){
		return document.getPermissions();
	}	

	// -----------------------------------------------------------
	/**
	 * Whether the PDF document contains signatures or not
	 * @return true or false
	 */
	public boolean hasSignatures(){
		return document.hasSignatures();
	}
	
	// -----------------------------------------------------------
	/**
	 * Saves the PDF document to the file specified - all changes are saved
	 * @param saveAs
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveDocument(String saveAs) throws IOException, PDFException {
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
		document.saveDocument(os);
	}
	
	// ------------------------------------------------------------
	/**
	 * This method allows you to verify your Key information.
	 * @param key
	 */
	public static void verifyKey (String key) {
		// The key-check result is discarded here, whereas ImageDocument and FieldDocument return
		// it. The byte value matches Launcher.main below.
		LicenseValidator.verifyKey (key, (byte) 20);
	}
    // ------------------------------------------------------------
    /**
     * This method allows you to verify your Key information.
     * @param key
     * @param a
     */
    public static void verifyKey (String key, Applet a) {
        // Also returns nothing. It uses the same byte value as the String-only overload.
        LicenseValidator.verifyKey (key, (byte) 20, a);
    }
	
	// ------------------------------------------------------------
	/**
	 * This method returns the product's name
	 * @return product name
	 */
	public static String getProductName () {
		// Checked on each call, so the name tracks LicenseValidator's current demo state.
		if(LicenseValidator.isDemoVersion())
			return demoProductName;
		else
			return productName;
	}

	
	// ------------------------------------------------------------
	/**
	 * Returns the document's licensed state
	 * @return true or false
	 */
	public boolean isLicensed(){
		return document.isLicensed();
	}
	
	// -----------------------------------------------------------
	/**
	 * Decrypt current document
	 * @param ownerPassword	the owner password
	 */
	public void decrypt(String ownerPassword) throws PDFException{
		// Operates on the document already opened by the constructor. ownerPassword is passed
		// through unchanged.
		document.decrypt(ownerPassword);
	}
	
	// -----------------------------------------------------------	
	/**
	 * Sign the document using specified signature and signingInfo
	 * @param signature
	 * @param signingInfo
	 * @throws PDFException
	 */
	public void sign(SignatureField signature, SigningInformation signingInfo) throws PDFException{
		// This wrapper writes nothing itself. It only passes the field and signing information to
		// setSigningInfo.
		document.setSigningInfo(signature, signingInfo);
	}
	

	// -----------------------------------------------------------	
	/**
	 * Creates a signature field
	 * @param iPageIndex page number to create the signature field
	 * @param strName signature name
	 * @param rectBounds signature rectangle
	 * @return new signature
	 * @throws PDFException
	 */
	public SignatureField createSignatureField(int iPageIndex, String strName, Rectangle2D rectBounds) throws PDFException{
		// iPageIndex reaches getPage unchanged, with no range check. The new field is returned
		// directly from createFormAnnotation.
		return (SignatureField) document.getPage(iPageIndex).createFormAnnotation(strName, rectBounds);
	}	
	
	// -----------------------------------------------------------	
	/**
	 * Returns collection of signatures belonging to the documents
	 * @return Vector of signatures, null if the document has no form
	 */
	public Vector getSignatures(){
		// Returns null, not an empty Vector, when the document has no form. Callers must test for
		// null before iterating.
		AcroForm sigs = document.getAcroForm();
		if (sigs == null){
			return null;
		} else {
			return sigs.getSignatures();
		}
	}
	
	// ------------------------------------------------------------
	public static class Launcher extends LicenseLauncher {
		
		public static void main (String[] args) {
			Launcher l = new Launcher ();
			// Same byte value as verifyKey in this class.
			l.launch (args, productName, (byte) 20, "jPDFSecure.keyreq", "jPDFSecure.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
