package com.solvalio.pdf.view;

import com.solvalio.viewer.SnapshotHandler;

/**
 * Snapshot handler the viewer uses unless another one is set.
 */
public class DefaultSnapshotHandler implements SnapshotHandler {
}
