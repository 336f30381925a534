package com.solvalio.core.navigation.outline;

import com.solvalio.core.document.AbstractDocument;
import com.solvalio.core.document.FormsHandler;
import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.resources.document.OptionalContentManager;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * An entry of the outline of a document, backed by its outline item dictionary (or by the
 * Outlines dictionary for the root).
 */
public class OutlineBookmark extends Bookmark {
	private OutlineBookmark parent;

	private PdfDictionary dictionary;

	private PdfDictionary catalog;

	private AbstractDocument document;

	private FormsHandler formsHandler;

	/**
	 * The optional content of the document, for entries shown only with some layers.
	 */
	private OptionalContentManager optionalContent;

	private boolean root;

	/**
	 * Creates an outline entry.
	 * 
	 * @param parent
	 *            the parent entry, or null for the root.
	 * @param dictionary
	 *            the outline item dictionary, or the Outlines dictionary for the root.
	 * @param catalog
	 *            the document catalog.
	 * @param document
	 *            the document.
	 * @param formsHandler
	 *            the forms handler of the document, which resolves named destinations.
	 * @param optionalContent
	 *            the optional content of the document.
	 * @param root
	 *            true for the outline root.
	 */
	public OutlineBookmark(OutlineBookmark parent, PdfDictionary dictionary, PdfDictionary catalog,
			AbstractDocument document, FormsHandler formsHandler, OptionalContentManager optionalContent,
			boolean root) {
		this.parent = parent;
		this.dictionary = dictionary;
		this.catalog = catalog;
		this.document = document;
		this.formsHandler = formsHandler;
		this.optionalContent = optionalContent;
		this.root = root;
	}

	/**
	 * Appends copies of the entries of another outline under this one.
	 * 
	 * @param document
	 *            the document this outline belongs to.
	 * @param source
	 *            the outline root of the source document.
	 * @param mappedRefs
	 *            source objects and their copies in this document.
	 * @param formsHandler
	 *            the forms handler of this document.
	 * @param optionalContent
	 *            the optional content of this document.
	 * @throws PDFException
	 */
	public void appendOutlines(PdfDocument document, OutlineBookmark source, Hashtable mappedRefs,
			FormsHandler formsHandler, OptionalContentManager optionalContent) throws PDFException {
		PdfObject first = source.dictionary.get("First"); //$NON-NLS-1$
		Set seen = new HashSet();
		for (PdfObject item = first; item instanceof PdfDictionary && seen.add(item); item = ((PdfDictionary) item)
				.get("Next")) { //$NON-NLS-1$
			appendItem(dictionary, copyItem((PdfDictionary) item, mappedRefs, seen));
		}
	}

	/**
	 * Removes the destinations that point at a removed page.
	 * 
	 * @param pageDict
	 *            the dictionary of the removed page.
	 * @param page
	 *            the removed page.
	 * @throws PDFException
	 */
	public void removePage(PdfDictionary pageDict, PdfPage page) throws PDFException {
		removeDestinations(dictionary, pageDict, new HashSet());
	}

	/**
	 * Copies an outline item and the items under it, with destinations and actions pointed at
	 * the copied objects.
	 */
	private static PdfDictionary copyItem(PdfDictionary item, Hashtable mappedRefs, Set seen) throws PDFException {
		PdfDictionary copy = new PdfDictionary();
		String[] keys = { "Title", "Dest", "A", "C", "F", "SE" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		for (int i = 0; i < keys.length; i++) {
			PdfObject value = item.get(keys[i]);
			if (value != null) {
				copy.put(keys[i], value.copy());
			}
		}
		copy.remapReferences(mappedRefs);
		PdfObject count = item.get("Count"); //$NON-NLS-1$
		for (PdfObject kid = item.get("First"); kid instanceof PdfDictionary && seen.add(kid); kid = ((PdfDictionary) kid) //$NON-NLS-1$
				.get("Next")) { //$NON-NLS-1$
			appendItem(copy, copyItem((PdfDictionary) kid, mappedRefs, seen));
		}
		if (count != null && count.intValue() < 0 && copy.get("Count") != null) { //$NON-NLS-1$
			// a closed item keeps its items hidden
			copy.put("Count", new PdfNumber(-Math.abs(copy.get("Count").intValue()))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return copy;
	}

	/**
	 * Adds an item as the last child of a parent item or of the outline root, and counts it and
	 * its open items in the parent and the open ancestors.
	 */
	private static void appendItem(PdfDictionary parent, PdfDictionary item) throws PDFException {
		PdfRef ref = parent.putIndirect("Last", item); //$NON-NLS-1$
		item.put("Parent", parent.getRef()); //$NON-NLS-1$
		PdfObject last = null;
		if (parent.get("First") == null) { //$NON-NLS-1$
			parent.put("First", ref); //$NON-NLS-1$
		} else {
			Set seen = new HashSet();
			for (PdfObject p = parent.get("First"); p instanceof PdfDictionary && seen.add(p); p = ((PdfDictionary) p) //$NON-NLS-1$
					.get("Next")) { //$NON-NLS-1$
				if (p != item) {
					last = p;
				}
			}
			((PdfDictionary) last).put("Next", ref); //$NON-NLS-1$
			item.put("Prev", last.getRef()); //$NON-NLS-1$
		}
		PdfObject own = item.get("Count"); //$NON-NLS-1$
		int added = 1 + (own != null && own.intValue() > 0 ? own.intValue() : 0);
		Set seen = new HashSet();
		for (PdfObject p = parent; p instanceof PdfDictionary && seen.add(p); p = ((PdfDictionary) p).get("Parent")) { //$NON-NLS-1$
			PdfDictionary d = (PdfDictionary) p;
			PdfObject c = d.get("Count"); //$NON-NLS-1$
			int n = c != null ? c.intValue() : 0;
			d.put("Count", new PdfNumber(n < 0 ? n - added : n + added)); //$NON-NLS-1$
			if (n < 0) {
				break;
			}
		}
	}

	/**
	 * Removes the destinations and go-to actions that lead to a page from the items under an
	 * item.
	 */
	private static void removeDestinations(PdfDictionary parent, PdfDictionary pageDict, Set seen)
			throws PDFException {
		for (PdfObject item = parent.get("First"); item instanceof PdfDictionary && seen.add(item); item = ((PdfDictionary) item) //$NON-NLS-1$
				.get("Next")) { //$NON-NLS-1$
			PdfDictionary d = (PdfDictionary) item;
			if (onPage(d.get("Dest"), pageDict)) { //$NON-NLS-1$
				d.remove("Dest"); //$NON-NLS-1$
			}
			PdfObject action = d.get("A"); //$NON-NLS-1$
			if (action instanceof PdfDictionary && onPage(((PdfDictionary) action).get("D"), pageDict)) { //$NON-NLS-1$
				d.remove("A"); //$NON-NLS-1$
			}
			removeDestinations(d, pageDict, seen);
		}
	}

	private static boolean onPage(PdfObject dest, PdfDictionary pageDict) {
		return dest instanceof PdfArray && ((PdfArray) dest).size() > 0 && ((PdfArray) dest).get(0) == pageDict;
	}
}
