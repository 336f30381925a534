package com.solvalio.pdf.annotation;

import com.solvalio.core.model.FormParser;
import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.PopupInterface;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.document.context.FontSource;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.util.LocalizedStrings;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Popup annotation that holds only an open or closed state. It has no Swing component of its own.
 */
public class PopupAnnotation extends BaseAnnotation implements PopupInterface {

	// is the annotation open or closed
	private boolean open;

	/**
	 * Creates a new PopupAnnotation with a default rotation of 0. Sets default
	 * values
	 * 
	 * @param open
	 *            Whether the popup starts open
	 * @param doc
	 *            Send in a reference to the document holding the annotation
	 */
	public PopupAnnotation(boolean open, DocumentContext doc) {
		// The rotation is fixed at 0 before the open state is applied.
		this(0d, doc);
		setOpen(open);
	}

	/**
	 * Creates a new PopupAnnotation. Sets default values
	 * 
	 * @param rotation
	 *            Set the rotation of the widget
	 * @param dc
	 *            Send in a reference to the document holding the annotation
	 */
	public PopupAnnotation(double rotation, DocumentContext dc) {
		super(rotation, dc);

		// set the popup default values
		// make the popup background clear
		setBackgroundColor((Color) null);
		// Popups keep their size and orientation regardless of zoom or page rotation, and cannot
		// be edited.
		setNoZoom(true);
		setNoRotate(true);
		setReadOnly(true);
	}

	/**
	 * @return Get the name of the subtype
	 */
	public String getSubtypeName() {
		return "Popup"; //$NON-NLS-1$
	}

	/**
	 * @return Always null
	 */
	public JComponent createComponent(Point2D pt, ViewContext viewContext) {
		// No component is created, so paintPopup draws only when a field component has been set
		// elsewhere.
		return null;
	}

	/**
	 * Paints the popup if it has a field component.
	 * 
	 * @param gx
	 *            Graphics context for painting
	 */
	public void paintPopup(Graphics gx) {
		Graphics2D g2d = (Graphics2D) gx;

		if (getFieldComponent() != null)
			paintAnnotation(g2d);
	}

	/**
	 * Resetting leaves the open state unchanged.
	 */
	@Override
	public void reset() {
	}

	/**
	 * @return True, if the PopupAnnotation is visible to the user
	 */
	public boolean isOpen() {
		return open;
	}

	/**
	 * @param open
	 *            Pass true to open the PopupAnnotation to be visible to the
	 *            user and pass false to close the PopupAnnotation so it is not
	 *            visible to the user
	 */
	public void setOpen(boolean open) {
		this.open = open;
	}

	protected void loadFromDictionary(PdfDictionary annotDict, FontSource fontSource, FormParser formParser, double docZoom) throws PDFException {
		// A missing Open entry keeps the current state.
		PdfBoolean openVal = (PdfBoolean) annotDict.get("Open"); //$NON-NLS-1$
		if (openVal != null)
			open = openVal.booleanValue();
	}

	protected AnnotationXml.XmlNode toXmlNode() throws PDFException {

		AnnotationXml.XmlNode node = new AnnotationXml.XmlNode("popup"); //$NON-NLS-1$
		// XML uses "yes" or "no".
		if (isOpen())
			node.setAttribute("open", "yes"); //$NON-NLS-1$ //$NON-NLS-2$
		else
			node.setAttribute("open", "no"); //$NON-NLS-1$ //$NON-NLS-2$

		return node;
	}

	protected static void writeOpenState(AnnotationXml.XmlNode popupNode, PdfDictionary annotDict) throws PDFException {
		annotDict.put("Subtype", new PdfName("Popup")); //$NON-NLS-1$ //$NON-NLS-2$

		// read the XML open attribute
		String openAttr = popupNode.getAttribute("open"); //$NON-NLS-1$
		// Only the exact value "yes" opens the popup. A missing attribute or any other text writes
		// Open false.
		if (openAttr != null && openAttr.equals("yes")) //$NON-NLS-1$
			annotDict.put("Open", new PdfBoolean(true)); //$NON-NLS-1$
		else
			annotDict.put("Open", new PdfBoolean(false)); //$NON-NLS-1$

	}

	@Override
	public String getIconName() {
		// The icon name is localized rather than a fixed key.
		return LocalizedStrings.get("StickyNote"); //$NON-NLS-1$
	}
}
