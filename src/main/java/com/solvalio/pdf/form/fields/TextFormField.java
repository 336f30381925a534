package com.solvalio.pdf.form.fields;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.choice.FormDocument;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.scripting.context.FieldContext;
import com.solvalio.scripting.field.ScriptField;
import com.solvalio.scripting.field.ValueConverter;

import java.util.Vector;

/**
 * A text field: its value and default value are text.
 */
public abstract class TextFormField extends FormContext {
	/**
	 * The key for the FT entry of text fields.
	 */
	public static final String TEXT_TYPE = "Tx"; //$NON-NLS-1$

	/**
	 * The current value (V entry), or null.
	 */
	protected String value;

	/**
	 * The default value (DV entry), or null.
	 */
	protected String defaultValue;

	protected TextFormField(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	@Override
	public String getFieldType() {
		return TEXT_TYPE;
	}

	@Override
	protected void loadFromDictionary(FormField parent, PdfDictionary fieldDict) throws PDFException {
		value = textOf(getInherited("V")); //$NON-NLS-1$
		defaultValue = textOf(getInherited("DV")); //$NON-NLS-1$
	}

	private static String textOf(PdfObject o) {
		if (o instanceof PdfString) {
			return ((PdfString) o).getText();
		}
		return o != null ? o.getStringValue() : null;
	}

	/**
	 * @return the value of the field, or null
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Same as {@link #getValue()}.
	 */
	public String getText() {
		return getValue();
	}

	@Override
	protected String getValueString() {
		return value;
	}

	/**
	 * @return the text shown for a value: its string form, or an empty string for null
	 */
	public String formatValue(Object val) {
		String text = val != null ? val.toString() : ""; //$NON-NLS-1$
		try {
			ScriptField event = executeFormatScript(text);
			if (event != null && event.jsGet_rc().booleanValue()) {
				String formatted = ValueConverter.toText(event.jsGet_value());
				return formatted != null ? formatted : ""; //$NON-NLS-1$
			}
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		return text;
	}

	/**
	 * Sets the value, runs the calculate scripts and rebuilds the appearance. A value the
	 * validate script of the field rejects is not set.
	 */
	public void setValue(String val) throws PDFException {
		ScriptField check = executeValidateScript(val);
		if (check != null && !check.jsGet_rc().booleanValue()) {
			rejectValue(val);
			return;
		}
		applyValue(val, true, true);
	}

	/**
	 * Sets the value and writes the V entry; null removes it.
	 * 
	 * @param val
	 *            the new value; its string form is used
	 * @param executeScripts
	 *            true to run the calculate scripts of the form afterwards
	 * @param updateAppearance
	 *            true to rebuild the appearance of the widgets
	 * @throws PDFException
	 */
	public void applyValue(Object val, boolean executeScripts, boolean updateAppearance) throws PDFException {
		checkFillPermission();
		String old = value;
		value = val != null ? val.toString() : null;
		putText("V", value); //$NON-NLS-1$
		if (updateAppearance) {
			updateAppearanceState();
		}
		if (executeScripts) {
			runCalculateScripts();
		}
		Vector oldV = new Vector();
		if (old != null) {
			oldV.add(old);
		}
		Vector newV = new Vector();
		if (value != null) {
			newV.add(value);
		}
		notifyValueChanged(oldV, newV);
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
		putText("DV", defaultValue); //$NON-NLS-1$
	}

	/**
	 * Sets the value back to the default value.
	 */
	@Override
	public void resetValue() throws PDFException {
		super.resetValue();
		applyValue(defaultValue, false, true);
	}
}
