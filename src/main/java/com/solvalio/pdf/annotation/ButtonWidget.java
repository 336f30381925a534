package com.solvalio.pdf.annotation;

import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Widget of a button field (check box, radio button or push button). Its normal appearance is a
 * dictionary of appearance states: "Off" and the on state, whose name is the export value.
 */
public abstract class ButtonWidget extends BaseWidget {

	public ButtonWidget(double scale, FormField field, DocumentContext context) {
		super(scale, field, context);
	}

	/**
	 * @return the names of the appearance states (keys of the N entry of AP), never null
	 */
	public Vector getStateNames() {
		Vector names = new Vector();
		Object n = getAppearance();
		if (n instanceof PdfDictionary && !(n instanceof com.solvalio.pdf.objects.PdfStream)) {
			for (Enumeration keys = ((PdfDictionary) n).keys(); keys.hasMoreElements();) {
				names.add(keys.nextElement());
			}
		}
		return names;
	}

	/**
	 * @return the export value of this widget: its appearance state other than "Off", or null
	 */
	public String getExportValue() {
		Vector names = getStateNames();
		for (int i = 0; i < names.size(); i++) {
			if (!"Off".equals(names.get(i))) { //$NON-NLS-1$
				return (String) names.get(i);
			}
		}
		return null;
	}

	/**
	 * @return the current appearance state, or null
	 */
	public String getState() {
		if (appearanceState == null && dictionary != null) {
			PdfObject as = readEntry(dictionary, "AS"); //$NON-NLS-1$
			if (as != null) {
				appearanceState = as.getStringValue();
			}
		}
		return appearanceState;
	}

	/**
	 * Sets the appearance state and writes the AS entry; null removes it.
	 */
	public void setState(String state) {
		appearanceState = state;
		if (dictionary != null) {
			if (state != null) {
				dictionary.put("AS", new PdfName(state)); //$NON-NLS-1$
			} else {
				dictionary.remove("AS"); //$NON-NLS-1$
			}
		}
	}
}
