package com.solvalio.preflight.report;

import com.solvalio.license.LicenseValidator;
import com.solvalio.preflight.config.CheckRegistry;
import com.solvalio.preflight.results.IssueReport;
import com.solvalio.preflight.results.PreflightIssue;
import com.solvalio.preflight.profiles.PreflightProfile;
import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotations.NoteAnnotation;
import com.solvalio.pdf.annotations.RectangleAnnotation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * The PreflightReport class is used to generate the preflight results document.
 * Processors run preflight on a document and add problems to the report by
 * calling addIssue().  Once these issues are added to the report the PDF document can have
 * a summary appended to it or the report can be dumped to the console via printIssues().
 */
public class PreflightReport implements IssueReport {
	/**
	 * Issues in the order they were added. Each is read back through getPageIndex(), getRule(),
	 * getMessage() and getBounds().
	 */
	private PdfDocument document;
	private Vector issues;
	private PreflightProfile profile;
	private CheckRegistry checks;
	/**
	 * Limit on issues with the same message kept per page in the rendered report and annotations;
	 * extras become one summary line.
	 */
	private static final int MAX_PER_RULE = 20;
	/**
	 * 612 x 792 points is US Letter at 72 points per inch; every report page gets this size
	 * whatever size the caller asks for.
	 */
	private double PAGE_WIDTH = 612.0;
	private double PAGE_HEIGHT = 792.0;
	/**
	 * Half an inch at 72 points per inch, used on every edge of report pages.
	 */
	private static final int MARGIN = 36;
	private static final Font BODY_FONT = new Font ("Helvetica", Font.PLAIN, 10);
	private static final Font BOLD_FONT = new Font ("Helvetica", Font.BOLD, 10);
	private static final Font HEADING_FONT = new Font ("Helvetica", Font.PLAIN, 14);
	private static final Font TITLE_FONT = new Font ("Helvetica", Font.PLAIN, 18);

	/**
	 * Creates a preflight report for that document being checked
	 *
	 * @param document PDF document
	 */
	public PreflightReport (PdfDocument document, CheckRegistry checks) {
		this.document = document;
		this.checks = checks;
		/*
		 * Create vector of issues as this is the only part we know of.
		 * All other report information is set after the report is
		 * created
		 */
		issues = new Vector();
	}


	/**
	 * Adds an issue to the report
	 * 
	 * @param issue The issue to be added
	 */
	public void addIssue (PreflightIssue issue) {
		issues.add (issue);
	}


	/**
	 * Adds an issue to the report
	 * 
	 * @param rule
	 *            The document rule the issue violates
	 * @param message
	 *            Message for the issue.
	 * @param pageIndex
	 *            Page number of the issue (1 based). Use -1 to indicate
	 *            the issue applies to the entire document.
	 */
	public void addIssue (String rule, String message, int pageIndex) {
		issues.add (new PreflightIssue (rule, message, pageIndex));
	}


	/**
	 * Adds a location specific issue to the report.
	 * 
	 * @param rule
	 *            The rule violated
	 * 
	 * @param message
	 *            The message describing the violation
	 * 
	 * @param pageIndex
	 *            The page number the violation occurred on
	 * 
	 * @param bounds
	 *            The location of the violation
	 */
	public void addIssueAt (String rule, String message, int pageIndex,
							Rectangle2D bounds) {
		issues.add (new PreflightIssue (rule, message, pageIndex, bounds));
	}


	/**
	 * Returns all known issues in this report.
	 */
	public Vector getIssues () {
		// Returns the live vector, so changes the caller makes show up in the report.
		return issues;
	}


	/**
	 * Prints the issues to the console
	 */
	public void printIssues () {
		printIssuesTo (System.out);
	}


	/**
	 * generate and print the report from the collected issues
	 */
	public void printIssuesTo (PrintStream ps) {
		// Keyed by rule; the issues under each rule keep the order they were added. Hashtable
		// enumeration order is unspecified, so the order of rules in the output can vary.
		Hashtable byPage = new Hashtable();
		Hashtable byDoc = new Hashtable();

		for (int x = 0; x < issues.size (); x++) {
			PreflightIssue pi = (PreflightIssue) issues.get (x);
			if (pi.getPageIndex () != -1) {
				groupByRule (pi, byPage);
			} else {
				groupByRule (pi, byDoc);
			}
		}

		// Dump document level issues

		dumpGroups (byDoc, ps);

		// Dump page level issues

		dumpGroups (byPage, ps);
	}

