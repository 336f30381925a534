package com.solvalio.page;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A small XML element tree, used to read and write XFDF files.
 */
public class Xml {
	/**
	 * Thrown when an XML document cannot be parsed.
	 */
	public static class XmlException extends Exception {
		private static final long serialVersionUID = 1L;

		public XmlException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * An element with its attributes, in the order they were set, and its child elements.
	 */
	public static class Element {
		private String name;

		private Map attributes = new LinkedHashMap();

		private Vector children = new Vector();

		private String text;

		/**
		 * Creates an element without a name, to be filled by read.
		 */
		public Element() {
		}

		/**
		 * Creates an element.
		 * 
		 * @param name
		 *            the element name.
		 */
		public Element(String name) {
			this.name = name;
		}

		/**
		 * Sets an attribute, replacing any value it had.
		 * 
		 * @param attName
		 *            the attribute name.
		 * @param value
		 *            the value.
		 */
		@SuppressWarnings("unchecked")
		public void setAttribute(String attName, String value) {
			attributes.put(attName, value);
		}

		/**
		 * @param attName
		 *            the attribute name.
		 * @return the value of the attribute, or null if it is not set.
		 */
		public String getAttribute(String attName) {
			return (String) attributes.get(attName);
		}

		/**
		 * Same as getAttribute.
		 * 
		 * @param attName
		 *            the attribute name.
		 * @return the value of the attribute, or null if it is not set.
		 */
		public String getAttributeValue(String attName) {
			return getAttribute(attName);
		}

		/**
		 * Adds a child element after the existing ones.
		 * 
		 * @param child
		 *            the child.
		 */
		@SuppressWarnings("unchecked")
		public void addChild(Element child) {
			children.add(child);
		}

		/**
		 * @param childName
		 *            an element name.
		 * @return the first child element with that name, or null.
		 */
		public Element getChild(String childName) {
			for (int i = 0; i < children.size(); i++) {
				Element child = (Element) children.get(i);

				if (childName.equals(child.name)) {
					return child;
				}
			}

			return null;
		}

		/**
		 * @return the child elements, in document order. The list is the element's own.
		 */
		public Vector getChildren() {
			return children;
		}

		/**
		 * @return the element name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the text directly inside the element, or null when it has none.
		 */
		public String getText() {
			return text;
		}

		/**
		 * Sets the text written inside the element, before its children.
		 * 
		 * @param text
		 *            the text, or null for none.
		 */
		public void setText(String text) {
			this.text = text;
		}

		/**
		 * Replaces this element by the root element of an XML file.
		 * 
		 * @param file
		 *            the file to read.
		 * @throws XmlException
		 *             if the file is not well-formed XML.
		 * @throws IOException
		 *             if the file cannot be read.
		 */
		public void read(File file) throws XmlException, IOException {
			InputStream in = new FileInputStream(file);

			try {
				read(in);
			} finally {
				in.close();
			}
		}

		/**
		 * Replaces this element by the root element of an XML document. The stream is not
		 * closed.
		 * 
		 * @param in
		 *            the stream to read.
		 * @throws XmlException
		 *             if the stream is not well-formed XML.
		 * @throws IOException
		 *             if the stream cannot be read.
		 */
		public void read(InputStream in) throws XmlException, IOException {
			Document doc;

			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// XFDF needs no DTD; external entities are never resolved
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				factory.setExpandEntityReferences(false);
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, ""); //$NON-NLS-1$

				DocumentBuilder builder = factory.newDocumentBuilder();
				doc = builder.parse(in);
			} catch (ParserConfigurationException e) {
				throw new XmlException(e.getMessage(), e);
			} catch (SAXException e) {
				throw new XmlException(e.getMessage(), e);
			}

			attributes.clear();
			children.clear();
			text = null;
			copy(doc.getDocumentElement(), this);
		}

		/**
		 * Writes this element and its children as a UTF-8 XML document. The stream is flushed,
		 * not closed.
		 * 
		 * @param out
		 *            the stream to write to.
		 * @throws IOException
		 *             if the stream cannot be written.
		 */
		public void write(OutputStream out) throws IOException {
			Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);

			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
			writeElement(w);
			w.flush();
		}

		private void writeElement(Writer w) throws IOException {
			w.write('<');
			w.write(name);

			for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
				Map.Entry att = (Map.Entry) it.next();

				w.write(' ');
				w.write((String) att.getKey());
				w.write("=\""); //$NON-NLS-1$
				w.write(escape((String) att.getValue()));
				w.write('"');
			}

			if (children.isEmpty() && text == null) {
				w.write("/>\n"); //$NON-NLS-1$
				return;
			}

			w.write('>');
			if (text != null) {
				w.write(escape(text));
			}
			if (!children.isEmpty()) {
				w.write('\n');
			}

			for (int i = 0; i < children.size(); i++) {
				((Element) children.get(i)).writeElement(w);
			}

			w.write("</"); //$NON-NLS-1$
			w.write(name);
			w.write(">\n"); //$NON-NLS-1$
		}

		private static String escape(String value) {
			if (value == null) {
				return ""; //$NON-NLS-1$
			}

			StringBuffer sb = new StringBuffer(value.length());

			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);

				switch (c) {
				case '<':
					sb.append("&lt;"); //$NON-NLS-1$
					break;
				case '>':
					sb.append("&gt;"); //$NON-NLS-1$
					break;
				case '&':
					sb.append("&amp;"); //$NON-NLS-1$
					break;
				case '"':
					sb.append("&quot;"); //$NON-NLS-1$
					break;
				case '\n':
					sb.append("&#10;"); //$NON-NLS-1$
					break;
				case '\r':
					sb.append("&#13;"); //$NON-NLS-1$
					break;
				case '\t':
					sb.append("&#9;"); //$NON-NLS-1$
					break;
				default:
					sb.append(c);
				}
			}

			return sb.toString();
		}

		@SuppressWarnings("unchecked")
		private static void copy(org.w3c.dom.Element from, Element to) {
			to.name = from.getTagName();

			NamedNodeMap atts = from.getAttributes();
			for (int i = 0; i < atts.getLength(); i++) {
				Attr att = (Attr) atts.item(i);
				to.attributes.put(att.getName(), att.getValue());
			}

			NodeList nodes = from.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);

				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element child = new Element();
					copy((org.w3c.dom.Element) node, child);
					to.children.add(child);
				} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
					to.text = to.text == null ? node.getNodeValue() : to.text + node.getNodeValue();
				}
			}
		}
	}
}
