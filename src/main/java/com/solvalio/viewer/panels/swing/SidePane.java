package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.ui.PanelToolbar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Base of the side panes of the viewer: a header with a close button, a toggle button on the side tool bar, and a card
 * in the viewer's left card panel. A pane's state is 0 while its button is disabled, 1 while enabled and 2 while the
 * pane is the selected one.
 */
public abstract class SidePane extends JPanel {
	public static final int STATE_DISABLED = 0;
	public static final int STATE_ENABLED = 1;
	public static final int STATE_ACTIVE = 2;

	protected final PdfViewer viewer;
	protected final SideToolBar sideToolBar;
	protected final JPanel cardPanel;
	private final String cardName;
	private final PanelToolbar header;
	private final AbstractButton tabButton;
	private boolean hasContent = false;

	/**
	 * @param cardName
	 *            the name of the pane in the card panel
	 * @param title
	 *            the title of the pane
	 * @param tabButton
	 *            the button of the pane, or null for a new toggle button
	 */
	protected SidePane(PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel, String cardName, String title,
			AbstractButton tabButton) {
		super(new BorderLayout());
		this.viewer = viewer;
		this.sideToolBar = sideToolBar;
		this.cardPanel = cardPanel;
		this.cardName = cardName;

		header = new PanelToolbar(title);
		add(header, BorderLayout.NORTH);

		this.tabButton = tabButton != null ? tabButton : new JToggleButton(title);
		this.tabButton.setToolTipText(title);
		this.tabButton.setFocusable(false);
		this.tabButton.setEnabled(false);
		this.tabButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setActive(SidePane.this.tabButton.isSelected());
			}
		});
		sideToolBar.add(this.tabButton);
	}

	/**
	 * Returns the header of the pane.
	 */
	public PanelToolbar getHeader() {
		return header;
	}

	/**
	 * Returns the button of the pane on the side tool bar.
	 */
	public AbstractButton getTabButton() {
		return tabButton;
	}

	public boolean isActive() {
		return tabButton.isSelected();
	}

	/**
	 * Shows this pane in the left panel, or hides the left panel.
	 */
	public void setActive(boolean active) {
		if (active) {
			((CardLayout) cardPanel.getLayout()).show(cardPanel, cardName);
			viewer.setLeftPanesVisible(true);
			sideToolBar.setSelectedButton(tabButton);
		} else {
			viewer.setLeftPanesVisible(false);
		}
	}

	public int getState() {
		if (isActive()) {
			return STATE_ACTIVE;
		}
		return tabButton.isEnabled() ? STATE_ENABLED : STATE_DISABLED;
	}

	/**
	 * Enables or disables the button of the pane.
	 */
	public void setTabEnabled(boolean enabled) {
		tabButton.setEnabled(enabled);
	}

	/**
	 * Records whether the pane has content; returns whether its button should be enabled.
	 */
	public boolean setHasContent(boolean hasContent) {
		this.hasContent = hasContent;
		return hasContent;
	}
}
