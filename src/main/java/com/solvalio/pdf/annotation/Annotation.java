package com.solvalio.pdf.annotation;

import com.solvalio.core.model.FormParser;
import com.solvalio.core.parser.ParseContext;
import com.solvalio.core.view.ViewContext;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.component.FieldComponent;
import com.solvalio.pdf.annotations.components.AnnotationComponent;
import com.solvalio.pdf.annotations.model.AnnotationModel;
import com.solvalio.pdf.document.context.FontSource;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.font.loader.ResourceManager;
import com.solvalio.pdf.acroform.field.CheckBoxField;
import com.solvalio.pdf.form.PushButtonFormField;
import com.solvalio.pdf.form.choice.ChoiceField;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.choice.PdfAnnotation;
import com.solvalio.pdf.form.choice.TextField;
import com.solvalio.pdf.form.fields.FormContext;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.viewer.PdfViewer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;

/**
 * An annotation as the library edits and shows it: its bounds in top-down page space, its colour,
 * opacity, border and flags, the scale it is shown at and the component that shows it.
 * Subclasses add what their subtype holds.
 */
public abstract class Annotation extends AnnotationImpl implements AnnotationModel {
	/**
	 * The bounds of the annotation, top-down. Both names refer to the same rectangle until a
	 * subclass replaces one of them.
	 */
	protected Rectangle2D.Double bounds;
	protected Rectangle2D.Double rect;

	/**
	 * The colour of the annotation (C entry).
	 */
	protected Color color;

	/**
	 * The opacity of the annotation (CA entry), from 0 to 1.
	 */
	protected float opacity = 1f;

	/**
	 * Non-null while the rotation of the annotation may not be changed.
	 */
	protected Boolean rotationLock;

	/**
	 * The scale (zoom) the annotation is shown at.
	 */
	protected double scale;

	private double borderWidth = 1.0;
	private boolean keepAspectRatio;
	private boolean embedded = true;
	private Color backgroundColor;

