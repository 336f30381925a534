package com.solvalio.core.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfString;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Keeps the document-level objects that form fields, annotations and outlines refer to (the
 * name trees of the catalog), and updates them when pages are copied in or removed.
 */
public class FormsHandler {
	/**
	 * The document catalog.
	 */
	private PdfDictionary catalog;

	/**
	 * The document the catalog belongs to.
	 */
	private AbstractDocument document;

	/**
	 * Creates the handler of a document.
	 * 
	 * @param catalog
	 *            the document catalog.
	 * @param document
	 *            the document.
	 */
	public FormsHandler(PdfDictionary catalog, AbstractDocument document) {
		this.catalog = catalog;
		this.document = document;
	}

	/**
	 * Merges the name trees of a source catalog into a target catalog, translating references
	 * through the table of copied objects.
	 * 
	 * @param target
	 *            the catalog that receives the names.
	 * @param source
	 *            the catalog the names come from.
	 * @param mappedRefs
	 *            source objects and their copies in the target document.
	 * @throws PDFException
	 */
	public static void mergeNames(PdfDictionary target, PdfDictionary source, Hashtable mappedRefs)
			throws PDFException {
		PdfObject theirs = source.get("Names"); //$NON-NLS-1$
		if (theirs instanceof PdfDictionary) {
			PdfObject mine = target.get("Names"); //$NON-NLS-1$
			if (!(mine instanceof PdfDictionary)) {
				mine = new PdfDictionary();
				target.put("Names", mine); //$NON-NLS-1$
			}
			for (Enumeration<String> e = ((PdfDictionary) theirs).keys(); e.hasMoreElements();) {
				String tree = e.nextElement();
				PdfObject sourceTree = ((PdfDictionary) theirs).get(tree);
				if (!(sourceTree instanceof PdfDictionary)) {
					continue;
				}
				TreeMap<String, PdfObject> entries = new TreeMap<String, PdfObject>();
				PdfObject targetTree = ((PdfDictionary) mine).get(tree);
				if (targetTree instanceof PdfDictionary) {
					collect((PdfDictionary) targetTree, entries, new HashSet(), null);
				}
				collect((PdfDictionary) sourceTree, entries, new HashSet(), mappedRefs);
				PdfDictionary merged = new PdfDictionary();
				OperandArray names = new OperandArray();
				for (Iterator<Map.Entry<String, PdfObject>> it = entries.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, PdfObject> entry = it.next();
					names.add(new PdfString(entry.getKey()));
					names.add(entry.getValue());
				}
				merged.put("Names", names); //$NON-NLS-1$
				((PdfDictionary) mine).put(tree, merged);
			}
		}
		// the Dests dictionary of the catalog (PDF 1.1 named destinations)
		PdfObject dests = source.get("Dests"); //$NON-NLS-1$
		if (dests instanceof PdfDictionary) {
			PdfObject mine = target.get("Dests"); //$NON-NLS-1$
			if (mine instanceof PdfDictionary) {
				((PdfDictionary) mine).merge((PdfDictionary) dests, mappedRefs);
			} else {
				PdfDictionary copy = (PdfDictionary) dests.copy();
				copy.remapReferences(mappedRefs);
				target.put("Dests", copy); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Points the destination of a copied action at the copied pages.
	 * 
	 * @param action
	 *            the action dictionary, may be null.
	 * @param copiedPages
	 *            the copied page dictionaries.
	 * @throws PDFException
	 */
	public static void remapAction(Object action, HashSet copiedPages) throws PDFException {
		if (!(action instanceof PdfDictionary)) {
			return;
		}
		PdfDictionary dict = (PdfDictionary) action;
		PdfObject type = dict.get("S"); //$NON-NLS-1$
		if (type != null && type.equalsName("GoTo")) { //$NON-NLS-1$
			remapDestination(dict, "D", copiedPages); //$NON-NLS-1$
		}
		PdfObject next = dict.get("Next"); //$NON-NLS-1$
		if (next instanceof PdfDictionary) {
			remapAction(next, copiedPages);
		} else if (next instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) next).size(); i++) {
				remapAction(((PdfArray) next).get(i), copiedPages);
			}
		}
	}

	/**
	 * Points a destination entry of a copied dictionary at the copied pages.
	 * 
	 * @param dict
	 *            the dictionary holding the destination.
	 * @param key
	 *            the key of the destination.
	 * @param copiedPages
	 *            the copied page dictionaries.
	 * @throws PDFException
	 */
	public static void remapDestination(PdfDictionary dict, String key, HashSet copiedPages) throws PDFException {
		PdfObject dest = dict.get(key);
		if (!(dest instanceof PdfArray) || ((PdfArray) dest).size() == 0) {
			return;
		}
		PdfObject page = ((PdfArray) dest).get(0);
		if (page instanceof PdfDictionary && !copiedPages.contains(page)) {
			// a destination on a page that was not copied leads nowhere in this document
			PdfArray copy = (PdfArray) dest.copy();
			copy.remove(0);
			copy.insert(new PdfNull(), 0);
			dict.put(key, copy);
		}
	}

