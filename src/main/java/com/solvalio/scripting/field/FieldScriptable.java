/*
 * Exposes a PDF form field to Rhino JavaScript as a host object of class "Field", so that form
 * scripts can read and change field properties, option lists, values and actions. Each instance
 * wraps one FormField and, when it is built from a Widget, also that widget, whose field becomes
 * the wrapped field. Rhino maps the jsGet_, jsSet_ and jsFunction_ methods to script properties
 * and functions. Most of them branch on the field's runtime type and return a neutral value such
 * as false, null, 0, -1 or an empty result when the property does not apply. Child fields are
 * wrapped as new Field objects in the same parent scope.
 */
package com.solvalio.scripting.field;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.ButtonWidget;
import com.solvalio.pdf.annotation.TextWidget;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.annotation.CheckBoxWidget;
import com.solvalio.pdf.annotation.component.FieldComponent;
import com.solvalio.pdf.form.CheckBoxFormField;
import com.solvalio.pdf.form.ChoiceFormField;
import com.solvalio.pdf.form.ComboBoxFormField;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.ListBoxFormField;
import com.solvalio.pdf.form.PushButtonFormField;
import com.solvalio.pdf.form.RadioButtonFormField;
import com.solvalio.pdf.form.SignatureFormField;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.form.choice.AbstractField;
import com.solvalio.pdf.form.choice.CheckBoxFieldImpl;
import com.solvalio.pdf.form.choice.ChoiceField;
import com.solvalio.pdf.form.choice.ComboBoxFieldImpl;
import com.solvalio.pdf.form.choice.ListBoxFieldImpl;
import com.solvalio.pdf.form.choice.RadioButtonFieldImpl;
import com.solvalio.pdf.form.choice.TextFieldImpl;
import com.solvalio.scripting.action.ActionMap;
import com.solvalio.viewer.actions.JavaScriptAction;
import com.solvalio.scripting.util.ColorUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;

public class FieldScriptable extends ScriptableObject {
	/**
	 * The field model that every property reads and writes; assigned only by jsConstructor, either
	 * directly or from the widget's owning field.
	 */
	private FormField field;
	/**
	 * Set only when the object is built from a Widget; when non-null, jsGet_name adds this
	 * widget's index and setFocus and widget-level actions target it instead of the field's first
	 * widget.
	 */
	private Widget widget;

	/**
	 * Rhino calls this with the argument given to new Field(...); wrapField passes a FormField
	 * here. The FormField test comes first, so an argument that is both kinds is treated as a
	 * field and widget stays null.
	 */
	public void jsConstructor(Object field) {
		if (field instanceof FormField) {
			this.field = (FormField) field;
		} else if (field instanceof Widget) {
			this.widget = (Widget) field;
			this.field = widget.getField();
		}
	}

	/**
	 * Must match the "Field" constructor name that wrapField looks up in the parent scope.
	 */
	public String getClassName() {
		return "Field";
	}

	public void jsSet_lineWidth(int lineWidth ) {
		System.out.println("setting the line width");
	}

