/*
 * Both checking and repair go through hasId, so repair builds an identifier only when the check
 * would report one missing. The new identifier is an MD5 digest of the current time and the
 * catalog's string form, stored twice as hex strings in the trailer.
 */
package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PreflightReport;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The trailer identifies the file: an ID array of two strings. A conversion adds one, made
 * from an MD5 hash of the time and the catalog.
 */
public class FileIdCheck implements PreflightCheck, Repair {

	public void checkDocument (DocumentData data, PreflightReport report) throws PDFException {
		if (!hasId (data)) {
			report.addIssue ("FileID", "The trailer has no file identifier (ID)", -1); //$NON-NLS-1$
		}
	}

	private boolean hasId (DocumentData data) throws PDFException {
		PdfObject id = data.trailer.get ("ID"); //$NON-NLS-1$
		// Only the array length and the type of its first entry are tested.
		return id instanceof PdfArray && ((PdfArray) id).size () == 2 && ((PdfArray) id).get (0) instanceof PdfString;
	}

	public boolean repair (DocumentData data) throws PDFException {
		if (hasId (data)) {
			return false;
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance ("MD5"); //$NON-NLS-1$
			// The time makes the digest differ between runs on the same catalog.
			md5.update (Long.toString (System.currentTimeMillis ()).getBytes ());
			md5.update (String.valueOf (data.catalog).getBytes ());
			byte[] id = md5.digest ();
			OperandArray ids = new OperandArray ();
			ids.add (new PdfString (id, PdfString.HEX));
			// The clone gives the second entry its own byte array.
			ids.add (new PdfString (id.clone (), PdfString.HEX));
			data.trailer.put ("ID", ids); //$NON-NLS-1$
			return true;
		} catch (NoSuchAlgorithmException e) {
			// A missing digest algorithm surfaces as the library's own exception type.
			throw new PDFException ("MD5 is not available", e); //$NON-NLS-1$
		}
	}
}
