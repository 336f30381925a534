/*
 * Each annotation of a page is checked through the shared Checks helpers, and every issue carries
 * the annotation's bounds, already mirrored into report coordinates. Type, flags, appearance and
 * opacity are tested independently, so one annotation can produce several issues. Repair walks
 * every page of the document and rewrites only the F flags. It leaves types, appearance streams
 * and CA untouched, so those issues are still reported after a conversion.
 */
package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.List;

/**
 * Annotations are of allowed types, are printed (Print flag set; Hidden, Invisible and NoView
 * clear), have a normal appearance when they have an area, and are opaque. Popups are exempt.
 * A conversion sets the flags.
 */
public class AnnotationCheck implements PageCheck, Repair {
	private static final String RULE = "Annotations"; //$NON-NLS-1$
	private static final List<String> FORBIDDEN = Arrays.asList ("Sound", "Movie", "FileAttachment", "Screen", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"3D", "RichMedia"); //$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Bit values of the annotation F entry, combined with bitwise AND and OR below.
	 */
	private static final int INVISIBLE = 1, HIDDEN = 2, PRINT = 4, NO_VIEW = 32;

	public void checkPage (PageData page, int pageNumber, PreflightReport report, AffineTransform mirror)
			throws PDFException {
		for (PdfDictionary annot : Checks.annotations (page.pageDict)) {
			String type = Checks.subtype (annot);
			Rectangle2D at = Checks.bounds (annot, mirror);
			// A forbidden type is reported, but the remaining tests still run on it.
			if (FORBIDDEN.contains (type)) {
				report.addIssueAt (RULE, type + " annotations are not allowed", pageNumber, at); //$NON-NLS-1$
			}
			// Popups skip the flag, appearance and opacity tests but not the type test above.
			if ("Popup".equals (type)) { //$NON-NLS-1$
				continue;
			}
			// A missing F counts as 0, so an annotation without flags is reported as not printing.
			int flags = (int) Checks.number (annot, "F", 0); //$NON-NLS-1$
			if ((flags & PRINT) == 0) {
				report.addIssueAt (RULE, type + " annotation is not set to print", pageNumber, at); //$NON-NLS-1$
			}
			if ((flags & (INVISIBLE | HIDDEN | NO_VIEW)) != 0) {
				report.addIssueAt (RULE, type + " annotation is hidden", pageNumber, at); //$NON-NLS-1$
			}
			PdfDictionary ap = Checks.dict (annot, "AP"); //$NON-NLS-1$
			// No Rect, or a zero-size one such as [0 0 0 10] with width 0, means no appearance is
			// required.
			boolean hasArea = at != null && at.getWidth () > 0 && at.getHeight () > 0;
			if (!"Link".equals (type) && hasArea && (ap == null || ap.get ("N") == null)) { //$NON-NLS-1$ //$NON-NLS-2$
				report.addIssueAt (RULE, type + " annotation has no appearance stream", pageNumber, at); //$NON-NLS-1$
			}
			// A missing CA defaults to 1, so only an explicit value such as 0.5 is reported.
			if (Checks.number (annot, "CA", 1) < 1) { //$NON-NLS-1$
				report.addIssueAt (RULE, type + " annotation is transparent (CA)", pageNumber, at); //$NON-NLS-1$
			}
		}
	}

	public boolean repair (DocumentData data) throws PDFException {
		boolean changed = false;
		for (int p = 0; p < data.pages.size (); p++) {
			for (PdfDictionary annot : Checks.annotations (((PageData) data.pages.get (p)).pageDict)) {
				PdfObject f = annot.get ("F"); //$NON-NLS-1$
				int flags = f == null ? 0 : f.intValue ();
				// Sets Print and clears the three hiding bits: Hidden alone, F 2, gives (2|4) &
				// ~35 = 4, while F 4 stays 4 and is not rewritten.
				int fixed = (flags | PRINT) & ~(INVISIBLE | HIDDEN | NO_VIEW);
				// A missing F is always written; Popups are skipped to match their exemption in
				// checkPage.
				if (!"Popup".equals (Checks.subtype (annot)) && (f == null || fixed != flags)) { //$NON-NLS-1$
					annot.put ("F", new PdfNumber (fixed)); //$NON-NLS-1$
					changed = true;
				}
			}
		}
		return changed;
	}
}
