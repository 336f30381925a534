package com.solvalio.pdf.font.loader;

import com.solvalio.font.layout.CMap;
import com.solvalio.font.layout.CMapLoader;
import com.solvalio.font.layout.CidFont;
import com.solvalio.font.layout.CidFontInfo;
import com.solvalio.font.layout.CidTrueTypeFont;
import com.solvalio.font.layout.CidType0Font;
import com.solvalio.font.layout.CidType2Font;
import com.solvalio.font.layout.CidWidths;
import com.solvalio.font.layout.AwtFont;
import com.solvalio.font.layout.CodeMap;
import com.solvalio.font.layout.EmbeddedSimpleFont;
import com.solvalio.font.layout.EncodingCMap;
import com.solvalio.font.layout.Font2;
import com.solvalio.font.layout.FontDescriptor;
import com.solvalio.font.layout.FontEntry;
import com.solvalio.font.layout.RenderState;
import com.solvalio.font.layout.SimpleFont;
import com.solvalio.font.layout.StandardFonts;
import com.solvalio.font.layout.TrueTypeFont;
import com.solvalio.font.layout.Type3Font;
import com.solvalio.font.layout.program.FontProgram;
import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.encoding.GlyphNames;
import com.solvalio.font.layout.metrics.StandardMetrics;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.ObjectCache;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.pdf.util.ReferenceMap;

import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

/**
 * This is the primary class for loading fonts. It looks at the PdfDictionary
 * and determines what kind of font should be loaded. This will use information
 * from the FontDescriptor to do the actual loading.
 */
public class FontLoader
{
	/**
	 * The cache maps font references to objects to avoid recreating them.
	 */
	private ObjectCache cache = new ObjectCache();
	/**
	 * Parsed embedded font programs, keyed by the reference of their font-file stream.
	 */
	private ReferenceMap embeddedFonts = new ReferenceMap();
	private int type3Counter = 1;
	private CjkFontMapper substituteLoader;
	private static final String BASE_FONT_KEY = "basefont";
	private static final String FIRST_CHAR_KEY = "firstchar";
	private static final String LAST_CHAR_KEY = "lastchar";
	private static final String WIDTHS_KEY = "widths";
	private static final String FONT_DESCRIPTOR_KEY = "fontdescriptor";
	private static final String MISSING_WIDTH_KEY = "missingwidth";
	private static final String TYPE0_SUBTYPE = "type0";
	private static final String TYPE3_SUBTYPE = "type3";
	private static final String CID_FONT_TYPE0 = "cidfonttype0";
	private static final String CID_FONT_TYPE2 = "cidfonttype2";
	private static final String CID_SYSTEM_INFO_KEY = "CIDSystemInfo";
	private static final String REGISTRY_KEY = "registry";
	private static final String ORDERING_KEY = "ordering";
	private static final String ADOBE_REGISTRY = "Adobe";
	private static final String IDENTITY_ORDERING = "Identity";
	/**
	 * The highest CID a CID font can address.
	 */
	private static final int MAX_CID = 0xFFFF;
	private DocumentContext document;

	private static Hashtable STANDARD_FONT_NAMES = new Hashtable();

	static
	{
		// Keys differ only in case in places, such as CoBO and CoBo, so lookups must keep the
		// exact case.
		STANDARD_FONT_NAMES.put("CoBO", "Courier-BoldOblique");
		STANDARD_FONT_NAMES.put("CoBo", "Courier-Bold");
		STANDARD_FONT_NAMES.put("CoOb", "Courier-Oblique");
		STANDARD_FONT_NAMES.put("Cour", "Courier");
		STANDARD_FONT_NAMES.put("HeBO", "Helvetica-BoldOblique");
		STANDARD_FONT_NAMES.put("HeBo", "Helvetica-Bold");
		STANDARD_FONT_NAMES.put("HeOb", "Helvetica-Oblique");
		STANDARD_FONT_NAMES.put("Helv", "Helvetica");
		STANDARD_FONT_NAMES.put("Helvetica", "Helvetica");
		STANDARD_FONT_NAMES.put("Symb", "Symbol");
		STANDARD_FONT_NAMES.put("TiBI", "Times-BoldItalic");
		STANDARD_FONT_NAMES.put("TiBo", "Times-Bold");
		STANDARD_FONT_NAMES.put("TiIt", "Times-Italic");
		STANDARD_FONT_NAMES.put("TiRo", "Times-Roman");
		STANDARD_FONT_NAMES.put("ZaDb", "ZapfDingbats");
	}

	/**
	 * This default font will always be available after the class is loaded.
	 */
	private static final Font2 DEFAULT_FONT;
	
	/**
	 * The font program used when an embedded font cannot be loaded.
	 */
	private static final FontProgram SUBSTITUTE_FONT_FILE;
	
	static
	{
		// Built once at class load at size 10 with default metrics, and shared by every caller of
		// getDefaultFont.
		DEFAULT_FONT = StandardFonts.createStandardFont("Helvetica", 10, Encoding.byName("StandardEncoding"), StandardMetrics.defaultMetrics());
		// The Helvetica program is shared as the substitute for unloadable embedded fonts and as
		// the base for the CJK font mapper.
		SUBSTITUTE_FONT_FILE = StandardFonts.findEntry("Helvetica").getProgram();
	}
		

	// ********************************************************
	// Constructors
	// ********************************************************
	/**
	 * Create a font loader for a document.
	 */
	public FontLoader(DocumentContext document)
	{
		this.document = document;
	}