	/**
	 * Creates an annotation with an empty annotation dictionary.
	 * 
	 * @param scale
	 *            the scale the annotation is shown at
	 * @param context
	 *            the document context
	 */
	public Annotation(double scale, DocumentContext context) {
		this.scale = scale;
		setContext(context);
		rect = new Rectangle2D.Double();
		bounds = rect;
		dictionary = new PdfDictionary();
		dictionary.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Creates the annotation for the given dictionary of a page, choosing the class from its
	 * Subtype.
	 * 
	 * @param dict
	 *            the annotation dictionary
	 * @param context
	 *            the document context
	 * @param factory
	 *            the factory of the page
	 * @param pageTop
	 *            top of the page media box
	 * @return the annotation, or null for widgets and subtypes without an annotation class
	 * @throws PDFException
	 */
	public static Annotation create(PdfDictionary dict, DocumentContext context, com.solvalio.viewer.page.AnnotationFactory factory, double pageTop) throws PDFException {
		PdfObject st = dict != null ? dict.get("Subtype") : null; //$NON-NLS-1$
		if (st == null || st.equalsName("Widget")) { //$NON-NLS-1$
			return null;
		}
		String subtype = st.getStringValue();
		Annotation a;
		if ("Text".equals(subtype)) { //$NON-NLS-1$
			a = new TextAnnotation(1, context);
		} else if ("Caret".equals(subtype)) { //$NON-NLS-1$
			a = new CaretAnnotation(1, "", 10, context); //$NON-NLS-1$
		} else if ("Popup".equals(subtype)) { //$NON-NLS-1$
			a = new PopupAnnotation(0d, context);
		} else if ("Stamp".equals(subtype)) { //$NON-NLS-1$
			a = new StampAnnotation(1, context);
		} else if ("Link".equals(subtype)) { //$NON-NLS-1$
			a = new LinkAnnotation(1, context);
		} else if ("Screen".equals(subtype)) { //$NON-NLS-1$
			a = new ScreenAnnotation(1, context);
		} else if ("Square".equals(subtype)) { //$NON-NLS-1$
			a = new com.solvalio.pdf.annotations.RectangleAnnotation(null, context);
		} else {
			a = new MarkupAnnotation(context);
		}
		a.load(dict, null, pageTop);
		return a;
	}

	/**
	 * Creates the widget that shows a field for a widget annotation dictionary: its class follows
	 * the field type.
	 * 
	 * @param field
	 *            the field
	 * @param dict
	 *            the widget annotation dictionary
	 * @param context
	 *            the document context
	 * @param resources
	 *            the default resources of the form, for the fonts of built appearances
	 * @return the widget, or null when the field has no value type
	 * @throws PDFException
	 */
	public static Widget createWidget(FormField field, PdfDictionary dict, DocumentContext context, ResourceManager resources) throws PDFException {
		Widget w;
		if (field instanceof TextField) {
			w = new BarcodeWidget(1, field, context);
		} else if (field instanceof FormContext) {
			w = new TextFieldAnnotation(1, (FormContext) field, context);
		} else if (field instanceof ChoiceField) {
			w = new ChoiceWidgetAnnotation(1, field, context);
		} else if (field instanceof PushButtonFormField) {
			w = new ImageWidget(1, field, context);
		} else if (field instanceof CheckBoxField) {
			w = new CheckBoxWidget(1, field, context);
		} else if (field instanceof PdfAnnotation) {
			w = new SignatureAnnotation(1, field, context);
		} else {
			return null;
		}
		w.load(dict, resources, pageTopOf(dict));
		return w;
	}

	/**
	 * @return the top of the media box of the page the annotation names (P entry), 0 when it
	 *         names none
	 */
	private static double pageTopOf(PdfDictionary dict) throws PDFException {
		PdfObject p = dict.get("P"); //$NON-NLS-1$
		for (int depth = 0; p instanceof PdfDictionary && depth < 32; depth++) {
			PdfObject mb = ((PdfDictionary) p).get("MediaBox"); //$NON-NLS-1$
			if (mb instanceof PdfArray && ((PdfArray) mb).size() == 4) {
				Rectangle2D r = PdfValues.toRectangle((PdfArray) mb);
				return r.getMaxY();
			}
			p = ((PdfDictionary) p).get("Parent"); //$NON-NLS-1$
		}
		return 0;
	}

	/**
	 * Reads the annotation from its dictionary: the entries common to all annotations, then
	 * what its subtype holds.
	 * 
	 * @param dict
	 *            the annotation dictionary
	 * @param resources
	 *            the resources appearances built for it take their fonts from, or null
	 * @param pageTop
	 *            top of the page media box
	 * @throws PDFException
	 */
	protected void load(PdfDictionary dict, ResourceManager resources, double pageTop) throws PDFException {
		pageHeight = pageTop;
		readCommonEntries(dict);
		if (this instanceof BarcodeWidget) {
			((BarcodeWidget) this).prepareAppearance(dict, resources, null, pageTop);
			((BarcodeWidget) this).loadFieldAppearance();
		} else if (this instanceof StampAnnotation) {
			try {
				((StampAnnotation) this).readFromDictionary(dict, null, null, pageTop);
			} catch (RuntimeException e) {
				readCommonEntries(dict);
			}
		} else {
			loadFromDictionary(dict, (FontSource) resources, (FormParser) null, 0);
			loadFromDictionary(dict, (FontLoader) resources, (ParseContext) null, 0);
		}
	}

	/**
	 * Reads the bounds again from the Rect entry, after the page top changed.
	 */
	void reloadBounds() {
		PdfObject r = readEntry(dictionary, "Rect"); //$NON-NLS-1$
		if (r instanceof PdfArray && ((PdfArray) r).size() == 4) {
			rect.setRect(PdfValues.toRectangle((PdfArray) r, pageHeight));
			bounds = rect;
		}
	}

	/**
	 * @return the bounds of the annotation, top-down
	 */
	public Rectangle2D getBounds() {
		return rect;
	}

	/**
	 * Sets the bounds and writes the Rect entry.
	 */
	public void setBounds(double x, double y, double w, double h) {
		rect.setFrame(x, y, w, h);
		bounds = rect;
		writeRect();
	}

	/**
	 * Sets the bounds and writes the Rect entry.
	 */
	public void setBounds(Rectangle2D r) {
		setBounds(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/**
	 * Same as {@link #getBounds()}.
	 */
	public Rectangle2D getRectangle() {
		return getBounds();
	}

	/**
	 * Same as {@link #setBounds(Rectangle2D)}.
	 */
	public void setRectangle(Rectangle2D r) {
		setBounds(r);
	}

	private void writeRect() {
		if (dictionary != null) {
			dictionary.put("Rect", PdfValues.toRectArray(rect, pageHeight)); //$NON-NLS-1$
		}
	}

	/**
	 * @return the colour of the annotation, or null
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets the colour of the annotation and writes the C entry; null removes it.
	 */
	public void setColor(Color c) {
		this.color = c;
		if (dictionary != null) {
			if (c != null) {
				dictionary.put("C", colorArray(c)); //$NON-NLS-1$
			} else {
				dictionary.remove("C"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sets the background colour (BG entry of MK); null removes it.
	 */
	public void setBackgroundColor(Color c) {
		this.backgroundColor = c;
		if (dictionary != null) {
			PdfObject mk = readEntry(dictionary, "MK"); //$NON-NLS-1$
			if (c != null) {
				if (!(mk instanceof PdfDictionary)) {
					mk = new PdfDictionary();
					dictionary.put("MK", mk); //$NON-NLS-1$
				}
				((PdfDictionary) mk).put("BG", colorArray(c)); //$NON-NLS-1$
			} else if (mk instanceof PdfDictionary) {
				((PdfDictionary) mk).remove("BG"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * @return the background colour, or null
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	private static PdfArray colorArray(Color c) {
		OperandArray a = new OperandArray();
		float[] rgb = c.getRGBColorComponents(null);
		for (int i = 0; i < rgb.length; i++) {
			a.add(new PdfNumber(rgb[i]));
		}
		return a;
	}

	/**
	 * @return the opacity, from 0 to 1
	 */
	public float getOpacity() {
		return opacity;
	}

	/**
	 * Sets the opacity and writes the CA entry.
	 */
	public void setOpacity(float opacity) {
		this.opacity = opacity;
		if (dictionary != null) {
			dictionary.put("CA", new PdfNumber(opacity)); //$NON-NLS-1$
		}
	}

	/**
	 * @return the border width
	 */
	public double getBorderWidth() {
		return borderWidth;
	}

	/**
	 * Sets the border width and writes the W entry of the border style (BS) dictionary.
	 */
	public void setBorderWidth(double width) {
		this.borderWidth = width;
		if (dictionary != null) {
			PdfObject bs = readEntry(dictionary, "BS"); //$NON-NLS-1$
			if (!(bs instanceof PdfDictionary)) {
				bs = new PdfDictionary();
				dictionary.put("BS", bs); //$NON-NLS-1$
			}
			((PdfDictionary) bs).put("W", new PdfNumber(width)); //$NON-NLS-1$
		}
	}

	/**
	 * @return the scale the annotation is shown at
	 */
	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	/**
	 * @param keep
	 *            true to keep the width to height ratio when the annotation is resized
	 */
	public void setKeepAspectRatio(boolean keep) {
		this.keepAspectRatio = keep;
	}

	public void setPrintable(boolean on) {
		setAnnotationFlag(FLAG_PRINT, on);
	}

	public void setNoZoom(boolean on) {
		setAnnotationFlag(FLAG_NO_ZOOM, on);
	}

	public void setNoRotate(boolean on) {
		setAnnotationFlag(FLAG_NO_ROTATE, on);
	}

	public void setReadOnly(boolean on) {
		setAnnotationFlag(FLAG_READ_ONLY, on);
	}

	public boolean isReadOnly() {
		return (getAnnotationFlags() & FLAG_READ_ONLY) != 0;
	}

	public void setHidden(boolean on) {
		setAnnotationFlag(FLAG_HIDDEN, on);
	}

	/**
	 * @return the name shown for this kind of annotation: the Subtype name
	 */
	public String getDisplayName() {
		String subtype = getText("Subtype"); //$NON-NLS-1$
		return subtype != null ? subtype : ""; //$NON-NLS-1$
	}

	/**
	 * The name under which this kind of annotation is made, from the Subtype entry.
	 * 
	 * @throws PDFException
	 *             when the dictionary has no Subtype
	 */
	protected AnnotationFactory.AnnotationName createAnnotationName() throws PDFException {
		String subtype = getText("Subtype"); //$NON-NLS-1$
		if (subtype == null) {
			throw new PDFException("Annotation without subtype"); //$NON-NLS-1$
		}
		return new AnnotationFactory.AnnotationName(subtype.toLowerCase());
	}

	/**
	 * Copies the properties that do not depend on the content (colour, opacity, border width,
	 * flags and scale) to another annotation.
	 */
	protected void copyPropertiesTo(Annotation target) {
		target.setColor(color);
		target.setOpacity(opacity);
		target.setBorderWidth(borderWidth);
		target.setKeepAspectRatio(keepAspectRatio);
		target.scale = scale;
		if (target.dictionary != null) {
			target.dictionary.put("F", new PdfNumber(getAnnotationFlags())); //$NON-NLS-1$
		}
	}

	/**
	 * Copies the bounds and the properties of this annotation to another one.
	 */
	public void copyTo(Annotation target) {
		target.pageHeight = pageHeight;
		target.setBounds(getBounds());
		copyPropertiesTo(target);
	}

	/**
	 * Makes a copy of this annotation with its own dictionary and bounds, not placed on a page and
	 * without component, parent or replies.
	 */
	public Annotation copy() {
		try {
			Annotation a = (Annotation) clone();
			a.rect = (Rectangle2D.Double) rect.clone();
			a.bounds = bounds == rect ? a.rect : (Rectangle2D.Double) bounds.clone();
			if (dictionary != null) {
				a.dictionary = (PdfDictionary) dictionary.copy();
				a.dictionary.remove("P"); //$NON-NLS-1$
				a.dictionary.remove("NM"); //$NON-NLS-1$
			}
			a.component = null;
			a.parent = null;
			a.clearLinks();
			return a;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Makes a new annotation of the same kind; by default a copy.
	 */
	public Annotation newInstance() {
		return copy();
	}

	/**
	 * Creates the component that shows this annotation in a viewer.
	 * 
	 * @param location
	 *            the location of the page in the view
	 * @param viewContext
	 *            the view
	 * @return the component
	 */
	public JComponent createComponent(Point2D location, ViewContext viewContext) {
		return AnnotationComponent.create(this, location, null);
	}

	/**
	 * Creates the component that shows this annotation in the page view of a viewer.
	 */
	public JComponent createComponent(Point2D pageOffset, PdfViewer viewer) {
		AnnotationComponent c = AnnotationComponent.create(this, pageOffset, viewer);
		c.addEditor(null);
		return c;
	}

	/**
	 * @param component
	 *            the component that shows this annotation
	 */
	public void setComponent(AnnotationComponent component) {
		this.component = component;
	}

	/**
	 * @return true when the annotation is part of the document, false when it was only added in a
	 *         viewer
	 */
	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	/**
	 * @return the component of this annotation when it is a field component, or null
	 */
	public FieldComponent getFieldComponent() {
		return component instanceof FieldComponent ? (FieldComponent) component : null;
	}

	/**
	 * Draws the normal appearance stream of this annotation at its origin.
	 */
	public void drawAppearance(Graphics2D g) {
		// read from the dictionary: text widgets override getAppearance with their editor's
		PdfObject ap = readEntry(dictionary, "AP"); //$NON-NLS-1$
		Object n = ap instanceof PdfDictionary ? readEntry((PdfDictionary) ap, "N") : null; //$NON-NLS-1$
		if (n instanceof PdfDictionary && !(n instanceof com.solvalio.pdf.objects.PdfStream)) {
			PdfObject as = readEntry(dictionary, "AS"); //$NON-NLS-1$
			n = as != null ? readEntry((PdfDictionary) n, as.getStringValue()) : null;
		}
		if (!(n instanceof com.solvalio.pdf.objects.PdfStream))
			return;
		try {
			com.solvalio.pdf.content.graphics.Appearances.draw(g, (com.solvalio.pdf.objects.PdfStream) n, getBounds().getWidth(), getBounds().getHeight(), opacity, getContext());
		} catch (PDFException e) {
			com.solvalio.license.LicenseValidator.logDebugException(e);
		}
	}

	/**
	 * Paints the annotation at its origin.
	 */
	public void paint(Graphics g) {
		drawAppearance((Graphics2D) g);
	}

	/**
	 * Paints the annotation with its origin at the given point.
	 */
	protected void paintAt(Graphics g, int x, int y) {
		g.translate(x, y);
		try {
			paint(g);
		} finally {
			g.translate(-x, -y);
		}
	}

	/**
	 * Paints the component of this annotation into the given graphics.
	 */
	public void paintComponent(Graphics2D g) {
		JComponent c = getComponent();
		if (c != null && !(c instanceof AnnotationComponent)) {
			c.paint(g);
		} else {
			paint(g);
		}
	}

	/**
	 * Draws the annotation for display, at its origin.
	 */
	public void draw(Graphics g) {
		paint(g);
	}

	/**
	 * Draws the annotation for printing, at its origin. Annotations without the Print flag are
	 * not drawn.
	 */
	public void drawOverlay(Graphics2D g) {
		if (isPrintable() && !isHidden()) {
			drawAppearance(g);
		}
	}

	/**
	 * Brings the annotation back to its default state; annotations hold none, so only the
	 * component is repainted.
	 */
	public void reset() {
		if (component != null) {
			component.repaint();
		}
	}

	/**
	 * Reads the entries common to all annotations: bounds, colour, opacity and border width.
	 */
	protected void loadFromDictionary(PdfDictionary dict, FontLoader fontLoader, ParseContext parseContext, double rotation) throws PDFException {
		readCommonEntries(dict);
	}

	/**
	 * Reads the entries common to all annotations: bounds, colour, opacity and border width.
	 */
	protected void loadFromDictionary(PdfDictionary dict, FontSource fontSource, FormParser formParser, double rotation) throws PDFException {
		readCommonEntries(dict);
	}

	private void readCommonEntries(PdfDictionary dict) throws PDFException {
		if (dict == null) {
			return;
		}
		setDictionary(dict);
		reloadBounds();
		PdfObject c = dict.get("C"); //$NON-NLS-1$
		if (c instanceof PdfArray) {
			PdfArray a = (PdfArray) c;
			if (a.size() == 3) {
				color = new Color(clamp(a.get(0).getDouble()), clamp(a.get(1).getDouble()), clamp(a.get(2).getDouble()));
			} else if (a.size() == 1) {
				float g = clamp(a.get(0).getDouble());
				color = new Color(g, g, g);
			}
		}
		PdfObject ca = dict.get("CA"); //$NON-NLS-1$
		if (ca != null) {
			opacity = clamp(ca.getDouble());
		}
		PdfObject bs = dict.get("BS"); //$NON-NLS-1$
		if (bs instanceof PdfDictionary && ((PdfDictionary) bs).get("W") != null) { //$NON-NLS-1$
			borderWidth = ((PdfDictionary) bs).get("W").getDouble(); //$NON-NLS-1$
		}
	}

	private static float clamp(double v) {
		return (float) Math.max(0, Math.min(1, v));
	}
}
