/*
 * Maps a CID ordering plus the serif flag of a FontDescriptor to one of seven family names, then
 * maps that family to a bundled font resource, a character map and two ordered lists of
 * installed-font name arrays. loadFontProgram uses the resource and map to build a FontProgram
 * through FontProgramFactory with the fontProvider given at construction. getSystemFont ignores
 * the resource and map and searches the installed-font lists instead, choosing the first list when
 * SystemInfo.isWindows() is true. Both public methods build fresh lists on each call, so calls
 * share no state apart from the fields.
 */
package com.solvalio.pdf.font.loader;

import com.solvalio.font.layout.FontDescriptor;
import com.solvalio.font.layout.FontProgramFactory;
import com.solvalio.font.layout.InstalledFonts;
import com.solvalio.font.layout.program.FontProgram;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.SystemInfo;

import java.awt.Font;
import java.util.Vector;

public class CjkFontMapper extends FontLoader {

	// CJK Ordering constants
	private static final String JAPAN_ORDERING = "Japan1";
	private static final String CHINESE_ORDERING = "";
	private static final String CHINESE_SIMPLIFIED_ORDERING = "";
	private static final String KOREA_ORDERING = "Korea1";

	/**
	 * Passed unchanged to FontProgramFactory.loadResourceFont for every program this mapper
	 * builds.
	 */
	private FontProgram fontProvider;

	// Font family names
	private static String japaneseSerif = "JapaneseSerif";
	private static String japaneseSansSerif = "JapaneseSansSerif";
	private static String chineseSerif = "ChineseSerif";
	private static String chineseSansSerif = "ChineseSansSerif";
	private static String chineseSimplified = "ChineseSimplified";
	private static String koreanSerif = "KoreanSerif";
	private static String koreanSansSerif = "KoreanSansSerif";

	private static String[] msPminchoNames = { "ms-pmincho" };
	private static String[] hiraMaruNames = { "HiraMaruProN-W4" };
	private static String[] simsunNames = { "simsun", "", "STFangSong" };
	private static String[] chineseFallbackNames = { "", "", "" };
	private static String[] koreanNames = { "batang", "applemyungjo", "applegothic" };

	private static String[] msMinchoNames = { "MS PMincho", "MS Mincho" };
	private static String[] msPGothicNames = { "MS PGothic" };
	
	
	private static String[] simplifiedMacNames = { "" };
	private static String[] chineseMacNames = { "" };
	private static String[] batangNames = { "Batang" };

	// Font resource paths
	private static String kozMinResource = "/fonts/KozMin-Regular-Acro";
	private static String stSongResource = "/fonts/STSong-Light-Acro";
	private static String mSungResource = "/fonts/MSung-Light-Acro";
	private static String mHeiResource = "/fonts/MHei-Medium-Acro";
	private static String hySmyeongJoResource = "/fonts/HYSMyeongJo-Medium-Acro";
	private static String hyGoThicResource = "/fonts/HYGoThic-Medium-Acro";

	/**
	 * These arrays are non-null, so the cmap check in loadFontProgram fails only for a family that
	 * selectFontFiles does not recognise; the same array instance is handed to every program built
	 * for that script.
	 */
	char[] japaneseCMap = new char[] {};
	char[] chineseSimplifiedCMap = new char[] {};
	char[] chineseCMap = new char[] {};
	char[] koreanCMap = new char[] {};

	public CjkFontMapper(FontProgram fProvider, DocumentContext ctx) {
		super(ctx);
		fontProvider = fProvider;
	}

	/**
	 * Pick a font family name based on the CID ordering
	 * 
	 * @param ordering  - CID ordering
	 * @param subFamily - font description whose flags tell serif from sans-serif
	 * @return Family name, or an empty string if the ordering is not supported
	 */
	private String resolveFontFamily(String ordering, FontDescriptor subFamily) {
		// Distinguish between serif and sans-serif
		boolean bSerif = (subFamily.getFlags() & FontDescriptor.SERIF) != 0;
		// A family left at this initial value matches none of the seven names tested in
		// selectFontFiles, which then returns null for both entries.
		String family = "";

		if (PdfUtils.stringEquals(ordering, JAPAN_ORDERING)) {
			if (bSerif)
				family = japaneseSerif;
			else
				family = japaneseSansSerif;
		} else if (PdfUtils.stringEquals(ordering, KOREA_ORDERING)) {
			if (bSerif)
				family = koreanSerif;
			else
				family = koreanSansSerif;

		} else if (PdfUtils.stringEquals(ordering, CHINESE_ORDERING)) {
			if (bSerif)
				family = chineseSerif;
			else
				family = chineseSansSerif;

		} else if (PdfUtils.stringEquals(ordering, CHINESE_SIMPLIFIED_ORDERING)) {
			// The simplified ordering has a single family, so the serif flag does not affect the
			// result here.
			family = chineseSimplified;
		}
		return family;
	}