	// ********************************************************
	// Methods
	// ********************************************************
	/**
	 * Main entry point to retrieve a font from the current dictionary.
	 */
	public Font2 getFont(PdfDictionary fontDict, float size, ResourceContext resources) throws PDFException
	{
		/*
		 * When fonts are indirectly referenced we can cache them for speed.
		 */
		PdfReference ref = fontDict.getReference();
		if (ref != null)
		{
			// Fonts are cached under two keys: the reference string joined with the size (size 10
			// gives a ":10.0" suffix), and the bare reference. A hit on the sized key skips
			// deriving.
			String key = ref.toString() + ":" + size;
			Font2 cached = (Font2) cache.get(key);
			if (cached != null)
				return cached;

			// The bare reference holds the font first built for that reference. Other sizes are
			// derived from it and stored only under their sized key.
			cached = (Font2) cache.get(ref);
			if (cached != null)
			{
				if (cached.getFontSize() != size)
				{
					cached = cached.derive(size);
					cache.put(key, cached);
				}
				return cached;
			}
		}

		Font2 font = null;

		try
		{
			font = createFont(fontDict, size, resources);
		}
		catch (FontLoadException e)
		{
			String baseName = null;
			PdfObject baseObj = fontDict.get(BASE_FONT_KEY);
			if (baseObj != null)
				baseName = baseObj.toString();
			
			// Only FontLoadException is turned into a substitute here. Other PDFExceptions
			// propagate, and createSubstituteFont itself throws when no substitute is allowed.
			font = createSubstituteFont(size, e.getMessage(), baseName);
		}

		// Substitutes are cached as well, so a font that failed to load is not retried for the
		// same reference.
		if (ref != null)
		{
			cache.put(ref, font);
			cache.put(ref.toString() + ":" + size, font);
		}

		return font;
	}

	// ********************************************************
	// Font loaders
	// ********************************************************
	/**
	 * Create a Font2 object from a font dictionary. The Subtype entry decides
	 * which kind of font is created.
	 */
	private Font2 createFont(PdfDictionary dict, float size, ResourceContext resources) throws PDFException
	{
		// ToUnicode is read before dispatch so every font kind receives it. Any failure gives a
		// null map rather than an error.
		CMap toUnicode = getToUnicodeMap(dict);

		if (isType3Font(dict))
			return createType3Font(dict, size, resources, toUnicode);

		if (isType0Font(dict))
			return createType0Font(dict, size, toUnicode);

		// A CIDFontType0 or CIDFontType2 dictionary used directly, rather than through a Type0
		// parent, is not loaded. A substitute is used, or an exception is thrown if substitution
		// is off.
		if (isCIDFont(dict))
			return createSubstituteFont(size, dict.get("Subtype") + " fonts not supported.", null);

		return createSimpleFont(dict, size, toUnicode);
	}

	private Font2 createSimpleFont(PdfDictionary dict, float size, CMap toUnicode) throws PDFException
	{
		PdfObject baseFontObj = dict.get(BASE_FONT_KEY);
		if (baseFontObj == null)
			return createSubstituteFont(size, "Missing base font name.", null);

		String baseName = baseFontObj.getStringValue();

		FontDescriptor descriptor = createFontDescriptor((PdfDictionary) dict.get(FONT_DESCRIPTOR_KEY));
		// Any of the three embedded font files sends the font down the embedded path. Otherwise
		// the base name is looked up among the available fonts.
		if (descriptor != null && (descriptor.getFontFile() != null || descriptor.getFontFile2() != null || descriptor.getFontFile3() != null))
			return createDescriptorFont(dict, descriptor, size, toUnicode, baseName);

		return findNamedFont(baseName, dict, descriptor, size, toUnicode);
	}

	/**
	 * Determine if a font is a CID font.
	 */
	private static boolean isCIDFont(PdfDictionary dict) throws PDFException
	{
		if (dict.get("Subtype").equalsName(CID_FONT_TYPE0)
				|| dict.get("Subtype").equalsName(CID_FONT_TYPE2))
			return true;
		
		return false;
	}
	
	/**
	 * Determine if a font is a type 3 font.
	 */
	private static boolean isType3Font(PdfDictionary dict) throws PDFException
	{
		return dict.get("Subtype").equalsName(TYPE3_SUBTYPE);
	}

	/**
	 * Determine if a font is a composite font.
	 */
	private static boolean isType0Font(PdfDictionary dict) throws PDFException
	{
		return dict.get("Subtype").equalsName(TYPE0_SUBTYPE);
	}

	private Font2 findNamedFont(String baseName, PdfDictionary dict, FontDescriptor descriptor, float size, CMap toUnicode) throws PDFException
	{
		// Lookup order: standard font program, then AWT font by name, then alternate font program,
		// then substitute AWT font.
		FontEntry entry = StandardFonts.findEntry(baseName);
		if (entry != null)
		{
			FontProgram program = entry.getProgram();
			if (program != null)
				return createEmbeddedFontFromFile(program, baseName, dict, descriptor, size, toUnicode);
		}

		return createNamedFont(baseName, dict, descriptor, size, toUnicode);
	}

	private Font2 createNamedFont(String baseName, PdfDictionary dict, FontDescriptor descriptor, float size, CMap toUnicode) throws PDFException
	{
		Encoding defaultEncoding = resolveEncoding(baseName, dict, null, null);
		if (defaultEncoding == null)
			defaultEncoding = Encoding.byName("StandardEncoding");
		
		Font awtFont = StandardFonts.loadAwtFont(baseName);
		if (awtFont != null)
			return createFontFromAwt(awtFont, baseName, dict, descriptor, size, toUnicode);
		
		return createFallbackFont(baseName, dict, descriptor, size, toUnicode);
	}


