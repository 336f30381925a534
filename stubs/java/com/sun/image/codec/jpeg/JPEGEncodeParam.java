/*
 * Replaces com.sun.image.codec.jpeg.JPEGEncodeParam, a JDK-internal JPEG codec type removed in
 * JDK 7, with the constant and setters the library calls: the JFIF density and the quality.
 */
package com.sun.image.codec.jpeg;

/**
 * Parameters of a JPEG encoding: the density written in the JFIF header and the quality.
 */
public class JPEGEncodeParam {
	/**
	 * No unit: the densities only give the aspect ratio of the pixels.
	 */
	public static final int DENSITY_UNIT_ASPECT_RATIO = 0;

	/**
	 * Densities in dots per inch.
	 */
	public static final int DENSITY_UNIT_DOTS_INCH = 1;

	/**
	 * Densities in dots per centimetre.
	 */
	public static final int DENSITY_UNIT_DOTS_CM = 2;

	private int densityUnit = DENSITY_UNIT_ASPECT_RATIO;

	private int xDensity = 1;

	private int yDensity = 1;

	private float quality = 0.75f;

	JPEGEncodeParam() {
	}

	public void setDensityUnit(int unit) {
		densityUnit = unit;
	}

	public void setXDensity(int density) {
		xDensity = density;
	}

	public void setYDensity(int density) {
		yDensity = density;
	}

	/**
	 * Sets the quality, from 0 (smallest file) to 1 (best image). The encoder always writes
	 * baseline JPEG, so forceBaseline has no further effect.
	 */
	public void setQuality(float quality, boolean forceBaseline) {
		this.quality = Math.max(0f, Math.min(1f, quality));
	}

	int getDensityUnit() {
		return densityUnit;
	}

	int getXDensity() {
		return xDensity;
	}

	int getYDensity() {
		return yDensity;
	}

	float getQuality() {
		return quality;
	}
}
