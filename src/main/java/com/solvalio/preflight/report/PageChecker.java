package com.solvalio.preflight.report;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.preflight.results.PreflightIssue;
import com.solvalio.preflight.rules.Checks;
import com.solvalio.preflight.rules.ContentCheck;
import com.solvalio.preflight.rules.PageCheck;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

/**
 * Runs the page checks and the content checks of a profile on one page.
 */
public class PageChecker {
	private PageData page;
	private Vector pageChecks;
	private Vector contentChecks;
	private PreflightReport report;
	private AffineTransform mirror;

	/**
	 * Creates the checker of a page.
	 * 
	 * @param page
	 *            the page
	 * @param pageChecks
	 *            the checks of the page
	 * @param contentChecks
	 *            the checks of the page contents
	 * @param report
	 *            the report receiving the issues
	 * @param mirror
	 *            converts between PDF (bottom-up) and report (top-down) coordinates
	 */
	public PageChecker (PageData page, Vector pageChecks, Vector contentChecks, PreflightReport report,
						AffineTransform mirror) {
		this.page = page;
		this.pageChecks = pageChecks;
		this.contentChecks = contentChecks;
		this.report = report;
		this.mirror = mirror;
	}

	/**
	 * Runs the checks.
	 * 
	 * @param supportsForms
	 *            whether the form fields of the page are checked too
	 */
	public void run (boolean supportsForms) throws PDFException {
		int number = page.documentData != null ? page.documentData.pages.indexOf (page) + 1
				: page.document.getPageIndex (page.page) + 1;
		int first = report.getIssues ().size ();

		for (int i = 0; i < pageChecks.size (); i++) {
			((PageCheck) pageChecks.get (i)).checkPage (page, number, report, mirror);
		}

		if (!contentChecks.isEmpty ()) {
			// The page contents, then every form XObject they reach and, with forms, the
			// appearances of the annotations; each form with its own resources or its user's.
			Vector<PdfDictionary> owners = new Vector<PdfDictionary> ();
			Vector<PdfDictionary> resources = new Vector<PdfDictionary> ();
			Set<PdfDictionary> seen = Collections.newSetFromMap (new IdentityHashMap<PdfDictionary, Boolean> ());
			PdfObject pageResources = Checks.inherited (page.pageDict, "Resources"); //$NON-NLS-1$
			add (page.pageDict, pageResources, null, owners, resources, seen);
			if (supportsForms) {
				for (PdfDictionary annot : Checks.annotations (page.pageDict)) {
					PdfObject n = Checks.dict (annot, "AP") != null ? Checks.dict (annot, "AP").get ("N") : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					if (n instanceof PdfStream) {
						add ((PdfStream) n, null, null, owners, resources, seen);
					} else if (n instanceof PdfDictionary) {
						for (Enumeration<String> e = ((PdfDictionary) n).keys (); e.hasMoreElements ();) {
							PdfObject state = ((PdfDictionary) n).get (e.nextElement ());
							if (state instanceof PdfStream) {
								add ((PdfStream) state, null, null, owners, resources, seen);
							}
						}
					}
				}
			}
			for (int i = 0; i < owners.size (); i++) {
				PdfDictionary xobjects = Checks.dict (resources.get (i), "XObject"); //$NON-NLS-1$
				for (Enumeration<String> e = xobjects == null ? null : xobjects.keys (); e != null && e.hasMoreElements ();) {
					PdfObject x = xobjects.get (e.nextElement ());
					if (x instanceof PdfStream && "Form".equals (Checks.name ((PdfStream) x, "Subtype"))) { //$NON-NLS-1$ //$NON-NLS-2$
						add ((PdfStream) x, null, resources.get (i), owners, resources, seen);
					}
				}
			}
			for (int i = 0; i < owners.size (); i++) {
				byte[] content = contentOf (owners.get (i));
				for (int c = 0; c < contentChecks.size (); c++) {
					((ContentCheck) contentChecks.get (c)).checkContent (owners.get (i), content, resources.get (i), page,
							number, report);
				}
			}
		}

		// A rule broken the same way in several contents of the page is reported once.
		Vector issues = report.getIssues ();
		for (int i = issues.size () - 1; i > first; i--) {
			PreflightIssue a = (PreflightIssue) issues.get (i);
			for (int j = first; j < i; j++) {
				PreflightIssue b = (PreflightIssue) issues.get (j);
				if (a.getBounds () == null && b.getBounds () == null && a.getRule ().equals (b.getRule ())
						&& a.getMessage ().equals (b.getMessage ()) && a.getPageIndex () == b.getPageIndex ()) {
					issues.remove (i);
					break;
				}
			}
		}
	}

	private static void add (PdfDictionary owner, PdfObject ownResources, PdfDictionary userResources,
							 Vector<PdfDictionary> owners, Vector<PdfDictionary> resources, Set<PdfDictionary> seen)
			throws PDFException {
		if (seen.add (owner)) {
			if (ownResources == null && owner instanceof PdfStream) {
				ownResources = owner.get ("Resources"); //$NON-NLS-1$
			}
			owners.add (owner);
			resources.add (ownResources instanceof PdfDictionary ? (PdfDictionary) ownResources : userResources);
		}
	}

	/**
	 * Returns the decoded content of a form XObject, or the contents of a page joined.
	 */
	private static byte[] contentOf (PdfDictionary owner) throws PDFException {
		if (owner instanceof PdfStream) {
			return ((PdfStream) owner).getDecodedData ();
		}
		PdfObject contents = owner.get ("Contents"); //$NON-NLS-1$
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		for (int i = 0; contents != null; i++) {
			PdfObject part = contents instanceof PdfArray ? (i < ((PdfArray) contents).size () ? ((PdfArray) contents).get (i) : null)
					: i == 0 ? contents : null;
			if (part == null) {
				break;
			}
			if (part instanceof PdfStream) {
				byte[] b = ((PdfStream) part).getDecodedData ();
				out.write (b, 0, b.length);
				out.write ('\n');
			}
		}
		return out.toByteArray ();
	}
}
