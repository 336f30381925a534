package com.solvalio.viewer;

/**
 * Receives the images taken with the snapshot tool of the viewer.
 */
public interface SnapshotHandler {
}
