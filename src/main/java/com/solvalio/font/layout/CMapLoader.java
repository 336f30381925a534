package com.solvalio.font.layout;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.fontbox.cmap.CMapParser;

/**
 * Loads the predefined CMaps (the encodings of the PDF specification and the Unicode maps of the
 * Adobe character collections) from the resources served by fontbox. Loaded maps are kept for
 * the life of the class.
 */
public class CMapLoader {
	private static final Hashtable loaded = new Hashtable();

	/**
	 * The map from CIDs to Unicode of a character collection, for example Adobe-Japan1.
	 * 
	 * @throws IOException
	 *             if the collection has no Unicode map
	 */
	public static CMap loadCMap(String registry, String ordering) throws IOException {
		String name = registry + "-" + ordering + "-UCS2";
		synchronized (loaded) {
			CMap map = (CMap) loaded.get(name);
			if (map == null) {
				map = new CMap(new CMapParser().parsePredefined(name));
				loaded.put(name, map);
			}
			return map;
		}
	}

	/**
	 * A predefined encoding CMap by name, for example Identity-H or UniJIS-UCS2-H.
	 * 
	 * @throws IOException
	 *             if there is no such map
	 */
	public static EncodingCMap loadEncoding(String name) throws IOException {
		String key = "encoding:" + name;
		synchronized (loaded) {
			EncodingCMap map = (EncodingCMap) loaded.get(key);
			if (map == null) {
				map = new EncodingCMap(new CMapParser().parsePredefined(name));
				loaded.put(key, map);
			}
			return map;
		}
	}
}
