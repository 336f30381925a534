package com.solvalio.preflight.rules;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.report.PreflightReport;

import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

/**
 * Device colours (DeviceGray, DeviceRGB, DeviceCMYK, set by operators, colour space operators,
 * inline or image XObjects) are used only with an output intent whose ICC profile has as many
 * components (RGB 3, CMYK 4), or with a Default colour space of the resources.
 */
public class ColorSpaceCheck implements ContentCheck {
	private static final String RULE = "ColorSpaces"; //$NON-NLS-1$

	public void checkContent (PdfDictionary owner, byte[] content, PdfDictionary resources, PageData page,
							  int pageNumber, PreflightReport report) throws PDFException {
		PdfDictionary spaces = Checks.dict (resources, "ColorSpace"); //$NON-NLS-1$
		Set<String> used = new TreeSet<String> ();
		scan (content, spaces, used);
		PdfDictionary xobjects = Checks.dict (resources, "XObject"); //$NON-NLS-1$
		for (Enumeration<String> e = xobjects == null ? null : xobjects.keys (); e != null && e.hasMoreElements ();) {
			PdfDictionary x = Checks.dict (xobjects, e.nextElement ());
			if (x != null && "Image".equals (Checks.name (x, "Subtype"))) { //$NON-NLS-1$ //$NON-NLS-2$
				add (used, device (x.get ("ColorSpace"))); //$NON-NLS-1$
			}
		}
		if (used.isEmpty ()) {
			return;
		}
		int components = outputIntentComponents (page.documentData != null ? page.documentData.catalog : null);
		for (String cs : used) {
			if (spaces != null && spaces.get ("Default" + cs.substring (6)) != null) { //$NON-NLS-1$
				continue;
			}
			if (components < 0) {
				report.addIssue (RULE, cs + " is used without an output intent", pageNumber); //$NON-NLS-1$
			} else if (components > 0 && ("DeviceRGB".equals (cs) && components != 3 || "DeviceCMYK".equals (cs) && components != 4)) { //$NON-NLS-1$ //$NON-NLS-2$
				report.addIssue (RULE, cs + " does not match the output intent", pageNumber); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns the number of components of the ICC profile of the first output intent that has
	 * one, 0 when it does not say, -1 when there is no such output intent.
	 */
	private static int outputIntentComponents (PdfDictionary catalog) throws PDFException {
		PdfObject intents = catalog == null ? null : catalog.get ("OutputIntents"); //$NON-NLS-1$
		for (int i = 0; intents instanceof PdfArray && i < ((PdfArray) intents).size (); i++) {
			PdfObject intent = ((PdfArray) intents).get (i);
			PdfDictionary profile = intent instanceof PdfDictionary ? Checks.dict ((PdfDictionary) intent, "DestOutputProfile") : null; //$NON-NLS-1$
			if (profile != null) {
				return (int) Checks.number (profile, "N", 0); //$NON-NLS-1$
			}
		}
		return -1;
	}

	private static void add (Set<String> used, String cs) {
		if (cs != null) {
			used.add (cs);
		}
	}

	/**
	 * Returns the device colour space a colour space is or is indexed on, or null.
	 */
	private static String device (PdfObject cs) {
		if (cs instanceof PdfArray && ((PdfArray) cs).size () > 1 && ((PdfArray) cs).get (0).isName ("Indexed")) { //$NON-NLS-1$
			return device (((PdfArray) cs).get (1));
		}
		if (!(cs instanceof PdfName)) {
			return null;
		}
		String n = ((PdfName) cs).getName ();
		if (n.equals ("DeviceRGB") || n.equals ("RGB")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "DeviceRGB"; //$NON-NLS-1$
		}
		if (n.equals ("DeviceCMYK") || n.equals ("CMYK")) { //$NON-NLS-1$ //$NON-NLS-2$
			return "DeviceCMYK"; //$NON-NLS-1$
		}
		return n.equals ("DeviceGray") || n.equals ("G") ? "DeviceGray" : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static boolean isSpace (int b) {
		return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
	}

	/**
	 * Collects the device colour spaces the operators of a content stream set: rg/RG, k/K, g/G,
	 * cs/CS with a device space or a resource naming one, and the colour space of inline images.
	 */
	static void scan (byte[] c, PdfDictionary spaces, Set<String> used) throws PDFException {
		String lastName = null;
		boolean inImage = false, imageSpace = false;
		int i = 0, n = c.length;
		while (i < n) {
			int b = c[i] & 0xff;
			if (isSpace (b)) {
				i++;
			} else if (b == '%') {
				while (i < n && c[i] != '\n' && c[i] != '\r') {
					i++;
				}
			} else if (b == '(') {
				for (int depth = 0; i < n; i++) {
					if (c[i] == '\\') {
						i++;
					} else if (c[i] == '(') {
						depth++;
					} else if (c[i] == ')' && --depth == 0) {
						break;
					}
				}
				i++;
			} else if (b == '<' && i + 1 < n && c[i + 1] != '<') {
				while (i < n && c[i] != '>') {
					i++;
				}
				i++;
			} else if ("<>[]{})".indexOf (b) >= 0) {
				i++;
			} else {
				int start = i++;
				while (i < n && !isSpace (c[i] & 0xff) && "()<>[]{}/%".indexOf (c[i]) < 0) {
					i++;
				}
				String tok = new String (c, start, i - start, StandardCharsets.ISO_8859_1);
				if (tok.startsWith ("/")) { //$NON-NLS-1$
					lastName = tok.substring (1);
					if (imageSpace) {
						add (used, device (new PdfName (lastName)));
					}
					imageSpace = inImage && (lastName.equals ("CS") || lastName.equals ("ColorSpace")); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				imageSpace = false;
				if (tok.equals ("rg") || tok.equals ("RG")) { //$NON-NLS-1$ //$NON-NLS-2$
					used.add ("DeviceRGB"); //$NON-NLS-1$
				} else if (tok.equals ("k") || tok.equals ("K")) { //$NON-NLS-1$ //$NON-NLS-2$
					used.add ("DeviceCMYK"); //$NON-NLS-1$
				} else if (tok.equals ("g") || tok.equals ("G")) { //$NON-NLS-1$ //$NON-NLS-2$
					used.add ("DeviceGray"); //$NON-NLS-1$
				} else if ((tok.equals ("cs") || tok.equals ("CS")) && lastName != null) { //$NON-NLS-1$ //$NON-NLS-2$
					PdfObject named = spaces != null ? spaces.get (lastName) : null;
					add (used, device (named != null ? named : new PdfName (lastName)));
				} else if (tok.equals ("BI")) { //$NON-NLS-1$
					inImage = true;
				} else if (tok.equals ("ID") && inImage) { //$NON-NLS-1$
					// skip the image data up to EI between white space
					inImage = false;
					for (i += 1; i + 2 <= n; i++) {
						if (c[i] == 'E' && c[i + 1] == 'I' && isSpace (c[i - 1] & 0xff) && (i + 2 == n || isSpace (c[i + 2] & 0xff))) {
							break;
						}
					}
					i += 2;
				}
				lastName = null;
			}
		}
	}
}
