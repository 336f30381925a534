package com.solvalio.pdf.form.choice;

import com.solvalio.core.document.FormsHandler;
import com.solvalio.page.PdfDocument;
import com.solvalio.license.LicenseValidator;
import com.solvalio.page.store.ProcessStore;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.InteractiveForm;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.viewer.page.AnnotationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The interactive form of a document (AcroForm dictionary): its fields, its default appearance
 * and resources, its signature flags and its calculation order.
 */
public class AcroForm implements InteractiveForm {
	/**
	 * The document the form belongs to.
	 */
	protected PdfDocument document;

	/**
	 * The AcroForm dictionary.
	 */
	protected PdfDictionary dictionary;

	private final Vector fields = new Vector();
	private FormDocument formDocument;

	/**
	 * Creates an empty form for the document: an AcroForm dictionary with an empty Fields array.
	 * 
	 * @param document
	 *            the document
	 */
	public AcroForm(PdfDocument document) {
		this.document = document;
		this.dictionary = new PdfDictionary();
		dictionary.put("Fields", new OperandArray()); //$NON-NLS-1$
	}

	/**
	 * Creates the form of a document read from its AcroForm dictionary; the fields are added by
	 * {@link #addFieldTree(Object, DocumentContext, FormsHandler)}.
	 */
	public AcroForm(PdfDocument document, PdfDictionary dictionary) {
		this.document = document;
		this.dictionary = dictionary;
	}

	/**
	 * @return the AcroForm dictionary
	 */
	public PdfDictionary getDictionary() {
		return dictionary;
	}

	/**
	 * @return the document the form belongs to
	 */
	public PdfDocument getDocument() {
		return document;
	}

	/**
	 * @return the document as the fields of this form see it
	 */
	public FormDocument getFormDocument() {
		if (formDocument == null) {
			formDocument = new FormDocument(document, this);
		}
		return formDocument;
	}

	/**
	 * @return the document context of the document, or null
	 */
	public DocumentContext getDocumentContext() {
		return document != null ? (DocumentContext) document.getContext() : null;
	}

	/**
	 * @return the root of the field tree, under which top-level fields are created: the AcroForm
	 *         dictionary
	 */
	public Object getFieldRoot() {
		return dictionary;
	}

	/**
	 * @return the Fields array of the form dictionary, created when missing
	 */
	protected PdfArray getFieldsArray() throws PDFException {
		PdfObject f = dictionary.get("Fields"); //$NON-NLS-1$
		if (!(f instanceof PdfArray)) {
			f = new OperandArray();
			dictionary.put("Fields", f); //$NON-NLS-1$
		}
		return (PdfArray) f;
	}

	/**
	 * Registers a field with the form.
	 */
	public void registerField(FormField field) {
		if (field != null && !fields.contains(field)) {
			fields.add(field);
		}
	}

	/**
	 * @return the fields of the form; the list itself
	 */
	public Vector getFields() {
		return fields;
	}

	/**
	 * @return the field with the given fully qualified name, or null
	 */
	public FormField getField(String name) {
		if (name == null) {
			return null;
		}
		for (int i = 0; i < fields.size(); i++) {
			FormField f = find((FormField) fields.get(i), name);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static FormField find(FormField field, String name) {
		if (name.equals(field.getFullFieldName())) {
			return field;
		}
		Vector kids = field.getKids();
		for (int i = 0; i < kids.size(); i++) {
			FormField f = find((FormField) kids.get(i), name);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Removes a field, given as the field or its name, from the form and from the Fields array.
	 */
	public void removeField(Object field) throws PDFException {
		FormField f = field instanceof FormField ? (FormField) field : getField(field != null ? field.toString() : null);
		if (f == null) {
			return;
		}
		fields.remove(f);
		PdfArray arr = getFieldsArray();
		for (int i = arr.size() - 1; i >= 0; i--) {
			if (arr.get(i) == f.getDictionary()) {
				arr.remove(i);
			}
		}
	}

	/**
	 * Removes a widget from its field; a field left without widgets and kids leaves the form.
	 */
	public void removeWidget(WidgetAnnotation widget) throws PDFException {
		FormField f = widget.getField();
		if (f == null) {
			return;
		}
		f.removeWidget(widget);
		if (f.getWidgets().size() == 0 && f.getKids().size() == 0) {
			removeField(f);
		}
	}

	/**
	 * @return the widgets of all fields of the form
	 */
	public Vector getWidgets() {
		Vector v = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			collectWidgets((FormField) fields.get(i), v);
		}
		return v;
	}

	private static void collectWidgets(FormField field, Vector v) {
		Vector w = field.getWidgets();
		for (int i = 0; i < w.size(); i++) {
			if (!v.contains(w.get(i))) {
				v.add(w.get(i));
			}
		}
		Vector kids = field.getKids();
		for (int i = 0; i < kids.size(); i++) {
			collectWidgets((FormField) kids.get(i), v);
		}
	}

	/**
	 * @return the signature fields of the form
	 */
	public Vector getSignatureFields() {
		Vector v = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i) instanceof SignatureField) {
				v.add(fields.get(i));
			}
		}
		return v;
	}

