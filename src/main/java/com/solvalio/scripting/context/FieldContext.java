package com.solvalio.scripting.context;

import org.mozilla.javascript.Scriptable;

/**
 * The scripting context of a field: the scope its scripts run in.
 */
public class FieldContext {
	private Scriptable scope;

	public FieldContext() {
	}

	public FieldContext(Scriptable scope) {
		this.scope = scope;
	}

	/**
	 * @return the scope the scripts of the field run in, or null
	 */
	public Scriptable getScope() {
		return scope;
	}

	public void setScope(Scriptable scope) {
		this.scope = scope;
	}
}
