package com.solvalio.viewer.tiles;

import com.solvalio.viewer.TileClient;

import java.awt.Rectangle;

/**
 * One rectangular block of a page view, in view pixels relative to the view, together with the scale it was created
 * at and the index of the tile buffer holding its rendered pixels (-1 while not rendered).
 */
public class Tile {
	private final TileClient owner;
	private final Rectangle bounds;
	private final double scale;
	private int bufferIndex = -1;
	private boolean outdated = false;

	/**
	 * Creates a tile that is not rendered yet.
	 * 
	 * @param owner
	 *            the view the tile belongs to
	 * @param bounds
	 *            the tile rectangle in view pixels
	 * @param scale
	 *            the view scale when the tile was created
	 */
	public Tile(TileClient owner, Rectangle bounds, double scale) {
		this.owner = owner;
		this.bounds = bounds;
		this.scale = scale;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * Returns the index of the buffer holding the rendered tile, or -1 if the tile is not rendered.
	 */
	public int getBufferIndex() {
		return bufferIndex;
	}

	public TileClient getOwner() {
		return owner;
	}

	public double getScale() {
		return scale;
	}

	/**
	 * Marks the tile as outdated: it keeps being painted until it has been rendered again.
	 */
	public void setOutdated(boolean outdated) {
		this.outdated = outdated;
	}

	/**
	 * Returns true if the tile is painted from an older rendering while it is rendered again.
	 */
	public boolean isOutdated() {
		return outdated;
	}

	void setBufferIndex(int bufferIndex) {
		this.bufferIndex = bufferIndex;
	}
}
