package com.solvalio.font.layout;

import com.solvalio.font.layout.program.FontProgram;

import java.awt.Font;

/**
 * A CID font whose descendant is CIDFontType2 (TrueType based), found by name or for its
 * character collection.
 */
public class CidTrueTypeFont extends CidFont {
	public CidTrueTypeFont(FontProgram program, CidFontInfo info, float size, boolean byOrdering) {
		super(program, info, size, byOrdering);
	}

	public CidTrueTypeFont(Font awtFont, CidFontInfo info, float size, boolean byOrdering) {
		super(awtFont, info, size, byOrdering);
	}
}
