package com.solvalio.viewer.ui;

/**
 * A page thumbnail shown in a page list.
 */
public interface Thumbnail {
}
