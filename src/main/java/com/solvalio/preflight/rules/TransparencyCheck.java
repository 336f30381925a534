package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

import java.util.Enumeration;

/**
 * Contents draw without transparency: no transparency group, no soft mask (in a graphics state
 * or on an image), no opacity below 1 and no blend mode other than Normal or Compatible.
 */
public class TransparencyCheck implements ContentCheck {
	private static final String RULE = "Transparency"; //$NON-NLS-1$

	public void checkContent (PdfDictionary owner, byte[] content, PdfDictionary resources, PageData page,
							  int pageNumber, PreflightReport report) throws PDFException {
		if ("Transparency".equals (Checks.name (Checks.dict (owner, "Group"), "S"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			report.addIssue (RULE, (owner == page.pageDict ? "The page" : "A form XObject") //$NON-NLS-1$ //$NON-NLS-2$
					+ " is a transparency group", pageNumber); //$NON-NLS-1$
		}
		PdfDictionary states = Checks.dict (resources, "ExtGState"); //$NON-NLS-1$
		for (Enumeration<String> e = states == null ? null : states.keys (); e != null && e.hasMoreElements ();) {
			PdfDictionary gs = Checks.dict (states, e.nextElement ());
			PdfObject smask = gs == null ? null : gs.get ("SMask"); //$NON-NLS-1$
			if (smask != null && !smask.isName ("None")) { //$NON-NLS-1$
				report.addIssue (RULE, "A graphics state uses a soft mask (SMask)", pageNumber); //$NON-NLS-1$
			}
			if (Checks.number (gs, "CA", 1) < 1 || Checks.number (gs, "ca", 1) < 1) { //$NON-NLS-1$ //$NON-NLS-2$
				report.addIssue (RULE, "A graphics state sets an opacity below 1 (CA/ca)", pageNumber); //$NON-NLS-1$
			}
			PdfObject bm = gs == null ? null : gs.get ("BM"); //$NON-NLS-1$
			if (bm instanceof PdfArray && ((PdfArray) bm).size () > 0) {
				bm = ((PdfArray) bm).get (0);
			}
			if (bm instanceof PdfName && !bm.isName ("Normal") && !bm.isName ("Compatible")) { //$NON-NLS-1$ //$NON-NLS-2$
				report.addIssue (RULE, "Blend mode " + ((PdfName) bm).getName () + " is used", pageNumber); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		PdfDictionary xobjects = Checks.dict (resources, "XObject"); //$NON-NLS-1$
		for (Enumeration<String> e = xobjects == null ? null : xobjects.keys (); e != null && e.hasMoreElements ();) {
			PdfDictionary x = Checks.dict (xobjects, e.nextElement ());
			if (x != null && "Image".equals (Checks.name (x, "Subtype")) && x.get ("SMask") != null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				report.addIssue (RULE, "An image has a soft mask (SMask)", pageNumber); //$NON-NLS-1$
			}
		}
	}
}
