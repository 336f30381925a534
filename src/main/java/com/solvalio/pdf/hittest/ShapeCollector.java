/*
 * Gathers the outline of each path leaf operator, mapped through the transform current when it is
 * visited; form groups go through a nested collector whose state copy has the form matrix
 * concatenated, so nested paths land in the same space, in operator order.
 */
package com.solvalio.pdf.hittest;

import com.solvalio.pdf.content.operators.GroupOperator;
import com.solvalio.pdf.content.operators.PathOperator;
import com.solvalio.pdf.content.operators.ResourceOperator;
import com.solvalio.pdf.content.operators.visitor.GraphicsState;
import com.solvalio.pdf.content.operators.visitor.OperatorVisitor;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class ShapeCollector extends OperatorVisitor {

	private Vector shapes;
	
	public ShapeCollector(Rectangle2D clip) {
		super(clip);
	}
	
	public ShapeCollector(GraphicsState planar) {
		super(planar);
	}

	/**
	 * Replaces the list on each call; a list returned earlier is left untouched.
	 */
	public Vector collect(Vector operators) {
		shapes = new Vector();
		visit(operators);
		return shapes;
	}
	
	protected void visitLeaf(ResourceOperator r) {
		if (r instanceof PathOperator) {
			PathOperator sr = (PathOperator) r;
			GeneralPath gp = sr.getPath();
			// createTransformedShape returns a new shape, so the operator's own path stays
			// untransformed.
			GeneralPath transGP = new GeneralPath(state.transform.createTransformedShape(gp));
			shapes.add(transGP);
		}
	}

	protected void visitGroup(GroupOperator r) {
		// Collect the group's shapes with its matrix applied.
		GraphicsState planar = state.copy();
		planar.transform.concatenate(r.getForm().getMatrix());
		
		ShapeCollector nested = new ShapeCollector(planar);
		shapes.addAll(nested.collect(r.getForm().getOperators()));
	}

}
