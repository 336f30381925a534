package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.content.RenderContext;

/**
 * ExtGState transfer
 */
public class TransferOperator implements GraphicsStateOperator {
	private boolean enabled;
	private String key;

	/**
	 * Constructor
	 * 
	 * @param enabled
	 *            whether the transfer is enabled
	 * @param key
	 *            the ExtGState key (TR or TR2)
	 */
	public TransferOperator(boolean enabled, String key) {
		this.enabled = enabled;
		this.key = key;
	}

	/**
	 * Apply the operator: nothing to do
	 */
	public void apply(RenderContext renderContext) {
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
		return new TransferOperator(enabled, key);
	}

	@Override
	public String getOperator() {
		// Returns the ExtGState key (TR or TR2), not a content-stream operator.
		return key;
	}

	@Override
	public void applyToState(OperatorState operatorState) {
		// The key decides which state field is set. Any other key leaves the state unchanged.
		if (PdfUtils.matchesName(key, "TR")) {
			operatorState.transfer = this;
		}  else if (PdfUtils.matchesName(key, "TR2")) {
			operatorState.transfer2 = this;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
}
