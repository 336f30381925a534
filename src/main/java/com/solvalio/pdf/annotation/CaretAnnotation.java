/*
 * Models a caret markup annotation whose on-screen size follows a fixed-size glyph chosen by font
 * size, and which records inserted text under the IT key of its dictionary. Loading reads Contents
 * and IT from the dictionary, derives the font size from the loaded bounds width, then resizes the
 * bounds to the glyph. setBounds and setFontSize keep width and height tied to that glyph.
 * Painting goes through the attached field component when there is one; otherwise it draws the
 * glyph in black at the annotation's opacity. hasStrikeOutTextEdit inspects the reply list for a
 * single edit annotation.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.ui.CaretProvider;
import com.solvalio.core.view.ViewContext;
import com.solvalio.core.parser.ParseContext;
import com.solvalio.pdf.ui.field.CaretComponent;
import com.solvalio.pdf.ui.field.CaretFont;
import com.solvalio.pdf.ui.field.WidgetComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * An annotation that displays a caret symbol.
 */
public class CaretAnnotation extends ContentAnnotation implements CaretProvider {
	/**
	 * Kept in step with the IT entry by setInsertedText. It starts empty, so getInsertedText does
	 * not return null before any text is set.
	 */
	private String insertedText = ""; //$NON-NLS-1$

	/**
	 * Size key passed to CaretFont.forSize. It is also rebuilt from the bounds width on load, so a
	 * 12-unit-wide rectangle gives size 12.
	 */
	protected int fontSize = 10;

	/**
	 * Unlike the scale-taking constructor below, this one sets the contents and passes 0 as the
	 * scale. setInsertedText does nothing if the dictionary is still null at this point or the
	 * text is empty.
	 */
	public CaretAnnotation(String contents, String insertedText, int iFontSize, DocumentContext documentContext) {
		super(0, documentContext);
		fontSize = iFontSize;
		setBorderWidth(1.0);
		setContents(contents);
		setInsertedText(insertedText);
	}

	public CaretAnnotation(double scale, String insertedText, int iFontSize, DocumentContext documentContext) {
		super(scale, documentContext);
		fontSize = iFontSize;
		setBorderWidth(1.0);
		setInsertedText(insertedText);
	}

	

	@Override
	public JComponent createComponent(Point2D location, ViewContext viewContext) {
		return new CaretComponent(this, location, viewContext);
	}

	public String getInsertedText() {
		return insertedText;
	}

	@Override
	public void reset() {
		// Nothing to reset
	}

	public String getTypeName() {
		return "Caret"; //$NON-NLS-1$
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dictionary, FontLoader fontLoader, ParseContext parseContext, double dblRotation) throws PDFException {
		String contents = null;
		if (dictionary.get("Contents") != null) { //$NON-NLS-1$
			contents = ((PdfString) dictionary.get("Contents")).getString(); //$NON-NLS-1$
		}
		setContents(contents);
		if (dictionary.get("IT") != null) { //$NON-NLS-1$
			insertedText = dictionary.get("IT").getValue(); //$NON-NLS-1$
		}

		// The loaded rectangle's width is truncated to an int and used as the glyph size, so a
		// width of 10.7 gives size 10.
		fontSize = (int) this.bounds.getWidth();
		
		// Without a field component, the stored rectangle keeps only its origin and takes the
		// glyph size plus one unit of margin on each side.
		if (getFieldComponent() == null) {
			CaretFont font = getCaretFont();
			super.setBounds(bounds.getX(), bounds.getY(), font.getWidth() + 2, font.getHeight() + 2);
		}
	}

	private CaretFont getCaretFont() {
		return CaretFont.forSize(fontSize);
	}

	@Override
	protected AnnotationFactory.AnnotationName createAnnotationName() throws PDFException {
		return new AnnotationFactory.AnnotationName("caret"); //$NON-NLS-1$
	}

	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;

		if (getFieldComponent() != null) {
			paintComponent(g2d);
		} else {
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			CaretFont font = getCaretFont();
			font.paint(g2d, 0, 0, scale, Color.BLACK, false);
		}
	}

	@Override
	protected void paintAt(Graphics g, int x, int y) {
		Graphics2D g2d = (Graphics2D) g;

		if (getFieldComponent() != null) {
			paintComponent(g2d);
		} else {
			// Same drawing as paint, except the glyph is offset to x, y instead of the origin.
			g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			CaretFont font = getCaretFont();
			font.paint(g2d, x, y, scale, Color.BLACK, false);
		}
	}

	/**
	 * Overridden to prevent changing of width and height
	 */
	@Override
	public void setBounds(Rectangle2D rect) {
		// Width and height come only from the glyph, so callers can move the caret but not resize
		// it. Unlike loadFromDictionary, this adds no 2-unit margin.
		CaretFont font = getCaretFont();
		super.setBounds(rect.getMinX(), rect.getMinY(), font.getWidth(), font.getHeight());
	}

	public void setInsertedText(String insertedText) {
		// Neither the dictionary nor the field is touched when the dictionary is absent or the
		// text is empty, so an earlier value stays in place.
		if (dictionary == null) {
			return;
		}

		if (PdfUtils.isEmpty(insertedText)) {
			return;
		}

		// The inserted text is stored as a PDF name object, not as a string.
		dictionary.put("IT", new PdfName(insertedText)); //$NON-NLS-1$
		this.insertedText = insertedText;
	}

	protected static void setSubtype(AnnotationFactory.AnnotationName name, PdfDictionary dictionary) {
		dictionary.put("Subtype", new PdfName("Caret")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Overridden to write the cloned text-object's content.
	 */
	@Override
	public Annotation copy() {
		CaretAnnotation copy = (CaretAnnotation) super.copy();
		// Contents is set explicitly on the copy after super.copy() returns.
		copy.setContents(getContents());
		return copy;
	}

	
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		// Re-applying the current bounds resizes them to the glyph for the new size; a widget
		// component is then asked to redraw its content.
		setBounds(bounds);
		JComponent component = getComponent();
		if (component instanceof WidgetComponent) {
			((WidgetComponent) component).refreshContent();
		}
	}

	public int getFontSize(){
		return fontSize;
	}
	
	@Override
	public Annotation newInstance() {
		// Builds a fresh caret with the same contents and font size. The inserted text is empty,
		// which setInsertedText ignores, and copyPropertiesTo then carries over shared properties.
		CaretAnnotation copy = new CaretAnnotation(getContents(), "", getFontSize(), documentContext); //$NON-NLS-1$
		copyPropertiesTo(copy);
		return copy;
	}
	
	@Override
	public String getDisplayName() {
		return LocalizedStrings.getString("InsertText"); //$NON-NLS-1$
	}
	
	/**
	 * Indicate if this Caret has a child StrikeOutTextEdit in its Reply collection
	 */
	public boolean hasStrikeOutTextEdit() {
		boolean hasStrikeOutTextEdit = false;
		
		// Only a reply list of exactly one counts. With zero, two or more replies the result is
		// false, even if one of them is a strike-out edit.
		if (getReplies() != null && getReplies().size() == 1) {
			Annotation reply = (Annotation) getReplies().get(0);
			if (reply instanceof EditAnnotation && ((EditAnnotation)reply).getId().equals("StrikeOutTextEdit")) { //$NON-NLS-1$
				hasStrikeOutTextEdit = true;
			}
		}
		
		return hasStrikeOutTextEdit;
	}
}
