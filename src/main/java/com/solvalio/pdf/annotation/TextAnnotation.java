/*
 * Models a sticky-note annotation shown as a fixed-size icon, with an open flag, an icon name and
 * an optional state and state model. Setters update both the field and the dictionary.
 * loadFromDictionary fills the fields directly from Contents, Open, Name, StateModel and State
 * without writing back. The bounds always take the icon size plus a two-unit margin, so notes can
 * be moved but not resized. Painting uses the field component when present; otherwise it draws the
 * icon in black at the annotation's opacity.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.core.parser.ParseContext;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.ui.NoteProvider;
import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.ui.field.CaretFont;
import com.solvalio.pdf.ui.field.NoteComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * An annotation that displays textual notes.
 */
public class TextAnnotation extends ContentAnnotation implements NoteProvider {
	private boolean open;

	private String stateModel;

	
	private String state;

	/**
	 * Both constructors assign this before calling setBounds, which reads its width and height.
	 */
	private CaretFont icon;

	private String iconName = "Note"; //$NON-NLS-1$

	

	/**
	 * Defaults are yellow, printable and no zoom. The closing setBounds snaps the existing bounds
	 * to the icon size.
	 */
	public TextAnnotation(double resolution, DocumentContext documentContext) {
		super(resolution, documentContext);
		setColor(Color.yellow);
		setPrintable(true);
		setNoZoom(true);
		icon = CaretFont.DEFAULT;
		setBounds(bounds);
	}

	public TextAnnotation(String contents, boolean open, String sIconName, DocumentContext documentContext) {
		super(0, documentContext);
		
		setContents(contents);
		setOpen(open);
		setIconName(sIconName);
		setColor(Color.yellow);
		setPrintable(true);
		setNoZoom(true);
		icon = CaretFont.DEFAULT;
		setBounds(bounds);
	}

	
	@Override
	public Annotation newInstance() {
		// Starts from null contents, closed, with the Note icon. copyPropertiesTo then carries
		// over shared properties and the open flag.
		TextAnnotation text = new TextAnnotation(null, false, "Note", documentContext); //$NON-NLS-1$		
		copyPropertiesTo(text);
		return text;
	}
	

	/**
	 * Overridden to write the cloned text-object's content.
	 */
	@Override
	public Annotation copy() {
		// Fields are re-applied through setters so the copy's dictionary holds them too. The
		// bounds are cloned so the copy does not share the rectangle.
		TextAnnotation text = (TextAnnotation) super.copy();
		text.setContents(contents);
		text.setIconName(iconName);
		text.setOpen(open);
		text.setState(state);
		text.setStateModel(stateModel);
		text.setIconName(iconName);
		text.setBounds((Rectangle2D) bounds.clone());		
		return text;
	}
	
	public void copyPropertiesTo(Annotation anno) {
		// The argument must be a TextAnnotation; any other type makes the cast throw
		// ClassCastException.
		super.copyPropertiesTo(anno);
		((TextAnnotation) anno).setOpen(isOpen());
	}
	

	public String getTypeName() {
		return "Text"; //$NON-NLS-1$
	}

	public String getIconName() {
		return iconName;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
		if (dictionary != null) 
			dictionary.put("Open", new PdfBoolean(open)); //$NON-NLS-1$
	}

	public JComponent createComponent(Point2D location, ViewContext viewContext) {
		return new NoteComponent(this, location, viewContext);
	}

	/**
	 * Overridden to prevent changing of width and height.
	 */

	public void setBounds(Rectangle2D bounds) {

		// Only the origin is taken from the argument. With a 20 by 18 icon, the bounds become 22
		// by 20.
		super.setBounds(bounds.getMinX(), bounds.getMinY(), icon.getWidth() + 2, icon.getHeight() + 2);

	}

	

	public void paint(Graphics g) {
		if (getFieldComponent() != null) {
			paintComponent((Graphics2D) g);
		} else {
			((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getOpacity()));
			icon.paint(g, 0, 0, scale, Color.BLACK, false);
		}
	}

	public boolean isResizable() {
		return false;
	}

	
	

	public void reset() {
		// Nothing to reset
	}

	@Override
	protected void loadFromDictionary(PdfDictionary dictionary, FontLoader fontLoader, ParseContext parseContext, double dblRotation) throws PDFException {
		String contents = null;
		// Contents is stored directly rather than through setContents, so loading causes no
		// dictionary write and no listener event.
		if (dictionary.get("Contents") != null) //$NON-NLS-1$
			contents = dictionary.get("Contents").getValue(); //$NON-NLS-1$
		this.contents = contents;
		// A missing Open entry means closed.
		open = PdfUtils.getBoolean(dictionary.get("Open"), false); //$NON-NLS-1$

		// A missing Name entry falls back to the Note icon.
		String name = "Note"; //$NON-NLS-1$
		if (dictionary.get("Name") != null) //$NON-NLS-1$
			name = dictionary.get("Name").getValue(); //$NON-NLS-1$
		iconName = name;

		PdfObject stateModel = dictionary.get("StateModel"); //$NON-NLS-1$
		if (stateModel != null)
			this.stateModel = stateModel.getValue();

		PdfObject state = dictionary.get("State"); //$NON-NLS-1$
		if (state != null)
			this.state = state.getValue();
		// Same snap to icon size plus margin as setBounds, applied only when no field component is
		// attached.
		if (getFieldComponent() == null) {
			super.setBounds(bounds.getX(), bounds.getY(), icon.getWidth() + 2, icon.getHeight() + 2);
		}
	}

	/**
	 * Allows the changing of the note icon.
	 */
	public void setIconName(String iconName) {
		this.iconName = iconName;

		// A null name removes Name from the dictionary; the field still becomes null.
		if (dictionary != null) {
			if (iconName != null)
				dictionary.put("Name", new PdfName(iconName)); //$NON-NLS-1$
			else
				dictionary.remove("Name"); //$NON-NLS-1$
		}

	}

	protected AnnotationFactory.AnnotationName createAnnotationName() throws PDFException {
		return new AnnotationFactory.AnnotationName("text"); //$NON-NLS-1$
	}

	public String getState() {
		return state;
	}

	public String getStateModel() {
		return stateModel;
	}

	public void setState(String state) {
		// Unlike setOpen and setIconName, this writes to the dictionary unconditionally, so the
		// dictionary must already exist. State is stored as a string, not a name.
		if (state != null)
			dictionary.put("State", new PdfString(state)); //$NON-NLS-1$
		else
			dictionary.remove("State"); //$NON-NLS-1$
		this.state = state;
	}

	public void setStateModel(String stateModel) {
		if (stateModel != null)
			dictionary.put("StateModel", new PdfString(stateModel)); //$NON-NLS-1$
		else
			dictionary.remove("StateModel"); //$NON-NLS-1$
		this.stateModel = stateModel;
	}

	protected static void setSubtype(AnnotationFactory.AnnotationName name, PdfDictionary dictionary) {
		dictionary.put("Subtype", new PdfName("Text")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean hasStateModel() {
		// A null or empty state model counts as having none.
		if (!PdfUtils.isEmpty(stateModel)) {
			return true;
		} else {
			return false;
		}

	}

	
	@Override
	public String getDisplayName() {
		return LocalizedStrings.getString("StickyNote"); //$NON-NLS-1$
	}
}
