package s.f.erp.remote.client.print;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Assume;
import org.junit.Test;

import com.solvalio.pdfPrint.SamplePdf;

public class ERPPrintPDFTest {
	@Test
	public void automaticPrintingPrintsADownloadedPdf() throws Exception {
		byte[] pdf = SamplePdf.create();
		printsTheSample(pdf, null, pdf);
	}

	@Test
	public void aProtectedPdfPrintsWithItsPassword() throws Exception {
		byte[] pdf = SamplePdf.create();
		ByteArrayOutputStream protectedPdf = new ByteArrayOutputStream();
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			doc.protect(new StandardProtectionPolicy("dueno", "clave", new AccessPermission()));
			doc.save(protectedPdf);
		}
		printsTheSample(protectedPdf.toByteArray(), "clave", pdf);
	}

	/** Prints the file's bytes with the password and checks that the sample pdf comes out. */
	private static void printsTheSample(byte[] content, String password, byte[] pdf) throws Exception {
		String printer = SamplePdf.testPrinter();
		Assume.assumeNotNull(printer);
		String token = "downloaded-" + System.nanoTime();
		File file = File.createTempFile(token, ".pdf");
		try {
			Files.write(file.toPath(), content);
			new ERPPrintPDF().printPDFNoListener(file, printer, password, null);
			SamplePdf.assertShowsSample(SamplePdf.printedPage(token), pdf);
		} finally {
			file.delete();
		}
	}
}
