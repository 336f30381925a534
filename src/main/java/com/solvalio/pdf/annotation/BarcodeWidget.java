/*
 * Draws and edits a text form field widget, either as a barcode painted straight onto a Java2D
 * surface or as text whose PDF appearance stream is rebuilt from content operators.
 * buildAppearance and prepareAppearance both get an operator list from buildAppearanceOps and
 * buildContentOperators, then write it into the widget's AP/N stream with updateAppearanceStream;
 * buildAppearance also splices it into the in-memory appearance between its marked-content
 * markers. The wrapping, alignment and baseline helpers serve both the stream builder and the
 * on-screen drawText path. wrapTextInto caches the last text it wrapped in fields, so autoSizeFont
 * clears lastText before rewrapping after each font change. Every width measurement goes through
 * the single measureContext.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.font.content.ContentContext;
import com.solvalio.font.content.FormContent;
import com.solvalio.font.layout.Font2;
import com.solvalio.font.layout.text.TextEncoder;
import com.solvalio.pdf.view.PageView;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.GraphicsState;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.content.operators.BeginMarkedContentOperator;
import com.solvalio.pdf.content.operators.BeginTextOperator;
import com.solvalio.pdf.content.operators.ClipPathOperator;
import com.solvalio.pdf.content.operators.EndMarkedContentOperator;
import com.solvalio.pdf.content.operators.EndTextOperator;
import com.solvalio.pdf.content.operators.MoveTextOperator;
import com.solvalio.pdf.content.operators.PdfOperator;
import com.solvalio.pdf.content.operators.RestoreStateOperator;
import com.solvalio.pdf.content.operators.SaveStateOperator;
import com.solvalio.pdf.content.operators.SetColorOperator;
import com.solvalio.pdf.content.operators.SetFontOperator;
import com.solvalio.pdf.content.operators.SetLeadingOperator;
import com.solvalio.pdf.content.operators.ShowTextOperator;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.font.loader.ResourceLoader;
import com.solvalio.pdf.form.choice.Barcode;
import com.solvalio.pdf.form.choice.ErrorPainter;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.choice.TextField;
import com.solvalio.pdf.layout.FieldLayout;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfInteger;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.ui.TextWidget;
import com.solvalio.pdf.ui.field.FieldAppearance;
import com.solvalio.pdf.ui.field.MultilineTextEditor;
import com.solvalio.pdf.ui.field.TextFieldEditor;
import com.solvalio.pdf.util.ByteArrayBuilder;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.RotatedBounds;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

/**
 * Every field-specific call casts formField to TextField, so the widget must be built from a
 * TextField definition.
 */
public class BarcodeWidget extends FieldWidget implements TextWidget {
	/**
	 * Filled from the MaxLen entry in prepareAppearance or by setMaxLength; the comb layout reads
	 * the field's own max length instead.
	 */
	private int maxLength = 0;
	private static String errorMessage = "Error drawing barcode";
	public static final double BORDER_PADDING = 2d;
	/**
	 * Cache for wrapTextInto, keyed only by the text and not by the width or font, so a caller
	 * that changes either must set this to null first.
	 */
	private String lastText = null;
	/**
	 * Lines from the last wrap, index-aligned with lineBreaks.
	 */
	private Vector wrappedLines = new Vector();
	/**
	 * Integer 0 marks a line ended because the next word did not fit; 1 marks a line ended by a
	 * newline in the text.
	 */
	private Vector lineBreaks = new Vector();
	/**
	 * Shared state handed to every Font2.getWidth call in this class.
	 */
	private GraphicsState measureContext = new GraphicsState();
	private final static BasicStroke defaultStroke = new BasicStroke(1);
	private final static AffineTransform identityTransform = AffineTransform.getScaleInstance(1, 1);

	public BarcodeWidget(double pageHeight, FormField fldDef, DocumentContext docContext) {
		super(pageHeight, fldDef, docContext);
	}

	@Override
	public double getTextMargin() {
		// Border width plus two points of padding, then scaled by the field; for example a border
		// of 1 gives 3 before scaling.
		double border = getBorderWidth() + BORDER_PADDING;
		return ((TextField) formField).scaleMargin(border);
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}

	@Override
	public void setMaxLength(int val) {
		maxLength = val;
	}

