package com.solvalio.scripting.field;

import org.mozilla.javascript.ScriptableObject;

/**
 * The event a field script runs with (class name "Event"): the value it may change and the
 * result code (rc) by which it accepts or rejects the value.
 */
public class ScriptField extends ScriptableObject {
	private static final long serialVersionUID = 1L;

	private Object value;
	private Boolean rc = Boolean.TRUE;

	public ScriptField() {
	}

	/**
	 * @param value
	 *            the value the event starts with
	 */
	public ScriptField(Object value) {
		this.value = value;
	}

	public String getClassName() {
		return "Event"; //$NON-NLS-1$
	}

	/**
	 * @return the value, as the script left it
	 */
	public Object jsGet_value() {
		return value;
	}

	public void jsSet_value(Object value) {
		this.value = value;
	}

	/**
	 * @return false if the script rejected the value
	 */
	public Boolean jsGet_rc() {
		return rc;
	}

	public void jsSet_rc(Boolean rc) {
		this.rc = rc != null ? rc : Boolean.TRUE;
	}
}
