package com.solvalio.viewer.options;

/**
 * Options for loading annotations and their resources into a page.
 */
public class LoadOptions {
}
