package com.solvalio.pdf.annotations.components;

import com.solvalio.core.view.ViewContext;
import com.solvalio.license.LicenseValidator;
import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.BarcodeWidget;
import com.solvalio.pdf.annotation.CaretAnnotation;
import com.solvalio.pdf.annotation.CheckBoxWidget;
import com.solvalio.pdf.annotation.ComponentProvider;
import com.solvalio.pdf.annotation.ImageWidget;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.PopupAnnotation;
import com.solvalio.pdf.annotation.StampAnnotation;
import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.annotations.model.AnnotationModel;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.view.BasePageView;
import com.solvalio.pdf.view.PageView;
import com.solvalio.viewer.PdfViewer;
import com.solvalio.viewer.actions.PdfAction;
import com.solvalio.viewer.page.AbstractPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Component that shows an annotation in a page view. The page view places it on the annotation's rectangle; it paints
 * the annotation's appearance at the view's scale and rotation, runs the annotation's action when it is clicked, and
 * holds the component that edits the annotation, if its kind has one.
 */
public class AnnotationComponent extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnnotationModel annotation;
	private PdfViewer viewer;
	private Point2D pageOffset = new Point2D.Double();

	public AnnotationComponent() {
		setOpaque(false);
		setLayout(new BorderLayout());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					runActions();
				}
			}
		});
	}

	/**
	 * Makes the component that shows an annotation in a page view of a viewer: a link, widget or popup component for
	 * those annotations, an overlay component for the others.
	 * 
	 * @param annotation
	 *            the annotation
	 * @param pageOffset
	 *            the offset of the page box in the page view
	 * @param viewer
	 *            the viewer, or null
	 */
	public static AnnotationComponent create(Annotation annotation, Point2D pageOffset, PdfViewer viewer) {
		AnnotationComponent c;
		if (annotation instanceof LinkAnnotation) {
			c = new LinkComponent();
		} else if (annotation instanceof Widget) {
			c = new WidgetComponent();
		} else if (annotation instanceof PopupAnnotation) {
			c = new PopupComponent();
		} else {
			c = new OverlayComponent();
		}
		c.setAnnotation(annotation);
		c.viewer = viewer;
		if (pageOffset != null) {
			c.pageOffset = pageOffset;
		}
		String contents = annotation.getContents();
		if (contents != null && contents.length() > 0 && !(annotation instanceof Widget)) {
			c.setToolTipText(contents);
		}
		c.setVisible(c.isAnnotationShown());
		return c;
	}

	/**
	 * @return the annotation shown, or null
	 */
	public AnnotationModel getAnnotation() {
		return annotation;
	}

	public void setAnnotation(AnnotationModel annotation) {
		this.annotation = annotation;
	}

	/**
	 * @return the viewer the component is shown in, or null
	 */
	public PdfViewer getViewer() {
		return viewer;
	}

	/**
	 * Returns the rectangle of the annotation in top-down page units from the top left corner of the page box, or
	 * null when the annotation has no rectangle.
	 */
	public Rectangle2D getPageBounds(PageModel page) {
		if (!(annotation instanceof Annotation)) {
			return null;
		}
		Rectangle2D r = ((Annotation) annotation).getBounds();
		double dx = pageOffset.getX();
		double dy = 0;
		if (page instanceof AbstractPage) {
			dx = ((AbstractPage) page).getOriginX();
			dy = ((AbstractPage) page).getTopOffset();
		}
		return new Rectangle2D.Double(r.getX() - dx, r.getY() - dy, r.getWidth(), r.getHeight());
	}

	/**
	 * Returns true if the annotation keeps its size whatever the zoom (NoZoom flag).
	 */
	public boolean isFixedSize() {
		return annotation instanceof AnnotationImpl
				&& (((AnnotationImpl) annotation).getAnnotationFlags() & AnnotationImpl.FLAG_NO_ZOOM) != 0;
	}

	/**
	 * Returns true if the annotation is to be shown: it is neither hidden nor marked not to be viewed, and a popup is
	 * open.
	 */
	public boolean isAnnotationShown() {
		if (!(annotation instanceof AnnotationImpl)) {
			return true;
		}
		AnnotationImpl a = (AnnotationImpl) annotation;
		if (a.isHidden() || !a.isVisible()) {
			return false;
		}
		return !(a instanceof PopupAnnotation) || ((PopupAnnotation) a).isOpen();
	}

	/**
	 * Adds the component that edits the annotation, when its kind has one; it fills this component.
	 */
	public void addEditor(PageView pageView) {
		JComponent editor = null;
		try {
			Object a = annotation;
			Point2D at = pageOffset;
			if (a instanceof BarcodeWidget) {
				editor = ((BarcodeWidget) a).createComponent(at, pageView);
			} else if (a instanceof CheckBoxWidget) {
				editor = ((CheckBoxWidget) a).createComponent(at, (com.solvalio.viewer.form.FormAdjuster) null);
			} else if (a instanceof ImageWidget) {
				editor = ((ImageWidget) a).createComponent(at, (com.solvalio.viewer.form.FormAdjuster) null);
			} else if (a instanceof StampAnnotation) {
				editor = ((StampAnnotation) a).createComponent(at, (com.solvalio.viewer.ui.ViewerPanel) null);
			} else if (a instanceof ComponentProvider || a instanceof TextAnnotation || a instanceof CaretAnnotation
					|| a instanceof Widget) {
				editor = ((Annotation) a).createComponent(at, (ViewContext) null);
			}
		} catch (RuntimeException e) {
			LicenseValidator.logDebugException(e);
			editor = null;
		}
		if (editor != null && !(editor instanceof AnnotationComponent)) {
			add(editor, BorderLayout.CENTER);
		}
	}

	/**
	 * Runs the action of the annotation (its A entry, or the destination of a link) in the viewer.
	 */
	public void runActions() {
		if (viewer == null || !(annotation instanceof AnnotationImpl)) {
			return;
		}
		try {
			PdfDictionary dict = ((AnnotationImpl) annotation).getDictionary();
			if (dict == null) {
				return;
			}
			PdfDocument doc = viewer.getDocument() instanceof PdfDocument ? (PdfDocument) viewer.getDocument() : null;
			Vector actions = new Vector();
			PdfObject a = dict.get("A"); //$NON-NLS-1$
			if (a instanceof PdfDictionary) {
				actions = PdfAction.readAll((PdfDictionary) a, doc);
			} else if (dict.get("Dest") != null) { //$NON-NLS-1$
				PdfDictionary goTo = new PdfDictionary();
				goTo.put("S", new PdfName("GoTo")); //$NON-NLS-1$ //$NON-NLS-2$
				goTo.put("D", dict.get("Dest")); //$NON-NLS-1$ //$NON-NLS-2$
				actions = PdfAction.read(goTo, doc);
			}
			for (int i = 0; i < actions.size(); i++) {
				viewer.handleAction((PdfAction) actions.get(i));
			}
		} catch (PDFException e) {
			viewer.showErrorWithCause(null, e);
		}
	}

	/**
	 * Returns true if the annotation has an action to run when clicked.
	 */
	protected boolean hasAction() {
		try {
			PdfDictionary dict = annotation instanceof AnnotationImpl ? ((AnnotationImpl) annotation).getDictionary() : null;
			return dict != null && (dict.get("A") != null || dict.get("Dest") != null); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (PDFException e) {
			return false;
		}
	}

	/**
	 * Paints the appearance of the annotation, turned and scaled like the page view; while a child component edits
	 * the annotation only a white background is painted.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		if (!(annotation instanceof Annotation)) {
			return;
		}
		if (isEditing()) {
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		Annotation a = (Annotation) annotation;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.transform(getAnnotationTransform());
			a.paint(g2);
		} catch (RuntimeException e) {
			LicenseValidator.logDebugException(e);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Returns the transform from the annotation's top-down box to this component: the rotation and scale of the page
	 * view the component is in.
	 */
	public AffineTransform getAnnotationTransform() {
		Rectangle2D r = ((Annotation) annotation).getBounds();
		double angle = 0;
		Component p = getParent();
		if (p instanceof BasePageView) {
			angle = ((BasePageView) p).getRotationAngle();
		}
		AffineTransform turn = AffineTransform.getRotateInstance(angle);
		Rectangle2D box = turn.createTransformedShape(new Rectangle2D.Double(0, 0, r.getWidth(), r.getHeight()))
				.getBounds2D();
		double sx = box.getWidth() > 0 ? getWidth() / box.getWidth() : 1;
		double sy = box.getHeight() > 0 ? getHeight() / box.getHeight() : 1;
		AffineTransform at = AffineTransform.getScaleInstance(sx, sy);
		at.translate(-box.getX(), -box.getY());
		at.concatenate(turn);
		return at;
	}

	/**
	 * Returns true if a child component has the keyboard focus.
	 */
	protected boolean isEditing() {
		Component f = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		return f != null && f != this && SwingUtilities.isDescendingFrom(f, this);
	}
}