	@Override
	public void buildAppearance() throws PDFException {
		// Barcode fields are drawn directly in paint and get no text appearance here.
		if (!hasBarcode()) {
			// Auto sizing runs first so the operators below pick up the fitted font.
			if (hasAutoFontSize()) {
				autoSizeFont();
			}

			Vector cn = buildAppearanceOps(formatValue(getField().getValue()));
			// Read-only fields keep their PDF stream as it is; only the in-memory appearance below
			// is replaced.
			if (widgetDict != null && !isReadOnly())
				updateAppearanceStream(widgetDict, getFormField().getAcroForm().getDefaultResources(), cn);

			replaceMarkedContent(cn);
		}
	}

	private boolean hasBarcode() {
		if (((TextField) getFormField()).getBarcode() != null)
			return true;
		return false;
	}

	@Override
	public void paint(Graphics g) {
		if (hasBarcode()) {
			Graphics2D g2 = (Graphics2D) g;
			Barcode barcode = ((TextField) getFormField()).getBarcode();

			RotatedBounds bounds = PdfUtils.getRotatedBounds(Math.toRadians(-getRotation()), getBounds());
			// Converts points to millimetres for Barcode.draw; a 72-point wide box gives 25.4 mm.
			double w = Math.abs(bounds.size.getX()) / 72.0 * 25.4;
			double h = Math.abs(bounds.size.getY()) / 72.0 * 25.4;

			AffineTransform oldTx = g2.getTransform();
			g2.transform(bounds.transform);
			// The barcode is drawn in millimetres
			g2.scale(2.834645669291339, 2.834645669291339);
			try {
				barcode.draw(g2, w, h, getField().getValue());
			} catch (Exception e) {
				if (LicenseValidator.isDebugEnabled()) {
					e.printStackTrace();
				}
				ErrorPainter.drawError(g2, w, h, BarcodeWidget.errorMessage);
			} finally {
				// Restores the caller's transform even when drawing failed.
				g2.setTransform(oldTx);
			}
		} else if (getAppearance() != null) {
			super.paint(g);
		}
	}

	public boolean isMultiLine() {
		return ((TextField) formField).isMultiline();
	}

	public boolean isAutoScroll() {
		return ((TextField) formField).isScrollEnabled();
	}

	public Vector wrapText(String str, double maxWidth) {
		return wrapTextInto(str, maxWidth, new Vector());
	}

	/**
	 * Appends the current word to the line while the measured width fits, starts a new line (break
	 * type 0) when it does not, splits a word wider than the whole line character by character,
	 * and forces a break of type 1 at each newline. Synchronized because the cache fields are
	 * shared; the result and the caller's breakTypes get copies of the cached lists.
	 */
	synchronized public Vector wrapTextInto(String str, double maxWidth, Vector breakTypes) {
		Vector lines = new Vector();

		// Single-line fields and null come back as one unwrapped entry.
		if (str == null || !isMultiLine()) {
			lines.add(str);
			return lines;
		}

		StringTokenizer tok = new StringTokenizer(str, " ,\r\n", true);
		// An empty string has no tokens, so it returns a list holding only "".
		if (!tok.hasMoreTokens()) {
			lines.add(str);
			return lines;
		}

		WordTokenizer wordTokenizer = new WordTokenizer(str);
		String word = wordTokenizer.nextWord();
		if (word == null) {
			lines.add(str);
			return lines;
		}

		// Same text as the previous call: reuse the cached lines without measuring again.
		if (PdfUtils.stringsEqual(lastText, str)) {
			breakTypes.addAll(lineBreaks);
			lines.addAll(wrappedLines);
			return lines;
		}

		lastText = str;
		wrappedLines.clear();
		lineBreaks.clear();

		StringBuffer line = new StringBuffer();
		while (word != null) {
			// Measures the line as it would be with the word added.
			char[] wordTest = new StringBuffer(line.toString()).append(word).toString().toCharArray();
			if (getFont().getWidth(wordTest, measureContext) <= maxWidth) {
				line.append(word);
			} else {
				if (line.length() > 0) {
					// The pushed line keeps the trailing space appended after the previous word.
					lineBreaks.add(new Integer(0));
					wrappedLines.add(line.toString());
					line = new StringBuffer(word);
				} else {
					//fall here only when word len is bigger than line len, so split the word
					line = splitWord(word, wrappedLines, maxWidth, lineBreaks);
				}
			}

			// The tokenizer reports CR, LF and CRLF alike as '\n'. The line is pushed even when
			// empty, so "a\n\nb" wraps to "a", "", "b".
			if (wordTokenizer.getDelimiter() == '\n' || wordTokenizer.getDelimiter() == '\r') {
				lineBreaks.add(new Integer(1));
				wrappedLines.add(line.toString());
				line = new StringBuffer();

			} else if (wordTokenizer.getDelimiter() == ' ') {
				line.append(' ');
			}

			word = wordTokenizer.nextWord();
		}

		// Flushes the tail; if it is still too wide it is split again and any leftover becomes the
		// last line.
		if (line.length() > 0) {
			if (getFont().getWidth(line.toString().toCharArray(), measureContext) <= maxWidth) {
				lineBreaks.add(new Integer(0));
				wrappedLines.add(line.toString());
			} else {
	//fall here only when word len is bigger than line len, so split the word
				StringBuffer sbuff = splitWord(line.toString(), wrappedLines, maxWidth, lineBreaks);
				if (sbuff.length() > 0) {
					lineBreaks.add(new Integer(0));
					wrappedLines.add(sbuff.toString());
				}
			}
		}

		//copy all the elements from the globals into our locals, thread-safe
		breakTypes.addAll(lineBreaks);
		lines.addAll(wrappedLines);
		return lines;
	}

