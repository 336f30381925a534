package com.solvalio.core.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.store.ObjectStore;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.viewer.pages.PageTreeNode;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * A node of the page tree of a document, with the attributes inherited down to it (MediaBox,
 * CropBox, Rotate and Resources), and the operations that add pages to the tree and remove them.
 */
public class PageTree extends PageTreeNode {
	/**
	 * Creates a page-tree value.
	 * 
	 * @param ref
	 *            the reference of the page or node dictionary, or null.
	 * @param mediaBox
	 *            the inherited media box, or null.
	 * @param cropBox
	 *            the inherited crop box, or null.
	 * @param rotation
	 *            the inherited rotation, in degrees.
	 * @param resources
	 *            the inherited Resources dictionary, or null.
	 */
	public PageTree(Object ref, Rectangle2D mediaBox, Shape cropBox, int rotation, PdfDictionary resources) {
		super(ref, mediaBox, cropBox, rotation, resources);
	}

	/**
	 * Returns the value for a kid of this node: the attributes set by the kid replace the
	 * inherited ones.
	 * 
	 * @param ref
	 *            the reference of the kid, or null.
	 * @param kid
	 *            the Pages node or page dictionary of the kid.
	 * @return the value of the kid.
	 * @throws PDFException
	 */
	public PageTree inherit(Object ref, PdfDictionary kid) throws PDFException {
		Rectangle2D mediaBox = getBoxRect();
		Shape cropBox = getClipShape();
		int rotation = getRotationDefault();
		PdfDictionary resources = getResources();

		PdfObject entry = kid.get("MediaBox"); //$NON-NLS-1$
		if (entry instanceof OperandArray) {
			mediaBox = PdfValues.toRectangle((OperandArray) entry);
		}

		entry = kid.get("CropBox"); //$NON-NLS-1$
		if (entry instanceof OperandArray) {
			cropBox = PdfValues.toRectangle((OperandArray) entry);
		}

		entry = kid.get("Rotate"); //$NON-NLS-1$
		if (entry != null) {
			rotation = PdfUtils.toInt(entry);
		}

		entry = kid.get("Resources"); //$NON-NLS-1$
		if (entry instanceof PdfDictionary) {
			resources = (PdfDictionary) entry;
		}

		return new PageTree(ref, mediaBox, cropBox, rotation, resources);
	}

	/**
	 * Returns the value of a page from the attributes of its ancestors, found through the Parent
	 * entries of the page and of its nodes.
	 * 
	 * @param pageDict
	 *            the page dictionary.
	 * @return the value of the page.
	 * @throws PDFException
	 */
	public static PageTree forPage(PdfDictionary pageDict) throws PDFException {
		// collect the ancestors, nearest first; a loop in the Parent entries ends the walk
		Vector ancestors = new Vector();
		Set seen = new HashSet();
		seen.add(pageDict);

		PdfObject parent = pageDict.get("Parent"); //$NON-NLS-1$
		while (parent instanceof PdfDictionary && seen.add(parent)) {
			ancestors.add(parent);
			parent = ((PdfDictionary) parent).get("Parent"); //$NON-NLS-1$
		}

		PageTree value = new PageTree(null, null, null, 0, null);
		for (int i = ancestors.size() - 1; i >= 0; i--) {
			PdfDictionary node = (PdfDictionary) ancestors.get(i);
			value = value.inherit(node.getRef(), node);
		}

		return new PageTree(pageDict.getRef(), value.getBoxRect(), value.getClipShape(), value.getRotationDefault(),
				value.getResources());
	}

	/**
	 * Adds a page at the end of a Pages node.
	 * 
	 * @param store
	 *            the store of the document.
	 * @param pagesDict
	 *            the Pages node.
	 * @param pageDict
	 *            the page dictionary.
	 * @param pageTree
	 *            the page-tree value the page had in its former place, whose inherited
	 *            attributes the page keeps.
	 * @throws PDFException
	 */
	public static void appendKid(ObjectStore store, PdfDictionary pagesDict, PdfDictionary pageDict,
			PageTree pageTree) throws PDFException {
		insertKid(store, pagesDict, pageDict, Integer.MAX_VALUE, pageTree);
	}

	/**
	 * Inserts a page so that it becomes the page at the given 0-based index of the tree under
	 * the Pages node.
	 * 
	 * @param store
	 *            the store of the document.
	 * @param pagesDict
	 *            the Pages node.
	 * @param pageDict
	 *            the page dictionary.
	 * @param index
	 *            the 0-based page index.
	 * @param pageTree
	 *            the page-tree value the page had in its former place.
	 * @throws PDFException
	 */
	public static void insertKid(ObjectStore store, PdfDictionary pagesDict, PdfDictionary pageDict, int index,
			PageTree pageTree) throws PDFException {
		keepInherited(pageDict, pageTree);
		PdfArray kids = kidsOf(pagesDict);
		PdfDictionary node = pagesDict;
		int at = kids.size();
		int count = countPages(pagesDict, new HashSet());
		if (index < count) {
			// find the node that holds the page now at the index, and insert before it
			Object[] found = find(pagesDict, Math.max(0, index), new HashSet());
			if (found != null) {
				node = (PdfDictionary) found[0];
				at = ((Integer) found[1]).intValue();
				kids = kidsOf(node);
			}
		}
		PdfRef pageRef = store.addObject(pageDict);
		kids.insert(pageRef, Math.min(at, kids.size()));
		pageDict.put("Parent", store.addObject(node)); //$NON-NLS-1$
		addToCounts(node, 1);
	}