	/*
	 * The Java specific font is not available to loading this font. Try some other known names
	 * before giving up.
	 */
	private Font2 createFallbackFont(String baseName, PdfDictionary dict, FontDescriptor descriptor, float size, CMap toUnicode) throws PDFException
	{
		FontEntry entry = StandardFonts.findAltEntry(baseName);
		if (entry != null)
		{
			FontProgram program = entry.getProgram();
			if (program != null)
				return createEmbeddedFontFromFile(program, baseName, dict, descriptor, size, toUnicode);
		}

		Font awtFont = StandardFonts.loadSubstituteAwtFont(baseName, descriptor, size);
		if (awtFont != null)
			return createFontFromAwt(awtFont, baseName, dict, descriptor, size, toUnicode);

		return createSubstituteFont(size, "Unable to find font: " + baseName, baseName);
	}

	private static Font2 createFontFromAwt(Font awtFont, String baseName, PdfDictionary dict, FontDescriptor descriptor, float size, CMap toUnicode) throws PDFException
	{
		boolean isTrueType = dict != null? dict.get("Subtype").equalsName("truetype") : false;

		/* 
		 * We have a native AWT font with its own built in encoding. Figure 
		 * out how we're going to map through it.
		 */
		Encoding baseEncoding = null;	
		// TrueType fonts get no base encoding, so one without an Encoding entry resolves to null
		// unless it is a Wingdings font.
		if (!isTrueType)
			baseEncoding = Encoding.byName("StandardEncoding");
		
		Encoding encoding = dict != null? resolveEncoding(baseName, dict, baseEncoding, null) : baseEncoding;
		
		// The symbolic flag is set only when the descriptor is symbolic and no encoding was
		// resolved. It reaches CharMapper only for TrueType fonts.
		boolean awtSymbol = descriptor != null && descriptor.isSymbolic() && encoding == null;
		
		CharMapper charMapper = new CharMapper(encoding, toUnicode, isTrueType && awtSymbol);

		/* Create the state for widths and other needed information. */
		RenderState widths = createFontWidths(dict, descriptor, true);

		/*
		 * Wrap the AWT font in a simple or TrueType font that carries the
		 * widths.
		 */
		Font2 font = null;
		
		if (isTrueType)
			font = new TrueTypeFont(baseName, charMapper, dict != null? dict.getReference() : null, widths);
		else
			font = new SimpleFont(baseName, charMapper, dict != null? dict.getReference() : null, widths);

		AwtFont fontWrapper = new AwtFont(font, awtFont, size, charMapper, descriptor);
		font.setAwtFont(fontWrapper);
		
		return font;
	}
	
	/**
	 * Used for fonts supplied by render hints. It has StandardEncoding, empty widths, no ToUnicode
	 * and no reference.
	 */
	private static Font2 createFallbackAwtFont(Font awtFont, String baseName, float size)
	{
		Encoding baseEncoding = Encoding.byName("StandardEncoding");
		
		CharMapper charMapper = new CharMapper(baseEncoding, null, false);
		
		RenderState widths = new RenderState();
		
		Font2 font = new SimpleFont(baseName, charMapper, null, widths);
		
		AwtFont fontWrapper = new AwtFont(font, awtFont, size, charMapper, null);
		
		font.setAwtFont(fontWrapper);
		
		return font;
	}
	

	private Font2 createEmbeddedFontFromFile(FontProgram program, String baseName, PdfDictionary dict, FontDescriptor descriptor, float size, CMap toUnicode) throws PDFException
	{
		// The program's built-in encoding is the default, so a font without an Encoding entry
		// keeps its own mapping. The program is passed so that Differences names can also be
		// resolved through it.
		Encoding assignedEncoding = resolveEncoding(baseName, dict, program.getBuiltInEncoding(), program);
		CharMapper charMapper = new CharMapper(assignedEncoding, toUnicode, false);

		RenderState widths = createFontWidths(dict, descriptor, true);
		SimpleFont font = new SimpleFont(baseName, charMapper, dict.getReference(), widths);
		EmbeddedSimpleFont embeddedFont = new EmbeddedSimpleFont(program, font, charMapper, size, descriptor);

		font.setEmbeddedFont(embeddedFont);
		font.setSymbolic(true);

		return font;
	}

	private Font2 createDescriptorFont(PdfDictionary dict, FontDescriptor descriptor, float size, CMap toUnicode, String baseName) throws PDFException
	{
		// This returns a cached, freshly parsed or substitute program, or throws. Encoding
		// resolution then starts from that program's built-in encoding.
		FontProgram program = loadEmbeddedProgram(descriptor);
		Encoding assignedEncoding = resolveEncoding(baseName, dict, program.getBuiltInEncoding(), program);
		
		boolean isTrueType = dict.get("Subtype").equalsName("truetype");
		boolean symbolic = descriptor != null && descriptor.isSymbolic();
		
		CharMapper charMapper = new CharMapper(assignedEncoding, toUnicode, isTrueType && symbolic);

		RenderState widths = createFontWidths(dict, descriptor, true);
		
		Font2 font = null;
		if (isTrueType)
			font = new TrueTypeFont(baseName, charMapper, dict.getReference(), widths);
		else
			font = new SimpleFont(baseName, charMapper, dict.getReference(), widths);

		EmbeddedSimpleFont embeddedFont = new EmbeddedSimpleFont(program, font, charMapper, size, descriptor);
		font.setEmbeddedFont(embeddedFont);

		font.setLoaded(true);
		
		return font;
	}

