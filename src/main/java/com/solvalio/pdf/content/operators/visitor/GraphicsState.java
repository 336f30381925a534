package com.solvalio.pdf.content.operators.visitor;

import com.solvalio.pdf.content.operators.state.OperatorState;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The state an OperatorVisitor keeps while it walks an operator list: the transform into page space,
 * the state recorded from the graphics state operators, and the area of interest.
 */
public class GraphicsState {
	/**
	 * The transform from the current user space into the space the visitor reports in
	 */
	public AffineTransform transform;

	/**
	 * The state recorded from the graphics state operators
	 */
	public OperatorState context;

	/**
	 * The text parameters in effect: the graphics state of the context, under the name the text
	 * collectors use
	 */
	public com.solvalio.pdf.content.GraphicsState textState;

	/**
	 * The area of interest (e.g. the crop box), or null for no limit
	 */
	public Rectangle2D clip;

	/**
	 * Constructor: identity transform and a fresh operator state
	 * 
	 * @param clip
	 *            the area of interest, or null
	 */
	public GraphicsState(Rectangle2D clip) {
		this.transform = new AffineTransform();
		this.context = new OperatorState();
		this.textState = context.graphicsState;
		this.clip = clip;
	}

	/**
	 * Create a copy of this state, for visiting a nested group: the transform and the operator state
	 * are copied, so changes to the copy do not reach this state.
	 * 
	 * @return the copy
	 */
	public GraphicsState copy() {
		GraphicsState copy = new GraphicsState(clip);
		copy.transform = new AffineTransform(transform);
		copy.context = context.snapshot();
		copy.textState = copy.context.graphicsState;
		return copy;
	}
}
