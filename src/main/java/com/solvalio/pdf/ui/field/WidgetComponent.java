package com.solvalio.pdf.ui.field;

import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.model.Page;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.view.PageView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Base of the Swing components that show an annotation on a page of the viewer. The component knows its page and the
 * listener to tell when the annotation changes through it; both are taken from the page view it is placed in. It is
 * transparent: the annotation's appearance is painted by the component it lies in.
 */
public class WidgetComponent extends JPanel {
	/**
	 * The page the component is on, or null while it is not attached to a page.
	 */
	protected Page page;

	/**
	 * The listener told about changes made through the component.
	 */
	protected IDocumentListener documentListener;

	private JPopupMenu notePopup;

	public WidgetComponent() {
		setOpaque(false);
		setLayout(null);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		PageView view = (PageView) SwingUtilities.getAncestorOfClass(PageView.class, this);
		if (view != null) {
			if (view.getPage() instanceof Page) {
				page = (Page) view.getPage();
			}
			documentListener = view.getViewContext();
		}
	}

	/**
	 * Returns the page the component is on, or null.
	 */
	public Page getPage() {
		return page;
	}

	/**
	 * Returns the listener told about changes made through the component.
	 */
	public IDocumentListener getDocumentListener() {
		return documentListener;
	}

	/**
	 * Lays out and repaints the content after the annotation changed.
	 */
	public void refreshContent() {
		revalidate();
		Component p = getParent() != null ? getParent() : this;
		p.repaint();
	}

	/**
	 * Shows the text of an annotation (its author and contents) in a note below the component, or hides the note if
	 * it is shown.
	 */
	protected void toggleNote(AnnotationImpl annotation) {
		if (notePopup != null && notePopup.isVisible()) {
			notePopup.setVisible(false);
			return;
		}
		String contents = annotation.getContents();
		String author = null;
		try {
			PdfObject t = annotation.getDictionary() != null ? annotation.getDictionary().get("T") : null; //$NON-NLS-1$
			author = t instanceof PdfString ? ((PdfString) t).getText() : null;
		} catch (PDFException e) {
			// shown without author
		}
		JTextArea text = new JTextArea(contents != null ? contents : ""); //$NON-NLS-1$
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setBackground(new Color(255, 255, 210));
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(220, 120));
		notePopup = new JPopupMenu();
		notePopup.setLayout(new BorderLayout());
		if (author != null && author.length() > 0) {
			notePopup.setBorder(BorderFactory.createTitledBorder(author));
		}
		notePopup.add(scroll, BorderLayout.CENTER);
		notePopup.show(this, 0, getHeight());
	}

	/**
	 * Returns true while the note of the annotation is shown.
	 */
	public boolean isNoteShown() {
		return notePopup != null && notePopup.isVisible();
	}
}