	/**
	 * Grows a buffer one character at a time; when adding character i pushes it past lineWidth
	 * (and it is not a space), the buffer without that character is stored as a soft-break line
	 * and a new buffer starts with it. With room for three characters, "abcdefg" stores "abc" and
	 * "def" and returns "g", which becomes the caller's current line.
	 */
	private StringBuffer splitWord(String word, Vector lines, double lineWidth,
			Vector lBreaks) {
		StringBuffer sb = new StringBuffer();
		sb.append(word.charAt(0));
		getFont().getWidth(sb.toString().toCharArray(), measureContext);
		for (int i = 1; i < word.length(); ++i) {
			sb.append(word.charAt(i));
			if (getFont().getWidth(sb.toString().toCharArray(), measureContext) > lineWidth && word.charAt(i) != ' ') {
				lBreaks.add(new Integer(0));
				lines.add(sb.substring(0, sb.length() - 1));
				sb = new StringBuffer();
				sb.append(word.charAt(i));
				getFont().getWidth(sb.toString().toCharArray(), measureContext);
			}
		}

		return sb.length() > 0 ? sb : new StringBuffer();
	}

	/**
	 * Multiline fields get the multi-line editor; all others get the single-line one.
	 */
	public JComponent createComponent(Point2D mousePoint, PageView forView) {
		JComponent cmp = null;
		if (isMultiLine())
			cmp = new MultilineTextEditor(this, mousePoint, forView);
		else
			cmp = new TextFieldEditor(this, mousePoint, forView);
		return cmp;
	}

	/**
	 * Needs the comb flag, a positive MaxLen and a single-line field; getCombWidth divides by
	 * MaxLen only after this check.
	 */
	public boolean isCombField() {
		if (getField().isComb() && getField().getMaxLen() > 0
				&& !getField().isMultiline())
			return true;
		return false;
	}

	public boolean isReadOnly() {
		return getField().isReadOnly();
	}

	/**
	 * Replaces the operators from the begin-marked-content index to the matching end index,
	 * inclusive, with cn at the same position, editing the list returned by getOperators in place.
	 * With markers at 3 and 10, eight operators go and cn is inserted at 3.
	 */
	private void replaceMarkedContent(Vector cn) {
		FieldAppearance fc = getAppearance();
		if (fc != null) {
			Vector op = ((FormContent) fc.getContent()).getOperators();
			if (op == null) {
				op = new Vector();
			}

			Hashtable idx = findMarkedContent(op);
			int start = PdfUtils.toInt(idx.get("bmcIndex"));
			int numDelte = PdfUtils.toInt(idx.get("emcIndex")) - start + 1;
			// A start of -1 means no marked section, so every operator is replaced by cn.
			if (start > -1) {
				for (; numDelte > 0; numDelte--) {
					op.remove(start);
				}
			} else {
				op.clear();
				start = 0;
			}

			PdfUtils.insertAll(op, cn, start);
		}
	}

