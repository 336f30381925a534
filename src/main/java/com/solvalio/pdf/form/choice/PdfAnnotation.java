package com.solvalio.pdf.form.choice;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.SignatureAnnotation;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.SignatureFormField;
import com.solvalio.pdf.form.impl.SignatureFieldImpl;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.util.PdfConverter;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.signing.SignatureInfo;
import com.solvalio.scripting.context.FieldContext;

import java.awt.geom.Rectangle2D;

/**
 * A signature field whose dictionary is also the dictionary of its widget annotation.
 */
public class PdfAnnotation extends FormField implements SignatureFormField {
	/**
	 * The key for the FT entry of signature fields.
	 */
	public static final String SIGNATURE_TYPE = "Sig"; //$NON-NLS-1$

	public PdfAnnotation(FormDocument formDoc, FormField parent, PdfDictionary fieldDict, FontLoader fontLoader, DocumentContext context, int objectNumber, int generation, FieldContext fieldContext) throws PDFException {
		super(formDoc, parent, fieldDict, fontLoader, context, objectNumber, generation, fieldContext);
	}

	/**
	 * Creates a new signature field with one widget that shares its dictionary.
	 * 
	 * @param form
	 *            the form the field is made for
	 * @param parent
	 *            the parent field, or null for a top-level field
	 * @param name
	 *            the partial name of the field
	 * @param bounds
	 *            the rectangle of the widget, top-down
	 * @param pageTop
	 *            top of the media box of the page
	 * @param rotation
	 *            rotation of the page in degrees; the widget is turned with it
	 * @return the field
	 * @throws PDFException
	 */
	public static PdfAnnotation create(AcroFormModel form, FormField parent, String name, Rectangle2D bounds, double pageTop, int rotation) throws PDFException {
		PdfDictionary dict = new PdfDictionary();
		dict.put("FT", new PdfName(SIGNATURE_TYPE)); //$NON-NLS-1$
		dict.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("Subtype", new PdfName("Widget")); //$NON-NLS-1$ //$NON-NLS-2$
		dict.put("F", new PdfNumber(4)); //$NON-NLS-1$
		if (name != null) {
			dict.put("T", new com.solvalio.pdf.objects.PdfString(name)); //$NON-NLS-1$
		}
		if (bounds != null) {
			dict.put("Rect", PdfValues.toRectArray(new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()), pageTop)); //$NON-NLS-1$
		}
		if (rotation % 360 != 0) {
			PdfDictionary mk = new PdfDictionary();
			mk.put("R", new PdfNumber(rotation)); //$NON-NLS-1$
			dict.put("MK", mk); //$NON-NLS-1$
		}
		FormDocument formDoc = form != null ? form.getFormDocument() : null;
		DocumentContext context = form != null ? form.getDocumentContext() : null;
		SignatureFieldImpl field = new SignatureFieldImpl(formDoc, parent, dict, null, context, 0, 0, null);
		SignatureAnnotation widget = new SignatureAnnotation(0, field, context);
		widget.setPageTop(pageTop);
		field.addWidget(widget);
		return field;
	}

	@Override
	public String getFieldType() {
		return SIGNATURE_TYPE;
	}

	/**
	 * The value of a signature field, its signature dictionary (V entry), is read when it is asked
	 * for; a top-level field without an FT entry is given FT Sig.
	 */
	@Override
	protected void loadFromDictionary(FormField parent, PdfDictionary fieldDict) throws PDFException {
		if (fieldDict.get("FT") == null && parent == null) { //$NON-NLS-1$
			fieldDict.put("FT", new PdfName(SIGNATURE_TYPE)); //$NON-NLS-1$
		}
	}

	/**
	 * @return the signature dictionary (V entry), or null
	 */
	public PdfDictionary getSignatureDictionary() {
		try {
			PdfObject v = fieldDictionary != null ? fieldDictionary.get("V") : null; //$NON-NLS-1$
			return v instanceof PdfDictionary ? (PdfDictionary) v : null;
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
			return null;
		}
	}

	/**
	 * @return the date (M), reason, location and contact information of the signature, or null
	 *         if the field is not signed
	 */
	public SignatureInfo getSignatureInfo() {
		PdfDictionary sig = getSignatureDictionary();
		if (sig == null) {
			return null;
		}
		SignatureInfo info = new SignatureInfo();
		info.date = PdfConverter.toDate(text(sig, "M")); //$NON-NLS-1$
		info.reason = text(sig, "Reason"); //$NON-NLS-1$
		info.location = text(sig, "Location"); //$NON-NLS-1$
		info.contactInfo = text(sig, "ContactInfo"); //$NON-NLS-1$
		return info;
	}

	/**
	 * @return the name of the signer (Name entry of the signature), or null
	 */
	public String getSignerName() {
		PdfDictionary sig = getSignatureDictionary();
		return sig != null ? text(sig, "Name") : null; //$NON-NLS-1$
	}

	private static String text(PdfDictionary dict, String key) {
		try {
			PdfObject o = dict.get(key);
			return o != null ? o.getStringValue() : null;
		} catch (PDFException e) {
			return null;
		}
	}

	/**
	 * @return true if the field holds a signature dictionary
	 */
	public boolean isSigned() {
		return getSignatureDictionary() != null;
	}

	/**
	 * A signature field has no text value.
	 */
	@Override
	protected String getValueString() {
		return null;
	}
}