	/**
	 * Load the ToUnicode map, either from a stream or from a named CMap
	 * resource. Any error results in no map.
	 */
	private CMap getToUnicodeMap(PdfDictionary dict)
	{
		// Throwable is caught so that a damaged ToUnicode entry never stops the font from loading.
		// Only the Unicode mapping is lost.
		try
		{
			PdfObject toUnicode = dict.get("ToUnicode");
			if (toUnicode == null)
				return null;

			if (toUnicode instanceof PdfStream)
				return new CMap((PdfStream) toUnicode);

			if (!(toUnicode instanceof PdfName))
				return null;

			// A named ToUnicode is looked up as a classpath resource under /cmaps. A missing
			// resource gives no map.
			InputStream in = getClass().getResourceAsStream("/cmaps/" + ((PdfName) toUnicode).getName());
			if (in == null)
				return null;

			return new CMap(in);
		}
		catch (Throwable e)
		{
			LicenseValidator.logDebugException(e);
			return null;
		}
	}

	private Font2 createType3Font(PdfDictionary dict, float size, ResourceContext resources, CMap toUnicode) throws PDFException
	{
		// The counter advances only when the generated name is used. Unnamed Type3 fonts become
		// Type3-1, Type3-2 and so on in load order, while named ones consume no number.
		String name = "Type3-" + type3Counter;
		if (dict.get("name") != null)
			name = ((PdfName) dict.get("name")).getName();
		else
			++type3Counter;
		
		Encoding assignedEncoding = resolveEncoding(name, dict, null, null);
		CharMapper charMapper = new CharMapper(assignedEncoding, toUnicode, false);

		// Type3 widths are left in glyph-space units. Other simple fonts divide their widths by
		// 1000.
		RenderState widths = createFontWidths(dict, null, false);
		
		Font2 font = new Type3Font(dict, name, charMapper, size, document, resources, widths);
		font.setLoaded(true);

		return font;
	}

	public static final Font2 getDefaultFont()
	{
		return DEFAULT_FONT;
	}

	/**
	 * The Resources dictionary this loader reads names from, or one of its category
	 * dictionaries. The loader of a document is bound to no resources and has none; a
	 * ResourceManager gives its own.
	 */
	public PdfDictionary loadResources(String category, boolean create) throws PDFException
	{
		return null;
	}

	private FontDescriptor createFontDescriptor(PdfDictionary dict) throws PDFException
	{
		if (dict != null)
			return new FontDescriptor(dict);

		return null;
	}

	/**
	 * Build a substitute font: the font given by the render hints, the default
	 * Helvetica font if substitution is allowed, or else an exception with the
	 * given message.
	 */
	public static Font2 createSubstituteFont(float size, String message, String baseName) throws PDFException
	{
		// Order: a render-hint font for the base name (which may be null), then Helvetica if
		// substitution is allowed, else a PDFException carrying the message.
		Encoding encoding = Encoding.byName("StandardEncoding");
		
		Font substituteFont = PDFRenderHints.getSubstituteFont(baseName);
		if (substituteFont != null)
			return createFallbackAwtFont(substituteFont.deriveFont(size), baseName, size);
		else if (PDFErrorHandling.isUseSubstituteFont())
			return StandardFonts.createStandardFont("Helvetica", size, encoding, null);

		throw new PDFException(message);
	}

	private FontProgram getSubstituteFile(String message) throws PDFException
	{
		if (PDFErrorHandling.isUseSubstituteFont())
			return SUBSTITUTE_FONT_FILE;

		throw new PDFException(message);
	}

	private CjkFontMapper getSubstituteLoader()
	{
		// Created on the first lookup of an Adobe CID ordering and reused for the life of this
		// loader.
		if (substituteLoader == null)
			substituteLoader = new CjkFontMapper(SUBSTITUTE_FONT_FILE, document);

		return substituteLoader;
	}

	public static Font2 getStandardFont(String name, float size)
	{
		// Only the abbreviations in the table and "Helvetica" are recognised, matched with case.
		// For example, "TiBo" gives Times-Bold, while "Times-Bold" gives null.
		String standardName = (String) STANDARD_FONT_NAMES.get(name);
		if (standardName != null)
			return StandardFonts.createStandardFont(standardName, size, null, null);
		else
			return null;
	}

