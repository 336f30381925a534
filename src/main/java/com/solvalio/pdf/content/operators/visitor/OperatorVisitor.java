package com.solvalio.pdf.content.operators.visitor;

import com.solvalio.font.layout.GlyphRun;
import com.solvalio.pdf.content.operators.GraphicsStateOperator;
import com.solvalio.pdf.content.operators.GroupOperator;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.RenderableOperator;
import com.solvalio.pdf.content.operators.ResourceOperator;
import com.solvalio.pdf.content.operators.RestoreStateOperator;
import com.solvalio.pdf.content.operators.SaveStateOperator;
import com.solvalio.pdf.content.operators.TransformOperator;

import java.awt.geom.Rectangle2D;
import java.util.Stack;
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
	 * marking operators to visitLeaf. q and Q save and restore the whole state, cm concatenates to
	 * the transform, and shown text moves the text position past it. Text and paths wholly outside
	 * the area of interest are not visited.
	 * 
	 * @param operators
	 *            the operators
	 */
	public void visit(Vector operators) {
		Stack saved = new Stack();
		for (int i = 0; i < operators.size(); i++) {
			Object op = operators.get(i);
			if (op instanceof SaveStateOperator) {
				saved.push(state);
				state = state.copy();
			} else if (op instanceof RestoreStateOperator) {
				if (!saved.isEmpty())
					state = (GraphicsState) saved.pop();
			} else if (op instanceof TransformOperator) {
				state.transform.concatenate(((TransformOperator) op).getMatrix());
			} else if (op instanceof GraphicsStateOperator) {
				((GraphicsStateOperator) op).applyToState(state.context);
			} else if (op instanceof GroupOperator) {
				visitGroup((GroupOperator) op);
			} else if (op instanceof RenderableOperator) {
				if (state.textState.font == null)
					continue;
				RenderableOperator text = (RenderableOperator) op;
				GlyphRun run = text.getGlyphRun(state.textState);
				Rectangle2D bounds = run.getBounds();
				java.awt.geom.AffineTransform at = new java.awt.geom.AffineTransform(state.transform);
				at.concatenate(state.textState.getTextSpaceMatrix());
				if (inClip(at.createTransformedShape(bounds).getBounds2D()))
					visitLeaf(text);
				state.textState.setWidths(run.getAdvances());
			} else if (op instanceof PathOperator) {
				if (inClip(state.transform.createTransformedShape(((PathOperator) op).getPath()).getBounds2D()))
					visitLeaf((ResourceOperator) op);
			} else if (op instanceof ResourceOperator) {
				visitLeaf((ResourceOperator) op);
			}
		}
	}

	/**
	 * Check whether bounds touch the area of interest; edges count, so flat lines are kept
	 */
	private boolean inClip(Rectangle2D bounds) {
		Rectangle2D clip = state.clip;
		return clip == null || (bounds.getMaxX() >= clip.getMinX() && bounds.getMinX() <= clip.getMaxX()
				&& bounds.getMaxY() >= clip.getMinY() && bounds.getMinY() <= clip.getMaxY());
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
