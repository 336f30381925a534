package com.solvalio.viewer.color;

import java.awt.Color;

/**
 * A PDF color space: turns the components of a color in the space into a device RGB color.
 */
public abstract class ColorSpace {
	/**
	 * Convert color components to a device color
	 * 
	 * @param components
	 *            the components, each 0 to 1
	 * @return the Color
	 */
	public abstract Color toDeviceColor(float[] components);

	/**
	 * Get the number of color components
	 * 
	 * @return the count
	 */
	public int getNumComponents() {
		return 1;
	}

	/**
	 * Get the color a CS or cs operator sets with this space: each component 0
	 * 
	 * @return the components
	 */
	public float[] getInitialColor() {
		return new float[getNumComponents()];
	}

	/**
	 * Get the default Decode array of an image in this space: 0 to 1 for each component
	 * 
	 * @param bitsPerComponent
	 *            the bits per component of the image
	 * @return the Decode array
	 */
	public float[] getDefaultDecode(int bitsPerComponent) {
		float[] d = new float[getNumComponents() * 2];
		for (int i = 1; i < d.length; i += 2)
			d[i] = 1;
		return d;
	}

	/**
	 * Convert color components to a packed ARGB value
	 * 
	 * @param components
	 *            the components
	 * @return the ARGB value
	 */
	public int toRGB(float[] components) {
		return toDeviceColor(components).getRGB();
	}

	/**
	 * Convert the pixels of an image from this space to sRGB in place. On entry each pixel holds
	 * its components as bytes, the first in the highest byte used, each byte spanning the range
	 * of getDefaultDecode(8) for its component; on exit a packed ARGB value. Spaces with a direct
	 * conversion override this.
	 * 
	 * @param pixels
	 *            the pixels
	 */
	public void toRGB(int[] pixels) {
		int n = getNumComponents();
		float[] range = getDefaultDecode(8);
		float[] c = new float[n];
		java.util.HashMap cache = new java.util.HashMap();
		for (int i = 0; i < pixels.length; i++) {
			Integer key = Integer.valueOf(pixels[i]);
			Integer rgb = (Integer) cache.get(key);
			if (rgb == null) {
				for (int k = 0; k < n; k++)
					c[k] = range[2 * k] + ((pixels[i] >>> (8 * (n - 1 - k))) & 0xff) / 255f * (range[2 * k + 1] - range[2 * k]);
				rgb = Integer.valueOf(toRGB(c));
				if (cache.size() < 65536)
					cache.put(key, rgb);
			}
			pixels[i] = rgb.intValue();
		}
	}

	/**
	 * Clamp a component to 0..1; a missing component counts as 0
	 * 
	 * @param components
	 *            the components
	 * @param index
	 *            the index of the component
	 * @return the clamped value
	 */
	protected static float component(float[] components, int index) {
		if (components == null || index >= components.length)
			return 0f;
		return Math.max(0f, Math.min(1f, components[index]));
	}
}
