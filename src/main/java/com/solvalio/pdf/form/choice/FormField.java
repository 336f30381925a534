package com.solvalio.pdf.form.choice;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.annotation.ButtonWidget;
import com.solvalio.pdf.annotation.ChoiceWidgetAnnotation;
import com.solvalio.pdf.annotation.FieldWidget;
import com.solvalio.pdf.annotation.TextFieldAnnotation;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.FormElement;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.form.impl.FormScriptRunner;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.scripting.field.ValueConverter;
import com.solvalio.viewer.actions.PdfAction;
import com.solvalio.scripting.action.ActionMap;
import com.solvalio.scripting.context.FieldContext;
import com.solvalio.scripting.field.ScriptField;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.DeviceCMYK;
import com.solvalio.viewer.color.DeviceGray;
import com.solvalio.viewer.color.DeviceRGB;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A field of an interactive form: its dictionary, its place in the field tree (parent and kids),
 * its names (T, TU, TM), its flags (Ff), its default appearance (DA), its additional actions and
 * its widgets. Subclasses hold the value of each field type.
 */
public abstract class FormField extends AbstractField implements FormElement {
	/**
	 * Field flags common to all field types.
	 */
	public static final int READ_ONLY_FLAG = 1;
	public static final int REQUIRED_FLAG = 2;
	public static final int NO_EXPORT_FLAG = 4;

	/**
	 * The XFA data node of the field, or null.
	 */
	protected FieldNode dataNode;

	/**
	 * The field dictionary.
	 */
	protected PdfDictionary fieldDictionary;

	/**
	 * The node the field value is written to, and the attribute of it that holds the value (null
	 * for the node text).
	 */
	protected FieldNode valueNode;
	protected String valueAttribute;

	private FormDocument document;
	private FormField parentField;
	private FontLoader fontLoader;
	private DocumentContext context;
	private int objectNumber;
	private int generation;
	private FieldContext fieldContext;
	private Vector kids = new Vector();
	private Vector widgets = new Vector();
	private ActionMap actions;
	private int flags;
	private DefaultAppearance defaultAppearance;
	private PropertyChangeSupport changeSupport;
	private boolean formatSuspended;

	/**
	 * Creates the field for its dictionary and reads it.
	 * 
	 * @param formDoc
	 *            the document of the form
	 * @param parent
	 *            the parent field, or null for a top-level field
	 * @param fieldDict
	 *            the field dictionary, or null
	 * @param fontLoader
	 *            loads the fonts of the field, or null
	 * @param context
	 *            the document context
	 * @param objectNumber
	 *            object number of the field dictionary, 0 when it is not an indirect object
	 * @param generation
	 *            generation of the field dictionary
	 * @param fieldContext
	 *            the scripting context of the field, or null
	 * @throws PDFException
	 */
	protected FormField(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		this.document = formDoc;
		this.parentField = parent;
		this.fieldDictionary = fieldDict;
		this.fontLoader = fontLoader;
		this.context = context;
		this.objectNumber = objectNumber;
		this.generation = generation;
		this.fieldContext = fieldContext;
		if (formDoc != null) {
			this.form = formDoc.getAcroForm();
		}
		if (parent != null && !parent.kids.contains(this)) {
			parent.kids.add(this);
		}
		if (fieldDict != null) {
			PdfObject ff = getInherited("Ff"); //$NON-NLS-1$
			flags = ff != null ? ff.intValue() : 0;
			loadFromDictionary(parent, fieldDict);
		}
	}

	/**
	 * Reads the value entries of the field type from the field dictionary.
	 * 
	 * @param parent
	 *            the parent field, or null
	 * @param fieldDict
	 *            the field dictionary
	 * @throws PDFException
	 */
	protected abstract void loadFromDictionary(FormField parent, PdfDictionary fieldDict) throws PDFException;

	/**
	 * @return an entry of the field dictionary, taken from the nearest parent that has it when
	 *         the field has not (inheritable entries: FT, Ff, V, DV, DA, Q, Opt, MaxLen)
	 */
	protected PdfObject getInherited(String key) {
		for (FormField f = this; f != null; f = f.parentField) {
			PdfObject o = PdfValues.readEntry(f.fieldDictionary, key);
			if (o != null) {
				return o;
			}
		}
		return null;
	}