	/**
	 * Removes what refers to a page that is removed from the document.
	 * 
	 * @param catalog
	 *            the document catalog.
	 * @param pageDict
	 *            the removed page.
	 * @param pagesDict
	 *            the Pages node.
	 * @param pageIndex
	 *            the 0-based index the page had.
	 * @throws PDFException
	 */
	public void removePage(PdfDictionary catalog, PdfDictionary pageDict, PdfDictionary pagesDict, int pageIndex)
			throws PDFException {
		PdfObject names = catalog.get("Names"); //$NON-NLS-1$
		if (names instanceof PdfDictionary) {
			PdfObject dests = ((PdfDictionary) names).get("Dests"); //$NON-NLS-1$
			if (dests instanceof PdfDictionary) {
				removeDestinations((PdfDictionary) dests, pageDict, new HashSet());
			}
		}
		PdfObject dests = catalog.get("Dests"); //$NON-NLS-1$
		if (dests instanceof PdfDictionary) {
			PdfDictionary d = (PdfDictionary) dests;
			Vector<String> keys = new Vector<String>();
			for (Enumeration<String> e = d.keys(); e.hasMoreElements();) {
				keys.add(e.nextElement());
			}
			for (int i = 0; i < keys.size(); i++) {
				if (pointsAt(d.get(keys.get(i)), pageDict)) {
					d.remove(keys.get(i));
				}
			}
		}
		if (pointsAt(catalog.get("OpenAction"), pageDict)) { //$NON-NLS-1$
			catalog.remove("OpenAction"); //$NON-NLS-1$
		}
	}

	/**
	 * Collects the key and value pairs of a name tree, values remapped through the table when
	 * one is given.
	 */
	@SuppressWarnings("unchecked")
	private static void collect(PdfDictionary node, TreeMap<String, PdfObject> entries, Set seen, Hashtable mapping)
			throws PDFException {
		if (!seen.add(node)) {
			return;
		}
		PdfObject names = node.get("Names"); //$NON-NLS-1$
		for (int i = 0; names instanceof PdfArray && i + 1 < ((PdfArray) names).size(); i += 2) {
			PdfObject key = ((PdfArray) names).get(i);
			PdfObject value = ((PdfArray) names).getRaw(i + 1);
			String k = key != null ? key.getStringValue() : null;
			if (k == null || entries.containsKey(k)) {
				continue;
			}
			if (mapping != null) {
				Object to = mapping.get(value);
				if (to instanceof PdfObject) {
					value = (PdfObject) to;
				} else if (!(value instanceof PdfReference)) {
					value = value.copy();
					if (value instanceof PdfDictionary) {
						((PdfDictionary) value).remapReferences(mapping);
					} else if (value instanceof PdfArray) {
						PdfDictionary holder = new PdfDictionary();
						holder.put("V", value); //$NON-NLS-1$
						holder.remapReferences(mapping);
						value = holder.getRaw("V"); //$NON-NLS-1$
						holder.remove("V"); //$NON-NLS-1$
					}
				}
			}
			entries.put(k, value);
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids instanceof PdfArray && i < ((PdfArray) kids).size(); i++) {
			PdfObject kid = ((PdfArray) kids).get(i);
			if (kid instanceof PdfDictionary) {
				collect((PdfDictionary) kid, entries, seen, mapping);
			}
		}
	}

	/**
	 * Removes from a name tree the destinations on a page.
	 */
	@SuppressWarnings("unchecked")
	private static void removeDestinations(PdfDictionary node, PdfDictionary pageDict, Set seen) throws PDFException {
		if (!seen.add(node)) {
			return;
		}
		PdfObject names = node.get("Names"); //$NON-NLS-1$
		if (names instanceof PdfArray) {
			PdfArray pairs = (PdfArray) names;
			for (int i = pairs.size() - 2; i >= 0; i -= 2) {
				if (pointsAt(pairs.get(i + 1), pageDict)) {
					pairs.remove(i + 1);
					pairs.remove(i);
				}
			}
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids instanceof PdfArray && i < ((PdfArray) kids).size(); i++) {
			PdfObject kid = ((PdfArray) kids).get(i);
			if (kid instanceof PdfDictionary) {
				removeDestinations((PdfDictionary) kid, pageDict, seen);
			}
		}
	}

	/**
	 * Tests whether a destination, or a dictionary holding one under D, is on a page.
	 */
	static boolean pointsAt(PdfObject dest, PdfDictionary pageDict) throws PDFException {
		if (dest instanceof PdfDictionary) {
			dest = ((PdfDictionary) dest).get("D"); //$NON-NLS-1$
		}
		return dest instanceof PdfArray && ((PdfArray) dest).size() > 0 && ((PdfArray) dest).get(0) == pageDict;
	}
}
