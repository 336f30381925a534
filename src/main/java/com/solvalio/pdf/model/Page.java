package com.solvalio.pdf.model;

import com.solvalio.core.document.PageTree;
import com.solvalio.page.Xml;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.pages.DocumentPage;
import com.solvalio.pdf.resources.document.FormFieldRemapper;
import com.solvalio.pdf.select.annotations.AnnotationSelection;
import com.solvalio.pdf.store.FdfStore;
import com.solvalio.pdf.util.PdfUtils;

import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * A page of a document: its dictionary, boxes, contents, annotations and form fields.
 */
public interface Page extends PageModel, DocumentPage {
	/**
	 * @return the page dictionary.
	 */
	public PdfDictionary getPageDictionary();

	/**
	 * @return the media box of the page.
	 */
	public Rectangle2D getMediaBox();

	/**
	 * Renders the page into an image of the given size.
	 * 
	 * @param width
	 *            the width of the image.
	 * @param height
	 *            the height of the image.
	 * @param preserveAspectRatio
	 *            whether the page keeps its proportions inside the image.
	 * @return the image.
	 */
	public BufferedImage renderImage(int width, int height, boolean preserveAspectRatio);

	/**
	 * Searches the text of the page.
	 * 
	 * @param searchStr
	 *            the text to find.
	 * @param matchCase
	 *            whether case must match.
	 * @param wholeWords
	 *            whether only whole words match.
	 * @return the matches.
	 * @throws PDFException
	 */
	public Vector searchText(String searchStr, boolean matchCase, boolean wholeWords) throws PDFException;

	/**
	 * @return the 0-based index of the page in its document.
	 */
	public default int getIndex() {
		return getPageIndex();
	}

	/**
	 * @return the width of the crop box.
	 */
	public default double getWidth() {
		return getCropBox().getWidth();
	}

	/**
	 * @return the height of the crop box.
	 */
	public default double getHeight() {
		return getCropBox().getHeight();
	}

	/**
	 * Renders a thumbnail of the page.
	 * 
	 * @param width
	 *            the width of the thumbnail.
	 * @param height
	 *            the height of the thumbnail.
	 * @param preserveAspectRatio
	 *            whether the page keeps its proportions inside the thumbnail.
	 * @return the thumbnail.
	 */
	public default Image renderThumbnail(int width, int height, boolean preserveAspectRatio) {
		return renderImage(width, height, preserveAspectRatio);
	}

	/**
	 * @return the media box of the page; its height is the top of the page.
	 */
	public default Rectangle2D getPageBounds() {
		return getMediaBox();
	}

	/**
	 * @return the top of the page in PDF units (the top of the media box), which annotations
	 *         created for the page need to flip their coordinates.
	 */
	public default double getPageContext() {
		return getMediaBox().getY() + getMediaBox().getHeight();
	}

	/**
	 * Returns the page-tree value of this page: its reference and the attributes it inherits
	 * from its ancestors in the page tree.
	 * 
	 * @return the page-tree value.
	 * @throws PDFException
	 */
	public default PageTree getPageTree() throws PDFException {
		return PageTree.forPage(getPageDictionary());
	}

	/**
	 * @return the form field remapper of the page, used when the page is copied into another
	 *         document.
	 */
	public default FormFieldRemapper getFieldRemapper() {
		return new FormFieldRemapper(getPageDictionary());
	}

	/**
	 * @return the content remapper of the page, used when the page is copied or preflighted.
	 */
	public default Object getContentRemapper() {
		return getFieldRemapper();
	}

	/**
	 * Writes the state of the page (contents, annotations) into its dictionary, under the given
	 * Pages node, before the document is saved.
	 * 
	 * @param pagesDict
	 *            the Pages node, or null to update the annotations only.
	 * @throws PDFException
	 */
	public default void attach(PdfDictionary pagesDict) throws PDFException {
		PdfDictionary pageDict = getPageDictionary();
		if (pagesDict != null && pagesDict.getRef() != null && pageDict.get("Parent") == null) { //$NON-NLS-1$
			pageDict.put("Parent", pagesDict.getRef()); //$NON-NLS-1$
		}
	}

	/**
	 * Checks that the form fields of the page can be used with the form of the document.
	 * 
	 * @throws PDFException
	 */
	public default void checkFormsCompatibility() throws PDFException {
		com.solvalio.page.PageForms.checkFormsCompatibility(this);
	}

