package com.solvalio.pdf.content.operators;

import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.viewer.page.OptionalContent;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * A path together with the operator that paints or clips it (e.g. f, S, B, W, n). The path is held in
 * user space, as built by the path construction operators.
 */
public class PathOperator implements ResourceOperator {
	protected GeneralPath path;
	protected String operator;
	protected OptionalContent optionalContent;

	/**
	 * Constructor
	 * 
	 * @param path
	 *            the path
	 * @param operator
	 *            the painting or clipping operator applied to the path
	 */
	public PathOperator(GeneralPath path, String operator) {
		this.path = path;
		this.operator = operator;
	}

	/**
	 * Constructor
	 * 
	 * @param path
	 *            the path
	 * @param operator
	 *            the painting or clipping operator applied to the path; a clip followed by a
	 *            painting operator (e.g. "W f") paints and then clips
	 * @param optionalContent
	 *            the optional content under which the path is only painted when visible, or null
	 */
	public PathOperator(GeneralPath path, String operator, OptionalContent optionalContent) {
		this(path, operator);
		this.optionalContent = optionalContent;
	}

	/**
	 * Get the path of this operator
	 * 
	 * @return the path
	 */
	public GeneralPath getPath() {
		return path;
	}

	/**
	 * Apply the operator: paint or clip the path
	 */
	public void apply(RenderContext renderContext) {
		String paint = operator == null ? "n" : operator; //$NON-NLS-1$
		if (paint.startsWith("W")) { //$NON-NLS-1$
			// The clip waits for the painting operator; W alone waits for n.
			int space = paint.indexOf(' ');
			renderContext.setPendingClip(path, (space < 0 ? paint : paint.substring(0, space)).equals("W*")); //$NON-NLS-1$
			if (space < 0)
				return;
			paint = paint.substring(space + 1);
		}
		if (optionalContent == null || optionalContent.isVisible())
			paint(renderContext, paint);
		renderContext.endPath();
	}

	/**
	 * Paint the path by a painting operator
	 * 
	 * @param renderContext
	 *            the RenderContext
	 * @param paint
	 *            S, s, f, F, f*, B, B*, b, b* or n
	 */
	protected void paint(RenderContext renderContext, String paint) {
		boolean evenOdd = paint.endsWith("*"); //$NON-NLS-1$
		if (!paint.startsWith("S") && !paint.startsWith("s") && !paint.equals("n")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			renderContext.fillPath(path, evenOdd);
		if (!paint.startsWith("f") && !paint.startsWith("F") && !paint.equals("n")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			renderContext.strokeShape(path);
	}

	/**
	 * Write the path construction operators followed by the painting operator to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		float[] coords = new float[6];
		float lastX = 0;
		float lastY = 0;
		for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(coords)) {
			case PathIterator.SEG_MOVETO:
				contentWriter.writeOperator("m", new float[] { coords[0], coords[1] });
				lastX = coords[0];
				lastY = coords[1];
				break;
			case PathIterator.SEG_LINETO:
				contentWriter.writeOperator("l", new float[] { coords[0], coords[1] });
				lastX = coords[0];
				lastY = coords[1];
				break;
			case PathIterator.SEG_QUADTO:
				// PDF has no quadratic segment: the control point is raised to a cubic one, 2/3 of
				// the way from each end point towards it.
				contentWriter.writeOperator("c", new float[] { lastX + 2f / 3f * (coords[0] - lastX), lastY + 2f / 3f * (coords[1] - lastY),
						coords[2] + 2f / 3f * (coords[0] - coords[2]), coords[3] + 2f / 3f * (coords[1] - coords[3]), coords[2], coords[3] });
				lastX = coords[2];
				lastY = coords[3];
				break;
			case PathIterator.SEG_CUBICTO:
				contentWriter.writeOperator("c", new float[] { coords[0], coords[1], coords[2], coords[3], coords[4], coords[5] });
				lastX = coords[4];
				lastY = coords[5];
				break;
			case PathIterator.SEG_CLOSE:
				contentWriter.writeOperatorOnly("h");
				break;
			}
		}
		if (operator != null)
			contentWriter.writeOperatorOnly(operator);
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		// The copy gets its own path.
		return new PathOperator(new GeneralPath(path), operator, optionalContent);
	}

	@Override
	public String getOperator() {
		return operator;
	}
}
