package com.solvalio.pdf.ui.field;

import com.solvalio.viewer.ui.ViewerPanel;
import com.solvalio.pdf.annotation.StampAnnotation;

import java.awt.geom.Point2D;

/**
 * Component showing a stamp annotation on a page of the viewer.
 */
public class StampComponent extends WidgetComponent {

	/**
	 * @param stampAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewerPanel
	 *            the view the component is placed in
	 */
	public StampComponent(StampAnnotation stampAnnotation, Point2D offset, ViewerPanel viewerPanel) {
		throw new UnsupportedOperationException("PENDING The PDF viewer");
	}
}
