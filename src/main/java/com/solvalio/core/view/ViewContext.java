package com.solvalio.core.view;

/**
 * The view an annotation component is created for (passed to the annotations that create Swing
 * components for editing)
 */
public class ViewContext {
}
