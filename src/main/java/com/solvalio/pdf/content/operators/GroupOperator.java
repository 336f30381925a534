package com.solvalio.pdf.content.operators;

import com.solvalio.font.content.FormContent;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.viewer.page.OptionalContent;

/**
 * Invoke a form XObject whose content has been parsed: its operators are drawn as a group, through the
 * form matrix.
 */
public class GroupOperator implements ResourceOperator {
	protected String name;
	protected FormContent form;
	protected OptionalContent optionalContent;
	protected boolean transparencyGroup;

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the resource name of the form XObject (e.g. Fm0)
	 * @param form
	 *            the parsed form
	 */
	public GroupOperator(String name, FormContent form) {
		this.name = name;
		this.form = form;
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the resource name of the form XObject
	 * @param form
	 *            the parsed form
	 * @param optionalContent
	 *            the optional content under which the form is only drawn when visible, or null
	 */
	public GroupOperator(String name, FormContent form, OptionalContent optionalContent) {
		this(name, form);
		this.optionalContent = optionalContent;
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 *            the resource name of the form XObject
	 * @param form
	 *            the parsed form
	 * @param optionalContent
	 *            the optional content under which the form is only drawn when visible, or null
	 * @param transparencyGroup
	 *            true when the form is a transparency group, drawn as a whole with the alpha,
	 *            blend mode and soft mask in effect
	 */
	public GroupOperator(String name, FormContent form, OptionalContent optionalContent, boolean transparencyGroup) {
		this(name, form, optionalContent);
		this.transparencyGroup = transparencyGroup;
	}

	/**
	 * Get the parsed form invoked by this operator
	 * 
	 * @return the form
	 */
	public FormContent getForm() {
		return form;
	}

	/**
	 * Get the resource name of the form
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Apply the operator: draw the form's operators through its matrix, clipped to its bounding box
	 */
	public void apply(RenderContext renderContext) {
		if (optionalContent != null && !optionalContent.isVisible())
			return;
		if (transparencyGroup)
			renderContext.drawGroup(form.getOperators(), form.getMatrix(), form.getBBox());
		else
			renderContext.drawForm(form.getOperators(), form.getMatrix(), form.getBBox());
	}

	/**
	 * Write to a ContentWriter
	 * 
	 * @param contentWriter
	 *            the ContentWriter
	 */
	public void write(ContentWriter contentWriter) {
		// The form is written by its resource name, so the group Fm0 becomes "/Fm0 Do".
		contentWriter.writeOperator("Do", new PdfName(name));
	}

	/**
	 * Create a copy of this operator
	 * 
	 * @return the copy
	 */
	public PdfOperator copy() {
		// The copy shares the parsed form.
		return new GroupOperator(name, form, optionalContent, transparencyGroup);
	}

	@Override
	public String getOperator() {
		return "Do";
	}
}