	@SuppressWarnings("nls")
	public void jsFunction_setAction(String trigger, String str) {
		String activeTrigger = null;
		ActionMap actionMap = null;

		if (trigger.equalsIgnoreCase("Keystroke") == true) {
			activeTrigger = ActionMap.KEYSTROKE;
			actionMap = getFieldActions();
		} else if (trigger.equalsIgnoreCase("Validate") == true) {
			activeTrigger = ActionMap.VALIDATE;
			actionMap = getFieldActions();
		} else if (trigger.equalsIgnoreCase("Calculate") == true) {
			activeTrigger = ActionMap.CALCULATE;
			actionMap = getFieldActions();
		} else if (trigger.equalsIgnoreCase("Format") == true) {
			activeTrigger = ActionMap.FORMAT;
			actionMap = getFieldActions();
		} else if (trigger.equalsIgnoreCase("MouseUp") == true) {
			activeTrigger = ActionMap.MOUSE_UP;
			actionMap = getWidgetActions();
		} else if (trigger.equalsIgnoreCase("MouseDown") == true) {
			activeTrigger = ActionMap.MOUSE_DOWN;
			actionMap = getWidgetActions();
		} else if (trigger.equalsIgnoreCase("MouseEnter") == true) {
			activeTrigger = ActionMap.MOUSE_ENTER;
			actionMap = getWidgetActions();
		} else if (trigger.equalsIgnoreCase("MouseExit") == true) {
			activeTrigger = ActionMap.MOUSE_EXIT;
			actionMap = getWidgetActions();
		} else if (trigger.equalsIgnoreCase("OnFocus") == true) {
			activeTrigger = ActionMap.ON_FOCUS;
			actionMap = getWidgetActions();
		} else if (trigger.equalsIgnoreCase("OnBlur") == true) {
			activeTrigger = ActionMap.ON_BLUR;
			actionMap = getWidgetActions();
		}

		// An unrecognised trigger name leaves both action maps unchanged.
		if (activeTrigger == null) {
			return;
		}

		Vector<JavaScriptAction> actions = new Vector<JavaScriptAction>();
		actions.add(new JavaScriptAction(str));
		// put stores a fresh one-element list, so any actions already registered for this trigger
		// are replaced rather than appended to.
		actionMap.put(activeTrigger, actions);
	}

	/**
	 * Creates and attaches an empty ActionMap when the field has none, so the action inserted by
	 * setAction is kept on the field.
	 */
	private ActionMap getFieldActions() {
		ActionMap fieldActions = field.getActions();
		if (fieldActions == null) {
			fieldActions = new ActionMap();
			field.setActions(fieldActions);
		}
		return fieldActions;
	}

	private ActionMap getWidgetActions() {
		// Uses the wrapped widget if there is one, otherwise the field's first widget, and
		// attaches a new map to it when needed, as getFieldActions does for the field.
		Widget activeWidget = widget != null ? widget : getFirstWidget();
		ActionMap actions = activeWidget.getActions();
		if (actions == null) {
			actions = new ActionMap();
			activeWidget.setActions(actions);
		}
		return actions;
	}

	/**
	 * Returns one wrapper per kid in kid order, for example three Field objects for a group with
	 * three kids, or an array holding just this object when the field has no kids.
	 */
	public FieldScriptable[] jsFunction_getArray() {
		Vector kids = field.getKids();
		if (kids != null && kids.size() > 0) {
			FieldScriptable[] a = new FieldScriptable[kids.size()];
			for (int i = 0; i < kids.size(); i++)
				a[i] = wrapField((FormField) kids.get(i));
			return a;
		} else
			return new FieldScriptable[] { this };
	}

