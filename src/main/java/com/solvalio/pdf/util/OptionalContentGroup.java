package com.solvalio.pdf.util;

import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;

import java.util.Vector;

/**
 * A layer read from, or added to, the optional content of a document. It keeps the object that
 * content refers to when it is drawn in the layer (the OC entry of marked content and forms).
 */
public class OptionalContentGroup extends Layer {
	/**
	 * The reference of the optional content group dictionary.
	 */
	private PdfObject object;

	/**
	 * The radio button group this layer belongs to: at most one of its layers is visible.
	 */
	private Vector radioGroup;

	/**
	 * Creates a layer.
	 * 
	 * @param object
	 *            the reference of the optional content group dictionary.
	 * @param name
	 *            the name shown to the user.
	 * @param visibility
	 *            0 for hidden, any other value for visible.
	 */
	public OptionalContentGroup(PdfObject object, String name, int visibility) {
		super(name, visibility != 0);
		this.object = object;
	}

	/**
	 * @return the reference of the optional content group dictionary.
	 */
	public PdfObject getObject() {
		return object;
	}

	/**
	 * Sets the radio button group of this layer. Making this layer visible hides the other
	 * layers of the group.
	 * 
	 * @param group
	 *            the layers of the group, this one included.
	 */
	public void setRadioGroup(Vector group) {
		radioGroup = group;
	}

	public void setVisible(boolean visible) {
		if (visible && radioGroup != null) {
			for (int i = 0; i < radioGroup.size(); i++) {
				Object other = radioGroup.get(i);

				if (other != this && other instanceof Layer) {
					((Layer) other).setVisible(false);
				}
			}
		}

		super.setVisible(visible);
	}

	/**
	 * Tells whether the Usage dictionary of an optional content group asks for the group to be
	 * on for the given usage category (View, Print, Export). The category entry must be present;
	 * its state entry (ViewState, PrintState, ExportState) turns it off only when it is OFF.
	 * 
	 * @param usage
	 *            the Usage dictionary of the group.
	 * @param category
	 *            the category name.
	 * @return true if the usage asks for the group to be on.
	 * @throws PDFException
	 */
	public static boolean hasUsage(PdfDictionary usage, String category) throws PDFException {
		PdfObject entry = usage.get(category);

		if (!(entry instanceof PdfDictionary)) {
			return false;
		}

		PdfObject state = ((PdfDictionary) entry).get(category + "State"); //$NON-NLS-1$

		return !(state instanceof PdfName) || !((PdfName) state).nameEquals("OFF"); //$NON-NLS-1$
	}
}
