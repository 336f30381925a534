package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.viewer.page.OptionalContent;
import java.awt.geom.GeneralPath;

/**
 * Fill a path (f, F or f*), optionally only while some optional content is visible
 */
public class FillPathOperator extends PathOperator {
	/**
	 * Constructor
	 * 
	 * @param path
	 *            the path to fill
	 * @param operator
	 *            f, F or f*
	 * @param optionalContent
	 *            the optional content under which the fill should only render when visible, or
	 *            null
	 * @throws PDFException
	 *             if the operator is not a fill operator
	 */
	public FillPathOperator(GeneralPath path, String operator, OptionalContent optionalContent) throws PDFException {
		super(path, operator, optionalContent);
		if (!"f".equals(operator) && !"F".equals(operator) && !"f*".equals(operator)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			throw new PDFException("Not a fill operator: " + operator); //$NON-NLS-1$
		}
	}

	/**
	 * Copy constructor: a copy of the path, the same operator and optional content
	 */
	private FillPathOperator(FillPathOperator source) {
		super(new GeneralPath(source.path), source.operator, source.optionalContent);
	}

	/**
	 * Apply the operator: fill the path unless its optional content is hidden
	 */
	public void apply(RenderContext renderContext) {
		if (optionalContent == null || optionalContent.isVisible())
			renderContext.fillPath(path, "f*".equals(operator)); //$NON-NLS-1$
		renderContext.endPath();
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		return new FillPathOperator(this);
	}
}
