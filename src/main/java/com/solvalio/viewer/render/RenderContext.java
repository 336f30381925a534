package com.solvalio.viewer.render;

import com.solvalio.viewer.tiles.TileManager;

/**
 * The viewer's tile manager, shared by its page views and tools
 */
public class RenderContext extends TileManager {
	/**
	 * Constructor: no tiles yet
	 */
	public RenderContext() {
	}

	/**
	 * Forget every tile, so that the views render again from scratch (after a new document is opened
	 * or the pages are rotated)
	 */
	public void reset() {
		clear();
	}
}
