package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.util.CopyPermission;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.menus.SelectionMenu;
import com.solvalio.viewer.menus.ToolMenu;
import com.solvalio.viewer.panels.ToolChest;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * The menus of the viewer's tools as Swing menus: the selection menu (also the context menu of the pages) starts the
 * hand, text selection or marquee zoom tool, and the copy item (also Ctrl+C in the viewer) copies the selected text
 * to the clipboard.
 */
public class DefaultToolChest implements ToolChest {
	private final PdfViewer viewer;
	private final SelectionMenu selectionMenu = new SelectionMenu();
	private final ToolMenu toolMenu = new ToolMenu();

	public DefaultToolChest(PdfViewer viewer) {
		this.viewer = viewer;
		selectionMenu.getHandItem().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultToolChest.this.viewer.getSelectionTools().getHandButton().doClick();
			}
		});
		selectionMenu.getSelectItem().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultToolChest.this.viewer.getSelectionTools().getSelectTextButton().doClick();
			}
		});
		selectionMenu.getMagnifyItem().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DefaultToolChest.this.viewer.getToolbar().getMagnifyButton().doClick();
			}
		});
		toolMenu.getCopyItem().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				copySelectedText();
			}
		});
		viewer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "copyText"); //$NON-NLS-1$
		viewer.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "copyText"); //$NON-NLS-1$
		viewer.getActionMap().put("copyText", new AbstractAction() { //$NON-NLS-1$
			@Override
			public void actionPerformed(ActionEvent e) {
				copySelectedText();
			}
		});
	}

	/**
	 * Copies the text selected in the viewer to the system clipboard, when the document allows it.
	 * 
	 * @return true if text was copied
	 */
	public boolean copySelectedText() {
		TextSelection sel = viewer.getSelectedText();
		if (sel == null || sel.getText() == null || !CopyPermission.canCopy(viewer.getDocument(), viewer)) {
			return false;
		}
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(sel.getText()), null);
		return true;
	}

	@Override
	public SelectionMenu getSelectionMenu() {
		return selectionMenu;
	}

	@Override
	public ToolMenu getToolMenu() {
		return toolMenu;
	}
}
