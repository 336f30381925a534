package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.FormElement;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfElement;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfOutputStream;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.scripting.field.ScriptField;
import com.solvalio.scripting.context.FieldContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Vector;

/**
 * Options are held as parallel vectors, where entry i of exportValues pairs with entry i of
 * displayValues. Selections hold export values.
 */
public abstract class ChoiceField extends FormField implements FormElement {

	/**
	 * Holds value of property defaultValue.
	 */
	protected String defaultValue;

	/**
	 * Holds value of property displayValues.
	 */
	protected Vector displayValues;

	/**
	 * Holds value of property exportValues.
	 */
	protected Vector exportValues;

	/**
	 * Holds value of property topIndex.
	 */
	protected int topIndex;

	/**
	 * Holds value of the selectedValues Vector.
	 */
	protected Vector selectedValues;

	/**
	 * Dictionary key for options array. Values can either be
	 * PdfString or OperandArray objects.
	 */
	public static final String OPT_KEY = "Opt"; //$NON-NLS-1$

	/**
	 * Combo flag describes the field as being either a combo box (if set) or a
	 * list box (if clear). A combo box consists of a drop-down list and an
	 * optional editable text field. A list box displays a scrolling list of
	 * choices. Not used for text fields.
	 */
	public static final int COMBO_FLAG = 131072;

	/**
	 * Edit flag describes the field as being editable. Not applicable to all
	 * fields.
	 */
	public static final int EDIT_FLAG = 262144;

	/**
	 * Sort flag describes the field's choice options as being sorted. Not
	 * Applicable to all Fields.
	 */
	public static final int SORT_FLAG = 524288;

	/**
	 * Multi select flag describes if the field should allow the user to select
	 * more than one item.
	 */
	public static final int MULTI_SELECT_FLAG = 2097152;

	/**
	 * Do not spell check flag describes if the field should allow the user to
	 * enable spell check in this field.
	 */
	public static final int DO_NOT_SPELL_CHECK_FLAG = 4194304;

	/**
	 * Commit on selection change flag indicates that the field's new value
	 * should be committed as soon as the selection changes
	 */
	public static final int COMMIT_ON_SEL_CHANGE_FLAG = 67108864;

	/**
	 * Key for the FT entry that defines a field as a choice field.
	 */
	public static final String CHOICE_TYPE = "Ch"; //$NON-NLS-1$

	protected ChoiceField(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontloader,
			DocumentContext dictContext, int xrefNum, int genNum, FieldContext fieldCntxt) throws PDFException {
		super(formDoc, parent, fieldDict, fontloader, dictContext, xrefNum, genNum, fieldCntxt);
	}

	@Override
	public String getFieldType() {
		return CHOICE_TYPE;
	}

	/**
	 * Returns true if this field should be represented by a combo box and false
	 * if it should be represented by a list box.
	 * 
	 * @return boolean
	 */
	public boolean isCombo() {
		return (getFlags() & ChoiceField.COMBO_FLAG) != 0;
	}

	/**
	 * When true, the field should be editable
	 * 
	 * @return boolean
	 */
	public boolean isEdit() {
		if ((getFlags() & ChoiceField.EDIT_FLAG) != 0)
			return true;
		else
			return false;
	}

	/**
	 * Set the edit property. When the edit property is set, the field should be
	 * editable.
	 * 
	 * @param edit
	 *            Boolean value of the edit property.
	 */
	public void setEdit(boolean edit) {
		if (edit)
			setFlags(getFlags() | ChoiceField.EDIT_FLAG);
		else
			setFlags(getFlags() & ~ChoiceField.EDIT_FLAG);
	}

	/**
	 * When true, the selection will support multi-selection
	 * 
	 * @return boolean
	 */
	public boolean isMultiSelect() {
		return (getFlags() & ChoiceField.MULTI_SELECT_FLAG) != 0;
	}

