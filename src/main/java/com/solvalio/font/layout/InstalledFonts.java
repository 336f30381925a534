package com.solvalio.font.layout;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Hashtable;

/**
 * The fonts installed on the system, found by family or face name without regard to case or
 * spaces. The list is read once.
 */
public class InstalledFonts {
	private static Hashtable fonts;

	private static synchronized Hashtable getFonts() {
		if (fonts == null) {
			fonts = new Hashtable();
			Font[] all = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
			for (int i = 0; i < all.length; i++) {
				// face names first, so that "Arial Bold" finds the bold face; families do not
				// replace a face of the same name
				put(all[i].getFontName(), all[i]);
			}
			for (int i = 0; i < all.length; i++) {
				String family = key(all[i].getFamily());
				if (fonts.get(family) == null)
					fonts.put(family, new Font(all[i].getFamily(), Font.PLAIN, 1));
			}
		}
		return fonts;
	}

	private static void put(String name, Font font) {
		String key = key(name);
		if (fonts.get(key) == null)
			fonts.put(key, font.deriveFont(1f));
	}

	private static String key(String name) {
		StringBuffer sb = new StringBuffer(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c != ' ' && c != '-' && c != '_')
				sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	/**
	 * An installed font by family or face name, at size 1.
	 * 
	 * @return the font, or null if no installed font has the name
	 */
	public static Font getFont(String name) {
		if (name == null || name.length() == 0)
			return null;
		return (Font) getFonts().get(key(name));
	}
}
