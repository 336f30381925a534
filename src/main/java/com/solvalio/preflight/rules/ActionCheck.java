package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.List;

/**
 * No JavaScript and no action that launches, plays or changes things outside the document
 * (Launch, Sound, Movie, ResetForm, ImportData): not in the document's JavaScript name tree,
 * open action or additional actions (AA), nor on pages, annotations and form fields. A
 * conversion removes them.
 */
public class ActionCheck implements PreflightCheck, PageCheck, Repair {
	private static final String RULE = "Actions"; //$NON-NLS-1$
	private static final List<String> FORBIDDEN = Arrays.asList ("JavaScript", "Launch", "Sound", "Movie", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			"ResetForm", "ImportData"); //$NON-NLS-1$ //$NON-NLS-2$

	public void checkDocument (DocumentData data, PreflightReport report) throws PDFException {
		if (Checks.dict (Checks.dict (data.catalog, "Names"), "JavaScript") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			report.addIssue (RULE, "The document has document-level JavaScript", -1); //$NON-NLS-1$
		}
		String open = forbidden (Checks.dict (data.catalog, "OpenAction")); //$NON-NLS-1$
		if (open != null) {
			report.addIssue (RULE, "The open action is a " + open + " action", -1); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (data.catalog.get ("AA") != null) { //$NON-NLS-1$
			report.addIssue (RULE, "The document has additional actions (AA)", -1); //$NON-NLS-1$
		}
		PdfDictionary form = Checks.dict (data.catalog, "AcroForm"); //$NON-NLS-1$
		checkFields (form != null ? form.get ("Fields") : null, report, false, 0); //$NON-NLS-1$
	}

	/**
	 * Reports, or removes, the additional actions of fields that are not widgets: widgets are
	 * checked with the annotations of their page.
	 */
	private boolean checkFields (PdfObject fields, PreflightReport report, boolean remove, int depth)
			throws PDFException {
		boolean changed = false;
		if (!(fields instanceof PdfArray) || depth > 32) {
			return false;
		}
		for (int i = 0; i < ((PdfArray) fields).size (); i++) {
			PdfObject o = ((PdfArray) fields).get (i);
			if (!(o instanceof PdfDictionary)) {
				continue;
			}
			PdfDictionary field = (PdfDictionary) o;
			if (field.get ("AA") != null && !"Widget".equals (Checks.name (field, "Subtype"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (remove) {
					field.remove ("AA"); //$NON-NLS-1$
					changed = true;
				} else {
					PdfObject t = field.get ("T"); //$NON-NLS-1$
					report.addIssue (RULE, "Form field " + (t != null ? t.getStringValue () : "") //$NON-NLS-1$ //$NON-NLS-2$
							+ " has additional actions (AA)", -1); //$NON-NLS-1$
				}
			}
			changed |= checkFields (field.get ("Kids"), report, remove, depth + 1); //$NON-NLS-1$
		}
		return changed;
	}

	public void checkPage (PageData page, int pageNumber, PreflightReport report, AffineTransform mirror)
			throws PDFException {
		if (page.pageDict.get ("AA") != null) { //$NON-NLS-1$
			report.addIssue (RULE, "The page has additional actions (AA)", pageNumber); //$NON-NLS-1$
		}
		for (PdfDictionary annot : Checks.annotations (page.pageDict)) {
			String action = forbidden (Checks.dict (annot, "A")); //$NON-NLS-1$
			if (action != null) {
				report.addIssueAt (RULE, Checks.subtype (annot) + " annotation has a " + action + " action", //$NON-NLS-1$ //$NON-NLS-2$
						pageNumber, Checks.bounds (annot, mirror));
			}
			if (annot.get ("AA") != null) { //$NON-NLS-1$
				report.addIssueAt (RULE, Checks.subtype (annot) + " annotation has additional actions (AA)", //$NON-NLS-1$
						pageNumber, Checks.bounds (annot, mirror));
			}
		}
	}

	/**
	 * Returns the type of an action when it is forbidden, else null.
	 */
	private static String forbidden (PdfDictionary action) throws PDFException {
		String s = Checks.name (action, "S"); //$NON-NLS-1$
		return s != null && FORBIDDEN.contains (s) ? s : null;
	}

	public boolean repair (DocumentData data) throws PDFException {
		boolean changed = false;
		PdfDictionary names = Checks.dict (data.catalog, "Names"); //$NON-NLS-1$
		if (names != null && names.remove ("JavaScript") != null) { //$NON-NLS-1$
			changed = true;
		}
		if (forbidden (Checks.dict (data.catalog, "OpenAction")) != null) { //$NON-NLS-1$
			data.catalog.remove ("OpenAction"); //$NON-NLS-1$
			changed = true;
		}
		changed |= data.catalog.remove ("AA") != null; //$NON-NLS-1$
		PdfDictionary form = Checks.dict (data.catalog, "AcroForm"); //$NON-NLS-1$
		changed |= checkFields (form != null ? form.get ("Fields") : null, null, true, 0); //$NON-NLS-1$
		for (int p = 0; p < data.pages.size (); p++) {
			PdfDictionary page = ((PageData) data.pages.get (p)).pageDict;
			changed |= page.remove ("AA") != null; //$NON-NLS-1$
			for (PdfDictionary annot : Checks.annotations (page)) {
				if (forbidden (Checks.dict (annot, "A")) != null) { //$NON-NLS-1$
					annot.remove ("A"); //$NON-NLS-1$
					changed = true;
				}
				changed |= annot.remove ("AA") != null; //$NON-NLS-1$
			}
		}
		return changed;
	}
}