	/**
	 * Writes cn into the widget's normal appearance. Without an N entry it builds a new form
	 * stream. With an N stream it replaces the text between "/Tx" and the last "EMC" with the new
	 * bytes, or appends them after a space when there is no "/Tx".
	 */
	private void updateAppearanceStream(PdfDictionary fieldDict, PdfDictionary resources, Vector cn) throws PDFException {
		if (fieldDict != null) {
			PdfDictionary ap = (PdfDictionary) fieldDict.get("AP");
			if (ap == null) {
				ap = new PdfDictionary();
				fieldDict.put("AP", ap);
			}

			PdfObject n = ap.get("N");

			ContentWriter pw = new ContentWriter();
			for (int i = 0; i < cn.size(); ++i) {
				((PdfOperator) cn.get(i)).write(pw);
			}

			// Uses the positive rotation angle, where paint uses the negative one, so the stream's
			// box and matrix follow the page's rotation.
			RotatedBounds bounds = PdfUtils.getRotatedBounds(Math.toRadians(getRotation()), getBounds());

			// No appearance stream so create one
			if (n == null) {
				PdfStream frm = new PdfStream();
				OperandArray ba = new OperandArray();
				ba.add(new PdfNumber(0.0)); // llx
				ba.add(new PdfNumber(0.0)); // lly
				// The box holds the rotated size, so a 90-degree widget of 100 by 20 gets a 20 by
				// 100 box.
				ba.add(new PdfNumber(Math.abs(bounds.size.getX()))); // urx
				ba.add(new PdfNumber(Math.abs(bounds.size.getY()))); // ury
				frm.put("BBox", ba);

				// Only rotated widgets get a Matrix, built from the rotated-bounds transform, to
				// map the form space onto the page.
				if (getRotation() != 0) {
					OperandArray ma = new OperandArray();

					ma.add(new PdfNumber(bounds.transform.getScaleX())); // a
					ma.add(new PdfNumber(bounds.transform.getShearY())); // b
					ma.add(new PdfNumber(bounds.transform.getShearX())); // c
					ma.add(new PdfNumber(bounds.transform.getScaleY())); // d
					ma.add(new PdfNumber(bounds.transform.getTranslateX())); // e
					ma.add(new PdfNumber(bounds.transform.getTranslateY())); // f

					frm.put("Matrix", ma);
				}

				if (resources != null) {
					// The AcroForm's default resources go in via copy().
					frm.put("Resources", resources.copy());

				} else {
					// With no resources, a single Type1 font with WinAnsiEncoding is registered
					// under the default appearance's font name so the Tf operator resolves.
					PdfDictionary fnt = new PdfDictionary();
					fnt.put("Type", new PdfName("Font"));
					fnt.put("Subtype", new PdfName("Type1"));
					fnt.put("Name", new PdfName(getFormField().getDefaultAppearance().getFontName()));
					fnt.put("BaseFont", new PdfName(getFont().getBaseFontName()));
					fnt.put("Encoding", new PdfName("WinAnsiEncoding"));

					PdfDictionary font = new PdfDictionary();
					font.set(getFormField().getDefaultAppearance().getFontName(), fnt);

					PdfDictionary res = new PdfDictionary();
					res.put("Font", font);
					frm.put("Resources", res);
				}

				frm.setData(pw.toByteArray());
				ap.set("N", frm);

			} else if (n != null && n instanceof PdfStream) {
				PdfStream frm = (PdfStream) n;

				byte[] origData = frm.getData();

				addResources(frm, resources);

				// ISO-8859-1 maps each byte to one char, so string indices below equal byte
				// offsets in origData.
				String strData = new String(origData, StandardCharsets.ISO_8859_1);
				// Starting at "/Tx" drops the old "/Tx BMC"; the new content brings its own BMC,
				// and endIdx + 3 skips past "EMC".
				int startIdx = strData.indexOf("/Tx");
				int endIdx = strData.lastIndexOf("EMC");

				ByteArrayBuilder osl = new ByteArrayBuilder(512);
				if (startIdx < 0) {
					osl.write(origData);
					osl.write((byte) 32); // Space
					osl.write(pw.toByteArray());

				} else {
					osl.write(TextEncoder.getBytes(strData.substring(0, startIdx)));
					osl.write(pw.toByteArray());
					if (endIdx != -1)
						osl.write(TextEncoder.getBytes(strData.substring(endIdx + 3, strData.length())));
				}

				frm.setData(osl.toByteArray());
				// Adds FormType 1 only when the stream does not already set it.
				if (frm.get("FormType") == null) {
					frm.put("FormType", new PdfInteger(1));
				}
			}
		}
	}