	/**
	 * Loads the form fields of the page into the form of the document.
	 * 
	 * @throws PDFException
	 */
	public default void loadFormFields() throws PDFException {
		com.solvalio.page.PageForms.loadFormFields(this);
	}

	/**
	 * Locks or unlocks the annotations of the page.
	 * 
	 * @param locked
	 *            true to lock.
	 * @throws PDFException
	 */
	public default void setAnnotsLocked(boolean locked) throws PDFException {
		com.solvalio.page.PageForms.setAnnotsLocked(this, locked);
	}

	/**
	 * Locks the form fields of the page.
	 * 
	 * @param fMdpLock
	 *            whether the lock follows the document's modification permissions.
	 * @param setVisibility
	 *            whether the visibility of the fields is changed too.
	 * @throws PDFException
	 */
	public default void setFormsLocked(boolean fMdpLock, boolean setVisibility) throws PDFException {
		com.solvalio.page.PageForms.setFormsLocked(this, fMdpLock, setVisibility);
	}

	/**
	 * Writes the annotations of the page to an FDF file.
	 * 
	 * @param fdfStore
	 *            the store of the FDF file.
	 * @param annots
	 *            the Annots array of the FDF dictionary.
	 * @param pageIndex
	 *            the 0-based index of the page.
	 * @throws PDFException
	 */
	public default void writeFdfAnnotations(FdfStore fdfStore, OperandArray annots, int pageIndex) throws PDFException {
		com.solvalio.page.PageForms.writeFdfAnnotations(this, fdfStore, annots, pageIndex);
	}

	/**
	 * Writes the annotations of the page to an XFDF annots element.
	 * 
	 * @param annots
	 *            the annots element.
	 * @param pageIndex
	 *            the 0-based index of the page.
	 * @throws PDFException
	 */
	public default void writeXfdfAnnotations(Xml.Element annots, Integer pageIndex) throws PDFException {
		com.solvalio.page.PageForms.writeXfdfAnnotations(this, annots, pageIndex);
	}

	/**
	 * Finds the annotation of the page under a point, for selection in the viewer.
	 * 
	 * @param point
	 *            the point, in the coordinates paintPage draws in.
	 * @return the selected annotation and its outline, or null.
	 */
	public default AnnotationSelection findAnnotation(Point2D point) {
		return annotationAt(point, 0);
	}

	/**
	 * Hit-tests the annotations of the page and their handles at a point, in the viewer.
	 * 
	 * @param point
	 *            the point, in the coordinates paintPage draws in.
	 * @return the annotation hit and its outline, or null.
	 */
	public default AnnotationSelection hitAnnotation(Point2D point) {
		return annotationAt(point, 3);
	}

	/**
	 * Returns the topmost annotation whose rectangle, grown by the given margin on each side, holds the point (in the
	 * coordinates paintPage draws in), and its rectangle in those coordinates; null if there is none.
	 */
	private AnnotationSelection annotationAt(Point2D point, double margin) {
		Rectangle2D crop = getCropBox();
		Rectangle2D media = getMediaBox();
		AffineTransform at = PdfUtils.viewTransform(Math.toRadians(getRotation()), crop.getWidth(), crop.getHeight()).transform;
		at.translate(-crop.getX(), -(media.getMaxY() - crop.getMaxY()));
		Point2D p;
		try {
			p = at.inverseTransform(point, null);
		} catch (NoninvertibleTransformException e) {
			return null;
		}
		Vector annots;
		try {
			annots = getAnnotations();
		} catch (PDFException e) {
			return null;
		}
		for (int i = annots.size() - 1; i >= 0; i--) {
			if (!(annots.get(i) instanceof Annotation)) {
				continue;
			}
			Annotation a = (Annotation) annots.get(i);
			Rectangle2D r = a.getBounds();
			Rectangle2D hit = new Rectangle2D.Double(r.getX() - margin, r.getY() - margin, r.getWidth() + 2 * margin,
					r.getHeight() + 2 * margin);
			if (!a.isHidden() && hit.contains(p)) {
				return new AnnotationSelection(a, at.createTransformedShape(r), this);
			}
		}
		return null;
	}
}