	/**
	 * Set the multiSelect property. If true, the selection will support
	 * multi-selection
	 * 
	 * @param multiSelect
	 *            Boolean Multi Select property
	 */
	public void setMultiSelect(boolean multiSelect) {
		if (multiSelect)
			setFlags(getFlags() | MULTI_SELECT_FLAG);
		else
			setFlags(getFlags() & ~MULTI_SELECT_FLAG);
	}

	/**
	 * When true, the field is subject to spell checking.
	 * 
	 * @return boolean
	 */
	public boolean isSpellChecked() {
		// The flag is inverted, so a clear bit means spell checking is on.
		return (getFlags() & DO_NOT_SPELL_CHECK_FLAG) == 0;
	}

	/**
	 * Set the do not spell check property. If true, the field is not subject to
	 * spell checking.
	 * 
	 * @param doNotSpellCheck
	 *            Boolean
	 */
	public void setDoNotSpellCheck(boolean doNotSpellCheck) {
		if (doNotSpellCheck)
			setFlags(getFlags() | DO_NOT_SPELL_CHECK_FLAG);
		else
			setFlags(getFlags() & ~DO_NOT_SPELL_CHECK_FLAG);
	}

	/**
	 * When true, the field is commited as soon as the selection changes.
	 * 
	 * @return boolean
	 */
	public boolean isCommitOnSelChange() {
		return (getFlags() & COMMIT_ON_SEL_CHANGE_FLAG) != 0;
	}

	/**
	 * Set the commit on selection change flag
	 * 
	 * @param b
	 *            Boolean value to set the commit_on_sel_change flags to.
	 */
	public void setCommitOnSelChange(boolean b) {
		if (b)
			setFlags(getFlags() | COMMIT_ON_SEL_CHANGE_FLAG);
		else
			setFlags(getFlags() & ~COMMIT_ON_SEL_CHANGE_FLAG);
	}

	/**
	 * When true, the field is sorted.
	 * 
	 * @return boolean
	 */
	public boolean isSorted() {
		return (getFlags() & ChoiceField.SORT_FLAG) != 0;
	}

	/**
	 * Getter for property defaultValue.
	 * 
	 * @return Value of property defaultValue.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Getter for property displayValues.
	 * 
	 * @return Value of property displayValues.
	 */
	public Vector getDisplayValues() {
		return displayValues;
	}

	/**
	 * Getter for property exportValues.
	 * 
	 * @return Value of property exportValues.
	 */
	public Vector getExportValues() {
		return exportValues;
	}

	/**
	 * Getter for property topIndex.
	 * 
	 * @return Value of property topIndex.
	 */
	public int getTopIndex() {
		return topIndex;
	}

	/**
	 * Getter for property selectedValues.
	 * 
	 * @return Vector of the selected values.
	 */
	public Vector getSelectedValues() {
		return selectedValues;
	}

	/**
	 * This function resets the value of this field to its default value or
	 * clears the value if there is no default value.
	 * 
	 * @throws PDFException
	 *             if a PDF error is encountered
	 */
	public void resetValue() throws PDFException {
		super.resetValue();
		// With no default the selection is cleared, because setValue(null) applies an empty
		// vector.
		if (getDefaultValue() != null)
			setValue(defaultValue);
		else
			setValue(null);
	}