	private void groupByRule (PreflightIssue pi, Hashtable ht) {

		Vector v = (Vector) ht.get (pi.getRule ());
		if (v == null) {
			v = new Vector ();
			ht.put (pi.getRule (), v);
		}

		v.add (pi);
	}

	private void dumpGroups (Hashtable ht, PrintStream ps) {

		Enumeration e = ht.keys ();
		while (e.hasMoreElements ()) {
			String rule = (String) e.nextElement ();
			ps.println (rule);

			Vector v = (Vector) ht.get (rule);
			for (int x = 0; x < v.size (); x++) {
				ps.print ("\t");
				ps.println (v.get (x));
			}
		}
	}


	/**
	 * Returns the profile this report is based on
	 */
	public PreflightProfile getProfile () {
		return profile;
	}


	/**
	 * Sets the profile for this report
	 */
	public void setProfile (PreflightProfile pi) {
		profile = pi;
	}


	/**
	 * Returns the information of the checked document
	 */
	public DocumentInfo getDocumentInfo () {
		return document.getInfo ();
	}

	/**
	 * Adds the issues to the checked document as annotations
	 */
	public void annotateDocument () throws PDFException {
		// Skipped with no pages because page 0 is where issues without a page are filed.
		if (issues.size () > 0 && document.getPageCount () > 0) {
			document.importAnnotationMap (buildPageIssueMap ());
		}
	}

	private Hashtable buildPageIssueMap () {

		// Keys are zero-based page indexes, which is what getPage() takes in layoutIssues.
		Integer[] pageList = new Integer[document.getPageCount ()];
		for (int x = 0; x < document.getPageCount (); x++) {
			pageList[x] = new Integer (x);
		}

		Hashtable pages = groupByPageIndex (pageList);

		capIssuesPerRule (pages);

		Hashtable map = new Hashtable ();
		for (int x = 0; x < pageList.length; x++) {
			if (pages.containsKey (pageList[x])) {
				Vector pageIssues = layoutIssues (document, (Vector) pages.get (pageList[x]), x);
				map.put (pageList[x], pageIssues);
			}
		}

		return map;
	}


	/**
	 * Appends the preflight report pages to the checked document
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	public void renderDocument (Dimension preferredPageSize) throws PDFException, IOException {
		renderPages (document, preferredPageSize);
	}

	public void renderToStream (OutputStream os, Dimension preferredPageSize) throws IOException, PDFException {
		PdfDocument doc = new PdfDocument ();
		renderPages (doc, preferredPageSize);
		doc.writeDocument (os);
	}

	public void renderToFile (String sFile, Dimension preferredPageSize) throws IOException, PDFException {
		PdfDocument doc = new PdfDocument ();
		renderPages (doc, preferredPageSize);
		doc.saveDocument (sFile);
	}

	private PdfDocument renderPages (PdfDocument pdfDoc, Dimension preferredPageSize) throws PDFException, IOException {
		// Adds nothing when the license check passes and the target already holds at least
		// getUnlimitedCount() pages; startNewPage applies the same rule to each later page.
		if (LicenseValidator.isValidLicense () && pdfDoc.getPageCount () >= LicenseValidator.getUnlimitedCount ()) {
			return pdfDoc;
		}

		Graphics2D g2d = pdfDoc.addPage (PAGE_WIDTH, PAGE_HEIGHT).createGraphics ();
		int offsetY = drawHeader (g2d);

		RenderState rs = new RenderState ();
		rs.g = g2d;
		rs.doc = pdfDoc;
		rs.offsetY = offsetY;

		// Keyed by page number, with 0 holding the document-level results. TreeSet sorts the keys
		// so pages come out in ascending order.
		Hashtable pageMap = buildIssueMap ();

		if (pageMap != null) {
			// Add details for each page

			TreeSet sorted = new TreeSet (pageMap.keySet ());
			Iterator pages = sorted.iterator ();

			while (pages.hasNext ()) {
				Integer pageIndex = (Integer) pages.next ();
				if (pageMap.get (pageIndex) == null) {
					continue;
				}
				rs = renderPageIssues (rs, (Vector) pageMap.get (pageIndex), pageIndex.intValue ());
				if (rs == null) {
					// Can't continue due to licensing, exit now
					return pdfDoc;
				}
			}
		} else {
			// No problems.

			g2d.setFont (BOLD_FONT);
			g2d.drawString ("No problems found", MARGIN, offsetY);
		}

		return pdfDoc;
	}

	/**
	 * Carries the current graphics, target document and text baseline across page breaks;
	 * startNewPage swaps in a new graphics for each added page.
	 */
	private class RenderState {

