package com.solvalio.font.layout;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.Hashtable;

/**
 * The fonts installed on the system, found by family or face name without regard to case or
 * spaces, and the TrueType and OpenType font files of the usual font directories, found by file
 * name. The lists are read once.
 */
public class InstalledFonts {
	private static Hashtable fonts;
	private static Hashtable files;

	private static synchronized Hashtable getFonts() {
		if (fonts == null) {
			fonts = new Hashtable();
			Font[] all;
			try {
				all = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
			} catch (Throwable e) {
				// a system without fonts the JDK can list has none installed
				all = new Font[0];
			}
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

	private static synchronized Hashtable getFiles() {
		if (files == null) {
			files = new Hashtable();
			String home = System.getProperty("user.home");
			String windows = System.getenv("WINDIR");
			String[] dirs = { home + "/.fonts", home + "/.local/share/fonts", "/usr/share/fonts", "/usr/local/share/fonts",
					"/Library/Fonts", "/System/Library/Fonts", home + "/Library/Fonts", (windows != null ? windows : "C:\\Windows") + "\\Fonts" };
			for (int i = 0; i < dirs.length; i++) {
				try {
					Files.walkFileTree(Paths.get(dirs[i]), EnumSet.noneOf(FileVisitOption.class), 6, new SimpleFileVisitor<Path>() {
						public FileVisitResult visitFile(Path p, BasicFileAttributes attrs) {
							File f = p.toFile();
							String name = f.getName().toLowerCase();
							if ((name.endsWith(".ttf") || name.endsWith(".otf")) && files.get(name.substring(0, name.length() - 4)) == null)
								files.put(name.substring(0, name.length() - 4), f);
							return FileVisitResult.CONTINUE;
						}

						public FileVisitResult visitFileFailed(Path p, IOException e) {
							// an entry that cannot be read adds no files; the rest are still read
							return FileVisitResult.CONTINUE;
						}
					});
				} catch (Exception e) {
					// a directory that does not exist or cannot be read adds no files
				}
			}
		}
		return files;
	}

	/**
	 * A TrueType or OpenType font file of the font directories by its name without the extension,
	 * without regard to case.
	 * 
	 * @return the file, or null if there is none
	 */
	public static File findFile(String name) {
		return (File) getFiles().get(name.toLowerCase());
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
