package com.solvalio.viewer.panels.swing;

import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.util.ProgressListener;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.pdf.view.ViewerSplitPane;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.panels.AnnotationsPanel;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Pane below the pages listing the annotations of the document. It is shown in the lower side of the annotation split
 * and toggled by the annotations button of the side tool bar.
 */
public class AnnotationsPane extends SidePane implements AnnotationsPanel {
	private final ViewerSplitPane split;
	private final DefaultListModel annotationModel = new DefaultListModel();

	public AnnotationsPane(PdfViewer viewer, SideToolBar sideToolBar, JPanel cardPanel, ViewerSplitPane split) {
		super(viewer, sideToolBar, cardPanel, "Annotations", "Annotations", sideToolBar.getAnnotationsButton()); //$NON-NLS-1$ //$NON-NLS-2$
		this.split = split;
		add(new JScrollPane(new JList(annotationModel)), BorderLayout.CENTER);
	}

	/**
	 * Shows or hides the pane below the pages.
	 */
	@Override
	public void setActive(boolean active) {
		split.setRightVisible(active);
		getTabButton().setSelected(active);
	}

	/**
	 * Lists the annotations of the document, reporting the progress.
	 */
	public void setDocument(DocumentModel document, ProgressListener progress) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Adds an annotation of the given page; returns true if it is listed.
	 */
	public boolean addAnnotation(AnnotationImpl annotation, int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Shows an annotation of the given page again after it changed.
	 */
	public void updateAnnotation(AnnotationImpl annotation, int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Lists the annotations of the given page again.
	 */
	public void refreshPage(int pageIndex) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}

	/**
	 * Returns true if no annotation is listed.
	 */
	public boolean isEmpty() {
		return annotationModel.isEmpty();
	}

	/**
	 * Removes every annotation from the list.
	 */
	public void clear() {
		annotationModel.clear();
	}
}
