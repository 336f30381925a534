package com.solvalio.pdf.form;

/**
 * An ordered list of nodes that tells whether it, or one of its nodes, has changed.
 */
public interface NodeContainer {
	/**
	 * Makes a new node and adds it at the end.
	 */
	public Node newNode();

	public void addNode(Node node);

	public Node getNode(int index);

	public int getNodeCount();

	public void removeNode(int index);

	/**
	 * @return true if the list or one of its nodes has changed
	 */
	public boolean hasChanges();

	public void setModified(boolean modified);
}
