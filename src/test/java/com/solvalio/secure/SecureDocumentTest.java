/*
 * Protects a one-page document through SecureDocument at each listed key length, saves it, and
 * reopens the bytes with pdfbox and with PdfDocument to check passwords and permissions.
 * PdfDocument takes a password supplier as its second argument; null supplies none, so an
 * encrypted file must be refused.
 */
package com.solvalio.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfDocumentSaveTest;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/**
 * Passwords and permissions set through SecureDocument: RC4 40 and 128 bits, AES 128 and 256.
 */
public class SecureDocumentTest {
	/** Copy and annotate allowed; print, change and assemble refused. */
	private static final int PERMS = 16 | 32;

	@Test
	public void protectedDocumentsOpenOnlyWithTheirPassword() throws Exception {
		// After decryption, the extracted text must contain this exact string, parentheses
		// included.
		byte[] plain = PdfDocumentSaveTest.pdfbox("secret (text)");
		int[] keyLengths = { 40, 128, 1, 256 };
		for (int i = 0; i < keyLengths.length; i++) {
			// Each round builds a new SecureDocument from the plain bytes, so every key length
			// protects an unencrypted file.
			SecureDocument doc = new SecureDocument(new ByteArrayInputStream(plain), null);
			doc.protect("user", "owner", new PDFPermissions(PERMS, false), null, keyLengths[i]);
			assertTrue(doc.isEncrypted());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.saveDocument(out);
			byte[] saved = out.toByteArray();
			String where = "key length " + keyLengths[i];

			// Opening with no password must throw InvalidPasswordException; if loading succeeds,
			// fail() ends the test for that key length.
			try {
				Loader.loadPDF(saved).close();
				fail(where);
			} catch (InvalidPasswordException expected) {
			}
			// The user password grants only the PERMS rights: no printing, modifying or
			// assembling, but extraction is allowed.
			try (PDDocument pd = Loader.loadPDF(saved, "user")) {
				AccessPermission ap = pd.getCurrentAccessPermission();
				assertFalse(where, ap.canPrint());
				assertFalse(where, ap.canModify());
				assertFalse(where, ap.canAssembleDocument());
				assertTrue(where, ap.canExtractContent());
				assertTrue(where, new PDFTextStripper().getText(pd).contains("secret (text)"));
			}
			try (PDDocument pd = Loader.loadPDF(saved, "owner")) {
				assertTrue(where, pd.getCurrentAccessPermission().isOwnerPermission());
			}

			try {
				new PdfDocument(new ByteArrayInputStream(saved), null);
				fail(where);
			} catch (PDFException expected) {
			}
			// The supplier returns the user password, and PdfDocument's permissions must show the
			// same rights that pdfbox reported above.
			PdfDocument reopened = new PdfDocument(new ByteArrayInputStream(saved), () -> new String[] { "user" });
			assertEquals(where, 1, reopened.getPageCount());
			assertFalse(where, reopened.getPermissions().isPrintAllowed());
			assertTrue(where, reopened.getPermissions().isExtractTextGraphicsAllowed());
		}
	}

	@Test
	public void passwordsLongerThan32BytesOpenTheDocument() throws Exception {
		// Both passwords are forty characters, longer than 32 bytes. The test asserts that each
		// one, as given in full, still opens the file with every listed key length.
		String user = "user-password-of-forty-characters-------";
		String owner = "owner-password-of-forty-characters------";
		int[] keyLengths = { 40, 128, 1 };
		for (int i = 0; i < keyLengths.length; i++) {
			SecureDocument doc = new SecureDocument(new ByteArrayInputStream(PdfDocumentSaveTest.pdfbox("long")), null);
			doc.protect(user, owner, new PDFPermissions(PERMS, false), null, keyLengths[i]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.saveDocument(out);
			String where = "key length " + keyLengths[i];
			Loader.loadPDF(out.toByteArray(), user).close();
			try (PDDocument pd = Loader.loadPDF(out.toByteArray(), owner)) {
				assertTrue(where, pd.getCurrentAccessPermission().isOwnerPermission());
			}
			assertEquals(where, 1, new PdfDocument(new ByteArrayInputStream(out.toByteArray()), () -> new String[] { user }).getPageCount());
		}
	}
}
