package com.solvalio.viewer.tiles;

import com.solvalio.license.LicenseValidator;
import com.solvalio.viewer.TileClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 * Keeps the tiles of the page views and their rendered buffers. Views request the tiles they show, paint the rendered
 * ones and release them when they go away. Requested tiles are rendered one at a time on a background thread, through
 * the paint path of their page, and the view is repainted when a tile is ready. All access to the tile list is
 * synchronized on {@link #getLock()}.
 */
public class TileManager {
	/** Width of a tile in view pixels */
	public static final int TILE_WIDTH = 256;
	/** Height of a tile in view pixels */
	public static final int TILE_HEIGHT = 256;

	/**
	 * Number of tile buffers kept; when all are in use the least recently used tile gives its buffer up.
	 */
	private static final int MAX_BUFFERS = 128;

	private final Object lock = new Object();
	private final Vector tiles = new Vector();
	private final Vector buffers = new Vector();
	private final Vector freeBuffers = new Vector();
	private final LinkedList queue = new LinkedList();
	private final Set requested = new HashSet();
	private Thread worker;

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
	 * Removes a tile from the list and gives its buffer back; a pending request for it is dropped.
	 */
	public void removeTile(Tile tile) {
		synchronized (lock) {
			tiles.remove(tile);
			queue.remove(tile);
			requested.remove(tile);
			freeBuffer(tile);
		}
	}

	/**
	 * Removes every tile owned by the given view.
	 */
	public void releaseTiles(TileClient client) {
		synchronized (lock) {
			for (int i = tiles.size() - 1; i >= 0; i--) {
				if (((Tile) tiles.get(i)).getOwner() == client) {
					removeTile((Tile) tiles.get(i));
				}
			}
			cancelRequests(client);
		}
	}

	/**
	 * Removes every tile and every pending request.
	 */
	public void clear() {
		synchronized (lock) {
			Object[] all = tiles.toArray();
			for (int i = 0; i < all.length; i++) {
				removeTile((Tile) all[i]);
			}
			queue.clear();
			requested.clear();
		}
	}

	/**
	 * Queues a tile for rendering on behalf of the given view. A tile already queued is not queued twice.
	 */
	public void requestTile(Tile tile, TileClient client) {
		synchronized (lock) {
			if (requested.add(tile)) {
				queue.add(tile);
			}
			if (worker == null) {
				worker = new Thread(new Runnable() {
					@Override
					public void run() {
						renderLoop();
					}
				}, "PDF tile renderer"); //$NON-NLS-1$
				worker.setDaemon(true);
				worker.start();
			}
			lock.notifyAll();
		}
	}

	/**
	 * Cancels the rendering requests of the given view that have not started yet.
	 */
	public void cancelRequests(TileClient client) {
		synchronized (lock) {
			for (java.util.Iterator it = queue.iterator(); it.hasNext();) {
				Tile t = (Tile) it.next();
				if (t.getOwner() == client) {
					it.remove();
					requested.remove(t);
				}
			}
		}
	}

	/**
	 * Paints a rendered tile buffer at the given unscaled tile origin, scaled by the given ratio.
	 */
	public void paintTile(Graphics2D g, int bufferIndex, double scale, int x, int y) {
		BufferedImage img;
		synchronized (lock) {
			if (bufferIndex < 0 || bufferIndex >= buffers.size()) {
				return;
			}
			img = (BufferedImage) buffers.get(bufferIndex);
		}
		if (img == null) {
			return;
		}
		if (scale == 1) {
			g.drawImage(img, x, y, null);
		} else {
			int x0 = (int) Math.floor(x * scale);
			int y0 = (int) Math.floor(y * scale);
			int x1 = (int) Math.ceil((x + img.getWidth()) * scale);
			int y1 = (int) Math.ceil((y + img.getHeight()) * scale);
			g.drawImage(img, x0, y0, x1 - x0, y1 - y0, null);
		}
	}

	private void renderLoop() {
		while (true) {
			Tile tile;
			synchronized (lock) {
				while (queue.isEmpty()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						worker = null;
						return;
					}
				}
				tile = (Tile) queue.removeFirst();
			}
			TileClient client = tile.getOwner();
			if (!client.isTileVisible(tile)) {
				// requested again when it is painted
				synchronized (lock) {
					requested.remove(tile);
				}
				continue;
			}
			BufferedImage img = render(tile, client);
			synchronized (lock) {
				if (!requested.remove(tile)) {
					continue; // cancelled or removed while it was rendered
				}
				install(tile, img);
			}
			client.repaint();
		}
	}

	/**
	 * Renders a tile: the page of the view painted at the tile's scale, moved so that the tile origin is at 0, 0.
	 */
	private BufferedImage render(Tile tile, TileClient client) {
		Rectangle b = tile.getBounds();
		BufferedImage img = new BufferedImage(Math.max(1, b.width), Math.max(1, b.height), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try {
			g.setColor(Color.white);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.setClip(0, 0, img.getWidth(), img.getHeight());
			g.translate(-b.x, -b.y);
			g.scale(tile.getScale(), tile.getScale());
			g.transform(client.getPageTransform());
			client.getPage().paintPage(g);
		} catch (Throwable t) {
			// the tile keeps what was painted before the error
			LicenseValidator.logDebugException(t);
		} finally {
			g.dispose();
		}
		return img;
	}

	/**
	 * Stores the rendered image of a tile in its buffer, taking a free buffer or the one of the least recently used
	 * tile when it has none.
	 */
	private void install(Tile tile, BufferedImage img) {
		int index = tile.getBufferIndex();
		if (index < 0) {
			if (!freeBuffers.isEmpty()) {
				index = ((Integer) freeBuffers.remove(freeBuffers.size() - 1)).intValue();
			} else if (buffers.size() < MAX_BUFFERS || tiles.isEmpty()) {
				index = buffers.size();
				buffers.add(null);
			} else {
				Tile oldest = (Tile) tiles.remove(0);
				index = oldest.getBufferIndex();
				oldest.setBufferIndex(-1);
			}
		}
		buffers.set(index, img);
		tile.setBufferIndex(index);
		tile.setOutdated(false);
		tiles.remove(tile);
		tiles.add(tile);
	}

	private void freeBuffer(Tile tile) {
		int index = tile.getBufferIndex();
		if (index >= 0) {
			if (index < buffers.size()) {
				buffers.set(index, null);
				freeBuffers.add(Integer.valueOf(index));
			}
			tile.setBufferIndex(-1);
		}
	}
}
