package com.solvalio.viewer.tiles;

import com.solvalio.viewer.TileClient;

import java.awt.Graphics2D;
import java.util.Vector;

/**
 * Keeps the tiles of the page views and their rendered buffers. Views request the tiles they show, paint the rendered
 * ones and release them when they go away. All access to the tile list is synchronized on {@link #getLock()}.
 */
public class TileManager {
	/** Width of a tile in view pixels */
	public static final int TILE_WIDTH = 256;
	/** Height of a tile in view pixels */
	public static final int TILE_HEIGHT = 256;

	private final Object lock = new Object();
	private final Vector tiles = new Vector();

	/**
	 * Returns the object on which painting and changes of the tile list synchronize.
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * Returns the tiles currently known, in least recently used order.
	 */
	public Object[] getTiles() {
		synchronized (lock) {
			return tiles.toArray();
		}
	}

	/**
	 * Moves a tile to the end of the list, where the most recently used tiles are kept.
	 */
	public void markUsed(Tile tile) {
		synchronized (lock) {
			if (tiles.remove(tile)) {
				tiles.add(tile);
			}
		}
	}

	/**
	 * Removes a tile from the list.
	 */
	public void removeTile(Tile tile) {
		synchronized (lock) {
			tiles.remove(tile);
		}
	}

	/**
	 * Removes every tile owned by the given view.
	 */
	public void releaseTiles(TileClient client) {
		synchronized (lock) {
			for (int i = tiles.size() - 1; i >= 0; i--) {
				if (((Tile) tiles.get(i)).getOwner() == client) {
					tiles.remove(i);
				}
			}
		}
	}

	/**
	 * Queues a tile for rendering on behalf of the given view.
	 */
	public void requestTile(Tile tile, TileClient client) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Cancels the rendering requests of the given view that have not started yet.
	 */
	public void cancelRequests(TileClient client) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Paints a rendered tile buffer at the given unscaled tile origin, scaled by the given ratio.
	 */
	public void paintTile(Graphics2D g, int bufferIndex, double scale, int x, int y) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
