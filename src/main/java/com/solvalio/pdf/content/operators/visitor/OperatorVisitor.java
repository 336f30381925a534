package com.solvalio.pdf.content.operators.visitor;

import com.solvalio.pdf.content.operators.GroupOperator;
import com.solvalio.pdf.content.operators.ResourceOperator;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Walks an operator list without drawing it, tracking the graphics and text state, and hands each
 * marking operator (visitLeaf) and each form group (visitGroup) to the subclass.
 */
public abstract class OperatorVisitor {
	/**
	 * The state in effect at the operator being visited
	 */
	protected GraphicsState state;

	/**
	 * Constructor for a top-level visit
	 * 
	 * @param clip
	 *            the area of interest (e.g. the crop box)
	 */
	public OperatorVisitor(Rectangle2D clip) {
		this(new GraphicsState(clip));
	}

	/**
	 * Constructor for a nested visit, starting from a given state
	 * 
	 * @param state
	 *            the starting state
	 */
	public OperatorVisitor(GraphicsState state) {
		this.state = state;
	}

	/**
	 * Visit a list of operators: state operators update the state, groups go to visitGroup and
	 * marking operators to visitLeaf.
	 * 
	 * @param operators
	 *            the operators
	 */
	public void visit(Vector operators) {
		throw new UnsupportedOperationException("PENDING Page images and text");
	}

	/**
	 * Visit a marking operator
	 * 
	 * @param operator
	 *            the operator
	 */
	protected abstract void visitLeaf(ResourceOperator operator);

	/**
	 * Visit a form group
	 * 
	 * @param operator
	 *            the group operator
	 */
	protected abstract void visitGroup(GroupOperator operator);
}
