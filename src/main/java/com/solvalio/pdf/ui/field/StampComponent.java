package com.solvalio.pdf.ui.field;

import com.solvalio.viewer.ui.ViewerPanel;
import com.solvalio.pdf.annotation.StampAnnotation;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

/**
 * Component showing a stamp annotation on a page of the viewer: its comment is the tool tip, and a click opens or
 * closes the note with the comment.
 */
public class StampComponent extends WidgetComponent {
	private final StampAnnotation annotation;

	/**
	 * @param stampAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewerPanel
	 *            the view the component is placed in
	 */
	public StampComponent(StampAnnotation stampAnnotation, Point2D offset, ViewerPanel viewerPanel) {
		this.annotation = stampAnnotation;
		setToolTipText(stampAnnotation.getContents());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (annotation.getContents() != null && annotation.getContents().length() > 0) {
					toggleNote(annotation);
				}
			}
		});
	}
}