	/**
	 * Missing arguments default to index 0 and display values. An index of -1 selects the last
	 * item, and any other index outside the list, or a field that is not a choice field, yields an
	 * empty string.
	 */
	public String jsFunction_getItemAt(Integer nIdx, Boolean bExportValue) {
		if (nIdx == null)
			nIdx = 0;

		if (bExportValue == null)
			bExportValue = false;

		if (field instanceof ChoiceFormField) {
			ChoiceFormField choiceField = (ChoiceFormField) field;

			// Export values are used only when requested and present; if export values are
			// requested but the list is empty or absent, control falls through to the display
			// values.
			if (bExportValue && choiceField.getExportValues() != null && choiceField.getExportValues().size() > 0) {
				if (nIdx == -1) {
					//-1 indicates starting from the bottom.
					return (String) choiceField.getExportValues().get(choiceField.getExportValues().size() - 1);
				} else if (nIdx >= 0 && nIdx < choiceField.getExportValues().size()) {
					return (String) choiceField.getExportValues().get(nIdx);
				}
			} else if (choiceField.getDisplayValues() != null && choiceField.getDisplayValues().size() > 0) {
				if (nIdx == -1) {
					//-1 indicates starting from the bottom.
					return (String) choiceField.getDisplayValues().get(choiceField.getDisplayValues().size() - 1);
				} else if (nIdx >= 0 && nIdx < choiceField.getDisplayValues().size()) {
					return (String) choiceField.getDisplayValues().get(nIdx);
				}
			}
		}

		return ""; //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	public void jsFunction_insertItemAt(String cName, String cExport, Integer nIdx) {
		if (field instanceof ChoiceFormField) {
			ChoiceFormField choiceField = (ChoiceFormField) field;
			Vector displayValues = choiceField.getDisplayValues();

			if (displayValues == null) {
				displayValues = new Vector();
			}

			Vector exportValues = choiceField.getExportValues();
			if (exportValues == null) {
				exportValues = new Vector();
				// With no export list, a copy of the display values is used so its positions line
				// up with the display list before inserting.
				exportValues.addAll(displayValues);
			}

			if (cExport == null || cExport.equals("undefined")) { //$NON-NLS-1$
				//If we don't know what the export value is, just use the display.
				cExport = cName;
			}

			// Without an index the new item goes to the top of the list.
			if (nIdx == null)
				nIdx = 0;

			if (nIdx == -1) {
				displayValues.insertElementAt(cName, displayValues.size());
				exportValues.insertElementAt(cExport, exportValues.size());
			} else if (nIdx >= 0 && nIdx <= displayValues.size()) {
				displayValues.insertElementAt(cName, nIdx);
				exportValues.insertElementAt(cExport, nIdx);
			}

			// Options are written back even when the index was out of range, and setOptions takes
			// the export list first, then the display list.
			choiceField.setOptions(exportValues, displayValues);
		}
	}

	/**
	 * Copies the AWT color's components, as returned by getComponents, into the field appearance
	 * and then sets the appearance color from ColorUtil.getDefaultColor. The field must be an
	 * AbstractField for the casts to succeed.
	 */
	public void jsSet_textColor(Color ca) {		
		((AbstractField) field).getAppearance().setColorComponents(ca.getComponents(null));
		((AbstractField) field).getAppearance().setColor(ColorUtil.getDefaultColor());
	}

