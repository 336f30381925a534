package com.solvalio.pdf.annotation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * XML form of annotations (XFDF): annotations write themselves to and read themselves from nodes.
 */
public class AnnotationXml {

	/**
	 * An element: its name, its attributes and its child elements.
	 */
	public static class XmlNode {
		private final String name;
		private final Hashtable attributes = new Hashtable();
		private final Vector children = new Vector();

		public XmlNode(String name) {
			this.name = name;
		}

		/**
		 * @return the element name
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
		 * Sets an attribute; null removes it.
		 */
		public void setAttribute(String key, String value) {
			if (value == null) {
				attributes.remove(key);
			} else {
				attributes.put(key, value);
			}
		}

		public void addChild(XmlNode child) {
			children.add(child);
		}

		/**
		 * @return the child elements, in order
		 */
		public Vector getChildren() {
			return children;
		}
	}
}
