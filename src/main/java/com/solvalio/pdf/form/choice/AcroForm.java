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

import com.solvalio.page.PageForms;
import com.solvalio.page.Xml;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.form.fields.TextFormField;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.store.FdfStore;
import com.solvalio.pdf.util.PdfOutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
		return document != null ? document.getContext() : null;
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
	 * Removes a field, given as the field or its name, from the form and from the Fields array, or
	 * from its parent's kids when it has a parent.
	 */
	public void removeField(Object field) throws PDFException {
		FormField f = field instanceof FormField ? (FormField) field : getField(field != null ? field.toString() : null);
		if (f == null) {
			return;
		}
		fields.remove(f);
		FormField parent = f.getParentField();
		PdfObject arr = parent == null ? getFieldsArray() : parent.getDictionary().get("Kids"); //$NON-NLS-1$
		if (parent != null) {
			parent.getKids().remove(f);
		}
		for (int i = arr instanceof PdfArray ? ((PdfArray) arr).size() - 1 : -1; i >= 0; i--) {
			if (((PdfArray) arr).get(i) == f.getDictionary()) {
				((PdfArray) arr).remove(i);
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
			getFieldsArray().addReference(top);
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
	 * Draws the widgets of all fields into the page contents and removes the fields from the
	 * form.
	 */
	public void flatten() throws PDFException {
		for (int i = 0; document != null && i < document.getPageCount(); i++) {
			PageForms.flattenWidgets(document.getPage(i));
		}
		fields.clear();
		dictionary.put("Fields", new OperandArray()); //$NON-NLS-1$
		dictionary.remove("NeedAppearances"); //$NON-NLS-1$
		dictionary.remove("CO"); //$NON-NLS-1$
		purgeXfa();
	}

	/**
	 * Writes the field values as delimited text: with oneLine, a line of the field names and a
	 * line of the values, else one line "name delimiter value" per field.
	 */
	public void exportFieldData2(OutputStream os, String delimiter, boolean oneLine) throws PDFException, IOException {
		Vector names = new Vector();
		Vector values = new Vector();
		collectValues(names, values, true);
		writeDelimited(os, delimiter, names, values, oneLine);
	}

	/**
	 * Writes the field values as tab-delimited text to a file.
	 */
	public void exportFieldData2(String fileName, boolean oneLine) throws PDFException, IOException {
		OutputStream os = new FileOutputStream(fileName);
		try {
			exportFieldData2(os, "\t", oneLine); //$NON-NLS-1$
		} finally {
			os.close();
		}
	}

	/**
	 * Writes the field values (FDF) to a file.
	 * 
	 * @param exportAllFields
	 *            true to write the fields without a value too
	 */
	public void exportFieldData(String fileName, boolean exportAllFields) throws PDFException, IOException {
		FdfStore fdf = new FdfStore();
		OperandArray list = new OperandArray();
		for (int i = 0; i < fields.size(); i++) {
			PdfDictionary d = toFdf((FormField) fields.get(i), exportAllFields);
			if (d != null) {
				list.add(d);
			}
		}
		PdfDictionary body = new PdfDictionary();
		body.put("Fields", list); //$NON-NLS-1$
		String path = document != null && document.getInputSource() != null ? document.getInputSource().getPath() : null;
		if (path != null) {
			body.put("F", new PdfString(path)); //$NON-NLS-1$
		}
		PdfDictionary root = new PdfDictionary();
		root.put("FDF", body); //$NON-NLS-1$
		fdf.getTrailer().put("Root", fdf.addObject(root)); //$NON-NLS-1$
		OutputStream os = new FileOutputStream(fileName);
		try {
			PdfOutputStream out = new PdfOutputStream(os);
			fdf.write(out);
			out.flush();
		} finally {
			os.close();
		}
	}

	private PdfDictionary toFdf(FormField f, boolean all) {
		if ((f.getFlags() & NO_EXPORT) != 0 || f.getPartialName() == null) {
			return null;
		}
		PdfDictionary d = new PdfDictionary();
		d.put("T", new PdfString(f.getPartialName())); //$NON-NLS-1$
		if (f.getKids().size() > 0) {
			OperandArray kids = new OperandArray();
			for (int i = 0; i < f.getKids().size(); i++) {
				PdfDictionary k = toFdf((FormField) f.getKids().get(i), all);
				if (k != null) {
					kids.add(k);
				}
			}
			if (kids.size() == 0) {
				return null;
			}
			d.put("Kids", kids); //$NON-NLS-1$
			return d;
		}
		Vector values = valuesOf(f);
		if (values == null) {
			return null;
		}
		if (f instanceof CheckBoxField) {
			d.put("V", new PdfName(values.size() > 0 ? (String) values.get(0) : "Off")); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (values.size() == 1) {
			d.put("V", new PdfString((String) values.get(0))); //$NON-NLS-1$
		} else if (values.size() > 1) {
			OperandArray a = new OperandArray();
			for (int i = 0; i < values.size(); i++) {
				a.add(new PdfString((String) values.get(i)));
			}
			d.put("V", a); //$NON-NLS-1$
		} else if (!all) {
			return null;
		}
		return d;
	}

	/**
	 * Writes the field values as delimited text ("name delimiter value" lines) to a stream.
	 * 
	 * @param exportAllFields
	 *            true to write the fields without a value too
	 */
	public void exportFieldData(OutputStream os, String delimiter, boolean exportAllFields) throws PDFException, IOException {
		Vector names = new Vector();
		Vector values = new Vector();
		collectValues(names, values, exportAllFields);
		writeDelimited(os, delimiter, names, values, false);
	}

	/**
	 * Writes the field values (XFDF) to a file.
	 */
	public void exportFieldData(String fileName) throws PDFException, IOException {
		OutputStream os = new FileOutputStream(fileName);
		try {
			exportFieldData(os);
		} finally {
			os.close();
		}
	}

	/**
	 * Writes the field values (XFDF) to a stream.
	 */
	public void exportFieldData(OutputStream os) throws PDFException, IOException {
		Xml.Element root = new Xml.Element("xfdf"); //$NON-NLS-1$
		root.setAttribute("xmlns", "http://ns.adobe.com/xfdf/"); //$NON-NLS-1$ //$NON-NLS-2$
		root.setAttribute("xml:space", "preserve"); //$NON-NLS-1$ //$NON-NLS-2$
		Xml.Element list = new Xml.Element("fields"); //$NON-NLS-1$
		root.addChild(list);
		for (int i = 0; i < fields.size(); i++) {
			Xml.Element e = toXfdf((FormField) fields.get(i));
			if (e != null) {
				list.addChild(e);
			}
		}
		String path = document != null && document.getInputSource() != null ? document.getInputSource().getPath() : null;
		if (path != null) {
			Xml.Element f = new Xml.Element("f"); //$NON-NLS-1$
			f.setAttribute("href", path); //$NON-NLS-1$
			root.addChild(f);
		}
		root.write(os);
	}

	private Xml.Element toXfdf(FormField f) {
		if ((f.getFlags() & NO_EXPORT) != 0 || f.getPartialName() == null) {
			return null;
		}
		Xml.Element e = new Xml.Element("field"); //$NON-NLS-1$
		e.setAttribute("name", f.getPartialName()); //$NON-NLS-1$
		for (int i = 0; i < f.getKids().size(); i++) {
			Xml.Element k = toXfdf((FormField) f.getKids().get(i));
			if (k != null) {
				e.addChild(k);
			}
		}
		Vector values = f.getKids().size() == 0 ? valuesOf(f) : null;
		for (int i = 0; values != null && i < values.size(); i++) {
			Xml.Element v = new Xml.Element("value"); //$NON-NLS-1$
			v.setText((String) values.get(i));
			e.addChild(v);
		}
		return e.getChildren().size() > 0 ? e : null;
	}

	/**
	 * Reads delimited field values from a stream and sets the fields.
	 * 
	 * @param stopOnInvalidField
	 *            true to stop with an exception at a name that is no field, false to skip it
	 */
	public void importFieldData(InputStream is, String delimiter, boolean stopOnInvalidField) throws PDFException {
		try {
			readDelimited(new String(is.readAllBytes(), StandardCharsets.UTF_8), delimiter, stopOnInvalidField);
		} catch (IOException e) {
			throw new PDFException("Error reading field data: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Reads tab-delimited field values from a text file and sets the fields.
	 */
	public void importFieldData(String fileName, boolean stopOnInvalidField) throws PDFException {
		readDelimited(new String(readFile(fileName), StandardCharsets.UTF_8), "\t", stopOnInvalidField); //$NON-NLS-1$
	}

	/**
	 * Reads field values (FDF) from a stream and sets the fields.
	 */
	public void importFieldData(InputStream is) throws PDFException {
		PdfDictionary trailer;
		try {
			trailer = new FdfStore(is).getTrailer();
		} catch (IOException e) {
			throw new PDFException("Error reading FDF data: " + e.getMessage(), e); //$NON-NLS-1$
		}
		PdfObject root = trailer.get("Root"); //$NON-NLS-1$
		PdfObject body = root instanceof PdfDictionary ? ((PdfDictionary) root).get("FDF") : null; //$NON-NLS-1$
		if (!(body instanceof PdfDictionary)) {
			throw new PDFException("Invalid FDF file"); //$NON-NLS-1$
		}
		PdfObject list = ((PdfDictionary) body).get("Fields"); //$NON-NLS-1$
		for (int i = 0; list instanceof PdfArray && i < ((PdfArray) list).size(); i++) {
			if (((PdfArray) list).get(i) instanceof PdfDictionary) {
				importFdf((PdfDictionary) ((PdfArray) list).get(i), null);
			}
		}
		recalculate();
	}

	private void importFdf(PdfDictionary d, String parentName) throws PDFException {
		PdfObject t = d.get("T"); //$NON-NLS-1$
		String name = t == null ? parentName : parentName == null ? text(t) : parentName + "." + text(t); //$NON-NLS-1$
		PdfObject v = d.get("V"); //$NON-NLS-1$
		if (v != null && name != null) {
			Vector values = new Vector();
			if (v instanceof PdfArray) {
				for (int i = 0; i < ((PdfArray) v).size(); i++) {
					values.add(text(((PdfArray) v).get(i)));
				}
			} else {
				values.add(text(v));
			}
			FormField f = getField(name);
			if (f != null) {
				setValues(f, values);
			}
		}
		PdfObject kids = d.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids instanceof PdfArray && i < ((PdfArray) kids).size(); i++) {
			if (((PdfArray) kids).get(i) instanceof PdfDictionary) {
				importFdf((PdfDictionary) ((PdfArray) kids).get(i), name);
			}
		}
	}

	/**
	 * Reads field values (FDF or XFDF, told by their first bytes) from a file and sets the fields.
	 */
	public void importFieldData(String fileName) throws PDFException {
		byte[] data = readFile(fileName);
		String head = new String(data, 0, Math.min(data.length, 64), StandardCharsets.ISO_8859_1).trim();
		if (head.startsWith("<")) { //$NON-NLS-1$
			importFieldData2(new ByteArrayInputStream(data));
		} else {
			importFieldData(new ByteArrayInputStream(data));
		}
	}

	/**
	 * Reads field values (XFDF) from a stream and sets the fields.
	 */
	public void importFieldData2(InputStream is) throws PDFException {
		Xml.Element root = new Xml.Element();
		try {
			root.read(is);
		} catch (Xml.XmlException e) {
			throw new PDFException("Invalid XFDF data: " + e.getMessage(), e); //$NON-NLS-1$
		} catch (IOException e) {
			throw new PDFException("Error reading XFDF data: " + e.getMessage(), e); //$NON-NLS-1$
		}
		Xml.Element list = root.getChild("fields"); //$NON-NLS-1$
		for (int i = 0; list != null && i < list.getChildren().size(); i++) {
			importXfdf((Xml.Element) list.getChildren().get(i), null);
		}
		recalculate();
	}

	private void importXfdf(Xml.Element e, String parentName) throws PDFException {
		if (!"field".equals(e.getName())) { //$NON-NLS-1$
			return;
		}
		String name = parentName == null ? e.getAttribute("name") : parentName + "." + e.getAttribute("name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Vector values = new Vector();
		for (int i = 0; i < e.getChildren().size(); i++) {
			Xml.Element c = (Xml.Element) e.getChildren().get(i);
			if ("value".equals(c.getName())) { //$NON-NLS-1$
				values.add(c.getText() != null ? c.getText() : ""); //$NON-NLS-1$
			} else {
				importXfdf(c, name);
			}
		}
		FormField f = values.size() > 0 ? getField(name) : null;
		if (f != null) {
			setValues(f, values);
		}
	}

	/**
	 * Sets the value of a field without running the calculations.
	 * 
	 * @return false when the field holds no value of its own
	 */
	private static boolean setValues(FormField f, Vector values) throws PDFException {
		String first = values.size() > 0 ? (String) values.get(0) : null;
		if (f instanceof TextFormField) {
			((TextFormField) f).applyValue(first, false, true);
		} else if (f instanceof CheckBoxField) {
			((CheckBoxField) f).setValue(first, false);
		} else if (f instanceof ChoiceField) {
			if (values.size() > 1) {
				((ChoiceField) f).applySelectedValues(values, false);
			} else {
				((ChoiceField) f).setValue(first != null && first.length() > 0 ? first : null, false);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * @return the values of a field that holds one: text, the state that is on or "Off", the
	 *         selected options; null for push buttons, signatures and groups
	 */
	private static Vector valuesOf(FormField f) {
		Vector v = new Vector();
		if (f instanceof TextFormField) {
			if (((TextFormField) f).getValue() != null) {
				v.add(((TextFormField) f).getValue());
			}
		} else if (f instanceof CheckBoxField) {
			v.add(((CheckBoxField) f).getValue() != null ? ((CheckBoxField) f).getValue() : "Off"); //$NON-NLS-1$
		} else if (f instanceof ChoiceField) {
			if (((ChoiceField) f).getSelectedValues() != null) {
				v.addAll(((ChoiceField) f).getSelectedValues());
			}
		} else {
			return null;
		}
		return v;
	}

	private static final int NO_EXPORT = FormField.NO_EXPORT_FLAG;

	/**
	 * Collects the full names and values of the fields that hold a value, depth first.
	 */
	private void collectValues(Vector names, Vector values, boolean all) {
		Vector allFields = new Vector();
		for (int i = 0; i < fields.size(); i++) {
			collectFields((FormField) fields.get(i), allFields);
		}
		for (int i = 0; i < allFields.size(); i++) {
			FormField f = (FormField) allFields.get(i);
			Vector v = f.getKids().size() == 0 && (f.getFlags() & NO_EXPORT) == 0 ? valuesOf(f) : null;
			if (v != null && f.getFullFieldName() != null && (all || v.size() > 0)) {
				names.add(f.getFullFieldName());
				StringBuffer sb = new StringBuffer();
				for (int j = 0; j < v.size(); j++) {
					sb.append(j > 0 ? "," : "").append(v.get(j)); //$NON-NLS-1$ //$NON-NLS-2$
				}
				values.add(sb.toString());
			}
		}
	}

	private static void writeDelimited(OutputStream os, String delimiter, Vector names, Vector values, boolean oneLine) throws IOException {
		String d = delimiter != null && delimiter.length() > 0 ? delimiter : "\t"; //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		if (oneLine) {
			for (int i = 0; i < names.size(); i++) {
				sb.append(i > 0 ? d : "").append(quote((String) names.get(i), d)); //$NON-NLS-1$
			}
			sb.append('\n');
			for (int i = 0; i < values.size(); i++) {
				sb.append(i > 0 ? d : "").append(quote((String) values.get(i), d)); //$NON-NLS-1$
			}
			sb.append('\n');
		} else {
			for (int i = 0; i < names.size(); i++) {
				sb.append(quote((String) names.get(i), d)).append(d).append(quote((String) values.get(i), d)).append('\n');
			}
		}
		os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		os.flush();
	}

	/**
	 * Quotes a value that holds the delimiter, a quote or a line end, doubling its quotes.
	 */
	private static String quote(String v, String d) {
		if (v.indexOf(d) < 0 && v.indexOf('"') < 0 && v.indexOf('\n') < 0 && v.indexOf('\r') < 0) {
			return v;
		}
		return '"' + v.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Reads delimited text: a line of field names and a line of values, or lines "name delimiter
	 * value", and sets the fields.
	 */
	private void readDelimited(String text, String delimiter, boolean stopOnInvalidField) throws PDFException {
		String d = delimiter != null && delimiter.length() > 0 ? delimiter : "\t"; //$NON-NLS-1$
		Vector rows = new Vector();
		Vector row = new Vector();
		StringBuffer cell = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					cell.append(c);
				}
			} else if (c == '"' && cell.length() == 0) {
				quoted = true;
			} else if (text.startsWith(d, i)) {
				row.add(cell.toString());
				cell.setLength(0);
				i += d.length() - 1;
			} else if (c == '\n' || c == '\r') {
				if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				row.add(cell.toString());
				cell.setLength(0);
				rows.add(row);
				row = new Vector();
			} else {
				cell.append(c);
			}
		}
		if (cell.length() > 0 || row.size() > 0) {
			row.add(cell.toString());
			rows.add(row);
		}
		Vector names = new Vector();
		Vector values = new Vector();
		boolean header = rows.size() == 2 && ((Vector) rows.get(0)).size() == ((Vector) rows.get(1)).size() && ((Vector) rows.get(0)).size() != 2;
		if (rows.size() == 2 && !header) {
			Vector first = (Vector) rows.get(0);
			header = first.size() > 1 && getField((String) first.get(0)) != null && getField((String) first.get(1)) != null;
		}
		if (header) {
			names.addAll((Vector) rows.get(0));
			values.addAll((Vector) rows.get(1));
		} else {
			for (int i = 0; i < rows.size(); i++) {
				Vector r = (Vector) rows.get(i);
				if (r.size() >= 2) {
					names.add(r.get(0));
					values.add(r.get(1));
				}
			}
		}
		for (int i = 0; i < names.size() && i < values.size(); i++) {
			FormField f = getField((String) names.get(i));
			if (f == null) {
				if (stopOnInvalidField) {
					throw new PDFException("No field named " + names.get(i)); //$NON-NLS-1$
				}
				continue;
			}
			Vector v = new Vector();
			String value = (String) values.get(i);
			if (f instanceof ChoiceField && ((ChoiceField) f).isMultiSelect() && value.indexOf(',') >= 0) {
				v.addAll(java.util.Arrays.asList(value.split(","))); //$NON-NLS-1$
			} else {
				v.add(value);
			}
			setValues(f, v);
		}
		recalculate();
	}

	/**
	 * Runs the calculations of the form once, after values were imported.
	 */
	private void recalculate() throws PDFException {
		if (fields.size() > 0) {
			((FormField) fields.get(0)).runCalculateScripts();
		}
	}

	private static String text(PdfObject o) {
		if (o instanceof PdfString) {
			return ((PdfString) o).getText();
		}
		return o != null ? o.getStringValue() : null;
	}

	private static byte[] readFile(String fileName) throws PDFException {
		try {
			return Files.readAllBytes(new File(fileName).toPath());
		} catch (IOException e) {
			throw new PDFException("Error reading " + fileName + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
