package com.solvalio.pdf.annotation;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.content.operators.BeginMarkedContentOperator;
import com.solvalio.pdf.content.operators.EndMarkedContentOperator;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * Base of the widgets whose appearance the library builds: the font and alignment of the field
 * text, the rotation of the widget, the current appearance state and the helpers that find and
 * replace the field's marked content (/Tx BMC ... EMC) in an appearance.
 */
public abstract class BaseWidget extends WidgetAnnotation {
	/**
	 * The widget dictionary; the same object as the annotation dictionary.
	 */
	protected PdfDictionary annotationDict;

	/**
	 * The current appearance state (AS entry), or null.
	 */
	protected String appearanceState;

	private Font2 font;

	public BaseWidget(double scale, FormField field, DocumentContext context) {
		super(scale, field, context);
		annotationDict = dictionary;
	}

	@Override
	protected void setDictionary(PdfDictionary dict) {
		super.setDictionary(dict);
		annotationDict = dict;
	}

	/**
	 * @return the font of the field text: the font set on the widget, else the default font at
	 *         the size of the default appearance
	 */
	public Font2 getFont() {
		if (font == null) {
			Font2 f = FontLoader.getDefaultFont();
			if (field != null && field.getDefaultAppearance() != null && field.getDefaultAppearance().getFontSize() > 0) {
				f = f.deriveFont(field.getDefaultAppearance().getFontSize());
			}
			font = f;
		}
		return font;
	}

	public void setFont(Font2 font) {
		this.font = font;
	}

	/**
	 * Sets the size of the field text.
	 */
	public void setFontSize(float size) {
		setFont(getFont().deriveFont(size));
	}

	/**
	 * @return the alignment of the field text (Q entry of the widget, else of the field) as a
	 *         SwingConstants value: LEFT, CENTER or RIGHT
	 */
	public int getAlignment() {
		int q = 0;
		PdfObject o = readEntry(dictionary, "Q"); //$NON-NLS-1$
		if (o == null && field != null && field.getDictionary() != null) {
			o = readEntry(field.getDictionary(), "Q"); //$NON-NLS-1$
		}
		if (o != null) {
			q = o.intValue();
		}
		if (q == 1) {
			return SwingConstants.CENTER;
		} else if (q == 2) {
			return SwingConstants.RIGHT;
		}
		return SwingConstants.LEFT;
	}

	/**
	 * @return the rotation of the widget in degrees (R entry of MK), 0 when there is none
	 */
	public double getRotation() {
		if (dictionary != null) {
			PdfObject mk = readEntry(dictionary, "MK"); //$NON-NLS-1$
			if (mk instanceof PdfDictionary) {
				PdfObject r = readEntry((PdfDictionary) mk, "R"); //$NON-NLS-1$
				if (r != null) {
					return r.getDouble();
				}
			}
		}
		return 0;
	}

	/**
	 * @return the text shown for the given value: its string form, or an empty string for null
	 */
	public String toDisplayText(Object value) {
		return value != null ? value.toString() : ""; //$NON-NLS-1$
	}

	/**
	 * Encodes text for a text showing operator in the given font.
	 * 
	 * @param text
	 *            the text
	 * @param font
	 *            the font (a Font2); any other object leaves the characters as they are
	 * @return the character codes
	 */
	public char[] encodeForFont(String text, Object font) {
		if (text == null) {
			return new char[0];
		}
		if (font instanceof Font2) {
			return PdfString.toChars(((Font2) font).encode(text, false));
		}
		return text.toCharArray();
	}

	/**
	 * Same as {@link #encodeForFont(String, Object)}.
	 */
	public char[] createTextOperand(String text, Object font) {
		return encodeForFont(text, font);
	}

	/**
	 * Finds the field's marked content in a list of content operators: the first BMC tagged Tx
	 * and the EMC that closes it.
	 * 
	 * @param operators
	 *            the content operators
	 * @return "bmcIndex" and "emcIndex" as Integers, -1 when not found
	 */
	public Hashtable findMarkedContent(Vector operators) {
		int bmc = -1;
		int emc = -1;
		if (operators != null) {
			int depth = 0;
			for (int i = 0; i < operators.size() && emc < 0; i++) {
				Object op = operators.get(i);
				if (op instanceof BeginMarkedContentOperator) {
					if (bmc >= 0) {
						depth++;
					} else if ("Tx".equals(((BeginMarkedContentOperator) op).getTag())) { //$NON-NLS-1$
						bmc = i;
					}
				} else if (op instanceof EndMarkedContentOperator && bmc >= 0) {
					if (depth == 0) {
						emc = i;
					} else {
						depth--;
					}
				}
			}
		}
		Hashtable result = new Hashtable();
		result.put("bmcIndex", Integer.valueOf(bmc)); //$NON-NLS-1$
		result.put("emcIndex", Integer.valueOf(emc)); //$NON-NLS-1$
		return result;
	}

	/**
	 * Same as {@link #findMarkedContent(Vector)}.
	 */
	public Hashtable findMarkers(Vector operators) {
		return findMarkedContent(operators);
	}

	/**
	 * Makes the given resources available to an appearance stream: without Resources the stream
	 * gets a copy of them, otherwise the font entries it lacks are added to its own.
	 */
	public void updateResources(PdfStream stream, PdfDictionary resources) {
		if (stream == null || resources == null) {
			return;
		}
		PdfObject own = readEntry(stream, "Resources"); //$NON-NLS-1$
		if (!(own instanceof PdfDictionary)) {
			stream.put("Resources", resources.copy()); //$NON-NLS-1$
			return;
		}
		PdfObject srcFonts = readEntry(resources, "Font"); //$NON-NLS-1$
		if (!(srcFonts instanceof PdfDictionary)) {
			return;
		}
		PdfObject dstFonts = readEntry((PdfDictionary) own, "Font"); //$NON-NLS-1$
		if (!(dstFonts instanceof PdfDictionary)) {
			((PdfDictionary) own).put("Font", srcFonts.copy()); //$NON-NLS-1$
			return;
		}
		for (Enumeration keys = ((PdfDictionary) srcFonts).keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (((PdfDictionary) dstFonts).getRaw(key) == null) {
				((PdfDictionary) dstFonts).put(key, ((PdfDictionary) srcFonts).getRaw(key));
			}
		}
	}

	/**
	 * Same as {@link #updateResources(PdfStream, PdfDictionary)}.
	 */
	public void applyResources(PdfStream stream, PdfDictionary resources) {
		updateResources(stream, resources);
	}
}