	/**
	 * Set the default value of this field to defaultValue. This is the value
	 * the field will have when the field's value is reset.
	 * 
	 * @param defaultValue
	 *            New default value.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		// Without a field dictionary the default is kept in memory only.
		if (fieldDictionary != null) {
			if (defaultValue != null)
				fieldDictionary.put("DV", new PdfString(defaultValue)); //$NON-NLS-1$
			else
				fieldDictionary.remove("DV"); //$NON-NLS-1$
		}
	}

	/**
	 * Set the the export values and the display values of the field's options
	 * dictionary to exportValues and displayValues respectively.
	 * 
	 * @param exportValues
	 *            Vector of new export values.
	 * @param displayValues
	 *            Vector of new display values.
	 */
	public void setOptions(Vector exportValues, Vector displayValues) {
		// If both are null, both become empty. If only one is null, both fields refer to the same
		// vector, so export and display values are identical.
		if (exportValues == null && displayValues == null) {
			exportValues = new Vector();
			displayValues = new Vector();
		} else if (displayValues == null)
			displayValues = exportValues;
		else if (exportValues == null)
			exportValues = displayValues;

		this.displayValues = displayValues;
		this.exportValues = exportValues;
		if (fieldDictionary != null) {
			OperandArray opts = new OperandArray();
			if (exportValues != null) {
				// Only complete pairs are written to Opt. With 3 export values and 2 display
				// values, Opt gets 2 pairs, while both vectors are stored whole in the fields
				// above.
				int size = Math.min(exportValues.size(), displayValues.size());
				for (int x = 0; x < size; x++) {
					OperandArray opt = new OperandArray();
					opt.add(new PdfString(PdfUtils.asString(exportValues.get(x))));
					opt.add(new PdfString(PdfUtils.asString(displayValues.get(x))));
					opts.add(opt);
				}
			}
			// Opt is always written, as an empty array when there are no options.
			fieldDictionary.put(OPT_KEY, opts);
		}
	}

	/**
	 * Sets the top index to topIndex
	 * 
	 * @param topIndex
	 *            New top index.
	 */
	public void setTopIndex(int topIndex) {
		this.topIndex = topIndex;
		if (fieldDictionary != null)
			fieldDictionary.put("Tl", new PdfNumber(topIndex)); //$NON-NLS-1$
	}

	/**
	 * Sets the selected values for this field to selectedValues. This method
	 * will trigger the JavaScript events: Keystroke, validate and the
	 * Calculate events.
	 * 
	 * @param selectedValues
	 *            Vector of String objects that are the selected export values
	 *            for this field.
	 * @throws PDFException
	 *             if a PDF error is encountered
	 */
	public void setSelectedValues(Vector selectedValues) throws PDFException {
		applySelectedValues(selectedValues, true);
	}

	/**
	 * Sets the selected values for this field to selectedValues.
	 * 
	 * @param selectedValues
	 *            Selected values
	 * @param executeScript
	 *            Set to true to execute scripts for this field
	 * @throws PDFException
	 *             if a PDF error is encountered.
	 */
	public void applySelectedValues(Vector selectedValues, boolean executeScript) throws PDFException {
		// An unchanged selection returns here before the permission check, so no scripts run, the
		// dictionary is not rewritten and no change is notified.
		if (PdfUtils.sameValues(selectedValues, this.selectedValues))
			return;

		PDFPermissions permission = getDocument().getSecurityHandler().getPermissions();
		if (permission != null && !permission.ownerPasswordEntered() && !permission.isFillFormFieldsAllowed())
			throw new PDFPermissionException(LocalizedStrings.getString("Nopermissiontofillformfields")); //$NON-NLS-1$

		// Only editable combo boxes run keystroke and validate scripts, and only on entry 0. That
		// entry is first mapped to its display text, then replaced by each script's resulting
		// value.
		if (isCombo() && isEdit() && selectedValues != null && selectedValues.size() > 0) {
			String value = toDisplayValue((String) selectedValues.get(0));
			ScriptField kjs = executeKeystrokeScript(value);
			if (kjs != null)
				value = kjs.jsGet_value().toString();
			ScriptField vjs = executeValidateScript(value);
			if (vjs != null)
				value = vjs.jsGet_value().toString();
			selectedValues.set(0, value);
			// If either script sets rc to false, the value is rejected and the stored selection,
			// the dictionary and the value node stay as they were.
			if ((kjs != null && !kjs.jsGet_rc().booleanValue()) || (vjs != null && !vjs.jsGet_rc().booleanValue())) {
				rejectValue(selectedValues.get(0).toString());
				return;
			}
		}

		Vector oldVal = this.selectedValues;
		this.selectedValues = selectedValues;
		if (fieldDictionary != null) {
			if (this.selectedValues != null && this.selectedValues.size() != 0) {
				if (isMultiSelect() && this.selectedValues.size() > 1) {
					OperandArray vAry = new OperandArray();
					for (int x = 0; x < this.selectedValues.size(); x++)
						vAry.add(new PdfString(PdfUtils.asExportString(selectedValues.get(x))));
					fieldDictionary.put("V", vAry); //$NON-NLS-1$
					fieldDictionary.put("I", buildSelectedIndicesNode(selectedValues, fieldDictionary)); //$NON-NLS-1$
				} else {
					PdfString vStr = new PdfString(this.selectedValues.get(0).toString());
					fieldDictionary.put("V", vStr); //$NON-NLS-1$
					fieldDictionary.remove("I"); //$NON-NLS-1$
				}
			} else
				fieldDictionary.remove("V"); //$NON-NLS-1$
		}

		// The steps run in this order: value node, appearance, calculate scripts, then listeners,
		// which receive the selection captured before the assignment.
		writeValueNode(valueNode, valueAttribute);
		updateAppearanceState();
		if (executeScript)
			runCalculateScripts();

		notifyValueChanged(oldVal, this.selectedValues);
	}

