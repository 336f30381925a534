package com.solvalio.pdf.annotation;

import com.solvalio.page.content.RenderContext;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.choice.FormField;

/**
 * A widget placed on a page, which keeps the render context of that page for drawing its
 * appearance.
 */
public abstract class WidgetAnnotation extends Widget {
	private RenderContext renderContext;

	public WidgetAnnotation(double scale, FormField field, DocumentContext context) {
		super(scale, field, context);
	}

	/**
	 * @return the render context of the page the widget is placed on, or null
	 */
	public RenderContext getRenderContext() {
		return renderContext;
	}

	public void setRenderContext(RenderContext renderContext) {
		this.renderContext = renderContext;
	}
}
