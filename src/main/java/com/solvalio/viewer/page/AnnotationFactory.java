package com.solvalio.viewer.page;

/**
 * Creates the annotation objects of a page when its Annots array is loaded. Each kind of page
 * (viewer page, editable page) passes its own factory.
 */
public class AnnotationFactory {
}
