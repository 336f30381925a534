package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.font.layout.program.FontProgram;

import java.awt.Font;

/**
 * The glyphs of a font program, embedded in the document or standing in for a standard font.
 * The program is drawn through the Java2D font sub-system: as the face the JDK reads from the
 * program's data when it can (TrueType, OpenType, Type 1), otherwise as the installed face that
 * best matches the font descriptor. The widths of the font dictionary position the glyphs.
 */
public class EmbeddedSimpleFont extends AwtFont {
	private FontProgram program;

	/**
	 * @param program
	 *            the font program
	 * @param owner
	 *            the font whose widths position the glyphs
	 * @param mapper
	 *            the font's CharMapper
	 * @param size
	 *            font size
	 * @param descriptor
	 *            the font descriptor, or null
	 */
	public EmbeddedSimpleFont(FontProgram program, Font2 owner, CharMapper mapper, float size, FontDescriptor descriptor) {
		this(program, owner, mapper, size, descriptor, face(program, owner, descriptor, size));
	}

	/**
	 * A font without a descriptor takes the ascent and descent of its face.
	 */
	private EmbeddedSimpleFont(FontProgram program, Font2 owner, CharMapper mapper, float size, FontDescriptor descriptor, Font face) {
		super(owner, face, size, mapper, descriptor != null ? descriptor : FontDescriptor.forFace(face));
		this.program = program;
	}

	/**
	 * The face that draws the program: the program's own, or a substitute for the descriptor.
	 */
	private static Font face(FontProgram program, Font2 owner, FontDescriptor descriptor, float size) {
		Font face = program != null ? program.getAwtFont() : null;
		if (face != null)
			return face;
		return StandardFonts.loadSubstituteAwtFont(owner.getName(), descriptor, size);
	}

	public FontProgram getProgram() {
		return program;
	}

	public Glyph deriveFont(Font2 metrics, CharMapper charMapper, float fontSize) {
		return new EmbeddedSimpleFont(program, metrics, charMapper, fontSize, descriptor);
	}
}
