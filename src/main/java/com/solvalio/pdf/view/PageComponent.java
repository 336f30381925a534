package com.solvalio.pdf.view;

import com.solvalio.viewer.PageDisplay;

import javax.swing.JPanel;

/**
 * Component showing one page in the viewer at a given scale and rotation.
 */
public abstract class PageComponent extends JPanel implements PageDisplay {
	/**
	 * Scale of the view, 1 being 72 pixels per inch.
	 */
	protected double scale = 1;

	/**
	 * Rotation of the view, in radians clockwise.
	 */
	private double rotation = 0;

	public double getScale() {
		return scale;
	}

	/**
	 * Sets the scale of the view and lays it out again.
	 */
	public void setScale(double scale) {
		this.scale = scale;
		revalidate();
		repaint();
	}

	/**
	 * Returns the rotation of the view in radians.
	 */
	public double getRotationAngle() {
		return rotation;
	}

	/**
	 * Sets the rotation of the view, in radians clockwise, and lays it out again.
	 */
	public void setRotation(double rotation) {
		this.rotation = rotation;
		revalidate();
		repaint();
	}
}