	/**
	 * Same as {@link #getSignatureFields()}.
	 */
	public Vector getSignatures() {
		return getSignatureFields();
	}

	/**
	 * @return one node per top-level field, carrying its partial name ("name") and mapping name
	 *         ("mapName")
	 */
	public Vector getFieldNodes() {
		Vector v = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			FormField f = (FormField) fields.get(i);
			if (f.getParentField() == null) {
				FieldNode node = new FieldNode("field"); //$NON-NLS-1$
				node.setAttribute("name", f.getPartialName()); //$NON-NLS-1$
				node.setAttribute("mapName", f.getMappingName()); //$NON-NLS-1$
				v.add(node);
			}
		}
		return v;
	}

	/**
	 * @return a partial name for a new top-level field: the given name when no top-level field
	 *         uses it, else the name followed by the first number that makes it unused
	 */
	public String getUniqueFieldName(String base) throws PDFException {
		Vector used = new Vector();
		Vector nodes = getFieldNodes();
		for (int i = 0; i < nodes.size(); i++) {
			used.add(((FieldNode) nodes.get(i)).getPartialName());
		}
		PdfArray arr = getFieldsArray();
		for (int i = 0; i < arr.size(); i++) {
			if (arr.get(i) instanceof PdfDictionary && ((PdfDictionary) arr.get(i)).get("T") != null) { //$NON-NLS-1$
				used.add(((PdfDictionary) arr.get(i)).get("T").getStringValue()); //$NON-NLS-1$
			}
		}
		if (!used.contains(base)) {
			return base;
		}
		int n = 1;
		while (used.contains(base + n)) {
			n++;
		}
		return base + n;
	}

	/**
	 * @return the fields in the order their values are calculated (CO entry); empty when there is
	 *         none
	 */
	public Vector getCalculationOrder() {
		Vector v = new Vector();
		PdfObject co = readEntry("CO"); //$NON-NLS-1$
		if (co instanceof PdfArray) {
			PdfArray arr = (PdfArray) co;
			for (int i = 0; i < arr.size(); i++) {
				FormField f = findByDictionary(arr.get(i));
				if (f != null) {
					v.add(f);
				}
			}
		}
		return v;
	}

	private FormField findByDictionary(PdfObject dict) {
		Vector all = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			collectFields((FormField) fields.get(i), all);
		}
		for (int i = 0; i < all.size(); i++) {
			if (((FormField) all.get(i)).getDictionary() == dict) {
				return (FormField) all.get(i);
			}
		}
		return null;
	}

	private static void collectFields(FormField field, Vector v) {
		if (!v.contains(field)) {
			v.add(field);
		}
		Vector kids = field.getKids();
		for (int i = 0; i < kids.size(); i++) {
			collectFields((FormField) kids.get(i), v);
		}
	}

	/**
	 * @return the default appearance of the form (DA entry), or null
	 */
	public String getDefaultAppearance() {
		PdfObject da = readEntry("DA"); //$NON-NLS-1$
		return da != null ? da.getStringValue() : null;
	}

	/**
	 * @return the default resources of the form (DR entry), or null
	 */
	public PdfDictionary getDefaultResources() throws PDFException {
		PdfObject dr = dictionary.get("DR"); //$NON-NLS-1$
		return dr instanceof PdfDictionary ? (PdfDictionary) dr : null;
	}

	/**
	 * @return the signature flags (SigFlags entry)
	 */
	public int getFlags() throws PDFException {
		PdfObject f = dictionary.get("SigFlags"); //$NON-NLS-1$
		return f != null ? f.intValue() : 0;
	}

	/**
	 * Sets the signature flags (SigFlags entry).
	 */
	public void setFlags(int flags) {
		dictionary.put("SigFlags", new PdfNumber(flags)); //$NON-NLS-1$
	}

	/**
	 * @return true if viewers should build the field appearances (NeedAppearances entry)
	 */
	public boolean needsAppearances() {
		PdfObject na = readEntry("NeedAppearances"); //$NON-NLS-1$
		return na instanceof PdfBoolean && ((PdfBoolean) na).booleanValue();
	}

	/**
	 * @return the entry of the form dictionary with references followed, or null when it is
	 *         absent or cannot be read
	 */
	private PdfObject readEntry(String key) {
		try {
			return dictionary.get(key);
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
			return null;
		}
	}

	/**
	 * Same as {@link #needsAppearances()}.
	 */
	public boolean needAppearances() {
		return needsAppearances();
	}

	/**
	 * Same as {@link #needsAppearances()}.
	 */
	public boolean isNeedAppearances() {
		return needsAppearances();
	}

	/**
	 * @return true if the form carries an XFA form (XFA entry)
	 */
	public boolean isXfa() {
		return dictionary.getRaw("XFA") != null; //$NON-NLS-1$
	}

	/**
	 * Removes the XFA form, so the AcroForm fields alone hold the data.
	 */
	public void purgeXfa() {
		dictionary.remove("XFA"); //$NON-NLS-1$
	}

	/**
	 * Writes the values of all fields to their dictionaries.
	 */
	public void updateFields() throws PDFException {
		Vector all = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			collectFields((FormField) fields.get(i), all);
		}
		for (int i = 0; i < all.size(); i++) {
			FormField f = (FormField) all.get(i);
			f.updateDictionary(f.getDictionary());
		}
	}

	/**
	 * Resets the field with the given name to its default value; unknown names are ignored.
	 */
	public void resetField(String name) throws PDFException {
		FormField f = getField(name);
		if (f != null) {
			f.resetValue();
		}
	}

	/**
	 * Resets every field of the form to its default value.
	 */
	public void resetFields() throws PDFException {
		for (int i = 0; i < fields.size(); i++) {
			((FormField) fields.get(i)).resetValue();
		}
	}

	/**
	 * Creates the field of a widget annotation that no field of the form owns yet, with its
	 * widget.
	 * 
	 * @param parent
	 *            the root of the field tree or the parent field
	 * @param widgetRef
	 *            reference of the widget annotation dictionary
	 * @param context
	 *            the document context
	 * @param factory
	 *            the annotation factory of the page
	 * @return the field, or null
	 * @throws PDFException
	 */
	public FormField createField(Object parent, PdfReference widgetRef, DocumentContext context, AnnotationFactory factory) throws PDFException {
		PdfObject w = widgetRef != null ? widgetRef.getObject() : null;
		if (!(w instanceof PdfDictionary)) {
			return null;
		}
		PdfDictionary top = (PdfDictionary) w;
		for (int depth = 0; depth < 64 && top.get("Parent") instanceof PdfDictionary; depth++) { //$NON-NLS-1$
			top = (PdfDictionary) top.get("Parent"); //$NON-NLS-1$
		}
		FormField parentField = parent instanceof FormField ? (FormField) parent : null;
		FormField built = FieldBuilder.build(this, parentField, top, context);
		if (parentField == null) {
			registerField(built);
			getFieldsArray().add(top.getRef() != null ? (PdfObject) top.getRef() : top);
		}
		Widget widget = FormField.findWidget(built, widgetRef.getObjectNumber(), widgetRef.getGeneration());
		return widget != null ? widget.getField() : built;
	}

	/**
	 * Loads the field tree under the given field dictionary and adds it to the form.
	 * 
	 * @param fieldRef
	 *            reference of the top field dictionary
	 * @param context
	 *            the document context
	 * @param formsHandler
	 *            the handler of the document forms
	 * @throws PDFException
	 */
	public void addFieldTree(Object fieldRef, DocumentContext context, FormsHandler formsHandler) throws PDFException {
		Object f = fieldRef instanceof PdfReference ? ((PdfReference) fieldRef).getObject() : fieldRef;
		if (!(f instanceof PdfDictionary) || findByDictionary((PdfDictionary) f) != null) {
			return;
		}
		registerField(FieldBuilder.build(this, null, (PdfDictionary) f, context));
	}

	/**
	 * Merges the fields of another form into this one.
	 * 
	 * @param source
	 *            the other form
	 * @param store
	 *            the object store of this document
	 * @param context
	 *            the document context
	 * @param formsHandler
	 *            the handler of the document forms
	 * @param copiedObjects
	 *            references of copied objects by the references of the originals
	 * @throws PDFException
	 */
	public void merge(AcroForm source, ProcessStore store, DocumentContext context, FormsHandler formsHandler, Hashtable copiedObjects) throws PDFException {
		PdfDictionary mine = getDictionary();
		PdfDictionary theirs = source.getDictionary();
		PdfObject fields = mine.get("Fields"); //$NON-NLS-1$
		if (!(fields instanceof PdfArray)) {
			fields = new OperandArray();
			mine.put("Fields", fields); //$NON-NLS-1$
		}
		PdfObject sourceFields = theirs.get("Fields"); //$NON-NLS-1$
		for (int i = 0; sourceFields instanceof PdfArray && i < ((PdfArray) sourceFields).size(); i++) {
			PdfObject raw = ((PdfArray) sourceFields).getRaw(i);
			PdfObject field = ((PdfArray) sourceFields).get(i);
			if (!(field instanceof PdfDictionary)) {
				continue;
			}
			Object copied = copiedObjects.get(raw);
			((PdfArray) fields).add(copied instanceof PdfObject ? (PdfObject) copied : store.copyObject(raw, field, copiedObjects));
		}
		PdfObject dr = theirs.get("DR"); //$NON-NLS-1$
		if (dr instanceof PdfDictionary) {
			PdfObject myDr = mine.get("DR"); //$NON-NLS-1$
			if (myDr instanceof PdfDictionary) {
				((PdfDictionary) myDr).merge((PdfDictionary) dr, copiedObjects);
			} else {
				PdfDictionary copy = (PdfDictionary) dr.copy();
				copy.remapReferences(copiedObjects);
				mine.put("DR", copy); //$NON-NLS-1$
			}
		}
		if (mine.get("DA") == null && theirs.get("DA") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			mine.put("DA", theirs.get("DA").copy()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Draws the widgets of all fields into the page contents and removes the form.
	 */
	public void flatten() throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Writes the field values as delimited text, one field a line or all on one line.
	 */
	public void exportFieldData2(OutputStream os, String delimiter, boolean oneLine) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Writes the field values as delimited text to a file.
	 */
	public void exportFieldData2(String fileName, boolean oneLine) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Writes the field values (FDF) to a file.
	 */
	public void exportFieldData(String fileName, boolean exportAllFields) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Writes the field values as delimited text to a stream.
	 */
	public void exportFieldData(OutputStream os, String delimiter, boolean exportAllFields) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Writes the field values (XFDF) to a file.
	 */
	public void exportFieldData(String fileName) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Exports the field values through the given stream.
	 */
	public void exportFieldData(InputStream is) throws PDFException, IOException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Reads delimited field values given through the stream and sets the fields.
	 */
	public void importFieldData(OutputStream os, String delimiter, boolean stopOnInvalidField) throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Reads delimited field values from a text file and sets the fields.
	 */
	public void importFieldData(String fileName, boolean stopOnInvalidField) throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Reads field values (FDF) from a stream and sets the fields.
	 */
	public void importFieldData(InputStream is) throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Reads field values (FDF or XFDF) from a file and sets the fields.
	 */
	public void importFieldData(String fileName) throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}

	/**
	 * Reads field values (XFDF) from a stream and sets the fields.
	 */
	public void importFieldData2(InputStream is) throws PDFException {
		throw new UnsupportedOperationException("PENDING Annotations, form fields, actions and JavaScript");
	}
}
