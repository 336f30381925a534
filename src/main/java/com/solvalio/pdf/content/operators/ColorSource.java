package com.solvalio.pdf.content.operators;

/**
 * A graphics state operator that sets the stroke or the fill color.
 */
public interface ColorSource extends GraphicsStateOperator {
}
