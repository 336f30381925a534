package com.solvalio.preflight.report;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.store.ObjectStore;
import com.solvalio.preflight.profiles.PreflightProfile;

import java.util.Vector;

/**
 * What a preflight analysis reads of a document: the document, its trailer and catalog, its
 * version, the data of its pages, the profile it claims and its store.
 */
public class DocumentData {
	/**
	 * The document being checked
	 */
	public PdfDocument document;

	/**
	 * The PageData of each page, in page order
	 */
	public Vector pages;

	public PdfDictionary trailer;
	public PdfDictionary catalog;
	public String version;
	public PreflightProfile profile;
	public ObjectStore store;

	/**
	 * Creates the data of a document.
	 * 
	 * @param document
	 *            the document
	 * @param trailer
	 *            its trailer
	 * @param catalog
	 *            its catalog
	 * @param version
	 *            its PDF version, x.y
	 * @param pages
	 *            the PageData of each page
	 * @param profile
	 *            the profile the document claims, or null
	 * @param store
	 *            its store
	 */
	public DocumentData (PdfDocument document, PdfDictionary trailer, PdfDictionary catalog, String version,
						 Vector pages, PreflightProfile profile, ObjectStore store) {
		this.document = document;
		this.trailer = trailer;
		this.catalog = catalog;
		this.version = version;
		this.pages = pages;
		this.profile = profile;
		this.store = store;
		for (int i = 0; pages != null && i < pages.size (); i++) {
			((PageData) pages.get (i)).documentData = this;
		}
	}
}
