package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.ImageHolder;
import com.solvalio.pdf.form.component.ImageComponent;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.viewer.form.FormAdjuster;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImageWidget extends FormWidget implements ImageHolder {
	private BufferedImage image;
	
	public ImageWidget(double angle, FormField bbox, DocumentContext context){
		super(angle,bbox, context);
	}
	
	public JComponent createComponent(Point2D aptOffset, FormAdjuster aFormAdjuster) {
		return new ImageComponent(this, aptOffset, aFormAdjuster);
	}
	
	/**
	 * Nothing is reset, so a stored image stays in place.
	 */
	public void reset() {
	}

	/**
	 * The appearance is regenerated immediately, so the new image must be stored first.
	 */
	public void setImage(BufferedImage img) {
		this.image = img;
		updateAppearance();
	}
	
	/**
	 * An appearance stream always takes precedence over the stored image. With neither present,
	 * nothing is painted.
	 */
	public void paint(Graphics g) {
		if (getAppearanceStream() != null) {
			super.paint(g);
		} else {
			if (image != null){
				int scaleMode = getScaleMode();
				if (scaleMode == 0) {
					// Paint the image.
					g.drawImage(image, 0, 0, null);
				} else if (scaleMode == 1) {
					// Scale the image to the widget dimensions.
					double scaleW = bounds.getWidth() / image.getWidth();
					// The width is a double, so the division is floating point. A 200x100 image in
					// a 100x100 widget gives scaleW 0.5 and scaleH 1.0.
					double scaleH = bounds.getHeight() / image.getHeight();

					// Save the current transform.
					Graphics2D g2 = (Graphics2D)g;
					// The transform is restored after drawing so the scaling does not carry over
					// to later painting on the same Graphics.
					AffineTransform at = g2.getTransform();
					// Scale to fill the widget area.
					g2.scale(scaleW, scaleH);
					
					// Paint the image.
					g.drawImage(image, 0, 0, null);
					
					// Restore the current transform.
					g2.setTransform(at);
				} 
				else {
					// Scale the image to the widget dimensions
					// retaining the aspect ratio.
					double scaleW = bounds.getWidth() / image.getWidth();
					double scaleH = bounds.getHeight() / image.getHeight();
					
					// The smaller factor keeps the whole image inside the widget. A 200x100 image
					// in 100x100 uses 0.5 and is drawn at 100x50.
					double scale = Math.min(scaleW, scaleH);

					// Save the current transform.
					Graphics2D g2 = (Graphics2D)g;
					AffineTransform at = g2.getTransform();
					// Scale to fit the widget area.
					g2.scale(scale, scale);

					// Paint the image.
					g.drawImage(image, 0, 0, null);
					
					// Restore the current transform.
					g2.setTransform(at);
				}

			}
		}
	}
	
	public boolean hasImage() {
		if (image != null)
			return true;
		else
			return false;
	}
	
	// 0: no scaling, 1: stretch to the widget, 2: scale keeping the aspect ratio
	private int getScaleMode() {
		// 2 is the result whenever MK or IF is absent.
		int scaleMode = 2; 
		
		try {
			PdfDictionary mk = (PdfDictionary) getDictionary().get("MK");
			if (mk != null) {
				PdfDictionary ifTable = (PdfDictionary) mk.get("IF");
				if (ifTable != null) {
					PdfName m_sw = (PdfName) ifTable.get("SW");
					// SW /N wins. S /A is consulted only when SW is not N.
					if (m_sw != null && m_sw.getName().equals("N")) {
						scaleMode = 0;
					}
					if (scaleMode != 0) {
						PdfName s = (PdfName) ifTable.get("S");
						if (s != null && s.getName().equals("A")) {
							scaleMode = 1;
						}
					}
				}
			}
		} catch (PDFException e) {
			// A failed lookup falls back to aspect-preserving scaling.
			scaleMode = 2;
		}
		
		return scaleMode;		
	}
}
