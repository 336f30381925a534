package com.solvalio.license;

import static org.junit.Assert.assertTrue;

import com.solvalio.fields.FieldDocument;
import com.solvalio.images.ImageDocument;
import com.solvalio.pdfPrint.PDFPrint;
import com.solvalio.secure.SecureDocument;
import com.solvalio.viewer.PdfViewer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The key-request launchers of the five products write their request file (the product and a description of this
 * computer) and make no key: the licence stays in its demo state.
 */
public class KeyRequestTest {

	@Test
	public void launchersWriteKeyRequestsAndMakeNoKey() throws Exception {
		File dir = Files.createTempDirectory("keyreq").toFile();
		String[] args = { "-out", dir.getPath() };
		PdfViewer.KeyRequest.main(args);
		PDFPrint.KeyInfoPrint.main(args);
		ImageDocument.Launcher.main(args);
		SecureDocument.Launcher.main(args);
		FieldDocument.Launcher.main(args);
		File[] files = dir.listFiles();
		assertTrue(files.length == 5);
		for (File f : files) {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			assertTrue(f.getName(), f.getName().endsWith(".keyreq") && text.startsWith("Product: "));
			f.delete();
		}
		dir.delete();
		assertTrue(LicenseValidator.isDemo());
	}
}
