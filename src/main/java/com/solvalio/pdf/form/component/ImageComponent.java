package com.solvalio.pdf.form.component;

import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.annotation.ImageWidget;
import com.solvalio.pdf.annotation.component.FieldComponent;
import com.solvalio.pdf.annotations.components.AnnotationComponent;
import com.solvalio.viewer.form.FormAdjuster;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Component that shows an image button widget on a page and lets the user choose its image. A button with an action
 * runs the action when clicked instead.
 */
public class ImageComponent extends FieldComponent {
	private static final long serialVersionUID = 1L;

	private final ImageWidget widget;

	/**
	 * @param widget
	 *            the image widget
	 * @param location
	 *            the location of the page in the view
	 * @param adjuster
	 *            places the component on the page
	 */
	public ImageComponent(ImageWidget widget, Point2D location, FormAdjuster adjuster) {
		this.widget = widget;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				AnnotationComponent owner = (AnnotationComponent) SwingUtilities.getAncestorOfClass(
						AnnotationComponent.class, ImageComponent.this);
				if (owner != null && hasAction()) {
					owner.runActions();
				} else {
					chooseImage();
				}
			}
		});
	}

	private boolean hasAction() {
		try {
			return widget.getDictionary() != null && widget.getDictionary().get("A") != null; //$NON-NLS-1$
		} catch (com.solvalio.pdf.PDFException e) {
			return false;
		}
	}

	/**
	 * Asks for an image file and puts its image on the widget.
	 */
	public void chooseImage() {
		if (widget.getField() != null && widget.getField().isReadOnly()) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Images", ImageIO.getReaderFileSuffixes())); //$NON-NLS-1$
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			setImage(chooser.getSelectedFile());
		}
	}

	/**
	 * Puts the image of a file on the widget.
	 * 
	 * @return true if the file held an image
	 */
	public boolean setImage(File file) {
		try {
			BufferedImage img = ImageIO.read(file);
			if (img == null) {
				return false;
			}
			widget.setImage(img);
			repaintWidget();
			return true;
		} catch (IOException e) {
			LicenseValidator.logDebugException(e);
			return false;
		}
	}
}
