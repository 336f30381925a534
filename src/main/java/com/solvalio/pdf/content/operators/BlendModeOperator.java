package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;

/**
 * ExtGState: blend mode
 */
public class BlendModeOperator implements GraphicsStateOperator {
	private String blendMode;

	/**
	 * Constructor
	 * 
	 * @param blendMode
	 *            the blend mode
	 */
	public BlendModeOperator(String blendMode) {
		this.blendMode = blendMode;
	}

	/**
	 * Apply the operator: set the blend mode
	 */
	public void apply(RenderContext renderContext) {
		// write() emits nothing, so the blend mode only has an effect when applied or recorded in
		// an OperatorState.
		renderContext.setBlendMode(blendMode);
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new BlendModeOperator(blendMode);
	}

	/**
	 * Get the blend mode set by this operator
	 * 
	 * @return the blend mode
	 */
	public String getName() {
		return blendMode;
	}

	@Override
	public void applyToState(OperatorState operatorState) {
		// The state keeps this operator instance, not the mode string, so a later BM replaces it.
		operatorState.blendMode = this;
	}

	@Override
	public String getOperator() {
		return "BM";
	}
}