	/**
	 * If you have a named encoding in the dictionary it is used as a starting
	 * point. If no named encoding is in the dictionary, it uses a default for
	 * the font. Then the PdfDictionary is used to apply any differences.
	 */
	private static Encoding resolveEncoding(String baseFontName, PdfDictionary dict, Encoding defaultEncoding, FontProgram program) throws PDFException
	{
		PdfObject encoding = dict.get("Encoding");

		// Without an Encoding entry the default is returned, and it may be null. The exception is
		// Wingdings names, which always get WindowsSymbol.
		if (encoding == null)
		{
			/* 
			 * No encoding is defined, so use the default, except for
			 * Wingdings fonts which use the Windows symbol encoding.
			 */
			if (!PdfUtils.matchesName(baseFontName, "Wingdings")
					&& !PdfUtils.matchesName(baseFontName, "Wingdings2")
					&& !PdfUtils.matchesName(baseFontName, "Wingdings 2"))
				return defaultEncoding;
			else
				return Encoding.byName("WindowsSymbol");
		}

		if (encoding instanceof PdfName)
		{
			/* 
			 * If it is a name we will resort to that encoding.
			 */
			String encName = ((PdfName) encoding).getName();
			
			// The override by symbolic font name applies only when the caller supplied no default
			// encoding.
			if (defaultEncoding == null)
			{
				/*
				 * Without a default encoding, symbolic fonts known by name
				 * use their own encoding.
				 */
				if (PdfUtils.matchesName(baseFontName, "Symbol"))
					encName = "Symbol";
				else if (PdfUtils.matchesName(baseFontName, "ZapfDingbats") || PdfUtils.matchesName(baseFontName, "MonotypeSorts"))
					encName = "ZapfDingbats";
				else if (PdfUtils.matchesName(baseFontName, "Wingdings"))
					encName = "Wingdings"; 
			}	

			// An unknown encoding name falls back to the default, which may itself be null.
			Encoding enc = Encoding.byName(encName);
			if (enc == null)
				enc = defaultEncoding;
			
			return enc;
		}
			
		if (encoding instanceof PdfDictionary)
		{
			/* 
			 * If it is a dictionary we have differences. They are done relative to 
			 * the closest named encoding when applied to the font.
			 */
			PdfDictionary encDict = (PdfDictionary) encoding;

			Encoding assignedEncoding = defaultEncoding;
			
			if (defaultEncoding == null)
			{
				/* 
				 * Without a default encoding, symbolic fonts known by name
				 * use their own encoding.
				 */
				if (PdfUtils.matchesName(baseFontName, "Symbol"))
					assignedEncoding = Encoding.byName("Symbol");
				else if (PdfUtils.matchesName(baseFontName, "ZapfDingbats") || PdfUtils.matchesName(baseFontName, "MonotypeSorts"))
					assignedEncoding = Encoding.byName("ZapfDingbats");
				else if (PdfUtils.matchesName(baseFontName, "Wingdings"))
					assignedEncoding = Encoding.byName("Wingdings"); 
				else if (encDict.get("BaseEncoding") != null)
					assignedEncoding = Encoding.byName(((PdfName) encDict.get("BaseEncoding")).getName());
				else
					assignedEncoding = Encoding.byName("StandardEncoding");
			}
			else if (encDict.get("BaseEncoding") != null)
			{
				// With a default present, a known BaseEncoding replaces it. An unknown
				// BaseEncoding keeps the default.
				assignedEncoding = Encoding.byName(((PdfName) encDict.get("BaseEncoding")).getName());
				if (assignedEncoding == null)
					assignedEncoding = defaultEncoding;
			}
			
			if (encDict.get("Differences") != null)
			{
				/*
				 * The encoding has difference from the built in base. Now 
				 * we have to apply those differences to the base name. 
				 */
				OperandArray diffs = (OperandArray) encDict.get("Differences");
	
				
				/*
				 * Now we apply the differences to the encoding. First we clone the 
				 * encoding, then we apply whatever changes are in the differences. 
				 */
				assignedEncoding = (Encoding) assignedEncoding.clone(); 
				applyDifferenceArray(assignedEncoding, diffs, program);
			}
			return assignedEncoding;
		}

		// An Encoding entry that is neither a name nor a dictionary gives no encoding.
		return null;
	}

	private static Encoding applyDifferences(String baseFontName, PdfDictionary dict, Encoding defaultEncoding, FontProgram program) throws PDFException
	{
		Encoding assignedEncoding = resolveBaseEncoding(baseFontName, dict, defaultEncoding);
		
		if (dict.get("Differences") != null)
		{
			OperandArray diffs = (OperandArray) dict.get("Differences");

			assignedEncoding = (Encoding) assignedEncoding.clone(); 
			applyDifferenceArray(assignedEncoding, diffs, program);
		}

		return assignedEncoding;
	}

	/**
	 * Pick the base encoding for an encoding dictionary, taking symbolic
	 * fonts known by name into account.
	 */
	private static Encoding resolveBaseEncoding(String baseFontName, PdfDictionary dict, Encoding defaultEncoding) throws PDFException
	{
		Encoding assignedEncoding = defaultEncoding;

		if (defaultEncoding == null)
		{
			if (PdfUtils.matchesName(baseFontName, "Symbol"))
				assignedEncoding = Encoding.byName("Symbol");
			else if (PdfUtils.matchesName(baseFontName, "ZapfDingbats") || PdfUtils.matchesName(baseFontName, "MonotypeSorts"))
				assignedEncoding = Encoding.byName("ZapfDingbats");
			else if (PdfUtils.matchesName(baseFontName, "Wingdings"))
				assignedEncoding = Encoding.byName("Wingdings");
			else if (dict.get("BaseEncoding") != null)
				assignedEncoding = Encoding.byName(((PdfName) dict.get("BaseEncoding")).getName());
			else
				assignedEncoding = Encoding.byName("StandardEncoding");
		}
		else if (dict.get("BaseEncoding") != null)
		{
			assignedEncoding = Encoding.byName(((PdfName) dict.get("BaseEncoding")).getName());
			if (assignedEncoding == null)
				assignedEncoding = defaultEncoding;
		}

		return assignedEncoding;
	}