	/**
	 * A node without children is one value taken from its text. With children, each child's text
	 * is one selection.
	 */
	protected void applyValueNode(FieldNode fdfValue, FieldNode context) throws PDFException {
		if (fdfValue != null) {
			Vector valueNodes = fdfValue.getChildren();
			if (valueNodes == null || valueNodes.size() <= 0)
				setValue(fdfValue.getText());
			else {
				Vector values = new Vector();
				for (int x = 0; x < valueNodes.size(); x++) {
					FieldNode valueNode = (FieldNode) valueNodes.get(x);
					values.add(valueNode.getText());
				}
				setSelectedValues(values);
			}
		}
	}

	/**
	 * Set the field's value from the named attribute of a node
	 * 
	 * @param value
	 *            Node holding the value
	 * @param context
	 *            Context node
	 * @param attribute
	 *            Name of the attribute to read
	 * @throws PDFException
	 *             on failure
	 */
	@Override
	protected void applyNamedValue(FieldNode value, FieldNode context, String attribute) throws PDFException {
		if (value != null && attribute != null)
			setValue(value.getAttribute(attribute).toString());
	}

	/**
	 * The data node fills the field only while nothing is selected, and only from the first child
	 * of its Value node.
	 */
	protected void loadFieldValue() throws PDFException {
		if (dataNode != null) {
			String curVal = getFirstSelectedValue();
			if (PdfUtils.isEmpty(curVal)) {
				FieldNode valueNode = dataNode.getChild("Value"); //$NON-NLS-1$
				if (valueNode != null && valueNode.getChildCount() > 0)
					setValue(((FieldNode) valueNode.getChildren().get(0)).getText());
			}
		}
	}

	protected void writeValueNode(FieldNode valueNodeContext, String attrib) {
		if (valueNodeContext != null) {
			// For multi-select fields the node's text is cleared and one "value" child is written
			// per selection. Otherwise the first selection goes into the value attribute when one
			// is named, else into the text.
			if (isMultiSelect()) {
				valueNodeContext.setText(null);
				Vector children = valueNodeContext.getChildren();
				if (children != null) {
					for (int x = 0; x < children.size(); x++)
						valueNodeContext.removeChild((FieldNode) children.get(x));
				}
				if (selectedValues != null) {
					for (int x = 0; x < selectedValues.size(); x++) {
						FieldNode value = new FieldNode("value"); //$NON-NLS-1$
						value.setText(selectedValues.get(x).toString());
						valueNodeContext.addChild(value);
					}
				}
			} else {
				if (selectedValues != null && selectedValues.size() > 0) {
					if (valueAttribute != null)
						valueNode.setAttribute(valueAttribute, selectedValues.get(0).toString());
					else
						valueNode.setText(selectedValues.get(0).toString());
				} else
					valueNode.setText(null);
			}

			/* Purge the XFA */
			if (hasXfa())
				form.purgeXfa();
		}
	}

