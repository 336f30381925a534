package com.solvalio.pdf.acroform.field;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.ButtonWidget;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.choice.FormDocument;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.scripting.context.FieldContext;

import java.util.Vector;

/**
 * A button field that is on or off (check box or radio button group): its value is the name of
 * the appearance state that is on, or "Off".
 */
public abstract class CheckBoxField extends FormField {
	/**
	 * Button field flags.
	 */
	public static final int NO_TOGGLE_TO_OFF_FLAG = 16384;
	public static final int RADIO_FLAG = 32768;
	public static final int PUSHBUTTON_FLAG = 65536;

	/**
	 * The key for the FT entry of button fields.
	 */
	public static final String BUTTON_TYPE = "Btn"; //$NON-NLS-1$

	/**
	 * The current value (V entry), or null for off.
	 */
	protected String value;

	/**
	 * The default value (DV entry), or null.
	 */
	protected String defaultValue;

	protected CheckBoxField(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	@Override
	public String getFieldType() {
		return BUTTON_TYPE;
	}

	@Override
	protected void loadFromDictionary(FormField parent, PdfDictionary fieldDict) throws PDFException {
		PdfObject v = getInherited("V"); //$NON-NLS-1$
		value = v != null && !"Off".equals(v.getStringValue()) ? v.getStringValue() : null; //$NON-NLS-1$
		PdfObject dv = getInherited("DV"); //$NON-NLS-1$
		defaultValue = dv != null ? dv.getStringValue() : null;
	}

	/**
	 * @return the default value (DV entry), or null
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Sets the default value and writes the DV entry; null removes it.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		if (fieldDictionary != null) {
			if (defaultValue != null) {
				fieldDictionary.put("DV", new PdfName(defaultValue)); //$NON-NLS-1$
			} else {
				fieldDictionary.remove("DV"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the name of the state that is on, or null when the field is off
	 */
	public String getValue() {
		return value;
	}

	@Override
	protected String getValueString() {
		return value != null ? value : "Off"; //$NON-NLS-1$
	}

	/**
	 * Turns on the state with the given name, or off for null or "Off": the V entry and the
	 * appearance state of every widget follow.
	 * 
	 * @param val
	 *            the state name
	 * @param executeScripts
	 *            true to run the calculate scripts of the form afterwards
	 * @throws PDFException
	 */
	public void setValue(String val, boolean executeScripts) throws PDFException {
		checkFillPermission();
		if ("Off".equals(val)) { //$NON-NLS-1$
			val = null;
		}
		String old = value;
		value = val;
		if (fieldDictionary != null) {
			fieldDictionary.put("V", new PdfName(val != null ? val : "Off")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Vector widgets = getWidgets();
		for (int i = 0; i < widgets.size(); i++) {
			if (widgets.get(i) instanceof ButtonWidget) {
				ButtonWidget w = (ButtonWidget) widgets.get(i);
				w.setState(val != null && val.equals(w.getExportValue()) ? val : "Off"); //$NON-NLS-1$
			}
		}
		if (executeScripts) {
			runCalculateScripts();
		}
		Vector oldV = new Vector();
		oldV.add(old != null ? old : "Off"); //$NON-NLS-1$
		Vector newV = new Vector();
		newV.add(getValueString());
		notifyValueChanged(oldV, newV);
	}

	/**
	 * Turns the field back to its default value.
	 */
	@Override
	public void resetValue() throws PDFException {
		super.resetValue();
		setValue(defaultValue, false);
	}
}
