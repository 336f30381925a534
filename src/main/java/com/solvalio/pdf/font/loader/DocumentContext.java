package com.solvalio.pdf.font.loader;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.resources.document.OptionalContentManager;

/**
 * What the pages, fonts and annotations of one document share: the components that render it
 * (the document's font loader among them), its optional content, and the resource contexts of
 * its pages and forms.
 */
public class DocumentContext {
	private RenderComponents components;
	private OptionalContentManager optionalContent;

	public DocumentContext() {
	}

	/**
	 * The rendering components of the document, created on first use.
	 */
	public synchronized RenderComponents getComponents() {
		if (components == null)
			components = new RenderComponents(this);
		return components;
	}

	/**
	 * The font loader of the document, which caches the fonts of all its pages.
	 */
	public FontLoader getFontLoader() {
		return getComponents().getFontComponent();
	}

	/**
	 * The optional content (layers) of the document, created empty on first use.
	 */
	public synchronized OptionalContentManager getOptionalContent() {
		if (optionalContent == null)
			optionalContent = new OptionalContentManager();
		return optionalContent;
	}

	public synchronized void setOptionalContent(OptionalContentManager optionalContent) {
		this.optionalContent = optionalContent;
	}

	/**
	 * The resource context of a page.
	 * 
	 * @param pageRef
	 *            reference of the page dictionary, or null
	 * @param resources
	 *            the page's Resources dictionary, or null
	 */
	public ResourceContext createResourceContext(Object pageRef, PdfDictionary resources) {
		return new ResourceContext(this, null, resources);
	}

	/**
	 * A resource context for a resource dictionary nested in another (a form or a Type 3 font).
	 * 
	 * @param parent
	 *            the enclosing resources, searched for names this dictionary lacks, or null
	 * @param resources
	 *            the Resources dictionary, or null
	 */
	public ResourceContext createResources(ResourceManager parent, PdfDictionary resources) {
		return new ResourceContext(this, parent, resources);
	}

	/**
	 * A font loader for the resources of a Type 3 font or a form: the given loader when there
	 * are none, otherwise a resource context nested in it.
	 */
	public FontLoader withResources(FontLoader loader, PdfDictionary resources) {
		if (resources == null)
			return loader;
		ResourceManager parent = loader instanceof ResourceManager ? (ResourceManager) loader : null;
		return new ResourceContext(this, parent, resources);
	}
}
