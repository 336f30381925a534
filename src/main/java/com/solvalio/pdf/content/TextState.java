package com.solvalio.pdf.content;

/**
 * A graphics state used only for its text parameters, e.g. to measure text with the default text
 * state.
 */
public class TextState extends GraphicsState {
	/**
	 * Constructor: the default text state
	 */
	public TextState() {
	}

	/**
	 * Create a copy of this state
	 * 
	 * @return the copy
	 */
	public GraphicsState copy() {
		TextState copy = new TextState();
		copyTo(copy);
		return copy;
	}
}
