package com.solvalio.font.layout;

import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfReference;

/**
 * What a Type 0 font and its descendant CID font say, gathered by the font loader before the
 * font is created.
 */
public class CidFontInfo {
	/**
	 * Reference of the Type 0 font dictionary, or null.
	 */
	public PdfReference reference;
	/**
	 * The descendant CID font dictionary.
	 */
	public PdfDictionary descendant;
	/**
	 * True for CIDFontType2 (TrueType based) descendants.
	 */
	public boolean isCidType2;
	public String registry;
	public String ordering;
	public String baseName;
	public FontDescriptor descriptor;
	public CidWidths widths;
	/**
	 * The encoding CMap of the Type 0 font.
	 */
	public EncodingCMap encodingMap;
	/**
	 * The ToUnicode map, or null.
	 */
	public CMap toUnicode;
	/**
	 * The CID to Unicode map of the character collection, or null.
	 */
	public CMap collectionCMap;

	public CidFontInfo() {
	}
}
