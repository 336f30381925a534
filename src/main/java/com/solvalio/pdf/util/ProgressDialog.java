package com.solvalio.pdf.util;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Small dialog showing the progress of a long task, with an optional cancel button.
 */
public class ProgressDialog extends JDialog implements ProgressListener {
	private final JLabel statusLabel = new JLabel(" "); //$NON-NLS-1$
	private final JProgressBar progressBar = new JProgressBar(0, 100);
	private final JButton cancelButton = new JButton("Cancel"); //$NON-NLS-1$
	private ActionListener cancelListener;

	private ProgressDialog(Window owner) {
		super(owner);
		setTitle("Progress"); //$NON-NLS-1$
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(statusLabel, BorderLayout.NORTH);
		panel.add(progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		cancelButton.setVisible(false);
		pack();
	}

	/**
	 * Creates a progress dialog owned by the given window.
	 */
	public static ProgressDialog create(Window owner) {
		return new ProgressDialog(owner);
	}

	/**
	 * Shows or hides the cancel button.
	 * 
	 * @param listener
	 *            called when the button is pressed, or null
	 */
	public void setCancelable(boolean cancelable, ActionListener listener) {
		if (cancelListener != null) {
			cancelButton.removeActionListener(cancelListener);
		}
		cancelListener = listener;
		if (listener != null) {
			cancelButton.addActionListener(listener);
		}
		cancelButton.setVisible(cancelable);
		pack();
	}

	@Override
	public void setProgress(int percent) {
		progressBar.setValue(percent);
	}

	@Override
	public void setStatus(int percent, String message) {
		progressBar.setValue(percent);
		statusLabel.setText(message);
	}
}