	/**
	 * Builds BMC Tx, q, a clip to the box, BT, font, colour, the positioned text, ET, Q and EMC.
	 * An empty value keeps the frame but shows no text.
	 */
	private Vector buildContentOperators(String val, double bw, double bh) {
		Vector cn = new Vector();
		cn.add(new BeginMarkedContentOperator("Tx"));
		cn.add(new SaveStateOperator());

		// Create a GeneralPath based on the bounding box
		Rectangle2D.Double rect = new Rectangle2D.Double(0d, 0d, bw, bh);
		// The "W" clip keeps text that overflows inside the field box.
		cn.add(new ClipPathOperator(new GeneralPath(rect), "W"));

		cn.add(new BeginTextOperator());
		// With auto size (font size 0 in the default appearance), the current font size is set on
		// the widget before the Tf operator is added.
		if (formField.getDefaultAppearance().getFontSize() == 0f) { // Auto font size
			setFontSize(getFont().getSize());

		}
		cn.add(new SetFontOperator(getFont(), formField.getDefaultAppearance().getFontName()));
		cn.add(new SetColorOperator(formField.getDefaultAppearance().getColor(), formField.getDefaultAppearance().getColorSpace(), false));

		if (PdfUtils.isEmpty(val)) {
			// Don't show any value
		} else {
			Font2 f = getFont();
			if (!isMultiLine()) {
				double baseline = computeBaselineY(f, bh);
				// Comb layout puts each encoded byte in its own cell: move to the centred offset,
				// show it, then move the rest of the cell. Width 100 and MaxLen 10 give 10-point
				// cells; a 6-point glyph moves 2, shows, then moves 8.
				if (isCombField()) {
					cn.add(new MoveTextOperator(0, baseline));

					double cbw = getCombWidth();
					// Byte c is paired with character c of val, which relies on one encoded byte
					// per character.
					byte[] cvb = f.encode(val, false);
					for (int c = 0; c < cvb.length; ++c) {
						String cv = val.substring(c, c + 1);
						double offset = computeAlignedX(cv, getFont(), cbw, SwingConstants.CENTER);
						cn.add(new MoveTextOperator(offset, 0));
						cn.add(new ShowTextOperator(PdfString.toChars(new byte[] { cvb[c] }), null));
						cn.add(new MoveTextOperator(cbw - offset, 0));
					}

				} else {
					char[] hc = encodeText(val, getFont());
					double offset = computeAlignedX(val, f, bw, getAlignment());
					cn.add(new MoveTextOperator(offset, baseline));

					if (hc != null && hc.length > 0) {
						cn.add(new ShowTextOperator(hc, null));
					}
				}
			} else {
				cn.addAll(buildMultilineOps(val, f, bw, bh));
			}
		}

		cn.add(new EndTextOperator()); // ET
		cn.add(new RestoreStateOperator()); // Q

		cn.add(new EndMarkedContentOperator());
		return cn;
	}

	/**
	 * Wraps to the box width minus both margins. The first line starts at the top minus the inset
	 * and one line spacing, and TL is set to that spacing. Each later line moves by the difference
	 * between its aligned x and the previous one and down by the spacing; first at x 3 and second
	 * at x 10 gives a move of 7.
	 */
	private Vector buildMultilineOps(String val, Font2 f, double bw, double bh) {
		Vector cn = new Vector();
		// Wrap the text
		Vector vLines = wrapText(val, bw - 2 * getTextMargin());

		double fontCapHeight = ((TextField) formField).getLineSpacing(f.getLineHeight());
		double topSpacing = ((TextField) formField).getInset(BORDER_PADDING);

		double lastOffset;
		if (vLines != null && vLines.size() > 0) {
			double offset = computeAlignedX((String) vLines.get(0), f, bw, getAlignment());

			char[] curCapital = encodeText((String) vLines.get(0), getFont());

			cn.add(new MoveTextOperator(offset, bh - topSpacing - fontCapHeight));

			cn.add(new SetLeadingOperator(fontCapHeight));
			if (curCapital != null && curCapital.length > 0) {
				cn.add(new ShowTextOperator(curCapital, null));
			}

			lastOffset = offset;
			for (int i = 1; i < vLines.size(); ++i) {
				offset = computeAlignedX((String) vLines.get(i), f, bw, getAlignment()) - lastOffset;
				lastOffset += offset;

				cn.add(new MoveTextOperator(offset, -fontCapHeight));
				curCapital = encodeText((String) vLines.get(i), getFont());
				if (curCapital != null && curCapital.length > 0) {
					cn.add(new ShowTextOperator(curCapital, null));
				}
			}
		}

		return cn;
	}

	public double getCombWidth() {
		if (!isCombField())
			return 0;

		// Cell width is the unrotated widget width divided by MaxLen; non-comb fields get 0.
		return getBounds().getWidth() / getField().getMaxLen();
	}

