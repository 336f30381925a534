package com.solvalio.pdf.resources.document;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectHolder;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfString;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Renames the form fields of a page that is copied into another document, so that its fields
 * do not clash with the fields already there.
 */
public class FormFieldRemapper {
	/**
	 * The page dictionary whose widgets and fields are remapped.
	 */
	private PdfDictionary pageDict;

	/**
	 * Creates the remapper of a page.
	 * 
	 * @param pageDict
	 *            the page dictionary.
	 */
	public FormFieldRemapper(PdfDictionary pageDict) {
		this.pageDict = pageDict;
	}

	/**
	 * Prepares a copied page dictionary for remapping.
	 * 
	 * @param pageDict
	 *            the copied page dictionary.
	 * @throws PDFException
	 */
	public static void remapPage(PdfDictionary pageDict) throws PDFException {
		// the copy gets an Annots array of its own, and no article beads of the source
		PdfObject annots = pageDict.get("Annots"); //$NON-NLS-1$
		if (annots instanceof PdfArray) {
			pageDict.put("Annots", annots.copy()); //$NON-NLS-1$
		}
		pageDict.remove("B"); //$NON-NLS-1$
	}

	/**
	 * Records the fully qualified names of the fields of the page.
	 * 
	 * @param pairs
	 *            the table to fill.
	 * @throws PDFException
	 */
	public void collectFields(Hashtable pairs) throws PDFException {
		for (int i = 0; i < widgets().size(); i++) {
			PdfDictionary field = terminalField(widgets().get(i));
			String name = fullName(field);
			if (name != null && !pairs.containsKey(name)) {
				pairs.put(name, field);
			}
		}
	}

	/**
	 * Records the field kids of the page.
	 * 
	 * @param pairs
	 *            the table to fill.
	 * @throws PDFException
	 */
	public void collectKids(Hashtable pairs) throws PDFException {
		for (int i = 0; i < widgets().size(); i++) {
			PdfDictionary top = topField(widgets().get(i));
			PdfObject t = top.get("T"); //$NON-NLS-1$
			if (t != null && !pairs.containsKey(t.getStringValue())) {
				pairs.put(t.getStringValue(), top);
			}
		}
	}

	/**
	 * Renames the fields of the page that clash with the given ones.
	 * 
	 * @param pairs
	 *            the fields already in the target document.
	 * @param mapping
	 *            the table that receives the renamed objects.
	 * @throws PDFException
	 */
	public void remapFields(Hashtable pairs, Hashtable mapping) throws PDFException {
		for (int i = 0; i < widgets().size(); i++) {
			PdfDictionary field = terminalField(widgets().get(i));
			String name = fullName(field);
			if (name != null && pairs.containsKey(name) && pairs.get(name) != field) {
				rename(field, pairs, mapping);
			}
		}
	}

	/**
	 * Renames the field kids of the page that clash with the given ones.
	 * 
	 * @param pairs
	 *            the field kids already in the target document.
	 * @param mapping
	 *            the table that receives the renamed objects.
	 * @throws PDFException
	 */
	public void remapKids(Hashtable pairs, Hashtable mapping) throws PDFException {
		for (int i = 0; i < widgets().size(); i++) {
			PdfDictionary top = topField(widgets().get(i));
			PdfObject t = top.get("T"); //$NON-NLS-1$
			if (t != null && pairs.containsKey(t.getStringValue()) && pairs.get(t.getStringValue()) != top) {
				rename(top, pairs, mapping);
			}
		}
	}

	/**
	 * @return the widget annotations of the page
	 */
	private Vector<PdfDictionary> widgets() throws PDFException {
		Vector<PdfDictionary> widgets = new Vector<PdfDictionary>();
		PdfObject annots = pageDict.get("Annots"); //$NON-NLS-1$
		for (int i = 0; annots instanceof PdfArray && i < ((PdfArray) annots).size(); i++) {
			PdfObject a = ((PdfArray) annots).get(i);
			if (a instanceof PdfDictionary && ((PdfDictionary) a).get("Subtype") != null //$NON-NLS-1$
					&& ((PdfDictionary) a).get("Subtype").equalsName("Widget")) { //$NON-NLS-1$ //$NON-NLS-2$
				widgets.add((PdfDictionary) a);
			}
		}
		return widgets;
	}

	/**
	 * The field of a widget: the widget itself when it has a name, else its parent.
	 */
	private static PdfDictionary terminalField(PdfDictionary widget) throws PDFException {
		PdfObject parent = widget.get("Parent"); //$NON-NLS-1$
		return widget.get("T") == null && parent instanceof PdfDictionary ? (PdfDictionary) parent : widget;
	}

	private static PdfDictionary topField(PdfDictionary field) throws PDFException {
		Set seen = new HashSet();
		while (field.get("Parent") instanceof PdfDictionary && seen.add(field)) { //$NON-NLS-1$
			field = (PdfDictionary) field.get("Parent"); //$NON-NLS-1$
		}
		return field;
	}

	/**
	 * @return the fully qualified name of a field, its partial names joined by periods
	 */
	private static String fullName(PdfDictionary field) throws PDFException {
		StringBuffer sb = null;
		Set seen = new HashSet();
		for (PdfObject f = field; f instanceof PdfDictionary && seen.add(f); f = ((PdfDictionary) f).get("Parent")) { //$NON-NLS-1$
			PdfObject t = ((PdfDictionary) f).get("T"); //$NON-NLS-1$
			if (t != null) {
				sb = sb == null ? new StringBuffer(t.getStringValue()) : sb.insert(0, t.getStringValue() + "."); //$NON-NLS-1$
			}
		}
		return sb != null ? sb.toString() : null;
	}

	/**
	 * Gives a clashing field a free partial name: a copy of the field with the new name stands
	 * for the field in the copied page.
	 */
	@SuppressWarnings("unchecked")
	private static void rename(PdfDictionary field, Hashtable pairs, Hashtable mapping) throws PDFException {
		PdfRef ref = field.getRef();
		if (ref == null || mapping.containsKey(ref)) {
			return;
		}
		String t = field.get("T").getStringValue(); //$NON-NLS-1$
		String prefix = fullName(field);
		prefix = prefix.substring(0, prefix.length() - t.length());
		int k = 1;
		while (pairs.containsKey(prefix + t + "_" + k)) { //$NON-NLS-1$
			k++;
		}
		PdfDictionary copy = (PdfDictionary) field.copy();
		copy.put("T", new PdfString(t + "_" + k)); //$NON-NLS-1$ //$NON-NLS-2$
		pairs.put(prefix + t + "_" + k, copy); //$NON-NLS-1$
		mapping.put(ref, new PdfObjectHolder(copy));
	}
}
