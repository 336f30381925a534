/*
 * Holds one lazily created instance of each rendering helper for a DocumentContext. Each getter
 * builds its component on the first call and returns that same instance afterwards, so callers
 * that share this object share the helpers. Most helpers receive the constructor's context, while
 * RenderCache and OptionalContentReader are built without it.
 */
package com.solvalio.pdf.font.loader;

import com.solvalio.font.cache.RenderCache;
import com.solvalio.font.render.TextRenderer;

public class RenderComponents {

	private DocumentContext context;

	private GraphicsHelper graphics;
	private AnnotationHelper annotation;
	private TextRenderer textRenderer;
	private DocumentHelper documentHelper;

	private FontLoader fontComponent;

	private RenderCache renderCache;
	private OptionalContentReader optionalContent;

	/**
	 * Only stores the context; no helper exists until its getter is called.
	 */
	public RenderComponents(DocumentContext context) {
		this.context = context;
	}
	
	public DocumentHelper getDocumentHelper() {
		if (documentHelper == null)
			documentHelper = new DocumentHelper(context);
		return documentHelper;
	}
	
	/**
	 * @return Font Component
	 */
	public FontLoader getFontComponent() {
		// Builds a plain FontLoader, not a CjkFontMapper, as the shared font component.
		if (fontComponent == null)
			fontComponent = new FontLoader(context);

		return fontComponent;
	}

	/**
	 * @return Graphics Helper
	 */
	public GraphicsHelper getGraphicsHelper() {
		if (graphics == null) {
			graphics = new GraphicsHelper(context);
		}

		return graphics;
	}

	public RenderCache getRenderCache() {
		if (renderCache == null)
			renderCache = new RenderCache();
		return renderCache;
	}

	public AnnotationHelper getAnnotationHelper() {
		if (annotation == null) {
			annotation = new AnnotationHelper(context);
		}

		return annotation;
	}

	/**
	 * @return OptionalContent reader
	 */
	public OptionalContentReader getOptionalContentReader() {
		// A reader created here keeps the default visible base state and empty sets until
		// readOptionalContent is called on it.
		if (optionalContent == null)
			optionalContent = new OptionalContentReader();
		return optionalContent;
	}

	public TextRenderer getTextRenderer() {
		if (textRenderer == null)
			textRenderer = new TextRenderer(context);

		return textRenderer;
	}

}
