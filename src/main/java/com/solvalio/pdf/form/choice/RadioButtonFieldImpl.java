package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.annotation.ButtonWidget;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.RadioButtonFormField;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.scripting.context.FieldContext;

import java.util.Vector;

/**
 * A radio button field: a group of buttons of which at most one is on.
 */
public class RadioButtonFieldImpl extends CheckBoxField implements RadioButtonFormField {
	private Vector exportValues;

	public RadioButtonFieldImpl(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	/**
	 * @return the export value of the button that is on, or null
	 */
	public String getSelectedValue() {
		return value;
	}

	/**
	 * @return the export values of the buttons, in widget order: the Opt entry when there is one,
	 *         else the on states of the widgets. The same list is returned each time, so changes
	 *         to it are kept.
	 */
	public Vector getExportValues() {
		if (exportValues == null) {
			exportValues = new Vector();
			PdfObject opt = getInherited("Opt"); //$NON-NLS-1$
			if (opt instanceof OperandArray) {
				OperandArray a = (OperandArray) opt;
				for (int i = 0; i < a.size(); i++) {
					exportValues.add(a.get(i).getStringValue());
				}
			} else {
				Vector widgets = getWidgets();
				for (int i = 0; i < widgets.size(); i++) {
					if (widgets.get(i) instanceof ButtonWidget) {
						exportValues.add(((ButtonWidget) widgets.get(i)).getExportValue());
					}
				}
			}
		}
		return exportValues;
	}
}
