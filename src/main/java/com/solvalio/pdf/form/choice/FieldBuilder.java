package com.solvalio.pdf.form.choice;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.ResourceManager;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.scripting.action.ActionMap;
import com.solvalio.viewer.actions.PdfAction;

import java.util.Vector;

/**
 * Builds the fields of a form from their dictionaries: the field class from the field type (FT)
 * and flags (Ff), the kids that are fields, the widgets, and the field's additional actions.
 */
final class FieldBuilder {
	private static final String[] FIELD_TRIGGERS = { ActionMap.KEYSTROKE, ActionMap.FORMAT, ActionMap.VALIDATE, ActionMap.CALCULATE };
	private static final String[] WIDGET_TRIGGERS = { ActionMap.MOUSE_ENTER, ActionMap.MOUSE_EXIT, ActionMap.MOUSE_DOWN, ActionMap.MOUSE_UP, ActionMap.ON_FOCUS, ActionMap.ON_BLUR };

	private FieldBuilder() {
	}

	/**
	 * Builds a field and everything under it.
	 * 
	 * @param form
	 *            the form
	 * @param parent
	 *            the parent field, or null for a top-level field
	 * @param dict
	 *            the field dictionary
	 * @param context
	 *            the document context
	 * @return the field
	 */
	static FormField build(AcroForm form, FormField parent, PdfDictionary dict, DocumentContext context) throws PDFException {
		return build(form, parent, dict, context, new Vector());
	}

	private static FormField build(AcroForm form, FormField parent, PdfDictionary dict, DocumentContext context, Vector ancestors) throws PDFException {
		ancestors.add(dict);
		Vector fieldKids = new Vector();
		Vector widgets = new Vector();
		if (isWidget(dict)) {
			widgets.add(dict);
		}
		PdfObject kids = dict.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			PdfArray a = (PdfArray) kids;
			for (int i = 0; i < a.size(); i++) {
				if (a.get(i) instanceof PdfDictionary && !ancestors.contains(a.get(i))) {
					PdfDictionary kid = (PdfDictionary) a.get(i);
					(kid.getRaw("T") != null || !isWidget(kid) ? fieldKids : widgets).add(kid); //$NON-NLS-1$
				}
			}
		}
		FormField field = newField(form, parent, dict, context, fieldKids.size() > 0);
		field.setActions(readActions(dict, FIELD_TRIGGERS, form));
		for (int i = 0; i < fieldKids.size(); i++) {
			build(form, field, (PdfDictionary) fieldKids.get(i), context, ancestors);
		}
		ancestors.remove(ancestors.size() - 1);
		ResourceManager resources = new ResourceManager(context, null, form.getDefaultResources());
		for (int i = 0; i < widgets.size(); i++) {
			PdfDictionary wd = (PdfDictionary) widgets.get(i);
			try {
				Widget w = Annotation.createWidget(field, wd, context, resources);
				if (w != null) {
					w.setActions(readActions(wd, WIDGET_TRIGGERS, form));
					field.addWidget(w);
				}
			} catch (RuntimeException e) {
				LicenseValidator.logDebugException(e);
			}
		}
		return field;
	}

	/**
	 * @return true if the dictionary is a widget annotation, or a kid without a name of its own
	 */
	static boolean isWidget(PdfDictionary dict) throws PDFException {
		PdfObject st = dict.get("Subtype"); //$NON-NLS-1$
		return st != null ? st.equalsName("Widget") : dict.getRaw("T") == null && dict.getRaw("Kids") == null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return an entry of the dictionary or of the nearest Parent that has it
	 */
	static PdfObject inherited(PdfDictionary dict, String key) throws PDFException {
		for (int depth = 0; dict != null && depth < 64; depth++) {
			PdfObject o = dict.get(key);
			if (o != null) {
				return o;
			}
			PdfObject p = dict.get("Parent"); //$NON-NLS-1$
			dict = p instanceof PdfDictionary ? (PdfDictionary) p : null;
		}
		return null;
	}

	private static FormField newField(AcroForm form, FormField parent, PdfDictionary dict, DocumentContext context, boolean hasFieldKids) throws PDFException {
		PdfObject ftObj = inherited(dict, "FT"); //$NON-NLS-1$
		String ft = ftObj != null ? ftObj.getStringValue() : parent != null ? parent.getFieldType() : null;
		PdfObject ffObj = inherited(dict, "Ff"); //$NON-NLS-1$
		int ff = ffObj != null ? ffObj.intValue() : 0;
		FormDocument doc = form.getFormDocument();
		PdfRef ref = dict.getRef();
		int num = ref != null ? ref.getObjectNumber() : 0;
		int gen = ref != null ? ref.getGeneration() : 0;
		if (hasFieldKids || ft == null) {
			return new FieldGroup(doc, parent, dict, context, num, gen);
		}
		if (TextFormField.TEXT_TYPE.equals(ft)) {
			return new TextFieldImpl(doc, parent, dict, null, context, num, gen, null);
		}
		if (ChoiceField.CHOICE_TYPE.equals(ft)) {
			if ((ff & ChoiceField.COMBO_FLAG) != 0) {
				return new ComboBoxFieldImpl(doc, parent, dict, null, context, num, gen, null);
			}
			return new ListBoxFieldImpl(doc, parent, dict, null, context, num, gen, null);
		}
		if (CheckBoxField.BUTTON_TYPE.equals(ft)) {
			if ((ff & CheckBoxField.PUSHBUTTON_FLAG) != 0) {
				return new PushButtonFieldImpl(doc, parent, dict, context, num, gen);
			}
			if ((ff & CheckBoxField.RADIO_FLAG) != 0) {
				return new RadioButtonFieldImpl(doc, parent, dict, null, context, num, gen, null);
			}
			return new CheckBoxFieldImpl(doc, parent, dict, null, context, num, gen, null);
		}
		if (PdfAnnotation.SIGNATURE_TYPE.equals(ft)) {
			return new com.solvalio.pdf.form.impl.SignatureFieldImpl(doc, parent, dict, null, context, num, gen, null);
		}
		return new FieldGroup(doc, parent, dict, context, num, gen);
	}

	/**
	 * Reads the additional actions (AA entry) of a field or widget for the given triggers.
	 * 
	 * @return the actions, or null when there are none
	 */
	static ActionMap readActions(PdfDictionary dict, String[] triggers, AcroForm form) throws PDFException {
		PdfObject aa = dict.get("AA"); //$NON-NLS-1$
		if (!(aa instanceof PdfDictionary)) {
			return null;
		}
		ActionMap map = new ActionMap();
		for (int i = 0; i < triggers.length; i++) {
			PdfObject a = ((PdfDictionary) aa).get(triggers[i]);
			if (a instanceof PdfDictionary) {
				Vector list = PdfAction.readAll((PdfDictionary) a, form.getDocument());
				if (list.size() > 0) {
					map.put(triggers[i], list);
				}
			}
		}
		return map.isEmpty() ? null : map;
	}
}
