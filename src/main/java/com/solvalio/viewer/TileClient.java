package com.solvalio.viewer;

import com.solvalio.pdf.model.PageModel;
import com.solvalio.viewer.tiles.Tile;

import java.awt.geom.AffineTransform;

/**
 * A view whose content is painted from tiles rendered by a {@link com.solvalio.viewer.tiles.TileManager}. The tiles
 * of a client are requested, released and cancelled with the client as their owner.
 */
public interface TileClient {
	/**
	 * Returns the page the view shows.
	 */
	public PageModel getPage();

	/**
	 * Returns the transform, at scale 1, from the space the page paints in to the view.
	 */
	public AffineTransform getPageTransform();

	/**
	 * Returns true if the tile is in the visible part of the view.
	 */
	public boolean isTileVisible(Tile tile);

	/**
	 * Repaints the view after one of its tiles was rendered.
	 */
	public void repaint();
}
