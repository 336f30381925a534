/*
 * Holds form nodes in a Vector and tracks whether the collection changed: creating, adding or
 * removing a node sets a flag, and hasChanges also checks each node's own modified state.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.form.Node;
import com.solvalio.pdf.form.NodeContainer;

import java.util.Vector;

public class NodeList implements NodeContainer
{
	private Vector nodes = new Vector();
	private boolean modified = false;
	
	
	public NodeList()
	{
		nodes = new Vector();
	}
	
	/**
	 * Copies the snapshot's references into a new Vector, so later additions or removals on the
	 * caller's vector do not affect this list.
	 */
	public NodeList(Vector snapshot)
	{
		nodes = new Vector(snapshot);
	}
	
	public Node newNode() 
	{
		BasicNode n = new BasicNode();
		nodes.add(n);
		
		modified = true;
		
		return n;	
	}
	
	
	/* (non-Javadoc)
	 * @see com.solvalio.pdf.form.NodeContainer#addNode(com.solvalio.pdf.form.Node)
	 */
	public void addNode(Node node) {
		nodes.add(node);
		modified = true;
	}
	
	
	public com.solvalio.pdf.form.Node getNode(int index) 
	{
		return (com.solvalio.pdf.form.Node)nodes.get(index);
	}

	
	public int getNodeCount() 
	{
		return nodes.size();
	}
	
	public boolean hasChanges() {
		
		if (modified) {
			return true;
		}
		for (int index = 0; index < nodes.size(); ++index) {
			
			Node node = (Node)nodes.get(index);
			if (node.isModified()) {
				return true;
			}
		}
		return false;
	}
	
	
	public void removeNode(int nodeIndex) {
		
		nodes.remove(nodeIndex);
		modified = true;
	}
	
	
	/**
	 * Clearing this flag leaves the nodes' own flags untouched, so hasChanges can still return
	 * true afterwards.
	 */
	public void setModified(boolean modified) {
		this.modified = modified;
	}
}
