package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.util.PdfConverter;
import com.solvalio.preflight.config.CheckRegistry;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * The standard checks of an archival (PDF/A-style) profile, and what they share for reading
 * dictionaries.
 */
public final class Checks {

	private Checks () {
	}

	/**
	 * Adds the standard checks to a profile: no encryption, a file ID, an information dictionary,
	 * XMP metadata, no JavaScript or other forbidden actions, page boxes, printable annotations
	 * with appearances, embedded fonts, no transparency and device colours only with an output
	 * intent.
	 */
	public static void addStandardChecks (CheckRegistry profile) {
		profile.addCheck (new EncryptionCheck ());
		profile.addCheck (new FileIdCheck ());
		profile.addCheck (new InfoCheck ());
		profile.addCheck (new MetadataCheck ());
		profile.addCheck (new ActionCheck ());
		profile.addCheck (new PageBoxCheck ());
		profile.addCheck (new AnnotationCheck ());
		profile.addCheck (new FontCheck ());
		profile.addCheck (new TransparencyCheck ());
		profile.addCheck (new ColorSpaceCheck ());
	}

	public static PdfDictionary dict (PdfDictionary d, String key) throws PDFException {
		PdfObject o = d == null ? null : d.get (key);
		return o instanceof PdfDictionary ? (PdfDictionary) o : null;
	}

	public static String name (PdfDictionary d, String key) throws PDFException {
		PdfObject o = d == null ? null : d.get (key);
		return o instanceof PdfName ? ((PdfName) o).getName () : null;
	}

	public static double number (PdfDictionary d, String key, double missing) throws PDFException {
		PdfObject o = d == null ? null : d.get (key);
		return o == null || o instanceof PdfName || o instanceof PdfDictionary || o instanceof PdfArray ? missing
				: o.getDouble ();
	}

	/**
	 * Returns an entry of a page, inherited from the page tree when the page has none.
	 */
	public static PdfObject inherited (PdfDictionary page, String key) throws PDFException {
		for (int depth = 0; page != null && depth < 64; depth++) {
			PdfObject o = page.get (key);
			if (o != null) {
				return o;
			}
			page = dict (page, "Parent"); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Returns a page box (MediaBox, CropBox...) in PDF coordinates, or null.
	 */
	public static Rectangle2D box (PdfDictionary page, String key) throws PDFException {
		PdfObject o = "MediaBox".equals (key) || "CropBox".equals (key) ? inherited (page, key) : page.get (key); //$NON-NLS-1$ //$NON-NLS-2$
		return o instanceof PdfArray ? PdfConverter.toRectangle ((PdfArray) o) : null;
	}

	/**
	 * Returns the annotation dictionaries of a page.
	 */
	public static Vector<PdfDictionary> annotations (PdfDictionary page) throws PDFException {
		Vector<PdfDictionary> v = new Vector<PdfDictionary> ();
		PdfObject annots = page.get ("Annots"); //$NON-NLS-1$
		if (annots instanceof PdfArray) {
			for (int i = 0; i < ((PdfArray) annots).size (); i++) {
				PdfObject a = ((PdfArray) annots).get (i);
				if (a instanceof PdfDictionary) {
					v.add ((PdfDictionary) a);
				}
			}
		}
		return v;
	}

	/**
	 * Returns the rectangle of an annotation in report (top-down) coordinates, or null.
	 */
	public static Rectangle2D bounds (PdfDictionary annot, AffineTransform mirror) throws PDFException {
		PdfObject rect = annot.get ("Rect"); //$NON-NLS-1$
		Rectangle2D r = rect instanceof PdfArray ? PdfConverter.toRectangle ((PdfArray) rect) : null;
		return r == null ? null : mirror.createTransformedShape (r).getBounds2D ();
	}

	/**
	 * Returns the subtype of an annotation, "Unknown" when it has none.
	 */
	public static String subtype (PdfDictionary annot) throws PDFException {
		String s = name (annot, "Subtype"); //$NON-NLS-1$
		return s == null ? "Unknown" : s; //$NON-NLS-1$
	}
}
