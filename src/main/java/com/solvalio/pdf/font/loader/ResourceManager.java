package com.solvalio.pdf.font.loader;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.document.context.FontSource;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.util.Hashtable;

/**
 * A font loader bound to a Resources dictionary. Names are looked up in the dictionary and then
 * in the enclosing resources; fonts are loaded and cached by the font loader of the document.
 */
public class ResourceManager extends FontLoader implements ResourceLoader, FontSource {
	protected DocumentContext context;
	protected ResourceManager parent;
	protected PdfDictionary resources;

	/**
	 * @param context
	 *            the document
	 * @param parent
	 *            the enclosing resources, or null
	 * @param resources
	 *            the Resources dictionary, or null
	 */
	public ResourceManager(DocumentContext context, ResourceManager parent, PdfDictionary resources) {
		super(context);
		this.context = context;
		this.parent = parent;
		this.resources = resources;
	}

	public ResourceManager getParent() {
		return parent;
	}

	public PdfDictionary getResources(String category, boolean create) throws PDFException {
		if (resources == null) {
			if (!create)
				return null;
			resources = new PdfDictionary();
		}
		if (category == null)
			return resources;
		PdfObject dict = resources.get(category);
		if (dict instanceof PdfDictionary)
			return (PdfDictionary) dict;
		if (!create)
			return null;
		PdfDictionary created = new PdfDictionary();
		resources.put(category, created);
		return created;
	}

	/**
	 * Same as getResources.
	 */
	public PdfDictionary loadResources(String category, boolean create) throws PDFException {
		return getResources(category, create);
	}

	/**
	 * A named resource of a category, from this dictionary or the enclosing resources.
	 * 
	 * @return the resource, or null
	 */
	public PdfObject getResource(String category, String name) throws PDFException {
		PdfDictionary dict = getResources(category, false);
		PdfObject value = dict != null ? dict.get(name) : null;
		if (value == null && parent != null)
			return parent.getResource(category, name);
		return value;
	}

	/**
	 * The font of a Font resource at a size, loaded through the document's font loader.
	 * 
	 * @return the font, or null if there is no such resource
	 */
	public Font2 getFont(String name, float size) throws PDFException {
		PdfObject font = getResource("Font", name);
		if (!(font instanceof PdfDictionary))
			return null;
		return getFont((PdfDictionary) font, size, this instanceof ResourceContext ? (ResourceContext) this : null);
	}

	/**
	 * Fonts are loaded and cached by the document's font loader, so that pages share them.
	 */
	public Font2 getFont(PdfDictionary fontDict, float size, ResourceContext resources) throws PDFException {
		return context.getFontLoader().getFont(fontDict, size, resources);
	}

	/**
	 * The data of a content stream with its resource names replaced through a table of old to
	 * new names.
	 */
	public static byte[] convertStream(Hashtable names, PdfStream stream) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Merge the entries of one Resources dictionary into another, renaming those whose names are
	 * taken.
	 * 
	 * @return table of old to new names
	 */
	public static Hashtable mergeResources(PdfDictionary target, PdfDictionary source) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