	/**
	 * Right alignment gives bw - width - margin, centre gives (bw - width) / 2 with no margin,
	 * left gives the margin. With bw 100, text 40 and margin 3 that is 57, 30 or 3. Single-line
	 * left-aligned text wider than the box minus both margins uses twice the border width instead.
	 */
	private double computeAlignedX(String val, Font2 f, double bw, int alignment) {
		val = PdfUtils.normalize(val);
		double sw = f.getWidth(val.toCharArray(), measureContext);

		if (alignment == SwingConstants.RIGHT) { // Right justified
			return bw - sw - getTextMargin();

		} else if (alignment == SwingConstants.CENTER) { // Center justified
			return (bw - sw) / 2.0;

		} else { // Left justified
			double padding = getTextMargin();

			// If text falls outside of the box, fall back to twice the
			// border width
			if ((bw - 2 * padding) < sw && !isMultiLine())
				padding = getBorderWidth() * 2;

			return padding;
		}
	}

	/**
	 * Compute the y position to put the baseline at
	 */
	private double computeBaselineY(Font2 f, double bh) {
		// Vertical alignment 3 puts the baseline at the descent, 1 puts it one ascent below the
		// inset top, and any other value centres it; bh 20, ascent 8, descent 2 gives (20 - 8 + 2)
		// / 2 = 7.
		int vAlign = ((TextField) formField).getVerticalAlignment(0);
		double fbl;
		if (vAlign == 3) {
			fbl = f.getDescent();

		} else if (vAlign == 1) {
			fbl = bh - ((TextField) formField).getInset(BORDER_PADDING) - f.getAscent();

		} else { // Center
			fbl = (bh - f.getAscent() + f.getDescent()) / 2.0;
		}

		return fbl;
	}

	public TextField getField() {
		return (TextField) formField;
	}

	@Override
	public double measureString(String str) {
		if (str == null) {
			return 0;
		}
		// Encodes first, so the width matches the bytes a ShowTextOperator would draw; null
		// measures 0.
		byte[] a = getFont().encode(str, false);
		return getFont().getWidth(PdfString.toChars(a), measureContext);
	}

	@Override
	public double measureChar(char c) {
		byte[] ba = getFont().encode(Character.toString(c), false);
		return getFont().getWidth(PdfString.toChars(ba), measureContext);
	}

	/**
	 * paint the in-place editing widget with the appearance stream.
	 * 
	 * @param g2
	 */
	@Override
	public void paintContent(Graphics2D g2) {

		FieldAppearance fc = getAppearance();
		if (fc != null) {
			FormContent fp = (FormContent) fc.getContent();
			Vector op = fp.getOperators();
			int idx = PdfUtils.toInt(findMarkedContent(op).get("bmcIndex"));
			if (idx == -1) { // if there is not marked content use all of the
								// ops
				idx = op.size();
			}

			Rectangle2D formBBox = fp.getBBox();
			Rectangle2D wBBox = getBounds();
			// A form box with zero width or height would make the scale below divide by zero, so
			// nothing is drawn.
			if (Math.abs(formBBox.getMinX() - formBBox.getMaxX()) < 1e-16 || Math.abs(formBBox.getMinY() - formBBox.getMaxY()) < 1e-16) {
				return;
			}

			AffineTransform oldTxx = g2.getTransform();
			//Flip
			AffineTransform txx = new AffineTransform(1, 0, 0, -1, 0, wBBox.getHeight());
			g2.transform(txx);

			//scale
			g2.scale((wBBox.getMinX() - wBBox.getMaxX()) / (formBBox.getMinX() - formBBox.getMaxX()), (wBBox.getMinY() - wBBox.getMaxY())
					/ (formBBox.getMinY() - formBBox.getMaxY()));

			//translate
			g2.translate(-formBBox.getX(), -formBBox.getY());

			RenderContext rc = new RenderContext(g2);
			for (int i = 0; i < idx; ++i) {
				((PdfOperator) op.elementAt(i)).render(rc);
			}

			g2.setTransform(oldTxx);
		}
	}

	@Override
	public void paintText(Graphics2D g2) {
		drawText(g2, getField().getValue());
	}

