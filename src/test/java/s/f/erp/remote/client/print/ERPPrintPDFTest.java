package s.f.erp.remote.client.print;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

import com.solvalio.pdfPrint.SamplePdf;

public class ERPPrintPDFTest {
	@Test
	public void automaticPrintingPrintsADownloadedPdf() throws Exception {
		String printer = SamplePdf.testPrinter();
		Assume.assumeNotNull(printer);
		byte[] pdf = SamplePdf.create();
		String token = "downloaded-" + System.nanoTime();
		File file = File.createTempFile(token, ".pdf");
		try {
			Files.write(file.toPath(), pdf);
			new ERPPrintPDF().printPDFNoListener(file, printer, null, null);
			SamplePdf.assertShowsSample(SamplePdf.printedPage(token), pdf);
		} finally {
			file.delete();
		}
	}
}
