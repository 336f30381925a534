package com.solvalio.font.layout;

import com.solvalio.font.layout.program.FontProgram;

/**
 * A CID font of subtype CIDFontType2 drawn through its embedded TrueType program.
 */
public class CidType2Font extends CidFont {
	public CidType2Font(FontProgram program, CidFontInfo info, float size) {
		super(program, info, size, false);
	}
}