	/**
	 * returns the display value for exportValue given the export values and
	 * the display values.
	 * 
	 * @param exportValue
	 *            exportValue to retrieve the display value for.
	 * @return display value for exportValue, or exportValue itself if it is
	 *         not found.
	 */
	public String toDisplayValue(String exportValue) {
		if (exportValues != null) {
			// Falls back to the export value itself when it is not listed, or when the display
			// list is shorter than its index.
			int index = exportValues.indexOf(exportValue);
			if (displayValues != null && index >= 0 && index < displayValues.size())
				return (String) displayValues.get(index);
		}
		return exportValue;

	}

	/**
	 * returns the export value for displayValue given the export values and the
	 * display values.
	 * 
	 * @param displayValue
	 *            displayValue to return the export value for.
	 * @return export values for displayValue, returns null if the displayValue
	 *         is not found
	 */
	public String toExportValue(String displayValue) {
		// Unlike toDisplayValue, an unlisted display value gives null, not the input.
		if (displayValues != null) {
			int index = displayValues.indexOf(displayValue);
			if (exportValues != null && index >= 0 && index < exportValues.size())
				return (String) exportValues.get(index);
		}
		return null;
	}

	/**
	 * This method sets the selected value for the current selection. Only a
	 * single item is selected.
	 * 
	 * @param val
	 *            The selected value to be set
	 * @throws PDFException
	 *             on failure
	 */
	public void setValue(String val) throws PDFException {
		setValue(val, true);
	}

	/**
	 * This method sets the selected value for the current selection. Only a
	 * single item is selected.
	 * 
	 * @param val
	 *            The selected value to be set
	 * @param execJsScript
	 *            True to execute javascript
	 * @throws PDFException
	 *             on failure
	 */
	public void setValue(String val, boolean execJsScript) throws PDFException {
		// Permission is checked before the unchanged-value shortcut in applySelectedValues, so
		// setting a value is refused even when it would change nothing. A null value becomes an
		// empty vector, which clears the selection.
		PDFPermissions permission = getDocument().getSecurityHandler().getPermissions();
		if (permission != null && !permission.ownerPasswordEntered() && !permission.isFillFormFieldsAllowed())
			throw new PDFPermissionException(LocalizedStrings.getString("Nopermissiontofillformfields"));
		Vector selectedValues = new Vector();
		if (val != null)
			selectedValues.add(val);

		applySelectedValues(selectedValues, execJsScript);
	}

	/**
	 * Gives null both for no selection and for an empty one.
	 */
	public String getFirstSelectedValue() {
		Vector value = getSelectedValues();
		if (value != null && value.size() > 0)
			return (String) value.get(0);
		else
			return null;
	}

	/**
	 * This method returns the display value for the specified index.
	 * 
	 * @param i
	 *            The index to retrieve a display value for.
	 * @return Display value for the specified index.
	 */
	public String getDisplayValue(int i) {
		// Only the upper bound is checked, so i must not be negative.
		if (displayValues != null && i < displayValues.size())
			return (String) displayValues.get(i);
		else
			return null;
	}

	/**
	 * This method returns the indices of the export values for the specified
	 * vector and the option array
	 * 
	 * @param values
	 *            Vector of the export values to return indices for.
	 * @return indices of the export values for the specified vector and the
	 *         option array.
	 */
	public int[] getSelectedIndices(Vector values) {
		// The result has one slot per value, and a value with no matching export value gets -1.
		// With exports [a, b, c] and values [c, x], the result is [2, -1].
		int nSelections = 0;
		if (values != null && values.size() != 0)
			nSelections = values.size();

		int[] sel = new int[nSelections];
		if (exportValues == null || values == null || values.size() <= 0)
			return sel;

		for (int i = 0; i < values.size(); i++)
			sel[i] = exportValues.indexOf(values.get(i));
		return sel;
	}

