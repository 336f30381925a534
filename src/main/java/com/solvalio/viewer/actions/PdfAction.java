package com.solvalio.viewer.actions;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.OptionalContentGroup;
import com.solvalio.viewer.document.ViewerDocument;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * An action of a document (a link, a bookmark or a field trigger runs it), as the viewer carries
 * it out.
 */
public abstract class PdfAction {
	private PdfDictionary dictionary;

	protected PdfAction() {
	}

	/**
	 * @param dictionary
	 *            the action dictionary, or null
	 */
	protected PdfAction(PdfDictionary dictionary) {
		this.dictionary = dictionary;
	}

	/**
	 * @return the action dictionary, or null for actions made by the library
	 */
	public PdfDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @return the action type (S entry), e.g. GoTo or URI
	 */
	public abstract String getType();

	/**
	 * Reads an action and the actions that follow it (Next entry), in the order they run.
	 * 
	 * @param action
	 *            the action dictionary
	 * @param document
	 *            the document the action belongs to, for its pages, fields and layers; may be null
	 * @return the actions the library knows, never null
	 */
	public static Vector readAll(PdfDictionary action, PdfDocument document) throws PDFException {
		Vector list = new Vector();
		collect(action, document, list, 0);
		return list;
	}

	private static void collect(PdfDictionary action, PdfDocument document, Vector list, int depth) throws PDFException {
		if (action == null || depth > 32) {
			return;
		}
		list.addAll(read(action, document));
		PdfObject next = action.get("Next"); //$NON-NLS-1$
		if (next instanceof PdfDictionary) {
			collect((PdfDictionary) next, document, list, depth + 1);
		} else if (next instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) next).size(); i++) {
				if (((PdfArray) next).get(i) instanceof PdfDictionary) {
					collect((PdfDictionary) ((PdfArray) next).get(i), document, list, depth + 1);
				}
			}
		}
	}

	/**
	 * Reads one action dictionary (the S entry names its type). A Hide action naming several
	 * fields gives one action per field.
	 * 
	 * @return the actions, empty for a type the library does not carry out
	 */
	public static Vector read(PdfDictionary action, PdfDocument document) throws PDFException {
		Vector v = new Vector();
		PdfObject s = action.get("S"); //$NON-NLS-1$
		String type = s != null ? s.getStringValue() : ""; //$NON-NLS-1$
		PdfAction a = null;
		if ("GoTo".equals(type)) { //$NON-NLS-1$
			a = goTo(destination(action.get("D"), document), document); //$NON-NLS-1$
		} else if ("GoToR".equals(type)) { //$NON-NLS-1$
			PdfObject d = action.get("D"); //$NON-NLS-1$
			if (d instanceof PdfArray && ((PdfArray) d).size() > 0) {
				d = ((PdfArray) d).get(0);
			}
			a = new GoToRemoteAction(fileName(action.get("F")), d instanceof PdfNumber ? d.intValue() + 1 : -1); //$NON-NLS-1$
		} else if ("URI".equals(type)) { //$NON-NLS-1$
			a = new URIAction(text(action.get("URI"))); //$NON-NLS-1$
		} else if ("Launch".equals(type)) { //$NON-NLS-1$
			PdfObject f = action.get("F"); //$NON-NLS-1$
			PdfObject win = action.get("Win"); //$NON-NLS-1$
			if (f == null && win instanceof PdfDictionary) {
				f = ((PdfDictionary) win).get("F"); //$NON-NLS-1$
			}
			a = new LaunchAction(fileName(f));
		} else if ("Named".equals(type)) { //$NON-NLS-1$
			a = new NamedAction(text(action.get("N"))); //$NON-NLS-1$
		} else if ("JavaScript".equals(type)) { //$NON-NLS-1$
			PdfObject js = action.get("JS"); //$NON-NLS-1$
			String script = js instanceof PdfStream ? new String(((PdfStream) js).getDecodedData(), StandardCharsets.ISO_8859_1) : text(js);
			a = new JavaScriptAction(script);
		} else if ("ResetForm".equals(type)) { //$NON-NLS-1$
			PdfObject fields = action.get("Fields"); //$NON-NLS-1$
			PdfObject flags = action.get("Flags"); //$NON-NLS-1$
			Vector names = null;
			if (fields instanceof PdfArray) {
				names = new Vector();
				for (int i = 0; i < ((PdfArray) fields).size(); i++) {
					names.add(fieldName(((PdfArray) fields).get(i)));
				}
			}
			a = new ResetFormAction(names, flags != null ? flags.intValue() : 0);
		} else if ("Hide".equals(type)) { //$NON-NLS-1$
			PdfObject t = action.get("T"); //$NON-NLS-1$
			PdfObject h = action.get("H"); //$NON-NLS-1$
			boolean hide = !(h instanceof PdfBoolean) || ((PdfBoolean) h).booleanValue();
			PdfArray targets = new com.solvalio.pdf.objects.OperandArray();
			if (t instanceof PdfArray) {
				targets = (PdfArray) t;
			} else if (t != null) {
				targets.add(t);
			}
			for (int i = 0; i < targets.size(); i++) {
				String name = fieldName(targets.get(i));
				com.solvalio.pdf.form.choice.FormField field = document != null && document.getAcroForm() != null ? document.getAcroForm().getField(name) : null;
				v.add(new HideAction(field, name, hide));
			}
		} else if ("SetOCGState".equals(type)) { //$NON-NLS-1$
			a = setOcgState(action.get("State"), document); //$NON-NLS-1$
		}
		if (a != null) {
			a.dictionary = action;
			v.add(a);
		}
		for (int i = 0; i < v.size(); i++) {
			((PdfAction) v.get(i)).dictionary = action;
		}
		return v;
	}

	/**
	 * @return the explicit destination of a destination entry, a named one looked up in the document, or null
	 */
	static PdfArray destination(PdfObject d, PdfDocument document) throws PDFException {
		if (d instanceof PdfArray) {
			return (PdfArray) d;
		}
		if (d != null && document instanceof ViewerDocument) {
			return ((ViewerDocument) document).getNamedDestination(text(d));
		}
		return null;
	}

	private static GoToAction goTo(PdfArray dest, PdfDocument document) throws PDFException {
		if (dest == null || dest.size() == 0 || document == null) {
			return null;
		}
		PdfObject target = dest.get(0);
		int index = -1;
		if (target instanceof PdfNumber) {
			index = target.intValue();
		} else {
			for (int i = 0; i < document.getPageCount() && index < 0; i++) {
				if (document.getPage(i).getPageDictionary() == target) {
					index = i;
				}
			}
		}
		if (index < 0 || index >= document.getPageCount()) {
			return null;
		}
		GoToAction a = new GoToAction(document.getPage(index));
		String fit = dest.size() > 1 ? dest.get(1).getStringValue() : "Fit"; //$NON-NLS-1$
		double top = document.getPage(index).getCropBox().getMaxY();
		if ("XYZ".equals(fit)) { //$NON-NLS-1$
			a.setZoomType(GoToAction.ZOOM_XYZ);
			a.setLeft(dest.size() > 2 ? dest.get(2).intValue() : 0);
			a.setTop(dest.size() > 3 && dest.get(3) instanceof PdfNumber ? (int) (top - dest.get(3).getDouble()) : 0);
			a.setZoom(dest.size() > 4 && dest.get(4) instanceof PdfNumber && dest.get(4).getDouble() > 0 ? dest.get(4).getDouble() : 1);
		} else if ("FitH".equals(fit) || "FitBH".equals(fit)) { //$NON-NLS-1$ //$NON-NLS-2$
			a.setZoomType(GoToAction.ZOOM_FIT_WIDTH);
			a.setTop(dest.size() > 2 && dest.get(2) instanceof PdfNumber ? (int) (top - dest.get(2).getDouble()) : 0);
		} else if ("FitB".equals(fit)) { //$NON-NLS-1$
			a.setZoomType(GoToAction.ZOOM_FIT_BOX);
		} else {
			a.setZoomType(GoToAction.ZOOM_FIT_PAGE);
		}
		return a;
	}

	private static SetOCGStateAction setOcgState(PdfObject state, PdfDocument document) throws PDFException {
		Vector entries = new Vector();
		if (!(state instanceof PdfArray)) {
			return new SetOCGStateAction(entries);
		}
		PdfArray a = (PdfArray) state;
		Vector layers = null;
		int mode = SetOCGStateAction.ON;
		for (int i = 0; i < a.size(); i++) {
			PdfObject o = a.get(i);
			if (o instanceof PdfDictionary) {
				if (layers == null) {
					layers = new Vector();
					entries.add(new SetOCGStateAction.StateEntry(mode, layers));
				}
				for (int j = 0; document != null && j < document.getLayerCount(); j++) {
					Object layer = document.getLayerByIndex(j);
					if (layer instanceof OptionalContentGroup && ((OptionalContentGroup) layer).getObject() == o) {
						layers.add(layer);
					}
				}
			} else if (o != null) {
				String n = o.getStringValue();
				mode = "OFF".equalsIgnoreCase(n) ? SetOCGStateAction.OFF : "Toggle".equalsIgnoreCase(n) ? SetOCGStateAction.TOGGLE : SetOCGStateAction.ON; //$NON-NLS-1$ //$NON-NLS-2$
				layers = null;
			}
		}
		return new SetOCGStateAction(entries);
	}

	/**
	 * @return the fully qualified name of a field given by its name or its dictionary
	 */
	static String fieldName(PdfObject field) throws PDFException {
		if (!(field instanceof PdfDictionary)) {
			return text(field);
		}
		String name = null;
		PdfObject f = field;
		for (int depth = 0; f instanceof PdfDictionary && depth < 64; depth++) {
			String t = text(((PdfDictionary) f).get("T")); //$NON-NLS-1$
			if (t != null) {
				name = name == null ? t : t + "." + name; //$NON-NLS-1$
			}
			f = ((PdfDictionary) f).get("Parent"); //$NON-NLS-1$
		}
		return name;
	}

	private static String fileName(PdfObject f) throws PDFException {
		if (f instanceof PdfDictionary) {
			PdfObject uf = ((PdfDictionary) f).get("UF"); //$NON-NLS-1$
			f = uf != null ? uf : ((PdfDictionary) f).get("F"); //$NON-NLS-1$
		}
		return text(f);
	}

	private static String text(PdfObject o) {
		if (o instanceof PdfString) {
			return ((PdfString) o).getText();
		}
		return o != null ? o.getStringValue() : null;
	}
}
