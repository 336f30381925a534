package com.solvalio.pdf.font.loader;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResourceNameRegistry {
	private String prefix;
	private Hashtable namesByResource;
	private int counter = 1;
	PdfDictionary dict;
	private String dictKey;

	public ResourceNameRegistry(PdfDictionary dict, String dictKey, String prefix) {
		namesByResource = new Hashtable();
		this.dict = dict;
		this.dictKey = dictKey;
		this.prefix = prefix;
	}

	/**
	 * Assign a name to a resource by reference
	 * 
	 * @param resource Indirect reference to a resource
	 * @param resDict Resource dictionary
	 * @return Name used to reference this resource
	 * @throws PDFException
	 */

	public String allocateName(PdfReference resource, PdfDictionary resDict) throws PDFException {
		return allocateName(resource, resDict, prefix);
	}

	/**
	 * Assign a name to a resource by reference
	 * 
	 * @param resource Indirect reference to a resource
	 * @param resDict Resource dictionary
	 * @param prefix Prefix for the new name
	 * @return Name used to reference this resource
	 * @throws PDFException
	 */

	public String allocateName(PdfReference resource, PdfDictionary resDict, String prefix) throws PDFException {
		// Check if this resource already has a name
		String resName = (String) namesByResource.get(resource);

		if (resName != null)
			return resName;

		// No name yet, create one

		// Fetch the dictionary
		PdfDictionary dict = (PdfDictionary) resDict.get(dictKey);

		// If there is no dictionary yet, create it
		if (dict == null) {
			dict = new PdfDictionary();

			resDict.put(dictKey, dict);
			this.dict = dict;
		}
		if (this.dict == null)
			this.dict = dict;

		// Pick a name that is not already in use
		synchronized (this) {
			resName = prefix + counter++;
			while (dict.get(resName) != null) {
				resName = prefix + counter++;
			}
		}

		// Save the new entry
		dict.put(resName, resource);
		namesByResource.put(resource, resName);
		return resName;
	}

	/**
	 * Get an entry from the corresponding sub-dictionary of the resource
	 * dictionary
	 * 
	 * @param name Name of entry
	 * @return Entry, as a dictionary
	 * @throws PDFException
	 */
	public PdfDictionary getSubDictionary(String name) throws PDFException {
		if (dict != null) {
			PdfDictionary sub = (PdfDictionary) dict.getResolved(name);
			if (sub == null) {
				sub = (PdfDictionary) dict.get(name);
			}
			return sub;
		}
		return null;
	}

	/**
	 * Get an entry from the corresponding sub-dictionary of the resource
	 * dictionary
	 * 
	 * @param name Name of entry
	 * @return Entry, or null if there is no dictionary
	 * @throws PDFException
	 */
	public PdfObject getEntry(String name) throws PDFException {
		if (dict != null) {
			PdfObject obj = dict.getResolved(name);
			if (obj == null) {
				obj = dict.get(name);
			}
			return obj;
		}
		return null;
	}

	public void copyFrom(ResourceNameRegistry other, PdfDictionary page) throws PDFException {
		if (other != null && other.dict != null) {
			dict = new PdfDictionary();
			Enumeration<String> keys = other.dict.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();

				dict.put(key, other.dict.getRaw(key));
			}
			page.put(dictKey, dict);
		} else {
			dict = null;
			if (page.get(dictKey) != null)
				page.remove(dictKey);
		}
	}

	public Vector getResourceRefs() {
		if (dict == null)
			return null;
		Vector ret = new Vector();

		Enumeration<PdfObject> elems = dict.elements();
		while (elems.hasMoreElements()) {
			PdfObject elem = elems.nextElement();
			if (elem instanceof PdfReference)
				ret.add(elem);
		}
		return ret;
	}

	/**
	 * Return a list of keys associated with the resource sub-dictionary
	 * 
	 * @return Keys of all entries in dictionary, null if there is no dictionary.
	 */
	public Enumeration getKeys() {
		return dict != null ? dict.keys() : null;
	}
}