	/**
	 * Screen drawing for the editor, separate from the PDF stream: each branch flips y with
	 * scale(1, -1) at its baseline before Font2.draw, and the original transform is restored at
	 * the end.
	 */
	public void drawText(Graphics2D g2, String text) {
		if (text == null || text.length() == 0)
			return;

		double bw = getBounds().getWidth();
		double bh = getBounds().getHeight();

		Font2 f = getFont();

		AffineTransform originalXF = g2.getTransform();
		// Only rotations that are not a multiple of 360 swap in the rotated size and transform.
		if (getRotation() % 360 != 0) {
			RotatedBounds bounds = PdfUtils.getRotatedBounds(Math.toRadians(-getRotation()), getBounds());
			//account for flipped coord
			bw = Math.abs(bounds.size.getX());
			bh = Math.abs(bounds.size.getY());
			g2.transform(bounds.transform);
		}

		double offset = computeAlignedX(text, f, bw, getAlignment());

		// Put the baseline about in the middle
		double fbl = (bh + f.getAscent() - f.getDescent()) / 2.0;
		if (isCombField()) {
			g2.translate(0, fbl);
			g2.scale(1, -1);
			double cbw = getCombWidth();
			byte[] cvb = f.encode(text, false);
			for (int c = 0; c < text.length(); ++c) {
				String cv = text.substring(c, c + 1);
				offset = computeAlignedX(cv, f, cbw, SwingConstants.CENTER);
				g2.translate(offset, 0);
				// Masks the byte to 0 to 255 so it maps to a single char code.
				char chArr[] = { (char) (cvb[c] & 0xff) };
				f.draw(chArr, new RenderContext(g2), defaultStroke, identityTransform);
				g2.translate(cbw - offset, 0);
			}

		} else if (isMultiLine()) {
			// The first line's baseline sits one line height below the inset.
			g2.translate(0, getField().getInset(BORDER_PADDING) + f.getLineHeight());
			g2.scale(1, -1);

			double valBW = getBounds().getWidth();
			// For 90 or 270 degrees the wrap width comes from the unrotated height.
			if (getRotation() % 180 != 0)
				valBW = getBounds().getHeight();

			Vector vLines = wrapText(text, valBW - 2 * getTextMargin());
			for (int i = 0; i < vLines.size(); ++i) {
				offset = computeAlignedX(PdfUtils.asString(vLines.get(i)), f, bw, getAlignment());
				g2.translate(offset, 0);
				char[] txt = PdfString.toChars(f.encode((String) vLines.get(i), false));
				f.draw(txt, new RenderContext(g2), defaultStroke, identityTransform);

				// Undoes the alignment offset and steps one line height down for the next line.
				g2.translate(-offset, -f.getLineHeight());
			}

		} else {
			g2.translate(offset, fbl);
			g2.scale(1, -1);
			char[] txt = PdfString.toChars(f.encode(text, false));
			f.draw(txt, new RenderContext(g2), defaultStroke, identityTransform);

		}

		g2.setTransform(originalXF);
	}

	protected void prepareAppearance(PdfDictionary fDict, ResourceLoader fdsc,
			ContentContext c, double pgHeight) throws PDFException {

		// Reads the widget's MaxLen entry into maxLength.
		maxLength = PdfUtils.toInt(fDict.get("MaxLen"));

		PdfDictionary res = null;
		if (fdsc != null) {
			res = fdsc.getResources(null, false);
		}

		// Read-only fields switch to the default font, kept at the current size when a font is
		// already set.
		if (isReadOnly()) {
			Font2 df = FontLoader.getDefaultFont();
			if (getFont() != null) {
				df = df.deriveFont(getFont().getSize());
			}
			setFont(df);
		}

		PdfDictionary app = (PdfDictionary) fDict.get("AP");
		// An empty value always rewrites the stream as empty; otherwise the stream is rebuilt only
		// when there is no AP or the form asks for appearances.
		if (PdfUtils.isEmpty(getField().getValue())) {
			//If the value is empty then the appearance should be empty
			updateAppearanceStream(fDict, res, buildAppearanceOps(""));

		} else if (app == null || getFormField().getAcroForm().needsAppearances()) {
			// Create the appearance stream
			updateAppearanceStream(fDict, res, buildAppearanceOps(getField().getValue()));
		}
	}

	private Vector buildAppearanceOps(String val) {
		RotatedBounds bounds = PdfUtils.getRotatedBounds(Math.toRadians(getRotation()), getBounds());
		// Absolute sizes, so a 90-degree rotation swaps the width and height passed on.
		return buildContentOperators(val, Math.abs(bounds.size.getX()), Math.abs(bounds.size.getY()));
	}

	@Override
	public double getFontLineHeight() {
		Font2 f = getFont();
		return f.getLineHeight();
	}

	@Override
	public boolean isPaintable() {
		if (hasBarcode())
			return true;

		return super.isPaintable();
	}

	public boolean hasAutoFontSize() {
		// A font size of 0 in the default appearance means auto size.
		if (getFormField().getDefaultAppearance().getFontSize() == 0f) {
			return true;
		}
		return false;
	}

