package com.solvalio.pdf.util;

import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotations.model.AnnotationModel;
import com.solvalio.pdf.settings.viewer.ViewerOptions;
import com.solvalio.pdf.view.PageView;

import java.util.Vector;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * Focus traversal of the annotation components of a page view, and the choice of the annotations a page view shows.
 */
public class PageFocusPolicy extends LayoutFocusTraversalPolicy {
	private final PageView pageView;

	public PageFocusPolicy(PageView pageView) {
		this.pageView = pageView;
	}

	/**
	 * Returns the annotations of a page that are displayed with the given options.
	 * 
	 * @param annotations
	 *            the annotations of the page
	 * @param options
	 *            the viewer options
	 * @param pageIndex
	 *            the index of the page
	 */
	public static Vector filterAnnotations(Vector annotations, ViewerOptions options, int pageIndex) {
		Vector shown = new Vector();
		for (int i = 0; i < annotations.size(); i++) {
			Object a = annotations.get(i);
			if (!(a instanceof AnnotationModel)) {
				continue;
			}
			// an annotation without an area cannot be shown; hidden ones keep a component that stays invisible
			// until they are shown
			if (a instanceof Annotation && ((Annotation) a).getBounds().isEmpty()) {
				continue;
			}
			shown.add(a);
		}
		return shown;
	}
}
