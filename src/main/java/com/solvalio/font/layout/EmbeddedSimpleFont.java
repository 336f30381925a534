package com.solvalio.font.layout;

import com.solvalio.font.layout.encoding.CharCodes;
import com.solvalio.font.layout.encoding.CharMapper;
import com.solvalio.font.layout.encoding.Encoding;
import com.solvalio.font.layout.program.FontProgram;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.text.TextSegment;

import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Vector;

/**
 * The glyphs of a font program, embedded in the document or standing in for a font it does not
 * embed (a standard font, for example). Glyphs are selected by the program for each code (CID for
 * composite fonts), drawn as their outlines and placed with the widths of the font (its Widths or
 * W entries, else the metrics of a standard font, else the program's own advances). The outlines
 * of a stand-in are scaled horizontally to those widths.
 */
public class EmbeddedSimpleFont implements Glyph {
	private FontProgram program;
	private Font2 metrics;
	private CharMapper charMapper;
	private float size;
	private FontDescriptor descriptor;
	private int[] cidToGid;
	private boolean cidToGidRead;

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
		this.program = program;
		this.metrics = owner;
		this.charMapper = mapper;
		this.size = size;
		this.descriptor = descriptor;
	}

	public FontProgram getProgram() {
		return program;
	}

	/**
	 * The glyph of a code: by CID for composite fonts, by the encoding for simple ones, by the
	 * Unicode value of the code when the program stands in for a composite font.
	 */
	private Object select(char code, char unicode) {
		try {
			if (charMapper.isComposite())
				return program.isSubstitute() ? program.selectUnicode(unicode) : program.selectCid(code, cidToGid());
			Encoding enc = charMapper.getEncoding();
			char c = enc != null && !enc.isFontSpecific() ? enc.getChar(code) : Encoding.UNDEFINED;
			return program.selectGlyph(code, glyphName(code), c, charMapper.isSymbolic() || enc == null);
		} catch (IOException e) {
			LicenseValidator.logDebugException(e);
			return null;
		}
	}

	private String glyphName(char code) {
		Encoding enc = charMapper.getEncoding();
		return enc != null && !charMapper.isComposite() ? enc.getGlyphName(code) : null;
	}

	/**
	 * The CIDToGIDMap stream of a CIDFontType2 font, or null for the identity.
	 */
	private int[] cidToGid() {
		if (!cidToGidRead) {
			cidToGidRead = true;
			try {
				PdfObject map = metrics instanceof CidFont ? ((CidFont) metrics).getInfo().descendant.get("CIDToGIDMap") : null;
				if (map instanceof PdfStream) {
					byte[] b = ((PdfStream) map).getDecodedBytes();
					cidToGid = new int[b.length / 2];
					for (int i = 0; i < cidToGid.length; i++)
						cidToGid[i] = (b[2 * i] & 0xFF) << 8 | (b[2 * i + 1] & 0xFF);
				}
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
			}
		}
		return cidToGid;
	}

	/**
	 * The program's width of a glyph for a font of size 1: the width of the metrics of a standard
	 * font, else the program's advance.
	 */
	private double programWidth(Object glyph, char code) {
		double w = program.getMetricsWidth(glyphName(code));
		if (w > 0)
			return w;
		try {
			return program.getAdvance(glyph);
		} catch (IOException e) {
			return 0;
		}
	}

	private Shape outline(Object glyph) {
		try {
			return program.getOutline(glyph);
		} catch (IOException e) {
			LicenseValidator.logDebugException(e);
			return null;
		}
	}

	public double drawText(char[] text, RenderContext rc, Stroke stroke, AffineTransform transform) {
		GlyphRun run = createLayout(rc.getState().graphicsState);
		run.appendText(text);
		return run.render(rc, stroke, transform);
	}

	public double measureWidth(char[] text, GraphicsState state) {
		Layout layout = new Layout(state);
		layout.appendText(text);
		return layout.advance * (getMode() == 0 ? state.textScale : 1);
	}

	public TextSegment createMetrics(char[] text, GraphicsState state) {
		Layout layout = new Layout(state);
		layout.appendText(text);
		double unit = size != 0 ? size : 1;
		Vector positions = new Vector();
		for (int i = 0; i < layout.positions.size(); i++)
			positions.add(Double.valueOf(((Double) layout.positions.get(i)).doubleValue() / unit));
		return new TextSegment(charMapper.decode(text, false), layout.advance / unit, positions, getAscent() / unit, getDescent() / unit,
				getCharWidth(' ') / unit, getMode() == 1);
	}

	public GlyphRun createLayout(GraphicsState state) {
		return new Layout(state);
	}

	public boolean canDisplay(String text) {
		byte[] bytes = charMapper.encodeText(text, true);
		if (bytes == null)
			return false;
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			chars[i] = (char) (bytes[i] & 0xFF);
		CharCodes codes = charMapper.map(chars);
		char[] mapped = codes.getCodeChars(false);
		char[] unicode = codes.getLayoutChars(false);
		for (int i = 0; i < mapped.length; i++) {
			if (select(mapped[i], unicode[i]) == null)
				return false;
		}
		return true;
	}

	public double getAscent() {
		if (descriptor != null && descriptor.getAscent() != 0)
			return descriptor.getAscent() / 1000.0 * size;
		try {
			return program.getAscent() * size;
		} catch (IOException e) {
			return 0.8 * size;
		}
	}

	public double getDescent() {
		if (descriptor != null && descriptor.getDescent() != 0)
			return Math.abs(descriptor.getDescent()) / 1000.0 * size;
		try {
			return program.getDescent() * size;
		} catch (IOException e) {
			return 0.2 * size;
		}
	}

	public double getLineHeight() {
		return getAscent() + getDescent();
	}

	public float getFontSize() {
		return size;
	}

	public double getCharWidth(char code) {
		return metrics.getWidth(code, programWidth(select(code, code), code) * size);
	}

	public int getMode() {
		return charMapper.getMode();
	}

	public AffineTransform applyTransform(AffineTransform transform) {
		return transform;
	}

	public Glyph deriveFont(Font2 metrics, CharMapper charMapper, float fontSize) {
		EmbeddedSimpleFont derived = new EmbeddedSimpleFont(program, metrics, charMapper, fontSize, descriptor);
		derived.cidToGid = cidToGid;
		derived.cidToGidRead = cidToGidRead;
		return derived;
	}

	public void setMetrics(Font2 metrics) {
		this.metrics = metrics;
	}

	public void setCharMapper(CharMapper charMapper) {
		this.charMapper = charMapper;
	}

	/**
	 * The glyphs of one text-showing operator: outlines placed in run space (text space units of
	 * the font size, the pen moving along x, or down y in vertical writing).
	 */
	protected class Layout extends GlyphLayoutBase {
		public Layout(GraphicsState state) {
			super(state);
			charMapper = EmbeddedSimpleFont.this.charMapper;
		}

		protected void addText(char[] text) {
			CharCodes codes = charMapper.map(text);
			applyProperties(codes.getProperties());
			char[] mapped = codes.getCodeChars(false);
			char[] unicode = codes.getLayoutChars(false);
			for (int i = 0; i < mapped.length; i++)
				addGlyph(unicode[i], mapped[i]);
			width = penPosition;
			bounds = isVertical() ? new Rectangle2D.Double(-size / 2.0, -width, size, width)
					: new Rectangle2D.Double(0, -getDescent(), width, getAscent() + getDescent());
		}

		protected void addGlyph(char input, char mapped) {
			Object glyph = select(mapped, input);
			double own = programWidth(glyph, mapped);
			double w = metrics.getWidth(mapped, own * size);
			double spacing = state.charSpacing;
			if (mapped == ' ' && !charMapper.isComposite())
				spacing += state.wordSpacing;
			AffineTransform at;
			double step;
			if (isVertical()) {
				ExtendedMetrics e = metrics instanceof ExtendedMetrics ? (ExtendedMetrics) metrics : null;
				double originY = (e != null ? e.verticalOriginY : 880) / 1000.0 * size;
				step = -(e != null ? e.verticalAdvance : -1000) / 1000.0 * size;
				at = AffineTransform.getTranslateInstance(-w / 2, -advance - originY);
				spacing = -spacing;
			} else {
				step = w;
				at = AffineTransform.getTranslateInstance(advance, 0);
			}
			Shape shape = outline(glyph);
			if (shape != null) {
				double sx = program.isSubstitute() && own > 0 && w > 0 && !isVertical() ? w / (own * size) : 1;
				at.scale(size * sx, size);
				shape = at.createTransformedShape(shape);
			}
			positions.add(Double.valueOf(advance));
			glyphs.add(shape);
			penPosition = advance + step;
			advance += step + spacing;
		}

		protected void addPosition(double position) {
			positions.add(Double.valueOf(position));
			glyphs.add(null);
		}

		public void appendAdvance(double thousandths) {
			super.appendAdvance(isVertical() ? -thousandths : thousandths);
		}

		public double[] getAdvanceVector() {
			return isVertical() ? new double[] { 0, -advance } : new double[] { advance, 0 };
		}

		protected double charWidth(char c) {
			return EmbeddedSimpleFont.this.getCharWidth(c);
		}

		/**
		 * Fill, stroke and add to the clip the outlines as the text render mode says.
		 */
		public double drawLayout(RenderContext rc, Stroke stroke, AffineTransform textMatrix) {
			GeneralPath path = new GeneralPath();
			for (int i = 0; i < glyphs.size(); i++) {
				if (glyphs.get(i) != null)
					path.append((Shape) glyphs.get(i), false);
			}
			GraphicsState gs = rc.getState().graphicsState;
			if (gs.isFill() || gs.isOutlineFill())
				rc.fillShape(path);
			if (gs.isStroke()) {
				Stroke old = rc.graphics.getStroke();
				if (stroke != null)
					rc.graphics.setStroke(stroke);
				rc.strokeShape(path);
				rc.graphics.setStroke(old);
			}
			if (gs.isClip())
				rc.addClip(path);
			return advance;
		}

		protected Font2 getFont() {
			return metrics;
		}

		protected int getMode() {
			return EmbeddedSimpleFont.this.getMode();
		}

		protected CharMapper getOwner() {
			return EmbeddedSimpleFont.this.charMapper;
		}

		protected boolean isVertical() {
			return getMode() == 1;
		}
	}
}