	/**
	 * Finds the widget of a field, or of one of its kids, whose dictionary is the given object.
	 * 
	 * @param field
	 *            the field
	 * @param objectNumber
	 *            object number of the widget dictionary
	 * @param generation
	 *            generation of the widget dictionary
	 * @return the widget, or null
	 * @throws PDFException
	 */
	public static Widget findWidget(FormField field, int objectNumber, int generation) throws PDFException {
		if (field == null) {
			return null;
		}
		for (int i = 0; i < field.widgets.size(); i++) {
			Widget w = (Widget) field.widgets.get(i);
			PdfDictionary d = w.getDictionary();
			PdfRef ref = d != null ? d.getRef() : null;
			if (ref != null && ref.getObjectNumber() == objectNumber && ref.getGeneration() == generation) {
				return w;
			}
		}
		for (int i = 0; i < field.kids.size(); i++) {
			Widget w = findWidget((FormField) field.kids.get(i), objectNumber, generation);
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/**
	 * @return the field dictionary
	 */
	public PdfDictionary getDictionary() {
		return fieldDictionary;
	}

	/**
	 * @return the document of the form
	 */
	public FormDocument getDocument() {
		return document != null ? document : new FormDocument(null, form);
	}

	/**
	 * @return the form the field belongs to, or null
	 */
	public AcroForm getAcroForm() {
		return form;
	}

	/**
	 * @return the document context, or null
	 */
	public DocumentContext getContext() {
		return context;
	}

	/**
	 * @return the loader of the field fonts, or null
	 */
	public FontLoader getFontLoader() {
		return fontLoader;
	}

	/**
	 * @return the scripting context of the field, or null
	 */
	public FieldContext getFieldContext() {
		return fieldContext;
	}

	/**
	 * @return object number of the field dictionary, 0 when it is not an indirect object
	 */
	public int getObjectNumber() {
		return objectNumber;
	}

	public int getGeneration() {
		return generation;
	}

	/**
	 * @return the parent field, or null for a top-level field
	 */
	public FormField getParentField() {
		return parentField;
	}

	/**
	 * @return the kids that are fields, never null
	 */
	public Vector getKids() {
		return kids;
	}

	/**
	 * @return the widgets of this field, never null
	 */
	public Vector getWidgets() {
		return widgets;
	}

	/**
	 * Adds a widget to this field.
	 */
	public void addWidget(Widget widget) {
		if (widget != null && !widgets.contains(widget)) {
			widgets.add(widget);
		}
	}

	/**
	 * Removes a widget from this field.
	 */
	public void removeWidget(Widget widget) {
		widgets.remove(widget);
	}

	/**
	 * @return the field type (FT entry, inherited): Btn, Tx, Ch or Sig; null when there is none
	 */
	public String getFieldType() {
		PdfObject ft = getInherited("FT"); //$NON-NLS-1$
		return ft != null ? ft.getStringValue() : null;
	}

	/**
	 * @return the field flags (Ff entry)
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * Sets the field flags and writes the Ff entry.
	 */
	public void setFlags(int flags) {
		this.flags = flags;
		if (fieldDictionary != null) {
			fieldDictionary.put("Ff", new PdfNumber(flags)); //$NON-NLS-1$
		}
	}

	/**
	 * Sets or clears one flag bit.
	 */
	protected void setFlag(int bit, boolean on) {
		setFlags(on ? (flags | bit) : (flags & ~bit));
	}

	public boolean isReadOnly() {
		return (flags & READ_ONLY_FLAG) != 0;
	}

	public void setReadOnly(boolean readOnly) {
		setFlag(READ_ONLY_FLAG, readOnly);
	}

	public boolean isRequired() {
		return (flags & REQUIRED_FLAG) != 0;
	}

	public void setRequired(boolean required) {
		setFlag(REQUIRED_FLAG, required);
	}

	/**
	 * Hides or shows every widget of the field.
	 */
	public void setHidden(boolean hidden) {
		for (int i = 0; i < widgets.size(); i++) {
			((Widget) widgets.get(i)).setHidden(hidden);
		}
	}

	/**
	 * @return the partial name of the field (T entry), or null
	 */
	public String getPartialName() {
		return getText("T"); //$NON-NLS-1$
	}

	/**
	 * @return the name used when the form data is exported (TM entry), or null
	 */
	public String getMappingName() {
		return getText("TM"); //$NON-NLS-1$
	}

	/**
	 * @return the fully qualified name: the partial names from the top-level field down, joined
	 *         with periods
	 */
	public String getFullFieldName() {
		String partial = getPartialName();
		String parentName = parentField != null ? parentField.getFullFieldName() : null;
		if (parentName == null || parentName.length() == 0) {
			return partial;
		}
		if (partial == null) {
			return parentName;
		}
		return parentName + "." + partial; //$NON-NLS-1$
	}

	/**
	 * Same as {@link #getFullFieldName()}.
	 */
	public String getName() {
		return getFullFieldName();
	}

	/**
	 * @return the name shown to the user (TU entry), or null
	 */
	public String getUserName() {
		return getText("TU"); //$NON-NLS-1$
	}

	/**
	 * Sets the name shown to the user (TU entry); null removes it.
	 */
	public void setUserName(String userName) {
		putText("TU", userName); //$NON-NLS-1$
	}

	/**
	 * @return the additional actions of the field (keystroke, format, validate, calculate), or
	 *         null
	 */
	public ActionMap getActions() {
		return actions;
	}

	public void setActions(ActionMap actions) {
		this.actions = actions;
	}

	/**
	 * @return the default appearance of the field text (DA entry, inherited, else the form's)
	 */
	public DefaultAppearance getDefaultAppearance() {
		if (defaultAppearance == null) {
			PdfObject da = getInherited("DA"); //$NON-NLS-1$
			String text = da != null ? da.getStringValue() : (form != null ? form.getDefaultAppearance() : null);
			defaultAppearance = new DefaultAppearance(text);
		}
		return defaultAppearance;
	}

	/**
	 * Same as {@link #getDefaultAppearance()}.
	 */
	public DefaultAppearance getAppearanceInfo() {
		return getDefaultAppearance();
	}

	/**
	 * Same as {@link #getDefaultAppearance()}.
	 */
	public DefaultAppearance getAppearance() {
		return getDefaultAppearance();
	}

	/**
	 * @return the label of option i of the Opt entry: the display text of a pair, else the text
	 *         itself; null when there is no such option
	 */
	public String getOptionLabel(int i) {
		PdfObject opt = getInherited("Opt"); //$NON-NLS-1$
		if (opt instanceof OperandArray && i >= 0 && i < ((OperandArray) opt).size()) {
			PdfObject o = ((OperandArray) opt).get(i);
			if (o instanceof OperandArray) {
				OperandArray pair = (OperandArray) o;
				return pair.size() > 1 ? pair.get(1).getStringValue() : pair.get(0).getStringValue();
			}
			return o != null ? o.getStringValue() : null;
		}
		return null;
	}

	/**
	 * @return the name of the node the value is written to in form data: "value"
	 */
	public String getValueNodeName() {
		return "value"; //$NON-NLS-1$
	}

	/**
	 * @return true if the form carries an XFA form beside the AcroForm
	 */
	public boolean hasXfa() {
		return form != null && form.isXfa();
	}

	/**
	 * Refuses to change the value when the document does not allow filling in form fields and
	 * was not opened with the owner password.
	 */
	protected void checkFillPermission() throws PDFPermissionException {
		PDFPermissions permission = getDocument().getSecurityHandler().getPermissions();
		if (permission != null && !permission.ownerPasswordEntered() && !permission.isFillFormFieldsAllowed()) {
			throw new PDFPermissionException(LocalizedStrings.getString("Nopermissiontofillformfields")); //$NON-NLS-1$
		}
	}

	/**
	 * @return the text of the V entry (inherited), or null
	 */
	protected String getValueString() {
		PdfObject v = getInherited("V"); //$NON-NLS-1$
		return v != null ? v.getStringValue() : null;
	}

	/**
	 * Clears the value of the field back to its default. The base class resets the kids.
	 */
	public void resetValue() throws PDFException {
		for (int i = 0; i < kids.size(); i++) {
			((FormField) kids.get(i)).resetValue();
		}
	}

	/**
	 * Sets the value entry of the field from the named attribute of a data node.
	 */
	protected void applyNamedValue(FieldNode value, FieldNode context, String attribute) throws PDFException {
		if (value != null && attribute != null && value.getAttribute(attribute) != null && fieldDictionary != null) {
			fieldDictionary.put("V", new PdfString(value.getAttribute(attribute))); //$NON-NLS-1$
		}
	}

	/**
	 * Appends the value of the field to form data being submitted, as name=value with both parts
	 * URL-encoded. Fields without a value append nothing.
	 */
	protected void appendSubmitValue(StringBuffer sb, boolean export) throws UnsupportedEncodingException {
		String v = getValueString();
		if (v != null && getFullFieldName() != null) {
			sb.append(URLEncoder.encode(getFullFieldName(), "UTF-8")).append('=').append(URLEncoder.encode(v, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Writes the names and flags of the field to its dictionary, before the document is saved.
	 */
	protected void updateDictionary(PdfDictionary destDoc) throws PDFException {
		if (fieldDictionary != null) {
			fieldDictionary.put("Ff", new PdfNumber(flags)); //$NON-NLS-1$
		}
	}

	/**
	 * Runs the keystroke script of the field on a value.
	 * 
	 * @return the event the script ran with, or null when the field has no keystroke script
	 */
	public ScriptField executeKeystrokeScript(String value) throws PDFException {
		return hasScript(ActionMap.KEYSTROKE) ? runScript(ActionMap.KEYSTROKE, value) : null;
	}

	/**
	 * Runs the validate script of the field on a value.
	 * 
	 * @return the event the script ran with, or null when the field has no validate script
	 */
	public ScriptField executeValidateScript(String value) throws PDFException {
		return hasScript(ActionMap.VALIDATE) ? runScript(ActionMap.VALIDATE, value) : null;
	}

	/**
	 * Runs the calculate scripts of the fields in the calculation order of the form. Nothing runs
	 * when the form has no calculation order.
	 */
	public void runCalculateScripts() throws PDFException {
		if (form == null) {
			return;
		}
		Vector order = form.getCalculationOrder();
		for (int i = 0; i < order.size(); i++) {
			FormField f = (FormField) order.get(i);
			if (f.hasScript(ActionMap.CALCULATE)) {
				f.runScript(ActionMap.CALCULATE, f.getValueString());
			}
		}
	}

	/**
	 * Runs the script of a trigger of this field with an event holding the given value.
	 * 
	 * @param trigger
	 *            the trigger, one of the ActionMap constants
	 * @param value
	 *            the value the event starts with
	 * @return the event, as the script left it
	 * @throws PDFException
	 *             if the script fails
	 */
	protected ScriptField runScript(String trigger, String value) throws PDFException {
		Vector list = actions != null ? actions.get(trigger) : null;
		if (list == null) {
			PdfObject aa = fieldDictionary != null ? fieldDictionary.get("AA") : null; //$NON-NLS-1$
			PdfObject a = aa instanceof PdfDictionary ? ((PdfDictionary) aa).get(trigger) : null;
			list = a instanceof PdfDictionary ? PdfAction.readAll((PdfDictionary) a, form != null ? form.getDocument() : null) : new Vector();
		}
		String name = ActionMap.CALCULATE.equals(trigger) ? "Calculate" : ActionMap.FORMAT.equals(trigger) ? "Format" //$NON-NLS-1$ //$NON-NLS-2$
				: ActionMap.KEYSTROKE.equals(trigger) ? "Keystroke" : "Validate"; //$NON-NLS-1$ //$NON-NLS-2$
		ScriptField event = FormScriptRunner.runFieldScripts(this, name, list, value);
		if (ActionMap.CALCULATE.equals(trigger) && event.jsGet_rc().booleanValue()) {
			String result = ValueConverter.toText(event.jsGet_value());
			if (result != null ? !result.equals(getValueString()) : getValueString() != null) {
				if (this instanceof TextFormField) {
					((TextFormField) this).applyValue(result, false, true);
				} else if (this instanceof ChoiceField) {
					((ChoiceField) this).setValue(result, false);
				} else if (this instanceof CheckBoxField) {
					((CheckBoxField) this).setValue(result, false);
				}
			}
		}
		return event;
	}

	/**
	 * Runs the format script of the field on a value.
	 * 
	 * @return the event the script ran with, or null when the field has no format script
	 */
	public ScriptField executeFormatScript(String value) throws PDFException {
		return !formatSuspended && hasScript(ActionMap.FORMAT) ? runScript(ActionMap.FORMAT, value) : null;
	}

	/**
	 * Suspends the format script while the value is edited, so the value is shown as typed.
	 */
	public void setFormatSuspended(boolean suspended) {
		this.formatSuspended = suspended;
	}

	private boolean hasScript(String trigger) throws PDFException {
		if (actions != null && actions.get(trigger) != null && actions.get(trigger).size() > 0) {
			return true;
		}
		PdfObject aa = fieldDictionary != null ? fieldDictionary.get("AA") : null; //$NON-NLS-1$
		return aa instanceof PdfDictionary && ((PdfDictionary) aa).get(trigger) != null;
	}

	/**
	 * Rebuilds the appearance of every widget from the current value.
	 */
	public void updateAppearanceState() throws PDFException {
		for (int i = 0; i < widgets.size(); i++) {
			Object w = widgets.get(i);
			if (w instanceof ChoiceWidgetAnnotation) {
				((ChoiceWidgetAnnotation) w).refreshAppearance();
			} else if (w instanceof TextFieldAnnotation) {
				((TextFieldAnnotation) w).updateAppearance();
			} else if (w instanceof FieldWidget) {
				((FieldWidget) w).buildAppearance();
			} else if (w instanceof ButtonWidget) {
				ButtonWidget b = (ButtonWidget) w;
				String v = getValueString();
				b.setState(v != null && v.equals(b.getExportValue()) ? v : "Off"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Tells the listeners that the value changed.
	 */
	public void notifyValueChanged(Vector oldValue, Vector newValue) {
		if (changeSupport != null) {
			changeSupport.firePropertyChange("value", oldValue, newValue); //$NON-NLS-1$
		}
	}

	/**
	 * Tells the listeners that a script rejected a value, so they show the stored value again.
	 */
	public void rejectValue(String value) {
		if (changeSupport != null) {
			changeSupport.firePropertyChange("rejectedValue", null, value); //$NON-NLS-1$
		}
	}

	/**
	 * Tells the listeners that the field changed in a way given by a code (1: the value was
	 * edited).
	 */
	public void notifyChanged(int changeType) {
		if (changeSupport != null) {
			changeSupport.firePropertyChange("changed", null, Integer.valueOf(changeType)); //$NON-NLS-1$
		}
	}

	/**
	 * Adds a listener told about "value", "rejectedValue" and "changed" events.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		if (changeSupport != null) {
			changeSupport.removePropertyChangeListener(listener);
		}
	}

	/**
	 * @return the text of a string or name entry of the field dictionary, or null
	 */
	protected String getText(String key) {
		return PdfValues.getText(fieldDictionary, key);
	}

	/**
	 * Writes a string entry of the field dictionary; null removes it.
	 */
	protected void putText(String key, String text) {
		PdfValues.putText(fieldDictionary, key, text);
	}

	/**
	 * The default appearance of a field (DA entry): the font resource name and size set by Tf and
	 * the text colour set by g, rg or k.
	 */
	public static class DefaultAppearance {
		private String fontName;
		private float fontSize;
		private float[] colorComponents = new float[] { 0 };
		private ColorSpace colorSpace;

		/**
		 * @param da
		 *            the DA string, e.g. "/Helv 12 Tf 0 g"; null gives Helv, auto size and black
		 */
		public DefaultAppearance(String da) {
			fontName = "Helv"; //$NON-NLS-1$
			if (da == null) {
				return;
			}
			Vector operands = new Vector();
			StringTokenizer tok = new StringTokenizer(da);
			while (tok.hasMoreTokens()) {
				String t = tok.nextToken();
				if ("Tf".equals(t) && operands.size() >= 2) { //$NON-NLS-1$
					String name = (String) operands.get(operands.size() - 2);
					fontName = name.startsWith("/") ? name.substring(1) : name; //$NON-NLS-1$
					fontSize = toFloat((String) operands.get(operands.size() - 1));
					operands.clear();
				} else if ("g".equals(t) && operands.size() >= 1) { //$NON-NLS-1$
					setComponents(operands, 1);
					colorSpace = DeviceGray.getInstance();
					operands.clear();
				} else if ("rg".equals(t) && operands.size() >= 3) { //$NON-NLS-1$
					setComponents(operands, 3);
					colorSpace = DeviceRGB.getInstance();
					operands.clear();
				} else if ("k".equals(t) && operands.size() >= 4) { //$NON-NLS-1$
					setComponents(operands, 4);
					colorSpace = DeviceCMYK.getInstance();
					operands.clear();
				} else if (Character.isLetter(t.charAt(0))) {
					operands.clear();
				} else {
					operands.add(t);
				}
			}
		}

		private void setComponents(Vector operands, int n) {
			colorComponents = new float[n];
			for (int i = 0; i < n; i++) {
				colorComponents[i] = toFloat((String) operands.get(operands.size() - n + i));
			}
		}

		private static float toFloat(String s) {
			try {
				return Float.parseFloat(s);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * @return the font resource name, without the slash
		 */
		public String getFontName() {
			return fontName;
		}

		/**
		 * @return the font size, 0 for auto size
		 */
		public float getFontSize() {
			return fontSize;
		}

		/**
		 * @return the colour components of the text
		 */
		public float[] getColorComponents() {
			return colorComponents;
		}

		/**
		 * Same as {@link #getColorComponents()}.
		 */
		public float[] getColor() {
			return getColorComponents();
		}

		/**
		 * @return the colour space of the text, or null when the DA sets no colour
		 */
		public ColorSpace getColorSpace() {
			return colorSpace;
		}

		public void setColorComponents(float[] components) {
			if (components != null) {
				this.colorComponents = components;
			}
		}

		/**
		 * Sets the text colour: a ColorSpace sets the colour space, a float array the components,
		 * a Color its RGB components, a colour space name (DeviceGray, DeviceRGB, DeviceCMYK) its
		 * colour space.
		 */
		public void setColor(Object color) {
			if (color instanceof ColorSpace) {
				colorSpace = (ColorSpace) color;
			} else if (color instanceof float[]) {
				setColorComponents((float[]) color);
			} else if (color instanceof Color) {
				colorComponents = ((Color) color).getRGBColorComponents(null);
				colorSpace = DeviceRGB.getInstance();
			} else if ("DeviceGray".equals(color)) { //$NON-NLS-1$
				colorSpace = DeviceGray.getInstance();
			} else if ("DeviceRGB".equals(color)) { //$NON-NLS-1$
				colorSpace = DeviceRGB.getInstance();
			} else if ("DeviceCMYK".equals(color)) { //$NON-NLS-1$
				colorSpace = DeviceCMYK.getInstance();
			}
		}

		/**
		 * @return the DA string: "/font size Tf" followed by the colour operator
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append('/').append(fontName).append(' ').append(fontSize).append(" Tf"); //$NON-NLS-1$
			for (int i = 0; i < colorComponents.length; i++) {
				sb.append(' ').append(colorComponents[i]);
			}
			if (colorComponents.length == 1) {
				sb.append(" g"); //$NON-NLS-1$
			} else if (colorComponents.length == 3) {
				sb.append(" rg"); //$NON-NLS-1$
			} else if (colorComponents.length == 4) {
				sb.append(" k"); //$NON-NLS-1$
			}
			return sb.toString();
		}
	}
}