	public void autoSizeFont() {
		double bw = getBounds().getWidth();
		double bh = getBounds().getHeight();
		// For 90 or 270 degrees the width and height swap.
		if (getRotation() % 180 != 0) {
			bw = getBounds().getHeight();
			bh = getBounds().getWidth();
		}

		// The cap is 42 points for single-line and 12 for multiline fields, and never more than
		// 62% of the box height.
		float maxFontSize = 42f;
		float maxFontHeight = (float) (bh * 0.62);

		if (isMultiLine()) {
			maxFontSize = 12f;
		}

		maxFontSize = Math.min(maxFontSize, maxFontHeight);

		String val = getField().getValue();
		if (val == null) {
			return;
		}

		if (!getField().isMultiline()) { // No Multiline
			Font2 f = getFont();
			// Don't go smaller than 4 for best fit.
			float fs = Math.max(4, (float) ((bw - 2 * getTextMargin()) / f.getWidth(val.toCharArray(), measureContext)) * f.getSize());
			fs = Math.min(maxFontSize, fs);
			setFont(f.deriveFont(fs));

		} else if (getField().isMultiline()) {
			lastText = null;
			// lastText is cleared first so the wrap is measured with the current font. A trailing
			// newline counts one more line.
			int numLines = wrapText(val, bw - 2 * getTextMargin()).size();
			if (val.endsWith("\n")) {
				numLines += 1;
			}

			Font2 f = getFont();
			// Needed height is twice BORDER_SCALE times the inset, plus line height times lines,
			// plus the descent.
			double th = 2 * FieldLayout.BORDER_SCALE * getField().getInset(BORDER_PADDING) + f.getLineHeight() * numLines + f.getDescent();
			if (th < bh) { // Need to increase the size of the font
				if (f.getSize() >= maxFontSize) {
					return;
				}

				// Grows by 0.1 until the text fills the box or the cap is reached, then steps back
				// 0.1 so the last size that fitted is kept.
				while (th < bh && f.getSize() <= maxFontSize) {
					// Limiting to the cap plus 0.1 makes the loop's size test fail and ends it.
					f = f.deriveFont(Math.min(maxFontSize + 0.1f, f.getSize() + 0.1f));
					setFont(f);

					lastText = null;
					numLines = wrapText(val, bw - 2 * getTextMargin()).size();
					if (val.endsWith("\n")) {
						numLines += 1;
					}
					th = 2 * FieldLayout.BORDER_SCALE * getField().getInset(BORDER_PADDING) + f.getLineHeight() * numLines + f.getDescent();
				}

				f = f.deriveFont(f.getSize() - 0.1f);
				setFont(f);
				lastText = null;

			} else if (th > bh) { // Need to decrease the size of the font
				// Shrinks by 0.1 until the text fits, stopping at 4.
				while (th > bh && f.getSize() > 4) {
					f = f.deriveFont(Math.max(4, f.getSize() - 0.1f));
					setFont(f);

					lastText = null;
					numLines = wrapText(val, bw - 2 * getTextMargin()).size();
					if (val.endsWith("\n")) {
						numLines += 1;
					}
					th = 2 * FieldLayout.BORDER_SCALE * getField().getInset(BORDER_PADDING) + f.getLineHeight() * numLines + f.getDescent();
				}

				lastText = null;
			}
		}
	}

	/**
	 * Splits text at spaces, commas, LF and CR, with CRLF consumed as one break. A comma stays at
	 * the end of its word; the other delimiters are dropped and reported by getDelimiter as ' ' or
	 * '\n', and '\0' marks the end of the text. "a, b\r\nc" gives "a," (','), "" (' '), "b"
	 * ('\n'), "c" ('\0'), so consecutive delimiters yield empty words.
	 */
	static private class WordTokenizer {

		private int position;
		private String text;
		private char delimiter;

		public WordTokenizer(String text) {
			this.text = text;
		}

		public String nextWord() {
			// Returns null only once the whole text is consumed.
			if (position >= text.length()) {
				return null;
			}

			StringBuffer word = new StringBuffer();
			while (position < text.length()) {
				char ch = text.charAt(position++);

				if (ch == '\n') {
					delimiter = ch;
					return word.toString();

				} else if (ch == '\r') {
					if (position < text.length() && text.charAt(position) == '\n')
						++position;

					delimiter = '\n';
					return word.toString();

				} else if (ch == ' ') {
					delimiter = ch;
					return word.toString();

				} else if (ch == ',') {
					word.append(ch);

					delimiter = ch;
					return word.toString();

				} else {
					word.append(ch);
				}
			}

			delimiter = '\0';
			return word.toString();
		}

		public char getDelimiter() {
			return delimiter;
		}

	}
}