	/**
	 * Apply the differences array directly to an encoding.
	 */
	private static void applyDifferenceArray(Encoding encoding, OperandArray diffs, FontProgram program) throws PDFException
	{
		if (diffs.size() == 0)
			return;

		// The Differences array must begin with a number. Each later number resets the code, and
		// each name takes the current code and then advances it. Example: [32 /space /a 65 /A]
		// sets 32 to space, 33 to a and 65 to A.
		int code = PdfUtils.toInt(diffs.get(0));

		for (int i = 1; i < diffs.size(); ++i)
		{
			PdfObject curDiff = diffs.get(i);
			if (curDiff instanceof PdfNumber)
				code = PdfUtils.toInt(curDiff);
			else
			{
				String glyphName = ((PdfName) curDiff).getName();
				Integer glyphCode = GlyphNames.codeOf(glyphName);
				
				int code2 = -1;
				// A name missing from the standard glyph list is looked up in the font program if
				// there is one. Otherwise it keeps -1, which the char cast turns into 0xFFFF.
				if (glyphCode == null)
				{ 
					// the font program may be null
					try
					{
						if(program != null )
							code2 = program.getGlyphCode(glyphName);
						
					} catch (IOException e)
					{
						// use the default, code2 = -1
					}
				}
				else
					code2 = glyphCode.intValue();

				encoding.setGlyph(code, (char) code2, glyphName);
				++code;
			}
		}

		/*
		 * Mark the modified encoding as a delta encoding.
		 */
		encoding.setName(encoding.getName() + "-Delta");
	}

	/**
	 * Load the widths from the dictionary.
	 */
	private static RenderState createFontWidths(PdfDictionary dict, FontDescriptor descriptor, boolean scale) throws PDFException
	{
		RenderState widths = new RenderState();

		if (dict != null)
		{
			// FirstChar and LastChar default to 0 when absent.
			widths.firstChar = PdfValues.getInt(dict.get(FIRST_CHAR_KEY), 0);
			widths.lastChar = PdfValues.getInt(dict.get(LAST_CHAR_KEY), 0);

			OperandArray loadWidths = (OperandArray) dict.get(WIDTHS_KEY);

			if (loadWidths != null && loadWidths.size() > 0)
			{
				widths.widths = new double[loadWidths.size()];
				for (int i = 0; i < loadWidths.size(); ++i)
				{
					widths.widths[i] = loadWidths.get(i).getDouble();
					
					if (scale)
						widths.widths[i] /= 1000f;
				}
			}
		}

		// A missing width of -1 from the descriptor means none is set, so the RenderState keeps
		// its own value.
		if (descriptor != null && descriptor.getMissingWidth() != -1)
			widths.missingWidth = descriptor.getMissingWidth();

		return widths;
	}

	/**
	 * Load an embedded file. If the file cannot be loaded, this will return the
	 * substitute font program. If a previous font has already loaded, the cached
	 * program will be used.
	 */
	private FontProgram loadEmbeddedProgram(FontDescriptor descriptor) throws PDFException
	{
		PdfStream fontFile = null;

		// Later checks overwrite earlier ones, so FontFile3 wins over FontFile2, and FontFile2
		// over FontFile.
		if (descriptor.getFontFile() != null)
			fontFile = descriptor.getFontFile();
		if (descriptor.getFontFile2() != null)
			fontFile = descriptor.getFontFile2();

		/*
		 * Only some FontFile3 subtypes can be handled.
		 */
		if (descriptor.getFontFile3() != null)
		{
			fontFile = descriptor.getFontFile3();

			PdfObject subType = fontFile.get("Subtype");
			if (!(subType instanceof PdfName))
				return getSubstituteFile("Unable to handle " + subType.toString() + " fonts.");

			String type = ((PdfName) subType).getName();
			// Only these FontFile3 subtypes are accepted, compared without regard to case. Any
			// other subtype, or a Subtype that is not a name, yields the substitute program or an
			// exception.
			if (!"Type1".equalsIgnoreCase(type) && !"MMType1".equalsIgnoreCase(type) && !"Type1C".equalsIgnoreCase(type)
					&& !"CIDFontType0C".equalsIgnoreCase(type) && !"OpenType".equalsIgnoreCase(type))
				return getSubstituteFile("Unable to handle " + type + " fonts.");
		}

		if (fontFile == null)
			return getSubstituteFile("Missing font file.");

		try
		{
			// Programs are cached by font-file reference, so fonts sharing one stream parse it
			// once. A program that fails to parse is not cached and is tried again next time.
			FontProgram embeddedProgram = (FontProgram) embeddedFonts.get(fontFile.getReference());
			if (embeddedProgram != null)
				return embeddedProgram;

			embeddedProgram = new FontProgram(ByteBuffer.wrap(fontFile.getDecodedBytes()));
			embeddedFonts.put(fontFile.getReference(), embeddedProgram);

			return embeddedProgram;
		}
		catch (Throwable e)
		{
			LicenseValidator.logDebugException(e);
			return getSubstituteFile("Error creating embedded font.");
		}
	}

	/**
	 * Load a CID font from a parent font.
	 */
	private CidFontInfo createCidFont(PdfDictionary dict, CMap toUnicode) throws PDFException
	{
		CidFontInfo info = new CidFontInfo();

		/* Get basic information for all CID fonts. */
		info.reference = dict.getReference();
		// Only the first entry of DescendantFonts is used.
		info.descendant = (PdfDictionary) ((OperandArray) dict.get("DescendantFonts")).get(0);

		PdfName subType = (PdfName) info.descendant.get("Subtype");
		// Only an explicit CIDFontType2 subtype marks a TrueType-based CID font. A missing subtype
		// counts as Type 0.
		info.isCidType2 = subType != null && subType.equalsName("CIDFontType2");

		PdfDictionary systemInfo = (PdfDictionary) info.descendant.get(CID_SYSTEM_INFO_KEY);

		// Without CIDSystemInfo, the registry and ordering stay null. No collection CMap is
		// loaded, and createCidFontForOrdering later rejects the font.
		if (systemInfo != null)
		{
			info.registry = ((PdfString) systemInfo.get(REGISTRY_KEY)).getValue();
			info.ordering = ((PdfString) systemInfo.get(ORDERING_KEY)).getValue();
		}

		info.toUnicode = toUnicode;

		/* Load the map from CID's to unicode if one is available. */
		try
		{
			info.collectionCMap = loadCMap(info.registry, info.ordering);
		}
		catch (IOException e)
		{
			// no collection CMap available
		}

		/*
		 * The base name comes from the descendant font if it has one.
		 */
		if (info.descendant.get("BaseFont") != null)
			info.baseName = ((PdfName) info.descendant.get("BaseFont")).getName();
		else
			info.baseName = "descFont";

		// A descendant without a FontDescriptor throws FontLoadException, so getFont substitutes
		// the whole font. The encoding CMap is read only on this path.
		if (info.descendant.get("FontDescriptor") != null)
		{
			PdfDictionary descriptorDict = (PdfDictionary) info.descendant.get("FontDescriptor");

			/*
			 * We need the descriptor for all CID fonts because they could be
			 * embedded.
			 */
			info.descriptor = createFontDescriptor(descriptorDict);
			info.widths = createCidWidths(info.descendant, descriptorDict);

			info.encodingMap = getCMapEncoding(dict);
		}
		else
			throw new FontLoadException("Missing Font Descriptor in CID font.");

		return info;
	}

