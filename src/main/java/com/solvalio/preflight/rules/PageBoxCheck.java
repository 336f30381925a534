package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Each page has a media box of 3 to 14400 units a side, and its crop, bleed, trim and art
 * boxes lie within it.
 */
public class PageBoxCheck implements PageCheck {
	private static final String RULE = "PageBoxes"; //$NON-NLS-1$
	private static final String[] BOXES = { "CropBox", "BleedBox", "TrimBox", "ArtBox" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	public void checkPage (PageData page, int pageNumber, PreflightReport report, AffineTransform mirror)
			throws PDFException {
		Rectangle2D media = Checks.box (page.pageDict, "MediaBox"); //$NON-NLS-1$
		if (media == null) {
			report.addIssue (RULE, "The page has no media box", pageNumber); //$NON-NLS-1$
			return;
		}
		if (Math.min (media.getWidth (), media.getHeight ()) < 3 || Math.max (media.getWidth (), media.getHeight ()) > 14400) {
			report.addIssue (RULE, "The page size " + (int) media.getWidth () + " x " + (int) media.getHeight () //$NON-NLS-1$ //$NON-NLS-2$
					+ " is outside 3 to 14400 units", pageNumber); //$NON-NLS-1$
		}
		Rectangle2D tolerant = new Rectangle2D.Double (media.getX () - 0.5, media.getY () - 0.5, media.getWidth () + 1,
				media.getHeight () + 1);
		for (String name : BOXES) {
			Rectangle2D box = Checks.box (page.pageDict, name);
			if (box != null && !tolerant.contains (box)) {
				report.addIssue (RULE, "The " + name + " extends beyond the media box", pageNumber); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
