package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.state.OperatorState;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;

import java.util.Vector;

/**
 * Set parameters of the graphics state from a graphics state parameter dictionary (gs). The
 * entries of the dictionary are held as the operators that set them.
 */
public class ExtGStateOperator implements GraphicsStateOperator {
	protected String name;
	protected Vector entries;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the resource name of the dictionary
	 * @param entries
	 *            the operators setting its entries (PdfOperator)
	 */
	public ExtGStateOperator(String name, Vector entries) {
		this.name = name;
		this.entries = entries;
	}

	/**
	 * Get the operators setting the entries of the dictionary
	 * 
	 * @return the operators
	 */
	public Vector getEntries() {
		return entries;
	}

	public void apply(RenderContext renderContext) {
		for (int i = 0; i < entries.size(); i++)
			((PdfOperator) entries.get(i)).apply(renderContext);
	}

	public void applyToState(OperatorState operatorState) {
		for (int i = 0; i < entries.size(); i++)
			if (entries.get(i) instanceof GraphicsStateOperator)
				((GraphicsStateOperator) entries.get(i)).applyToState(operatorState);
	}

	public void write(ContentWriter contentWriter) {
		contentWriter.writeOperator("gs", new PdfName(name)); //$NON-NLS-1$
	}

	public PdfOperator copy() {
		return new ExtGStateOperator(name, entries);
	}

	public String getOperator() {
		return "gs"; //$NON-NLS-1$
	}
}
