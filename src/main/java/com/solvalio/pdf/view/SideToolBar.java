package com.solvalio.pdf.view;

import com.solvalio.viewer.PdfViewer;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Vertical tool bar at the left of the viewer holding one toggle button per side pane. At most one button of the
 * left panes is selected; the annotations button, for the pane below the pages, is selected on its own.
 */
public class SideToolBar extends JToolBar {
	private final PdfViewer viewer;
	private final JToggleButton annotationsButton;
	private AbstractButton lastSelected;

	public SideToolBar(PdfViewer viewer) {
		super(JToolBar.VERTICAL);
		this.viewer = viewer;
		setFloatable(false);
		annotationsButton = new JToggleButton("Annotations"); //$NON-NLS-1$
	}

	/**
	 * Returns the button of the annotations pane.
	 */
	public AbstractButton getAnnotationsButton() {
		return annotationsButton;
	}

	/**
	 * Deselects the buttons of the left panes, remembering the selected one.
	 */
	public void clearSelection() {
		Component[] comps = getComponents();
		for (int i = 0; i < comps.length; i++) {
			if (comps[i] instanceof AbstractButton && comps[i] != annotationsButton) {
				AbstractButton b = (AbstractButton) comps[i];
				if (b.isSelected()) {
					lastSelected = b;
					b.setSelected(false);
				}
			}
		}
	}

	/**
	 * Selects again the left pane button deselected last.
	 */
	public void restoreSelection() {
		if (lastSelected != null && lastSelected.isEnabled()) {
			lastSelected.setSelected(true);
		}
	}

	/**
	 * Selects the given button; selecting a left pane button deselects the other left pane buttons.
	 */
	public void setSelectedButton(AbstractButton button) {
		if (button != annotationsButton) {
			Component[] comps = getComponents();
			for (int i = 0; i < comps.length; i++) {
				if (comps[i] instanceof AbstractButton && comps[i] != annotationsButton && comps[i] != button) {
					((AbstractButton) comps[i]).setSelected(false);
				}
			}
			lastSelected = button;
		}
		button.setSelected(true);
	}
}
