package com.solvalio.pdf;

/**
 * Options used when pages are exported as TIFF images.
 */
public class TIFFOptions {
	/**
	 * Resolution of the rendered pages, in dots per inch.
	 */
	private int dpi;

	/**
	 * Name of the TIFF compression scheme.
	 */
	private String compression;

	/**
	 * Creates TIFF options.
	 * 
	 * @param dpi
	 *            resolution of the rendered pages, in dots per inch.
	 * @param compression
	 *            name of the TIFF compression scheme.
	 */
	public TIFFOptions(int dpi, String compression) {
		this.dpi = dpi;
		this.compression = compression;
	}

	/**
	 * Returns the resolution of the rendered pages.
	 * 
	 * @return the resolution in dots per inch.
	 */
	public int getDPI() {
		return dpi;
	}

	/**
	 * Returns the name of the TIFF compression scheme.
	 * 
	 * @return the name, or null for none.
	 */
	public String getCompression() {
		return compression;
	}
}
