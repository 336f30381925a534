package com.solvalio.pdf.settings.viewer;

/**
 * Options of the viewer that decide how documents and their annotations are displayed.
 */
public class ViewerOptions {
}
