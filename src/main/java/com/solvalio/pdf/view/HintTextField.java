package com.solvalio.pdf.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JTextField;

/**
 * Text field showing a grey hint while it is empty and has no focus.
 */
public class HintTextField extends JTextField {
	private String hint;

	public HintTextField() {
		super();
	}

	/**
	 * Sets the hint shown while the field is empty.
	 */
	public void setHint(String hint) {
		this.hint = hint;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (hint != null && getText().length() == 0 && !hasFocus()) {
			Insets ins = getInsets();
			g.setColor(Color.gray);
			g.drawString(hint, ins.left + 2, ins.top + g.getFontMetrics().getAscent());
		}
	}
}
