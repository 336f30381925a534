package com.solvalio.viewer;

/**
 * A view whose content is painted from tiles rendered by a {@link com.solvalio.viewer.tiles.TileManager}. The tiles
 * of a client are requested, released and cancelled with the client as their owner.
 */
public interface TileClient {
}
