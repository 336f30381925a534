package com.solvalio.pdf.annotation;

/**
 * The point of a selection frame that a resize handle sits on, in component coordinates.
 */
public class SelectionFrame {
	private double x;
	private double y;

	/**
	 * @return the position of the handle: x then y
	 */
	public double[] getHandlePosition() {
		return new double[] { x, y };
	}

	public void setHandlePosition(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