		int offsetY;
		Graphics2D g;
		PdfDocument doc;
	}

	/**
	 * Returns null when there are no issues. The array is sized maxIndex + 1 so every page
	 * number is a valid index.
	 */
	private Hashtable buildIssueMap () {
		int maxIndex = issues.size () > 0 ? 0 : -1;
		for (int x = 0; x < issues.size (); x++) {
			if (((PreflightIssue) issues.get (x)).getPageIndex () > maxIndex) {
				maxIndex = ((PreflightIssue) issues.get (x)).getPageIndex ();
			}
		}

		if (maxIndex >= 0) {
			Integer[] pageList = new Integer[maxIndex + 1];
			for (int x = 0; x < maxIndex + 1; x++) {
				pageList[x] = new Integer (x);
			}

			Hashtable pages = groupByPageNumber (pageList);

			capIssuesPerRule (pages);

			return pages;

		} else {
			return null;
		}
	}

	private RenderState renderPageIssues (RenderState rs, Vector pageIssues, int pageIndex) throws PDFException {
		String pageTitle = null;
		int pad = 10;

		rs.g.setFont (BOLD_FONT);

		// Text has to fit on page or a new page must be started to
		// hold the issues.

		if (rs.offsetY + 2 * rs.g.getFontMetrics ().getHeight () >= (PAGE_HEIGHT - MARGIN)) {
			rs = startNewPage (rs, null, pageIndex);
			if (rs == null) {
				return null; // Can't continue due to licensing
			}
			pad = 0;
		}

		// Key 0 holds the document-level group.
		if (pageIndex == 0) {
			pageTitle = "Document Results";
		} else {
			pageTitle = new StringBuffer ("Page ").append (pageIndex).append (" Results").toString ();
		}

		rs.offsetY += pad;
		rs.g.drawString (pageTitle, MARGIN, rs.offsetY);
		rs.offsetY += rs.g.getFontMetrics ().getHeight ();

		// Issue lines are indented by the width of four spaces in the bold font.
		int indent = MARGIN + (int) rs.g.getFontMetrics ().getStringBounds ("    ", rs.g).getWidth ();

		rs.g.setFont (BODY_FONT);

		for (int y = 0; y < pageIssues.size (); y++) {
			// Start new page if the next line doesn't
			// fit on this page.

			if (rs.offsetY + rs.g.getFontMetrics ().getHeight () >= (PAGE_HEIGHT - MARGIN)) {
				// A null return means no further page may be added, and rendering stops.
				rs = startNewPage (rs, new StringBuffer (pageTitle).append ("  (contd.)").toString (), pageIndex);
				if (rs == null) {
					return null; // Can't continue due to licensing
				}
			}

			rs.g.drawString (((PreflightIssue) pageIssues.get (y)).getMessage (), indent, rs.offsetY);
			rs.offsetY += rs.g.getFontMetrics ().getHeight ();
		}

		return rs;
	}

	private RenderState startNewPage (RenderState ps, String title, int index) throws PDFException {
		if (LicenseValidator.isValidLicense () && ps.doc.getPageCount () >= LicenseValidator.getUnlimitedCount ()) {
			return null;
		}

		ps.g = ps.doc.addPage (PAGE_WIDTH, PAGE_HEIGHT).createGraphics ();
		ps.g.setFont (BOLD_FONT);
		ps.g.setColor (Color.black);
		// The first baseline sits one max ascent below the top margin.
		ps.offsetY = MARGIN + ps.g.getFontMetrics ().getMaxAscent ();

		if (title != null) {
			ps.g.drawString (title, MARGIN, ps.offsetY);
			ps.g.setFont (BODY_FONT);
			ps.offsetY += ps.g.getFontMetrics ().getHeight ();
		}
		return ps;
	}

