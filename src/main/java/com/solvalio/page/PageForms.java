package com.solvalio.page;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.PopupAnnotation;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.annotation.XfdfAnnotations;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.model.Page;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.store.FdfStore;
import com.solvalio.pdf.util.PdfUtils;

import java.util.Vector;

/**
 * The form and annotation work of a page that the page interface hands on: loading its fields,
 * locking its annotations and fields, exporting its annotations (FDF, XFDF) and flattening its
 * widgets.
 */
public class PageForms {
	private PageForms() {
	}

	/**
	 * Loads the annotations of the page, which puts its widgets under the fields of the form.
	 */
	public static void loadFormFields(Page page) throws PDFException {
		((PdfPage) page).getAnnotations();
	}

	/**
	 * Puts the widgets of the page under the form and gives every widget without an appearance
	 * one built from the value of its field.
	 */
	public static void checkFormsCompatibility(Page page) throws PDFException {
		Vector annots = ((PdfPage) page).getAnnotations();
		for (int i = 0; i < annots.size(); i++) {
			if (annots.get(i) instanceof Widget) {
				Widget w = (Widget) annots.get(i);
				if (w.getDictionary().get("AP") == null && w.getField() != null) { //$NON-NLS-1$
					w.getField().updateAppearanceState();
				}
			}
		}
	}

	/**
	 * Locks or unlocks the annotations of the page that are not widgets (Locked flag).
	 */
	public static void setAnnotsLocked(Page page, boolean locked) throws PDFException {
		Vector annots = ((PdfPage) page).getAnnotations();
		for (int i = 0; i < annots.size(); i++) {
			if (!(annots.get(i) instanceof Widget)) {
				((AnnotationImpl) annots.get(i)).setLocked(locked);
			}
		}
	}

	/**
	 * Locks the widgets of the page: they and their fields become read-only; with setVisibility
	 * they are shown and printed.
	 */
	public static void setFormsLocked(Page page, boolean locked, boolean setVisibility) throws PDFException {
		Vector annots = ((PdfPage) page).getAnnotations();
		for (int i = 0; i < annots.size(); i++) {
			if (annots.get(i) instanceof Widget) {
				Widget w = (Widget) annots.get(i);
				w.setLocked(locked);
				w.setReadOnly(locked);
				FormField f = w.getField();
				if (f != null && locked) {
					f.setReadOnly(true);
				}
				if (setVisibility) {
					w.setHidden(false);
					w.setPrintable(true);
				}
			}
		}
	}

	/**
	 * Adds copies of the annotations of the page to an FDF file.
	 */
	public static void writeFdfAnnotations(Page page, FdfStore fdfStore, OperandArray annots, int pageIndex) throws PDFException {
		PdfPage p = (PdfPage) page;
		p.getAnnotations();
		p.exportAnnotations(fdfStore, annots, pageIndex);
	}

	/**
	 * Adds the annotations of the page to an XFDF annots element.
	 */
	public static void writeXfdfAnnotations(Page page, com.solvalio.page.Xml.Element annotsElement, Integer pageIndex) throws PDFException {
		Vector annots = ((PdfPage) page).getAnnotations();
		for (int i = 0; i < annots.size(); i++) {
			AnnotationImpl a = (AnnotationImpl) annots.get(i);
			if (a instanceof Widget || a instanceof PopupAnnotation || a.getDictionary() == null) {
				continue;
			}
			if (a.getName() == null) {
				a.setName(PdfUtils.createUniqueId());
			}
			Xml.Element e = XfdfAnnotations.toElement(a.getDictionary(), pageIndex.intValue());
			if (e != null) {
				annotsElement.addChild(e);
			}
		}
	}

	/**
	 * Draws the widgets of the page into its contents and removes them.
	 */
	public static void flattenWidgets(Page page) throws PDFException {
		((PdfPage) page).flattenWidgets(true, false);
	}
}