	/**
	 * A check box counts as checked for any value other than "Off", compared without case, and
	 * nIdx is ignored. For a radio group, the widget at nIdx is checked when its export value
	 * equals the group's selected value. Every other field type reports false.
	 */
	public Boolean jsFunction_isBoxChecked(Integer nIdx) {
		if (field instanceof CheckBoxFormField) {
			return jsGet_value().toString().equalsIgnoreCase("Off") ? Boolean.FALSE : Boolean.TRUE; //$NON-NLS-1$			
		} else if (field instanceof RadioButtonFormField) {
			RadioButtonFormField radioField = (RadioButtonFormField) field;
			CheckBoxWidget checkboxWidget = (CheckBoxWidget) radioField.getWidgets().get(nIdx);
			if (radioField.getSelectedValue() != null && radioField.getSelectedValue().equals(checkboxWidget.getExportValue())) {
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;
		}
	}

	/**
	 * Passing null for both lists removes all options; any exception is printed and the call
	 * returns normally.
	 */
	public void jsFunction_clearItems() {
		try {
			if (field instanceof ChoiceFormField) {
				((ChoiceFormField) field).setOptions(null, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	public void jsFunction_deleteItemAt(Integer nIdx) {
		if (field instanceof ChoiceField) {
			ChoiceFormField choiceField = (ChoiceFormField) field;
			int nId = nIdx;
			Vector displayValues = choiceField.getDisplayValues();
			if (nId > -1 && nId < displayValues.size()) {
				displayValues.remove(nId);
			}

			Vector exportValues = choiceField.getExportValues();
			if (exportValues == null) {
				exportValues = new Vector(displayValues);
			} else if (nId > -1 && nId < exportValues.size()) {
				exportValues.remove(nId);
			}

			choiceField.setOptions(exportValues, displayValues);
		}
	}

	/**
	 * Replaces the whole option list. Each element is either a plain value used as both display
	 * and export text, or a two-entry array holding display text and then export text; for example
	 * ["Red", ["Blue", "b"]] gives display [Red, Blue] and export [Red, b].
	 */
	public void jsFunction_setItems(Object oArray) throws PDFException {
		if (!(field instanceof ChoiceFormField)) {
			return;
		}

		ChoiceFormField choiceField = (ChoiceFormField) field;

       @SuppressWarnings("unchecked")
		Vector displayValues = new Vector();
       @SuppressWarnings("unchecked")
		Vector exportValues = new Vector();

		Object[] values = null;
		// Accepts either a JavaScript array or a Java Object[].
		if (oArray instanceof NativeArray) {
			values = ((NativeArray) oArray).toArray();
		} else if (oArray instanceof Object[]) {
			values = (Object[]) oArray;
		}

		for (int nIndex = 0; nIndex < values.length; nIndex++) {
			if (values[nIndex] instanceof NativeArray) {
				Object[] twoEntryArray = ((NativeArray) values[nIndex]).toArray();
				// Entries after the second one are ignored.
				displayValues.add(twoEntryArray[0].toString());
				exportValues.add(twoEntryArray[1].toString());
			} else if (values[nIndex] instanceof Object[]) {
				Object[] twoEntryArray = (Object[]) values[nIndex];
				displayValues.add(twoEntryArray[0].toString());
				exportValues.add(twoEntryArray[1].toString());
			} else {
				displayValues.add(values[nIndex].toString());
				exportValues.add(values[nIndex].toString());
			}
		}

		choiceField.setOptions(exportValues, displayValues);
	}

	/**
	 * Finds the field's position in the form's calculation order by comparing names. Returns null
	 * when the form has no calculation order or the field is not listed in it.
	 */
	public Integer jsGet_calcOrderIndex() {
		Vector calcOrder = ((AbstractField) field).getForm().getCalculationOrder();
		if (calcOrder != null) {
			for (int i = 0; i < calcOrder.size(); i++) {
				AbstractField calcField = (AbstractField) calcOrder.get(i);
				if (calcField.getName().equals(field.getName())) {
					//the matching field is referenced by its index in the
					//calculation order array, not the index in the AcroForm.Fields array.
					return new Integer(i);
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for anything other than a text field.
	 */
	public Integer jsGet_charLimit() {
		if (field instanceof TextFieldImpl) {
			return new Integer(((TextFieldImpl) field).getCharLimit());

		}
		return null;
	}

	/**
	 * Writes the limit to the field and to each text widget's maximum length so that both agree.
	 */
	public void jsSet_charLimit(Integer iCharLimit) {
		if (field instanceof TextFieldImpl) {
			((TextFieldImpl) field).setCharLimit(iCharLimit.intValue());
			Vector widgets = field.getWidgets();
			for (int i = 0; i < widgets.size(); i++) {
				if (widgets.get(i) instanceof TextWidget) {
					((TextWidget) widgets.get(i)).setMaxLength(iCharLimit.intValue());
				}
			}
		}
	}

	public Boolean jsGet_comb() {
		if (field instanceof TextFieldImpl) {
			boolean isComb = ((TextFieldImpl) field).isComb();
			if (isComb == true) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public void jsSet_comb(Boolean b) {
		if (field instanceof TextFieldImpl && b != null) {
			((TextFieldImpl) field).setComb(b.booleanValue());
		}
	}

	public Boolean jsGet_commitOnSelChange() {
		if (field instanceof ChoiceField) {
			return ((ChoiceField) field).isCommitOnSelChange();
		}
		return Boolean.FALSE;
	}

	public void jsSet_commitOnSelChange(Boolean b) {
		if (field instanceof ChoiceField) {
			((ChoiceField) field).setCommitOnSelChange(b.booleanValue());
		}
	}

	/**
	 * A single selected index is returned as a plain number, several as an Integer array.
	 * Non-choice fields and fields without a selection vector report -1.
	 */
	public Object jsGet_currentValueIndices() {
		if (field instanceof ChoiceField) {
			Vector selectedValues = ((ChoiceField) field).getSelectedValues();
			if (selectedValues != null) {
				int[] selectedIndices = ((ChoiceField) field).getSelectedIndices(selectedValues);
				if (selectedIndices.length == 1) {
					return new Integer(selectedIndices[0]);
				} else {
					Integer[] indices = new Integer[selectedIndices.length];
					for (int i = 0; i < selectedIndices.length; i++) {
						indices[i] = new Integer(selectedIndices[i]);
					}
					return indices;
				}
			}
		}

		return new Integer(-1);
	}

	/**
	 * Accepts a single number, a Java Number array or a JavaScript array of numbers and ignores
	 * any other value. The indices, for example [0, 2], are turned into option values by the field
	 * before they are set as the selection.
	 */
	public void jsSet_currentValueIndices(Object propValue) throws PDFException {
		if (field instanceof ChoiceField) {
			ChoiceField choiceField = (ChoiceField) field;
			int[] indices;

			if (propValue instanceof Number) {
				Number value = (Number) propValue;
				indices = new int[] { value.intValue() };
			} else if (propValue instanceof Number[]) {
				Number[] nativeArray = (Number[]) propValue;
				indices = new int[nativeArray.length];
				for (int i = 0; i < nativeArray.length; i++) {
					indices[i] = nativeArray[i].intValue();
				}
			} else if (propValue instanceof NativeArray) {
				Object[] nativeArray = ((NativeArray) propValue).toArray();
				indices = new int[nativeArray.length];
				for (int i = 0; i < nativeArray.length; i++) {
					indices[i] = ((Number) nativeArray[i]).intValue();
				}
			} else {
				return;
			}

			choiceField.setSelectedValues(choiceField.getValuesForIndices(indices));
		}
	}

	/**
	 * The check box and radio types are tested before ChoiceField and TextFieldImpl, so a field
	 * matching several of them takes the first matching branch.
	 */
	public String jsGet_defaultValue() {
		if (field instanceof CheckBoxFieldImpl) {
			return ((CheckBoxFieldImpl) field).getDefaultValue();
		} else if (field instanceof RadioButtonFieldImpl) {
			return ((RadioButtonFieldImpl) field).getDefaultValue();
		} else if (field instanceof ChoiceField) {
			return ((ChoiceField) field).getDefaultValue();
		} else if (field instanceof TextFieldImpl) {
			return ((TextFieldImpl) field).getDefaultValue();
		} else {
			return null;
		}
	}

	public void jsSet_defaultValue(String value) {
		if (field instanceof CheckBoxFieldImpl) {
			((CheckBoxFieldImpl) field).setDefaultValue(value);
		} else if (field instanceof RadioButtonFieldImpl) {
			((RadioButtonFieldImpl) field).setDefaultValue(value);
		} else if (field instanceof ChoiceField) {
			((ChoiceField) field).setDefaultValue(value);
		} else if (field instanceof TextFieldImpl) {
			((TextFieldImpl) field).setDefaultValue(value);
		}
	}

	public Boolean jsGet_doNotScroll() {
		if (field instanceof TextFieldImpl) {
			boolean b = ((TextFieldImpl) field).isDoNotScroll();
			if (b == true) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public void jsSet_doNotScroll(Boolean b) {
		if (field instanceof TextFieldImpl && b != null) {
			((TextFieldImpl) field).setDoNotScroll(b.booleanValue());
		}
	}

	/**
	 * Combo boxes store the opposite flag, so their spell-check state is negated to report "do not
	 * spell check".
	 */
	public Boolean jsGet_doNotSpellCheck() {
		if (field instanceof TextFieldImpl) {
			return ((TextFieldImpl) field).isDoNotSpellCheck();
		} else if (field instanceof ComboBoxFieldImpl) {
			return !((ComboBoxFieldImpl) field).isSpellChecked();
		}

		return Boolean.FALSE;
	}

	public void jsSet_doNotSpellCheck(Boolean b) {
		if (field instanceof TextFieldImpl && b != null) {
			((TextFieldImpl) field).setDoNotSpellCheck(b.booleanValue());
		} else if (field instanceof ComboBoxFieldImpl && b != null) {
			((ComboBoxFieldImpl) field).setDoNotSpellCheck(b);
		}
	}

	public Boolean jsGet_delay() {
		return Boolean.FALSE;
	}

	public void jsSet_delay(Boolean b) {
	}

	//Not implementing
	public Object jsGet_doc() {
		return null;
	}

	@SuppressWarnings("nls")
	public Boolean jsGet_editable() {
		if (field instanceof ComboBoxFieldImpl) {
			boolean isEdit = ((ComboBoxFieldImpl) field).isEdit();
			if (isEdit == true) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	@SuppressWarnings("nls")
	public void jsSet_editable(Boolean b) {
		if (field instanceof ComboBoxFieldImpl && b != null) {
			((ComboBoxFieldImpl) field).setEdit(b.booleanValue());
		}
	}

	/**
	 * For check boxes, the export values come from the widgets, one per widget. For radio groups
	 * they come from the field's export list, converted to strings. Any other type gives an empty
	 * array.
	 */
	@SuppressWarnings("nls")
	public String[] jsGet_exportValues() {
		if (field instanceof CheckBoxFieldImpl) {
			Vector options = ((CheckBoxFieldImpl) field).getWidgets();
			String[] exportValues = new String[options.size()];
			for (int i = 0; i < options.size(); i++) {
				exportValues[i] = ((ButtonWidget) options.get(i)).getExportValue();
			}
			return exportValues;
		} else if (field instanceof RadioButtonFieldImpl) {
			Vector exportValues = ((RadioButtonFieldImpl) field).getExportValues();
			String[] values = new String[exportValues.size()];
			for (int i = 0; i < exportValues.size(); i++) {
				values[i] = exportValues.get(i).toString();
			}
			return values;
		} else
			return new String[0];

	}

	@SuppressWarnings("unchecked")
	public void jsSet_exportValues(Object array) {
		Object[] values;
		// A JavaScript array is converted to Object[]; any other argument must already be an
		// Object[].
		if (array instanceof NativeArray) {
			values = ((NativeArray)array).toArray();
		} else {
			values = (Object[])array;
		}
		if (field instanceof CheckBoxFormField) {
			Vector widgets = ((CheckBoxFormField) field).getWidgets();
			int max = Math.max(values.length, widgets.size());
			for (int i = 0; i < max; i++) {
			}
		} else if (field instanceof RadioButtonFormField) {
			// The radio group's existing export vector is cleared and refilled in place rather
			// than replaced by a new one.
			Vector exportValues = ((RadioButtonFormField) field).getExportValues();
			exportValues.removeAllElements();
			for (int i = 0; i < values.length; i++) {
				exportValues.add(values[i]);
			}
		}
	}

	public Boolean jsGet_fileSelect() {
		if (field instanceof TextFieldImpl) {
			boolean fileSelect = ((TextFieldImpl) field).isFileSelect();
			if (fileSelect == true) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public void jsSet_fileSelect(Boolean b) {
		if (field instanceof TextFieldImpl && b != null)
			((TextFieldImpl) field).setFileSelect(b.booleanValue());
	}

	public Boolean jsGet_multiline() {
		if (field instanceof TextFieldImpl) {
			boolean b = ((TextFieldImpl) field).isMultiline();
			if (b == true) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public Boolean jsGet_multipleSelection() {
		if (field instanceof ListBoxFieldImpl) {
			boolean ms = ((ListBoxFieldImpl) field).isMultiSelect();
			if (ms == true) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public void jsSet_multipleSelection(Boolean b) {
		if (field instanceof ListBoxFieldImpl && b != null) {
			((ListBoxFieldImpl) field).setMultiSelect(b.booleanValue());
		}
	}

	/**
	 * When wrapping a widget, the name gets the widget's position in the field's widget list, for
	 * example "group.2". If the widget is not found there, or no widget is wrapped, the plain
	 * field name is returned.
	 */
	public String jsGet_name() {
		if (widget != null) {
			Vector widgets = field.getWidgets();
			for (int i = 0; i < widgets.size(); i++) {
				if (widgets.get(i).equals(widget)) {
					return field.getName() + "." + i; //$NON-NLS-1$
				}
			}
		}
		return field.getName();
	}

	/**
	 * Counts the display values; non-choice fields and fields without options report 0.
	 */
	public Integer jsGet_numItems() {
		if (field instanceof ChoiceField) {
			Vector displayValues = ((ChoiceField) field).getDisplayValues();
			if (displayValues != null) {
				return new Integer(displayValues.size());
			}
		}

		return new Integer(0);
	}

	/**
	 * Reads each widget's page through its FieldComponent: one widget gives a single page index,
	 * several give an array in widget order, and none gives -1.
	 */
	public Object jsGet_page() throws PDFException {
		Vector widgets = field.getWidgets();
		if (widgets != null && widgets.size() == 1) {
			int pageIndex = ((FieldComponent) ((Widget) widgets.get(0)).getComponent()).getPage().getPageIndex();
			return new Integer(pageIndex);
		} else if (widgets != null && widgets.size() > 1) {
			Integer[] pages = new Integer[widgets.size()];
			for (int i = 0; i < widgets.size(); i++) {
				int pageIndex = ((FieldComponent) ((Widget) widgets.get(i)).getComponent()).getPage().getPageIndex();
				pages[i] = new Integer(pageIndex);
			}
			return pages;
		} else {
			return new Integer(-1);
		}
	}

	public Boolean jsGet_password() {
		if (field instanceof TextFieldImpl) {
			boolean b = ((TextFieldImpl) field).isPassword();
			if (b == true) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public void jsSet_password(Boolean b) {
		if (field instanceof TextFieldImpl && b != null) {
			((TextFieldImpl) field).setPassword(b.booleanValue());
		}
	}

	public Boolean jsGet_readonly() {
		return field.isReadOnly() == true ? Boolean.TRUE : Boolean.FALSE;
	}

	public void jsSet_readonly(Boolean b) {
		if (b != null) {
			field.setReadOnly(b.booleanValue());
		}
	}

	public Boolean jsGet_required() {
		if (field.isRequired()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}

	public void jsSet_required(Boolean required) {
		if (required != null) {
			((AbstractField) field).setRequired(required);
		}
	}

	public String jsGet_submitName() {
		return ""; //$NON-NLS-1$
	}

	public void jsSet_submitName( String submitName ) {
	}

	/**
	 * The first matching type wins, so the order of these checks decides the result for a field
	 * that implements several form field types.
	 */
	public String jsGet_type() {
		if (field instanceof TextFormField) {
			return "text"; //$NON-NLS-1$
		} else if (field instanceof CheckBoxFormField) {
			return "checkbox"; //$NON-NLS-1$
		} else if (field instanceof RadioButtonFormField) {
			return "radiobutton"; //$NON-NLS-1$
		} else if (field instanceof SignatureFormField) {
			return "signature"; //$NON-NLS-1$
		} else if (field instanceof ComboBoxFormField) {
			return "combobox"; //$NON-NLS-1$
		} else if (field instanceof ListBoxFormField) {
			return "listbox"; //$NON-NLS-1$
		} else if (field instanceof PushButtonFormField) {
			return "button"; //$NON-NLS-1$
		}
		return "unknown"; //$NON-NLS-1$
	}

	public String jsGet_userName() {
		return field.getUserName();
	}

	public void jsSet_userName(String userName) {
		field.setUserName(userName);
	}

	/**
	 * Text is converted by ValueConverter.toScriptValue, and a signature field reports "signature"
	 * only when signed. For choice fields, several selections come back as an array, one as that
	 * value, and none as null.
	 */
	public Object jsGet_value() {
		if (field instanceof TextFormField) {
			return ValueConverter.toScriptValue(((TextFormField) field).getText());
		} else if (field instanceof CheckBoxFormField) {
			return ((CheckBoxFormField) field).getCheckedValue();
		} else if (field instanceof RadioButtonFormField) {
			return ((RadioButtonFormField) field).getSelectedValue();
		} else if (field instanceof SignatureFormField) {
			if (((SignatureFormField) field).isSigned()) {
				return "signature"; //$NON-NLS-1$
			}

			return null;
		} else if (field instanceof ChoiceFormField) {			
			Vector selectedValues = ((ChoiceFormField) field).getSelectedValues();
			if (selectedValues != null && selectedValues.size() > 1) {
				return selectedValues.toArray();
			}
			if (selectedValues == null || selectedValues.isEmpty()) {
				return null;
			}
			return selectedValues.get(0);
		} else {
			return null;
		}
	}

	public void jsSet_value(Object value) throws PDFException {
		// A null value stays null instead of becoming the string "null".
		String svalue = value == null ? null : value.toString();		
		// Text fields receive the value through ValueConverter.toText, and the other types receive
		// its string form. Choice fields also accept a Java or JavaScript array to select several
		// values at once.
		if (field instanceof TextFormField) {		
			((TextFieldImpl) field).applyValue(ValueConverter.toText(value), false, false);
		} else if (field instanceof CheckBoxFormField) {
			((CheckBoxFieldImpl) field).setValue(svalue, false);	
		} else if (field instanceof RadioButtonFormField) {
			((RadioButtonFieldImpl) field).setValue(svalue, false);
		} else if (field instanceof ChoiceFormField) {
			if (value instanceof Object[]) {
				Vector selectedValues = new Vector<Object>(Arrays.asList((Object[]) value));
				((ChoiceField) field).applySelectedValues(selectedValues, false);
			} else if (value instanceof NativeArray) {
				Vector selectedValues = new Vector<Object>(Arrays.asList(((NativeArray) value).toArray()));
				((ChoiceField) field).applySelectedValues(selectedValues, false);
			} else

				((ChoiceField) field).setValue(svalue, false);			
		}
	}

	/**
	 * Unlike jsGet_value, a signature field reports "signature" whether or not it is signed.
	 * Choice selections are joined through ValueConverter.toText, with an empty array when nothing
	 * is selected.
	 */
	public String jsGet_valueAsString() {
		if (field instanceof TextFormField) {
			return ((TextFormField) field).getText();
		} else if (field instanceof CheckBoxFormField) {
			return ((CheckBoxFormField) field).getCheckedValue();
		} else if (field instanceof RadioButtonFormField) {
			return ((RadioButtonFormField) field).getSelectedValue();
		} else if (field instanceof SignatureFormField) {
			return "signature"; //$NON-NLS-1$
		} else if (field instanceof ChoiceFormField) {			
			Vector selectedValues = ((ChoiceFormField) field).getSelectedValues();
			return ValueConverter.toText(selectedValues == null ? new Object[0] : selectedValues.toArray());
		} else {
			return null;
		}
	}

	/**
	 * Prefers the wrapped widget, otherwise the field's first widget, and does nothing when the
	 * field has neither.
	 */
	public void jsFunction_setFocus() {
		final Widget finalWidget;
		if (widget != null) {
			finalWidget = widget;
		} else if (field.getWidgets() != null && field.getWidgets().size() > 0) {
			finalWidget = getFirstWidget();
		} else {
			finalWidget = null;
		}

		if (finalWidget != null) {
			// The focus request is queued on the Swing event dispatch thread, where Swing
			// components are expected to be changed, so it runs after the current script call
			// returns.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					((FieldComponent) finalWidget.getComponent()).setFocus(true);
				}
			});
		}
	}

	/**
	 * Returns null when the field has no widget list or the list is empty.
	 */
	private Widget getFirstWidget() {
		Vector widgets = field.getWidgets();
		if (widgets != null && widgets.size() > 0) {
			return (Widget) widgets.get(0);
		}
		return null;
	}

	private FieldScriptable wrapField(FormField field) {
		// Enters a Rhino Context so that newObject can run the "Field" constructor in this
		// object's parent scope. That constructor calls jsConstructor with the child field.
		Context context = Context.enter();
		try {
			Object[] fieldArgs = new Object[] { field };
			return (FieldScriptable) context.newObject(this.getParentScope(), "Field", fieldArgs); //$NON-NLS-1$
		} finally {
			// Exits in finally so that every Context.enter is matched, even when construction
			// throws.
			Context.exit();
		}
	}

}
