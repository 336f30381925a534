package com.solvalio.core.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.OperandArray;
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
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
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
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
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
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
