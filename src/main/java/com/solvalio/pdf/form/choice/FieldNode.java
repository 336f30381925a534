package com.solvalio.pdf.form.choice;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A node of form data (XFDF or XFA): a name, attributes, text and child nodes. The nodes of the
 * field tree also carry the partial name ("name" attribute) and the mapping name ("mapName"
 * attribute) of their field.
 */
public class FieldNode {
	private final String name;
	private final Hashtable attributes = new Hashtable();
	private final Vector children = new Vector();
	private String text;

	/**
	 * @param name
	 *            the node name, e.g. "field" or "value"
	 */
	public FieldNode(String name) {
		this.name = name;
	}

	/**
	 * @return the node name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the value of the attribute, or null
	 */
	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}

	/**
	 * Sets an attribute; a null value removes it.
	 */
	public void setAttribute(String key, String value) {
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	/**
	 * @return the text of the node, or null
	 */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void addChild(FieldNode child) {
		children.add(child);
	}

	public void removeChild(FieldNode child) {
		children.remove(child);
	}

	/**
	 * @return the child nodes, in order; the list itself, so changes show
	 */
	public Vector getChildren() {
		return children;
	}

	public int getChildCount() {
		return children.size();
	}

	/**
	 * @return the first child with the given name, or null
	 */
	public FieldNode getChild(String childName) {
		for (int i = 0; i < children.size(); i++) {
			FieldNode c = (FieldNode) children.get(i);
			if (childName == null ? c.name == null : childName.equals(c.name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * @return the children with the given name, in order; empty when there are none
	 */
	public Vector getChildrenNamed(String childName) {
		Vector v = new Vector();
		for (int i = 0; i < children.size(); i++) {
			FieldNode c = (FieldNode) children.get(i);
			if (childName == null ? c.name == null : childName.equals(c.name)) {
				v.add(c);
			}
		}
		return v;
	}

	/**
	 * @return the partial name of the field of this node ("name" attribute), or null
	 */
	public String getPartialName() {
		return getAttribute("name"); //$NON-NLS-1$
	}

	/**
	 * @return the mapping name of the field of this node ("mapName" attribute), or null
	 */
	public String getMappingName() {
		return getAttribute("mapName"); //$NON-NLS-1$
	}
}
