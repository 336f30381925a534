package com.solvalio.viewer.actions;

import java.util.Vector;

/**
 * Turn layers (optional content groups) on, off or over.
 */
public class SetOCGStateAction extends PdfAction {
	/**
	 * States a group of layers is set to.
	 */
	public static final int ON = 0;
	public static final int OFF = 1;
	public static final int TOGGLE = 2;

	private final Vector states;

	/**
	 * @param states
	 *            the StateEntry items, applied in order
	 */
	public SetOCGStateAction(Vector states) {
		this.states = states != null ? states : new Vector();
	}

	public String getType() {
		return "SetOCGState"; //$NON-NLS-1$
	}

	/**
	 * @return the StateEntry items, applied in order
	 */
	public Vector getStates() {
		return states;
	}

	/**
	 * Layers and the state they are set to.
	 */
	public static class StateEntry {
		private final int state;
		private final Vector layers;

		/**
		 * @param state
		 *            ON, OFF or TOGGLE
		 * @param layers
		 *            the layers
		 */
		public StateEntry(int state, Vector layers) {
			this.state = state;
			this.layers = layers != null ? layers : new Vector();
		}

		/**
		 * @return ON, OFF or TOGGLE
		 */
		public int getState() {
			return state;
		}

		/**
		 * @return the layers
		 */
		public Vector getLayers() {
			return layers;
		}
	}
}