	/**
	 * Removes the page at the given 0-based index from the tree under the Pages node.
	 * 
	 * @param pagesDict
	 *            the Pages node.
	 * @param index
	 *            the 0-based page index.
	 * @throws PDFException
	 */
	public static void removeKid(PdfDictionary pagesDict, int index) throws PDFException {
		Object[] found = find(pagesDict, index, new HashSet());
		if (found == null) {
			throw new PDFException("No page " + index); //$NON-NLS-1$
		}
		PdfDictionary node = (PdfDictionary) found[0];
		kidsOf(node).remove(((Integer) found[1]).intValue());
		addToCounts(node, -1);
	}

	/**
	 * Writes into a page the attributes it inherited in its former place and does not set
	 * itself.
	 */
	private static void keepInherited(PdfDictionary pageDict, PageTree pageTree) throws PDFException {
		if (pageTree == null) {
			return;
		}
		if (pageDict.get("MediaBox") == null && pageTree.getBoxRect() != null) { //$NON-NLS-1$
			pageDict.put("MediaBox", PdfValues.toArray(pageTree.getBoxRect())); //$NON-NLS-1$
		}
		if (pageDict.get("CropBox") == null && pageTree.getClipShape() != null) { //$NON-NLS-1$
			pageDict.put("CropBox", PdfValues.toArray(pageTree.getClipShape().getBounds2D())); //$NON-NLS-1$
		}
		if (pageDict.get("Rotate") == null && pageTree.getRotationDefault() != 0) { //$NON-NLS-1$
			pageDict.put("Rotate", new PdfNumber(pageTree.getRotationDefault())); //$NON-NLS-1$
		}
		PdfDictionary resources = pageTree.getResources();
		if (pageDict.get("Resources") == null && resources != null) { //$NON-NLS-1$
			pageDict.put("Resources", resources.getRef() != null ? resources.getRef() : resources); //$NON-NLS-1$
		}
	}

	private static PdfArray kidsOf(PdfDictionary node) throws PDFException {
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (!(kids instanceof PdfArray)) {
			kids = new OperandArray();
			node.put("Kids", kids); //$NON-NLS-1$
		}
		return (PdfArray) kids;
	}

	private static boolean isNode(PdfDictionary dict) throws PDFException {
		PdfObject type = dict.get("Type"); //$NON-NLS-1$
		return type != null ? type.equalsName("Pages") : dict.get("Kids") != null; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Counts the pages under a node; a node reached twice counts nothing.
	 */
	private static int countPages(PdfDictionary node, Set seen) throws PDFException {
		if (!seen.add(node)) {
			return 0;
		}
		PdfArray kids = kidsOf(node);
		int count = 0;
		for (int i = 0; i < kids.size(); i++) {
			PdfObject kid = kids.get(i);
			if (kid instanceof PdfDictionary) {
				count += isNode((PdfDictionary) kid) ? countPages((PdfDictionary) kid, seen) : 1;
			}
		}
		return count;
	}

	/**
	 * Finds the page at a 0-based index under a node.
	 * 
	 * @return the node whose Kids hold the page and the position there, or null
	 */
	private static Object[] find(PdfDictionary node, int index, Set seen) throws PDFException {
		if (!seen.add(node)) {
			return null;
		}
		PdfArray kids = kidsOf(node);
		for (int i = 0; i < kids.size(); i++) {
			PdfObject kid = kids.get(i);
			if (!(kid instanceof PdfDictionary)) {
				continue;
			}
			if (isNode((PdfDictionary) kid)) {
				int n = countPages((PdfDictionary) kid, new HashSet(seen));
				if (index < n) {
					return find((PdfDictionary) kid, index, seen);
				}
				index -= n;
			} else if (index-- == 0) {
				return new Object[] { node, Integer.valueOf(i) };
			}
		}
		return null;
	}

	/**
	 * Adds to the Count of a node and of its ancestors.
	 */
	private static void addToCounts(PdfDictionary node, int delta) throws PDFException {
		Set seen = new HashSet();
		for (PdfObject n = node; n instanceof PdfDictionary && seen.add(n); n = ((PdfDictionary) n).get("Parent")) { //$NON-NLS-1$
			PdfDictionary d = (PdfDictionary) n;
			d.put("Count", new PdfNumber(Math.max(0, PdfUtils.toInt(d.get("Count")) + delta))); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