	/**
	 * Returns the baseline where the first results heading goes. setProfile() must have been
	 * called first, since the version and date are read from the profile.
	 */
	private int drawHeader (Graphics2D g2d) {
		String reportTitle = "Preflight Results";

		int offsetY = MARGIN;

		// Header
		g2d.setFont (TITLE_FONT);
		g2d.setColor (Color.black);
		Rectangle2D bounds = g2d.getFontMetrics ().getStringBounds (reportTitle, g2d);

		// Header Title
		offsetY += g2d.getFontMetrics ().getMaxAscent ();
		g2d.drawString (reportTitle, (int) ((PAGE_WIDTH - (int) bounds.getWidth ()) / 2), offsetY);

		// Header Line Marks
		offsetY += (g2d.getFontMetrics ().getMaxDescent () + 2);
		g2d.setStroke (new BasicStroke (2f));
		g2d.drawLine (MARGIN, offsetY, (int) (PAGE_WIDTH - MARGIN), offsetY);
		offsetY += 3;
		g2d.setStroke (new BasicStroke ());
		g2d.drawLine (MARGIN, offsetY, (int) (PAGE_WIDTH - MARGIN), offsetY);

		// Document Summary Title
		offsetY += 15;
		g2d.setFont (HEADING_FONT);
		String tableTitle = "Document Overview";
		bounds = g2d.getFontMetrics ().getStringBounds (tableTitle, g2d);
		offsetY += g2d.getFontMetrics ().getMaxAscent ();
		// Column headings are centred in the left and right halves of the printable width. With a
		// 612 wide page and 36 margins the centres are at 36 + 540/4 = 171 and 36 + 3*540/4 = 441.
		g2d.drawString (tableTitle, (int) (MARGIN + (PAGE_WIDTH - MARGIN - MARGIN) / 4 - bounds.getWidth () / 2),
				offsetY);

		tableTitle = "Preflight Information";
		bounds = g2d.getFontMetrics ().getStringBounds (tableTitle, g2d);
		g2d.drawString (tableTitle, (int) (MARGIN + 3 * (PAGE_WIDTH - MARGIN - MARGIN) / 4 - bounds.getWidth () / 2),
				offsetY);

		// Document Info Table
		offsetY += 15;
		g2d.setFont (BODY_FONT);

		String bodyTitle = "Producer:   ";

		// Values line up at the width of the longest label plus padding, so every label in a
		// column fits before its value.
		int shift = (int) (g2d.getFontMetrics ().getStringBounds (bodyTitle, g2d).getWidth ());

		// Row 1 - Title and Profile
		String title = "Title:";
		offsetY += g2d.getFontMetrics ().getMaxAscent ();
		g2d.drawString (title, MARGIN, offsetY);
		g2d.drawString (getDocumentInfo ().getTitle (), MARGIN + shift, offsetY);

		// The right column starts at (612 + 36) / 2 = 324.
		g2d.drawString ("Profile:", (int) ((PAGE_WIDTH + MARGIN) / 2), offsetY);
		g2d.drawString (checks.getProfileName (), (int) ((PAGE_WIDTH + MARGIN) / 2 + shift), offsetY);

		// Row 2 - Author and Version
		offsetY += g2d.getFontMetrics ().getHeight ();
		g2d.drawString ("Author:", MARGIN, offsetY);
		g2d.drawString (getDocumentInfo ().getAuthor (), MARGIN + shift, offsetY);

		g2d.drawString ("Version:", (int) ((PAGE_WIDTH + MARGIN) / 2), offsetY);
		g2d.drawString (profile.getVersion (), (int) ((PAGE_WIDTH + MARGIN) / 2 + shift), offsetY);

		// Row 3 - Creator and Date
		offsetY += g2d.getFontMetrics ().getHeight ();
		g2d.drawString ("Creator:", MARGIN, offsetY);
		g2d.drawString (getDocumentInfo ().getCreator (), MARGIN + shift, offsetY);

		g2d.drawString ("Date:", (int) ((PAGE_WIDTH + MARGIN) / 2), offsetY);
		g2d.drawString (DateFormat.getDateTimeInstance ().format (profile.getDate ()), (int) ((PAGE_WIDTH + MARGIN)
				/ 2 + shift), offsetY);

		// Row 4 - Producer
		offsetY += g2d.getFontMetrics ().getHeight ();
		g2d.drawString ("Producer:", MARGIN, offsetY);
		g2d.drawString (getDocumentInfo ().getProducer (), MARGIN + shift, offsetY);

		offsetY += g2d.getFontMetrics ().getHeight ();
		offsetY += 20;

		return offsetY;
	}

