package com.solvalio.scripting.action;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The additional actions of a field or widget by trigger: each trigger has a list of actions. The
 * triggers are the keys of the AA dictionary.
 */
public class ActionMap {
	/**
	 * Field triggers.
	 */
	public static final String KEYSTROKE = "K"; //$NON-NLS-1$
	public static final String FORMAT = "F"; //$NON-NLS-1$
	public static final String VALIDATE = "V"; //$NON-NLS-1$
	public static final String CALCULATE = "C"; //$NON-NLS-1$

	/**
	 * Widget triggers.
	 */
	public static final String MOUSE_ENTER = "E"; //$NON-NLS-1$
	public static final String MOUSE_EXIT = "X"; //$NON-NLS-1$
	public static final String MOUSE_DOWN = "D"; //$NON-NLS-1$
	public static final String MOUSE_UP = "U"; //$NON-NLS-1$
	public static final String ON_FOCUS = "Fo"; //$NON-NLS-1$
	public static final String ON_BLUR = "Bl"; //$NON-NLS-1$

	private final Hashtable actions = new Hashtable();

	public ActionMap() {
	}

	/**
	 * Sets the actions of a trigger, replacing those it had; null removes them.
	 * 
	 * @param trigger
	 *            the trigger, one of the constants of this class
	 * @param list
	 *            the actions, in the order they run
	 */
	public void put(String trigger, Vector list) {
		if (list == null) {
			actions.remove(trigger);
		} else {
			actions.put(trigger, list);
		}
	}

	/**
	 * @return the actions of a trigger, or null
	 */
	public Vector get(String trigger) {
		return (Vector) actions.get(trigger);
	}

	/**
	 * @return the triggers that have actions
	 */
	public Enumeration triggers() {
		return actions.keys();
	}

	public boolean isEmpty() {
		return actions.isEmpty();
	}
}