	/**
	 * Walks the arrays in list order and each array in element order, returning the first font
	 * that InstalledFonts.getFont finds, or null if no name resolves. For the Japanese sans-serif
	 * family the first list puts hiraMaruNames before msPminchoNames, so the former wins when both
	 * are installed.
	 */
	@SuppressWarnings("rawtypes")
	private Font findInstalledFont(Vector names, String name, FontDescriptor subFamily, float size) {
		for (int x = 0; x < names.size(); ++x) {
			String[] fontSet = (String[]) names.get(x);
			for (int i = 0; i < fontSet.length; ++i) {
				Font f = InstalledFonts.getFont(fontSet[i]);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Selects the font resource and character map for a font family and adds
	 * the candidate installed font names to the given lists
	 * 
	 * @param ordering     family name
	 * @param windowsFonts receives the first list of installed font names
	 * @param macFonts     receives the second list of installed font names
	 * @return resource path and character map, each null if the family is not
	 *         supported
	 */
	@SuppressWarnings("rawtypes")
	private Object[] selectFontFiles(String ordering, Vector windowsFonts, Vector macFonts) {
		// Each branch adds exactly two arrays to each list, so both lists always have the same
		// length: two for a known family and zero otherwise, which is what getSystemFont tests.
		String resourcePath = null;
		char[] cmap = (char[]) null;

		// The argument is a family name from resolveFontFamily, which never returns null, so
		// calling equals on it cannot throw.
		if (ordering.equals(japaneseSerif)) {
			resourcePath = kozMinResource;
			cmap = japaneseCMap;

			windowsFonts.add(msPminchoNames);
			windowsFonts.add(hiraMaruNames);
			macFonts.add(msMinchoNames);
			macFonts.add(msPGothicNames);

		} else if (ordering.equals(japaneseSansSerif)) {
			// Both Japanese families share one resource and map. They differ only in the search
			// order of the installed-name arrays and in the sans-serif flag that buildFontProgram
			// derives.
			resourcePath = kozMinResource;
			cmap = japaneseCMap;

			windowsFonts.add(hiraMaruNames);
			windowsFonts.add(msPminchoNames);
			macFonts.add(msPGothicNames);
			macFonts.add(msMinchoNames);

		} else if (ordering.equals(chineseSimplified)) {
			resourcePath = stSongResource;
			cmap = chineseSimplifiedCMap;

			windowsFonts.add(simsunNames);
			windowsFonts.add(chineseFallbackNames);
			macFonts.add(simplifiedMacNames);
			macFonts.add(chineseMacNames);

		} else if (ordering.equals(chineseSansSerif)) {
			// Serif and sans-serif traditional Chinese use different resources but the same map
			// and the same installed-name order.
			resourcePath = mHeiResource;
			cmap = chineseCMap;

			windowsFonts.add(chineseFallbackNames);
			windowsFonts.add(simsunNames);
			macFonts.add(chineseMacNames);
			macFonts.add(simplifiedMacNames);

		} else if (ordering.equals(chineseSerif)) {
			resourcePath = mSungResource;
			cmap = chineseCMap;

			windowsFonts.add(chineseFallbackNames);
			windowsFonts.add(simsunNames);
			macFonts.add(chineseMacNames);
			macFonts.add(simplifiedMacNames);

		} else if (ordering.equals(koreanSerif)) {
			resourcePath = hySmyeongJoResource;
			cmap = koreanCMap;

			windowsFonts.add(koreanNames);
			windowsFonts.add(koreanNames);
			macFonts.add(batangNames);
			macFonts.add(batangNames);

		} else if (ordering.equals(koreanSansSerif)) {
			resourcePath = hyGoThicResource;
			cmap = koreanCMap;

			windowsFonts.add(koreanNames);
			windowsFonts.add(koreanNames);
			macFonts.add(batangNames);
			macFonts.add(batangNames);
		}
		// Index 0 holds the resource path and index 1 the character map; callers cast by these
		// positions.
		return new Object[] { resourcePath, cmap };

	}

	/**
	 * The two lists are filled but not used here; the program always comes from the bundled
	 * resource, never from an installed font.
	 */
	public FontProgram loadFontProgram(String name, String ordering, String psName,
			FontDescriptor subFamily, float size)
			throws PDFException, Exception {

		@SuppressWarnings("rawtypes")
		Vector windowsFonts = new Vector();
		@SuppressWarnings("rawtypes")
		Vector macFonts = new Vector();

		String familyName = resolveFontFamily(ordering, subFamily);
		Object[] s = selectFontFiles(familyName, windowsFonts, macFonts);
		String resourcePath = (String) s[0];
		char[] cmap = (char[]) s[1];

		// Both values are set in the same branch, so they are either both present or both null;
		// the null case makes this method return null for an unsupported ordering.
		if (!PdfUtils.isEmpty(resourcePath) && cmap != null)
			return buildFontProgram(resourcePath, cmap, psName, subFamily, size);
		return null;
	}

	private FontProgram buildFontProgram(String resourcePath, char[] cmap, String psName,
			FontDescriptor subFamily, float size)
			throws PDFException, Exception {
		// Repeats the serif test from resolveFontFamily, inverted, so a descriptor with the SERIF
		// bit set passes false here.
		boolean sansSerif = (subFamily.getFlags() & FontDescriptor.SERIF) == 0;
		return FontProgramFactory.loadResourceFont(resourcePath, sansSerif, cmap, fontProvider);
	}

	@SuppressWarnings("rawtypes")
	public Font getSystemFont(String name, String ordering, String psName, FontDescriptor subFamily, float size) {
		Vector windowsFonts = new Vector();
		Vector macFonts = new Vector();

		String familyName = resolveFontFamily(ordering, subFamily);
		selectFontFiles(familyName, windowsFonts, macFonts);

		// Since both lists always have equal length, an unsupported family reaches the final null
		// on every platform. A supported family is searched in the first list when
		// SystemInfo.isWindows() is true and in the second list otherwise.
		if (SystemInfo.isWindows() && windowsFonts != null && windowsFonts.size() > 0) {
			return findInstalledFont(windowsFonts, psName, subFamily, size);
		} else if (macFonts != null && macFonts.size() > 0) {
			return findInstalledFont(macFonts, psName, subFamily, size);
		} else {
			return null;
		}
	}

}
