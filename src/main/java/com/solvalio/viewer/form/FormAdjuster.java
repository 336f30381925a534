package com.solvalio.viewer.form;

/**
 * Adjusts the form field components shown on a page of the viewer.
 */
public class FormAdjuster {
}
