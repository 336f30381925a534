package com.solvalio.pdf.font.loader;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

/**
 * The resources of a page or a form: looks up named resources for the content parser, loads the
 * fonts, and gives names to the resources added to the page.
 */
public class ResourceContext extends ResourceManager {
	private ResourceNameScope fonts;
	private ResourceNameScope xobjects;
	private ResourceNameScope extGStates;
	private ResourceNameScope patterns;
	private ResourceNameScope properties;

	public ResourceContext(DocumentContext context, ResourceManager parent, PdfDictionary resources) {
		super(context, parent, resources);
		initScopes();
	}

	private void initScopes() {
		fonts = new ResourceNameScope(null, "Font", "F");
		xobjects = new ResourceNameScope(null, "XObject", "X");
		extGStates = new ResourceNameScope(null, "ExtGState", "GS");
		patterns = new ResourceNameScope(null, "Pattern", "P");
		properties = new ResourceNameScope(null, "Properties", "OC");
	}

	/**
	 * Use another Resources dictionary; names given before are forgotten.
	 */
	public void setResources(PdfDictionary resources) {
		this.resources = resources;
		initScopes();
	}

	/**
	 * The Resources dictionary of the page, created in the page dictionary when it is missing.
	 */
	private PdfDictionary pageResources(PdfDictionary pageDict) throws PDFException {
		if (resources == null) {
			PdfDictionary res = pageDict != null ? (PdfDictionary) pageDict.get("Resources") : null;
			if (res == null) {
				res = new PdfDictionary();
				if (pageDict != null)
					pageDict.put("Resources", res);
			}
			resources = res;
		}
		return resources;
	}

	/**
	 * Add a font to the page resources.
	 * 
	 * @return the name the page content uses for it
	 */
	public String addFont(PdfDictionary pageDict, PdfReference ref) throws PDFException {
		return fonts.allocateName(ref, pageResources(pageDict));
	}

	/**
	 * Add an image or form XObject to the page resources.
	 * 
	 * @return the name the page content uses for it
	 */
	public String addXObject(PdfDictionary pageDict, PdfReference ref) throws PDFException {
		return xobjects.allocateName(ref, pageResources(pageDict));
	}

	/**
	 * Add a graphics state parameter dictionary to the page resources.
	 * 
	 * @return the name the page content uses for it
	 */
	public String addExtGState(PdfDictionary pageDict, PdfReference ref) throws PDFException {
		return extGStates.allocateName(ref, pageResources(pageDict));
	}

	/**
	 * Add a pattern to the page resources.
	 * 
	 * @return the name the page content uses for it
	 */
	public String addPattern(PdfDictionary pageDict, PdfReference ref) throws PDFException {
		return patterns.allocateName(ref, pageResources(pageDict));
	}

	/**
	 * Add a property list (an optional content group) to the page resources.
	 * 
	 * @return the name the page content uses for it
	 */
	public String addProperties(PdfDictionary pageDict, PdfReference ref) throws PDFException {
		PdfObject target = ref.getObject();
		PdfObject oc = target instanceof PdfDictionary ? ((PdfDictionary) target).getRaw("OC") : null; //$NON-NLS-1$
		if (!(target instanceof com.solvalio.pdf.objects.PdfStream) || !(oc instanceof PdfReference)) {
			return properties.allocateName(ref, pageResources(pageDict));
		}
		// a form XObject drawn in a layer: its group is the property list, and the form is an
		// XObject of the same name, which the content shows with Do inside the marked content
		String name = properties.allocateName(ref, pageResources(pageDict));
		getResources("Properties", true).put(name, oc); //$NON-NLS-1$
		PdfDictionary xobjects = getResources("XObject", true); //$NON-NLS-1$
		if (xobjects.get(name) == null) {
			xobjects.put(name, ref);
		}
		return name;
	}
}