	/**
	 * This process the base font and separates it out. It then hands off the
	 * finished info structure to the actual loader.
	 */
	private Font2 createType0Font(PdfDictionary fontDict, float size, CMap toUnicode) throws PDFException
	{
		CidFontInfo info = createCidFont(fontDict, toUnicode);

		// A descriptor that reports isCff is loaded from its embedded program directly, whatever
		// its registry and ordering.
		if (info.descriptor.isCff())
			return createIdentityFont(info, size);

		return createCidFontForOrdering(info, size);
	}

	/**
	 * This gets the appropriate encoding map for the font dictionary. The
	 * object can be a name or a stream.
	 */
	private EncodingCMap getCMapEncoding(PdfDictionary dict) throws PDFException
	{
		PdfObject encoding = dict.get("Encoding");
		// A named encoding comes from the predefined CMaps. A load failure becomes
		// FontLoadException so that a substitute is used. Anything else is read as a stream.
		if (encoding instanceof PdfName)
		{
			String name = ((PdfName) encoding).getName();

			try
			{
				return CMapLoader.loadEncoding(name);
			}
			catch (IOException e)
			{
				throw new FontLoadException("Couldn't get CMAP named: " + name);
			}
		}
		else
		{
			PdfStream stream = (PdfStream) encoding;
			return new EncodingCMap(stream.getDecodedBytes());
		}
	}

	/**
	 * Create the widths from all entries available.
	 */
	private CidWidths createCidWidths(PdfDictionary fontDict, PdfDictionary descriptorDict) throws PDFException
	{
		CidWidths widths = new CidWidths();

		if (fontDict.get("DW") != null)
			widths.defaultWidth = PdfUtils.toInt(fontDict.get("DW"));

		if (fontDict.get("DW2") != null)
		{
			// DW2 holds two numbers: the vertical origin y first, then the vertical displacement.
			widths.verticalOriginY = PdfUtils.toInt(((OperandArray) fontDict.get("DW2")).get(0));
			widths.verticalDisplacement = PdfUtils.toInt(((OperandArray) fontDict.get("DW2")).get(1));
		}

		/* The widths are an array mapping from this location to that */
		PdfObject w = fontDict.get("W");
		if (w != null && w instanceof OperandArray)
			widths.widths = buildCodeMap((OperandArray) w, widths.defaultWidth);

		/*
		 * The missing width is not actually a member of the descendant but of
		 * the parent font descriptor structure.
		 */
		if (descriptorDict.get(MISSING_WIDTH_KEY) != null)
			widths.missingWidth = PdfUtils.toInt(descriptorDict.get(MISSING_WIDTH_KEY));
		else
			widths.missingWidth = widths.defaultWidth;

		return widths;
	}

	/**
	 * Load the CMap for a registry and ordering, if both are known.
	 */
	private CMap loadCMap(String registry, String ordering) throws IOException, PDFException
	{
		if (registry == null || ordering == null)
			return null;

		return CMapLoader.loadCMap(registry, ordering);
	}

	/**
	 * Create a CID font by looking up its base name among the available
	 * fonts, because there is no embedded font to use.
	 */
	private Font2 createCidFontByName(CidFontInfo info, float size) throws PDFException
	{
		// Same lookup order as for simple fonts. These fallbacks pass false to the font
		// constructors, while fonts found for an ordering pass true.
		FontEntry entry = StandardFonts.findEntry(info.baseName);
		if (entry != null && entry.getProgram() != null)
			return createCidFileFallback(entry.getProgram(), info, size);

		Font awtFont = StandardFonts.loadAwtFont(info.baseName);
		if (awtFont != null)
			return createCidAwtFallback(awtFont, info, size);

		entry = StandardFonts.findAltEntry(info.baseName);
		if (entry != null && entry.getProgram() != null)
			return createCidFileFallback(entry.getProgram(), info, size);

		
		awtFont = StandardFonts.loadSubstituteAwtFont(info.baseName, null, size);
		if(awtFont != null )
			return createCidAwtFallback(awtFont, info, size);

		throw new FontLoadException("Unable to find font: " + info.baseName);
	}

	/**
	 * Wrap an AWT font found by name as a CID font.
	 */
	private  Font2 createCidAwtFallback(Font awtFont, CidFontInfo info, float size)
	{
		if (info.isCidType2)
			return new CidTrueTypeFont(awtFont, info, size, false);

		return new CidFont(awtFont, info, size, false);
	}

