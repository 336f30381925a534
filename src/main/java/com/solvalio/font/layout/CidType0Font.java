package com.solvalio.font.layout;

import com.solvalio.font.layout.program.FontProgram;

/**
 * A CID font of subtype CIDFontType0 drawn through its embedded compact font program.
 */
public class CidType0Font extends CidFont {
	public CidType0Font(FontProgram program, CidFontInfo info, float size) {
		super(program, info, size, false);
	}
}
