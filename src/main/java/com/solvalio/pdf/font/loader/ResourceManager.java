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
		byte[] data = stream.getDecodedData();
		if (names == null || names.isEmpty()) {
			return data;
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(data.length + 16);
		int i = 0;
		while (i < data.length) {
			int c = data[i] & 0xff;
			if (c == '%') {
				// a comment runs to the end of the line
				int end = i;
				while (end < data.length && data[end] != '\n' && data[end] != '\r')
					end++;
				out.write(data, i, end - i);
				i = end;
			} else if (c == '(') {
				// a literal string, with nested parentheses and escapes
				int depth = 0, end = i;
				for (; end < data.length; end++) {
					int d = data[end] & 0xff;
					if (d == '\\') {
						end++;
					} else if (d == '(') {
						depth++;
					} else if (d == ')' && --depth == 0) {
						break;
					}
				}
				end = Math.min(end + 1, data.length);
				out.write(data, i, end - i);
				i = end;
			} else if (c == '<' && i + 1 < data.length && data[i + 1] != '<') {
				int end = i;
				while (end < data.length && data[end] != '>')
					end++;
				end = Math.min(end + 1, data.length);
				out.write(data, i, end - i);
				i = end;
			} else if (c == '/') {
				int end = i + 1;
				while (end < data.length && !com.solvalio.pdf.io.CharTypes.isWhitespace(data[end]) && "()<>[]{}/%".indexOf(data[end]) < 0) //$NON-NLS-1$
					end++;
				String name = new String(data, i + 1, end - i - 1, java.nio.charset.StandardCharsets.ISO_8859_1);
				Object to = names.get(name);
				byte[] written = to != null ? ("/" + to).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) : null; //$NON-NLS-1$
				if (written != null) {
					out.write(written, 0, written.length);
				} else {
					out.write(data, i, end - i);
				}
				i = end;
			} else if (c == 'B' && i + 2 < data.length && data[i + 1] == 'I' && isDelimited(data, i, 2)) {
				// an inline image: its data runs unchanged to the EI operator
				int end = i + 2;
				while (end + 2 < data.length && !(data[end] == 'E' && data[end + 1] == 'I' && isDelimited(data, end, 2)))
					end++;
				end = Math.min(end + 2, data.length);
				out.write(data, i, end - i);
				i = end;
			} else {
				out.write(c);
				i++;
			}
		}
		return out.toByteArray();
	}

	private static boolean isDelimited(byte[] data, int at, int length) {
		boolean before = at == 0 || com.solvalio.pdf.io.CharTypes.isWhitespace(data[at - 1]);
		boolean after = at + length >= data.length || com.solvalio.pdf.io.CharTypes.isWhitespace(data[at + length]);
		return before && after;
	}

	/**
	 * Merge the entries of one Resources dictionary into another, renaming those whose names are
	 * taken. The table of new names holds no category, so a new name is free in every category,
	 * and the entries of the other categories under a renamed name are added under the new name
	 * too.
	 * 
	 * @return table of old to new names
	 */
	public static Hashtable mergeResources(PdfDictionary target, PdfDictionary source) {
		Hashtable names = new Hashtable();
		try {
			for (java.util.Enumeration<String> e = source.keys(); e.hasMoreElements();) {
				String category = e.nextElement();
				PdfObject theirs = source.get(category);
				PdfObject mine = target.get(category);
				if (mine == null) {
					target.put(category, source.getRaw(category).copy());
				} else if ("ProcSet".equals(category) && mine instanceof com.solvalio.pdf.objects.PdfArray //$NON-NLS-1$
						&& theirs instanceof com.solvalio.pdf.objects.PdfArray) {
					com.solvalio.pdf.objects.PdfArray procs = (com.solvalio.pdf.objects.PdfArray) mine;
					com.solvalio.pdf.objects.PdfArray add = (com.solvalio.pdf.objects.PdfArray) theirs;
					for (int i = 0; i < add.size(); i++) {
						boolean has = false;
						for (int j = 0; j < procs.size(); j++)
							has |= add.get(i).equals(procs.get(j));
						if (!has)
							procs.add(add.getRaw(i).copy());
					}
				} else if (mine instanceof PdfDictionary && theirs instanceof PdfDictionary) {
					PdfDictionary into = (PdfDictionary) mine;
					PdfDictionary from = (PdfDictionary) theirs;
					for (java.util.Enumeration<String> n = from.keys(); n.hasMoreElements();) {
						String name = n.nextElement();
						PdfObject value = from.getRaw(name);
						PdfObject existing = into.getRaw(name);
						if (existing == null) {
							into.put(name, value.copy());
						} else if (!existing.equals(value) && into.get(name) != from.get(name)) {
							int k = 1;
							while (isTaken(target, name + "_" + k)) //$NON-NLS-1$
								k++;
							into.put(name + "_" + k, value.copy()); //$NON-NLS-1$
							names.put(name, name + "_" + k); //$NON-NLS-1$
						}
					}
				}
			}
			for (java.util.Enumeration<String> e = source.keys(); e.hasMoreElements();) {
				String category = e.nextElement();
				PdfObject theirs = source.get(category);
				PdfObject mine = target.get(category);
				for (java.util.Enumeration n = names.keys(); n.hasMoreElements() && theirs instanceof PdfDictionary && mine instanceof PdfDictionary;) {
					String name = (String) n.nextElement();
					PdfObject value = ((PdfDictionary) theirs).getRaw(name);
					if (value != null && ((PdfDictionary) mine).getRaw((String) names.get(name)) == null)
						((PdfDictionary) mine).put((String) names.get(name), value.copy());
				}
			}
		} catch (PDFException e) {
			com.solvalio.license.LicenseValidator.logDebugException(e);
		}
		return names;
	}

	private static boolean isTaken(PdfDictionary resources, String name) throws PDFException {
		for (java.util.Enumeration<String> e = resources.keys(); e.hasMoreElements();) {
			PdfObject category = resources.get(e.nextElement());
			if (category instanceof PdfDictionary && ((PdfDictionary) category).getRaw(name) != null)
				return true;
		}
		return false;
	}
}
