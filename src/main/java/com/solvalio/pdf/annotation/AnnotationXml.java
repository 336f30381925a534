package com.solvalio.pdf.annotation;

import com.solvalio.pdf.form.choice.FieldNode;

/**
 * XML form of annotations (XFDF): annotations write themselves to and read themselves from nodes.
 */
public class AnnotationXml {

	/**
	 * An element: its name, its attributes and its child elements (a node of form data).
	 */
	public static class XmlNode extends FieldNode {
		public XmlNode(String name) {
			super(name);
		}
	}
}