	/**
	 * Turns the 1-based page numbers of issues into zero-based keys: page 3 goes under key 2. Page
	 * indexes must not exceed the page count, or the array lookup throws.
	 */
	private Hashtable groupByPageIndex (Integer[] pageList) {
		Hashtable byPage = new Hashtable ();
		for (int x = 0; x < issues.size (); x++) {
			PreflightIssue pi = (PreflightIssue) issues.get (x);
			Integer page;
			if (pi.getPageIndex () > 0) {
				page = pageList[pi.getPageIndex () - 1];
			} else {
				// Issues without a page are filed under the first page
				page = pageList[0];
			}

			if (byPage.containsKey (page)) {
				((Vector) byPage.get (page)).add (pi);
			} else {
				Vector issues = new Vector ();
				issues.add (pi);
				byPage.put (page, issues);
			}
		}

		return byPage;
	}

	/**
	 * Page numbers are used as keys directly: page 3 goes under key 3.
	 */
	private Hashtable groupByPageNumber (Integer[] pageList) {
		Hashtable byPage = new Hashtable ();
		for (int x = 0; x < issues.size (); x++) {
			PreflightIssue pi = (PreflightIssue) issues.get (x);
			Integer page;
			if (pi.getPageIndex () > 0) {
				page = pageList[pi.getPageIndex ()];
			} else {
				// Issues without a page are filed under entry 0, the document results
				page = pageList[0];
			}

			if (byPage.containsKey (page)) {
				((Vector) byPage.get (page)).add (pi);
			} else {
				Vector issues = new Vector ();
				issues.add (pi);
				byPage.put (page, issues);
			}
		}

		return byPage;
	}

	/**
	 * Despite the name, issues are grouped by message text within each page. With 25 issues
	 * sharing a message, the first 20 stay, the other 5 are removed, and one issue reading
	 * "<message> - 5 more not displayed" is added at the end of that page's list.
	 */
	private void capIssuesPerRule (Hashtable pages) {
		Enumeration e = pages.keys ();
		while (e.hasMoreElements ()) {
			Hashtable rules = new Hashtable ();
			Object page = e.nextElement ();
			Vector pageIssues = (Vector) pages.get (page);
			Vector purge = new Vector ();

			// Group the issues by message

			for (int x = 0; x < pageIssues.size (); x++) {
				PreflightIssue issue = (PreflightIssue) pageIssues.get (x);
				if (rules.containsKey (issue.getMessage ())) {
					Vector v = (Vector) rules.get (issue.getMessage ());
					if (v.size () >= MAX_PER_RULE) {
						purge.add (issue);
					}
					v.add (issue);
				} else {
					Vector v = new Vector ();
					v.add (issue);
					rules.put (issue.getMessage (), v);
				}
			}

			pageIssues.removeAll (purge);

			Enumeration e2 = rules.keys ();
			while (e2.hasMoreElements ()) {
				Object obj = e2.nextElement ();
				Vector v = (Vector) rules.get (obj);

				if (v.size () > MAX_PER_RULE) {
					// Add an issue telling how many issues with this message were left out

					PreflightIssue issue = (PreflightIssue) v.get (0);

					String msg = new StringBuffer (issue.getMessage ()).append (" - ").append (
							v.size () - MAX_PER_RULE).append (" more not displayed").toString ();

					// The summary gets page number key + 1, so in grouping by zero-based index it
					// lands on the same page as the issues it replaces.
					pageIssues.add (new PreflightIssue (issue.getRule (), msg, ((Integer) page).intValue () + 1));
				}
			}
		}
	}