	/**
	 * Wrap an AWT font found for a registry and ordering as a CID font.
	 */
	private Font2 createCidAwtFont(Font awtFont, CidFontInfo info, float size)
	{
		if (info.isCidType2)
			return new CidTrueTypeFont(awtFont, info, size, true);

		return new CidFont(awtFont, info, size, true);
	}

	/**
	 * Wrap a font program found by name as a CID font.
	 */
	private Font2 createCidFileFallback(FontProgram program, CidFontInfo info, float size)
	{
		if (info.isCidType2)
			return new CidTrueTypeFont(program, info, size, false);

		return new CidFont(program, info, size, false);
	}

	/**
	 * Wrap a font program found for a registry and ordering as a CID font.
	 */
	private Font2 createCidFileFont(FontProgram program, CidFontInfo info, float size)
	{
		if (info.isCidType2)
			return new CidTrueTypeFont(program, info, size, true);

		return new CidFont(program, info, size, true);
	}

	/**
	 * Create a font for the registry and ordering of a CID font. Only Adobe
	 * registries are supported.
	 */
	private Font2 createCidFontForOrdering(CidFontInfo info, float size) throws PDFException
	{
		if (info.registry == null || info.ordering == null)
			throw new FontLoadException("Unknown CID font: " + info.baseName);

		// Adobe-Identity fonts are found by base name. Other Adobe orderings go through the CJK
		// substitute loader, and other registries are rejected.
		if (PdfUtils.matchesName(info.registry, ADOBE_REGISTRY) && PdfUtils.matchesName(info.ordering, IDENTITY_ORDERING))
			return createCidFontByName(info, size);

		if (PdfUtils.matchesName(info.registry, ADOBE_REGISTRY))
			return loadCidFont(info, size);

		throw new FontLoadException("Unknown CID font: " + info.baseName);
	}

	/**
	 * Create a CID font from the embedded font program of the descriptor.
	 */
	private Font2 createIdentityFont(CidFontInfo info, float size) throws PDFException
	{
		FontProgram program = loadEmbeddedProgram(info.descriptor);

		if (info.isCidType2)
			return new CidType2Font(program, info, size);

		return new CidType0Font(program, info, size);
	}

	/**
	 * Load a substitute CID font for a known Adobe ordering, as a font program
	 * or else as an AWT font.
	 */
	private Font2 loadCidFont(CidFontInfo info, float size) throws FontLoadException
	{
		try
		{
			// A font program is tried before an AWT font. All failures become FontLoadException so
			// that getFont substitutes rather than aborting the page.
			FontProgram program = getSubstituteLoader().loadFontProgram(info.registry, info.ordering, info.baseName, info.descriptor, size);
			if (program != null)
				return createCidFileFont(program, info, size);

			Font awtFont = getSubstituteLoader().getSystemFont(info.registry, info.ordering, info.baseName, info.descriptor, size);
			if (awtFont != null)
				return createCidAwtFont(awtFont, info, size);
		}
		catch (PDFException e)
		{
			// FontLoadException is a PDFException, so one raised inside is wrapped again with the
			// same message.
			throw new FontLoadException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new FontLoadException("Error loading font: " + e.getMessage(), e);
		}
		catch (Exception e)
		{
			LicenseValidator.logDebugException(e);
			throw new FontLoadException("Error creating font.", e);
		}

		// Reached when the loader finds neither a program nor an AWT font for the ordering.
		throw new FontLoadException("Unknown CID font: " + info.registry + "::" + info.ordering);
	}

	/**
	 * Work with an array of all possible ways that codes can be mapped to glyph
	 * widths.
	 */
	private CodeMap buildCodeMap(OperandArray w, int defaultWidth) throws PDFException
	{
		CodeMap codeMap = new CodeMap(defaultWidth);

		int index = 0;
		while (index < w.size())
		{
			int startIndex = PdfUtils.toInt(w.get(index));

			// When get yields null for the entry after a start value, parsing stops and the widths
			// read so far are kept.
			PdfObject secondItem = w.get(index + 1);
			if (secondItem == null)
				break;

			/*
			 * We are mapping out to a series. We initialize the code to the
			 * start index and then go through the series incrementing the glyph
			 * as we add.
			 */
			if (secondItem instanceof OperandArray)
			{
				// An array entry gives consecutive widths from the start code. Unlike the range
				// form, these codes are not clamped.
				OperandArray widths = (OperandArray) secondItem;
				for (int i = 0; i < widths.size(); ++i)
					codeMap.put(startIndex + i, PdfUtils.toInt(widths.get(i)));
				index += 2;
			}
			else
			{
				/*
				 * The widths we are mapping is a start, end, and width. Now we
				 * just loop to map them in the code map.
				 */
				int endIndex = Math.min(PdfUtils.toInt(secondItem), MAX_CID);
				int width = PdfUtils.toInt(w.get(index + 2));

				for (int i = Math.max(startIndex, 0); i <= endIndex; ++i)
					codeMap.put(i, width);

				index += 3;
			}
		}

		return codeMap;
	}

	// ********************************************************
	// Public classes
	// ********************************************************
	/**
	 * Raised when a font cannot be loaded, so that a substitute font can be
	 * used and processing can continue.
	 */
	public static class FontLoadException extends PDFException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Create an exception with a custom message and exception.
		 */
		public FontLoadException(String message, Throwable cause)
		{
			super(message, cause);
		}

		/**
		 * Create an exception with a custom message.
		 */
		public FontLoadException(String message)
		{
			super(message);
		}
	}
}