	private OperandArray buildSelectedIndicesNode(Vector value, PdfElement parent) {
		OperandArray iVal = new OperandArray();

		int[] selectedIndices = getSelectedIndices(value);

		if (selectedIndices == null)
			return iVal;

		for (int x = 0; x < selectedIndices.length; x++)
			iVal.add(new PdfNumber(selectedIndices[x]));

		return iVal;
	}

	/**
	 * This method returns the values that correspond to the specified indices.
	 * Indices outside the export values are skipped.
	 * 
	 * @param indices
	 *            Indices to return values for.
	 * @return a vector of the values that correspond to the specified indices.
	 */
	public Vector getValuesForIndices(int[] indices) {
		// Indices outside the export list are skipped, so the result can be shorter than indices.
		// The result is null when there are no export values.
		if (exportValues != null) {
			Vector values = new Vector();
			for (int x = 0; x < indices.length; x++) {
				int index = indices[x];
				if (index >= 0 && index < exportValues.size())
					values.add(exportValues.get(indices[x]));
			}
			return values;
		}
		return null;
	}

	/**
	 * Returns the index in the export values list of the specified value
	 * 
	 * @param value
	 *            Value to find the index for
	 * @return Index of the specified value
	 */
	protected int indexOfValue(String value) {
		// Gives -1 for a null value, an absent value or missing export values.
		if (exportValues != null && value != null)
			return exportValues.indexOf(value);
		else
			return -1;
	}

	/**
	 * Write all selected values to the specified parent node, one "value"
	 * child per selected value.
	 * 
	 * @param parent
	 *            Node to write the selected values with
	 */
	protected void writeSelectedValuesTo(FieldNode parent) {
		Vector values = getSelectedValues();
		if (values != null) {
			for (int x = 0; x < values.size(); x++) {
				FieldNode valueNode = new FieldNode("value"); //$NON-NLS-1$
				valueNode.setText(PdfUtils.asString(values.get(x)));
				parent.addChild(valueNode);
			}
		}
	}

	/**
	 * Write the selection as a comma delimited list.
	 * 
	 * @param parent
	 *            Node to write the selection to
	 * @param appState
	 *            True to write the value as an app state
	 */
	protected void writeSelectionNode(FieldNode parent, boolean appState) {
		FieldNode val = new FieldNode(getValueNodeName());
		Vector values = getSelectedValues();
		if (values != null) {
			// Values are joined with commas and no spaces, so [a, b] gives "a,b". A null selection
			// leaves the node without text but still adds it.
			StringBuffer text = new StringBuffer();
			for (int x = 0; x < values.size(); x++) {
				if (x > 0)
					text.append(","); //$NON-NLS-1$
				text.append(PdfUtils.asString(values.get(x)));
			}
			val.setText(text.toString());
		}
		parent.addChild(val);
	}

	/**
	 * Update this fields dictionary. We also make sure the I key is updated
	 * 
	 * @param destDoc
	 *            Dictionary to update
	 * @throws PDFException
	 */
	protected void updateDictionary(PdfDictionary destDoc) throws PDFException {
		super.updateDictionary(destDoc);

		if (fieldDictionary != null) {
			fieldDictionary.put("I", buildSelectedIndicesNode(getSelectedValues(), fieldDictionary)); //$NON-NLS-1$
		}

	}

	/**
	 * Only children named "value" count, and null entries are skipped. Without such a list, the
	 * selection is left unchanged.
	 */
	protected void readSelectedValues(FieldNode values) throws PDFException {
		Vector sel = values.getChildrenNamed("value"); //$NON-NLS-1$
		if (sel != null) {
			Vector selVal = new Vector();
			for (int x = 0; x < sel.size(); x++) {
				FieldNode v = (FieldNode) sel.get(x);
				if (v != null)
					selVal.add(PdfUtils.asString(v.getText()));
			}
			setSelectedValues(selVal);
		}
	}

