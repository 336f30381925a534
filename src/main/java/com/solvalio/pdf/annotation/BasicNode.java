package com.solvalio.pdf.annotation;

import com.solvalio.pdf.form.Node;

/**
 * The node a NodeList makes: a name and a value, which mark the node modified when they change.
 */
public class BasicNode extends Node {
	private String name;
	private String value;

	public BasicNode() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		setModified(true);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		setModified(true);
	}
}
