package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

import java.util.Enumeration;

/**
 * Every font a content uses, other than a Type 3 font, has its program embedded (FontFile,
 * FontFile2 or FontFile3 of its font descriptor; for a Type 0 font, of its descendant font).
 */
public class FontCheck implements ContentCheck {

	public void checkContent (PdfDictionary owner, byte[] content, PdfDictionary resources, PageData page,
							  int pageNumber, PreflightReport report) throws PDFException {
		PdfDictionary fonts = Checks.dict (resources, "Font"); //$NON-NLS-1$
		if (fonts == null) {
			return;
		}
		for (Enumeration<String> e = fonts.keys (); e.hasMoreElements ();) {
			PdfDictionary font = Checks.dict (fonts, e.nextElement ());
			if (font == null || "Type3".equals (Checks.name (font, "Subtype"))) { //$NON-NLS-1$ //$NON-NLS-2$
				continue;
			}
			PdfDictionary described = font;
			PdfObject kids = font.get ("DescendantFonts"); //$NON-NLS-1$
			if (kids instanceof PdfArray && ((PdfArray) kids).size () > 0 && ((PdfArray) kids).get (0) instanceof PdfDictionary) {
				described = (PdfDictionary) ((PdfArray) kids).get (0);
			}
			PdfDictionary fd = Checks.dict (described, "FontDescriptor"); //$NON-NLS-1$
			if (fd == null || fd.get ("FontFile") == null && fd.get ("FontFile2") == null && fd.get ("FontFile3") == null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				report.addIssue ("Fonts", "Font " + Checks.name (font, "BaseFont") + " is not embedded", pageNumber); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
		}
	}
}
