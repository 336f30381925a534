/*
 * Turns an operator list into one TextRun per renderable leaf, built from the current text state
 * and transform; form groups are collected by a nested instance whose state carries the form
 * matrix, keeping operator order.
 */
package com.solvalio.pdf.hittest;

import com.solvalio.pdf.content.operators.GroupOperator;
import com.solvalio.pdf.content.operators.RenderableOperator;
import com.solvalio.pdf.content.operators.ResourceOperator;
import com.solvalio.pdf.content.operators.visitor.GraphicsState;
import com.solvalio.pdf.content.operators.visitor.OperatorVisitor;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * Collects a TextRun for each renderable operator in the operator list,
 * including those in nested groups.
 */
public class EntryCollector extends OperatorVisitor {
	
	private Vector entries;
	
	public EntryCollector(Rectangle2D clip) {
		super(clip);
	}

	public EntryCollector(GraphicsState planar) {
		super(planar);
	}
	
	/**
	 * Each call starts a fresh Vector, so a Vector returned by an earlier call is not cleared or
	 * reused.
	 */
	public Vector collect(Vector operators) {
		entries = new Vector();
		visit(operators);
		return entries;
	}
	
	protected void visitLeaf(ResourceOperator r) {
		if (r instanceof RenderableOperator) {
			RenderableOperator ro = (RenderableOperator) r;
			// Stores the context snapshot in the text state before the run is built, so the run
			// sees the context as it stands at this operator.
			state.textState.snapshot = state.context.snapshot();
			TextRun tr = new TextRun (ro, state.textState, state.transform);
			entries.add (tr);
		}
	}

	protected void visitGroup(GroupOperator r) {
		// Collect the group's entries with its matrix applied.
		GraphicsState planar = state.copy();
		planar.transform.concatenate(r.getForm().getMatrix());
		
		EntryCollector nested = new EntryCollector(planar);
		entries.addAll(nested.collect(r.getForm().getOperators()));
	}
}