	protected void writeFdfValue(PdfOutputStream out) throws IOException {
		Vector selectedValues = getSelectedValues();
		if (selectedValues != null && selectedValues.size() > 0) {
			// A single selection is written as a literal string, and several as an FDF array.
			if (selectedValues.size() == 1) {
				// escape characters that would end the literal string early
				String value = String.valueOf(selectedValues.get(0));
				// Backslashes are escaped first so the backslashes added for parentheses are not
				// doubled again. For example a(b\ becomes a\(b\\ inside the literal string.
				value = value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
				out.writeString(new StringBuffer("/V (").append(value).append(")\n").toString());
			} else {
				out.writeString("/V\n"); //$NON-NLS-1$
				FdfArrayWriter.writeArray(selectedValues, out);
			}
		}
	}

	@Override
	protected void appendSubmitValue(StringBuffer sb, boolean export) throws UnsupportedEncodingException {
		Vector selectedValues = getSelectedValues();
		if (selectedValues != null && selectedValues.size() > 0) {
			// Each selection becomes its own name=value pair under the same encoded full field
			// name, joined by "&". URLEncoder turns spaces into "+", so [x y, z] on field f gives
			// f=x+y&f=z.
			for (int t = 0; t < selectedValues.size(); t++) {
				if (t > 0)
					sb.append("&"); //$NON-NLS-1$

				sb.append(new StringBuffer(String.valueOf(URLEncoder.encode(getFullFieldName(), "UTF-8"))) //$NON-NLS-1$
						.append("=") //$NON-NLS-1$
						.append(URLEncoder.encode(selectedValues.get(t).toString(), "UTF-8")).toString()); //$NON-NLS-1$
			}
		}
	}

	protected void loadFromDictionary(FormField parent, PdfDictionary fieldDict) throws PDFException {
		// Extract the Option Pairs (if available)
		OperandArray opts = (OperandArray) fieldDict.get(OPT_KEY);
		// An Opt entry that is a two-element array gives the export value followed by the display
		// value. A plain string entry is used for both.
		if (opts != null) {
			Vector display = new Vector();
			Vector export = new Vector();

			for (int i = 0; i < opts.size(); i++) {
				PdfObject optVal = opts.get(i);
				if (optVal instanceof OperandArray) {
					String exp = ((OperandArray) optVal).get(0).getStringValue();
					String disp = ((OperandArray) optVal).get(1).getStringValue();
					export.add(exp);
					display.add(disp);
				} else {
					String key = optVal.getStringValue();
					display.add(key);
					export.add(key);
				}
			}
			displayValues = display;
			exportValues = export;
		} else if (getParentField() != null && getParentField() instanceof ChoiceField) {
			ChoiceField choiceField = (ChoiceField) getParentField();
			displayValues = choiceField.getDisplayValues();
			exportValues = choiceField.getExportValues();
		} else {
			// Without Opt or a choice parent, any vectors already set are kept and only missing
			// ones become empty.
			if (displayValues == null)
				displayValues = new Vector();
			if (exportValues == null)
				exportValues = new Vector();
		}

		// Extract the Top Index (or assign default if not available)
		topIndex = PdfUtils.asInt(fieldDict.get("Tl")); //$NON-NLS-1$

		PdfObject defValObj = fieldDict.get("DV"); //$NON-NLS-1$
		if (defValObj != null)
			defaultValue = defValObj.getStringValue();

		// A PDFException while applying the value, such as a refused fill permission, is dropped
		// so the rest of the field still loads.
		try {
			// V takes precedence over DV. Both paths go through setSelectedValues, so scripts run
			// while the field loads.
			PdfObject val = fieldDict.get("V"); //$NON-NLS-1$
			if (val != null) {
				// Either an OperandArray of values or a single value
				Vector vals = new Vector();
				if (val instanceof OperandArray) {
					OperandArray opArray = (OperandArray) val;
					for (int x = 0; x < opArray.size(); x++)
						vals.add(opArray.get(x).getStringValue());
				} else
					vals.add(val.getStringValue());
				setSelectedValues(vals);
			}

			else if (defValObj != null) {
				Vector vals = new Vector();
				vals.add(defaultValue);
				setSelectedValues(vals);
			}
		} catch (PDFException ex) {
			/* ignored */
		}
	}

}
