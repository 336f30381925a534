/*
 * Models a signature form widget whose dictionary is the form field's own dictionary, so field and
 * widget share one object. It does nothing on refreshAppearance or on load. Painting happens only
 * through an attached field component and is clipped to the bounds. When scaling leaves an
 * all-zero rectangle, it is written back as Rect.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.core.parser.ParseContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.pdf.ui.SignatureProvider;
import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.ui.field.SignatureComponent;

import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

public class SignatureAnnotation extends SignatureWidget implements SignatureProvider {
	
	public static final String SIGNATURE_SUBTYPE = "Sig";

	public SignatureAnnotation(double resolution, FormField field, DocumentContext documentContext) {
		super(resolution, field, documentContext);
		// Replaces whatever the superclass set, so later writes such as Rect go into the field's
		// dictionary.
		dictionary = field.getDictionary();			
	}

	@Override
	public JComponent createComponent(Point2D location, ViewContext viewContext) {
		return new SignatureComponent(this, location, viewContext);
	}

	@Override
	public void refreshAppearance() {
	}

	
	@Override
	public void paint(Graphics g) {
		Shape oldClip = g.getClip();
		// The clip is rounded up to whole pixels and restored afterward, so later drawing on g is
		// not clipped.
		g.clipRect(0, 0, (int) Math.ceil(bounds.width), (int) Math.ceil(bounds.height));
		if (getFieldComponent() != null) {
			super.paint(g);
		}
		
		g.setClip(oldClip);
	}

	
	@Override
	protected void loadFromDictionary(PdfDictionary dictionary, FontLoader fontLoader, ParseContext parseContext, double dblRotation) throws PDFException {
		
	}
	
	@Override
	public void setScale(double scale) {
		super.setScale(scale);
		// Only a rectangle at the origin with zero width and height is written back to Rect.
		if (bounds != null && bounds.getX() == 0 && bounds.getY() == 0 && bounds.getWidth() == 0 && bounds.getHeight() == 0) {
			dictionary.put("Rect", PdfValues.rectangleToArray(bounds)); //$NON-NLS-1$
		}
	}
}
