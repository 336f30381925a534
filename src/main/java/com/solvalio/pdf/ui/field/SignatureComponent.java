package com.solvalio.pdf.ui.field;

import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.annotation.SignatureAnnotation;
import com.solvalio.pdf.form.SignatureField;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JOptionPane;

/**
 * Component showing a signature widget on a page of the viewer: who signed it is the tool tip, and a click shows the
 * state of the signature.
 */
public class SignatureComponent extends WidgetComponent {
	private final SignatureAnnotation annotation;

	/**
	 * @param signatureAnnotation
	 *            the annotation shown
	 * @param offset
	 *            the offset of the page box origin
	 * @param viewContext
	 *            the view the component is placed in
	 */
	public SignatureComponent(SignatureAnnotation signatureAnnotation, Point2D offset, ViewContext viewContext) {
		this.annotation = signatureAnnotation;
		setToolTipText(describe());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				JOptionPane.showMessageDialog(SignatureComponent.this, describe(), "Signature", //$NON-NLS-1$
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	/**
	 * Returns the state of the signature: who signed the field, or that it is not signed.
	 */
	public String describe() {
		SignatureField field = annotation.getSignatureField();
		if (field == null || !field.isSigned()) {
			return "The field is not signed."; //$NON-NLS-1$
		}
		return "Signed by " + field.getSignerName(); //$NON-NLS-1$
	}
}