	/**
	 * Issues with bounds become red rectangles at those bounds. Other issues become notes stacked
	 * from the top: page issues along the right edge, document issues along the left. Positions
	 * are worked out in top-down page space and then mapped through pageTransform().
	 */
	private Vector layoutIssues (PdfDocument doc, Vector pageIssues, int pageIndex) {
		Vector annotations = new Vector ();

		double offsetY = 0;

		double offsetYReport = 0;

		for (int x = 0; x < pageIssues.size (); x++) {
			PreflightIssue issue = (PreflightIssue) pageIssues.get (x);

			if (issue.getBounds () != null) {

				// Location specific issue, create a rectangle to ensure the reviewer
				// knows exactly what the problem refers to.
				RectangleAnnotation ra = doc.getAnnotationFactory ().createRectangle (issue.getMessage ());
				ra.setColor (Color.red);
				ra.setRectangle (issue.getBounds ());
				annotations.add (ra);

			} else {

				NoteAnnotation pna = doc.getAnnotationFactory ().createNote (issue.getMessage (), false,
							"Note");

				if (issue.getPageIndex () > 0) {
					// Page specific issues will be added to the side
					pna.setColor (Color.red);

					// Stack the notes along the right edge of the page

					PdfPage pg = doc.getPage (pageIndex);
					Rectangle2D bounds = pna.getRectangle ();

					double width = pg.getWidth ();
					// At 90 or 270 degrees rotation the displayed width is the page height.
					if (pg.getRotation () % 180 != 0) {
						width = pg.getHeight ();
					}

					Rectangle2D.Double r2d = new Rectangle2D.Double (width - bounds.getWidth (), offsetYReport, bounds
							.getWidth (), bounds.getHeight ());

					offsetYReport += r2d.getHeight ();

					pna.setRectangle (pageTransform (pg).createTransformedShape (r2d).getBounds2D ());

				} else {
					// Document level issues are stacked along the left edge
					// of the page
					pna.setColor (Color.blue);

					PdfPage pg = doc.getPage (pageIndex);

					Rectangle2D bounds = pna.getRectangle ();
					Rectangle2D.Double r2d = new Rectangle2D.Double (0, offsetY, bounds.getWidth (), bounds.getHeight ());
					offsetY += r2d.getHeight ();

					pna.setRectangle (pageTransform (pg).createTransformedShape (r2d).getBounds2D ());
				}

				annotations.add (pna);
			}
		}

		return annotations;
	}

	/**
	 * Moves by the crop box offset from the media box, measured from the top. For rotated pages it
	 * also rotates back and shifts into positive space: at 90 degrees the crop corner (w, h) turns
	 * to (-h, w), so x is shifted by -h.
	 */
	private static AffineTransform pageTransform (PdfPage pg) {
		Rectangle2D crop = pg.getCropBox ();
		Rectangle2D media = pg.getMediaBox ();

		AffineTransform at = new AffineTransform (1, 0, 0, 1, crop.getX (), media.getY () + media.getHeight ()
				- (crop.getY () + crop.getHeight ()));
		if (pg.getRotation () != 0) {
			// Keep the content in the page viewport by
			// offsetting by the width and height of the cropped page.

			at.rotate (Math.toRadians (-pg.getRotation ()));

			Point2D pt = new Point2D.Double (crop.getWidth (), crop.getHeight ());
			AffineTransform.getRotateInstance (Math.toRadians (pg.getRotation ())).transform (pt, pt);

			if (pt.getX () < 0) {
				at.translate (pt.getX (), 0);
			}
			if (pt.getY () < 0) {
				at.translate (0, pt.getY ());
			}
		}

		return at;
	}

	public boolean isEmpty () {
		if (issues.size () == 0) {
			return true;
		}

		return false;
	}

	/**
	 * The copy shares the document and check registry but starts with no issues and no profile.
	 */
	public PreflightReport copy() {
		return new PreflightReport(document, checks);
	}
}
