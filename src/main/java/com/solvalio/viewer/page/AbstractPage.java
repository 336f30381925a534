/*
 * Models one PDF page for on-screen display, image export, printing, text search and annotation
 * handling. The constructor turns the page dictionary into page boxes, a rotation and a resource
 * context, and those boxes then drive every coordinate transform. Content operators are parsed
 * lazily by getContentOperators and kept in a soft-reference cache, and the text index built from
 * them is cached the same way, so both can be rebuilt after memory pressure. Each drawing path
 * sets up a view transform, calls paintContents to flip PDF's bottom-up y axis and replay the
 * operators, and may then draw annotations and a document watermark.
 */
package com.solvalio.viewer.page;

import com.solvalio.license.LicenseValidator;
import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotation.Annotation;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.hittest.EntryCollector;
import com.solvalio.pdf.hittest.ShapeCollector;
import com.solvalio.pdf.content.hittest.TextIndex;
import com.solvalio.pdf.hittest.TextRun;
import com.solvalio.pdf.content.operators.PdfOperator;
import com.solvalio.pdf.content.operators.RestoreStateOperator;
import com.solvalio.pdf.content.operators.SaveStateOperator;
import com.solvalio.pdf.content.operators.ShowTextOperator;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.ResourceContext;
import com.solvalio.pdf.form.choice.AcroForm;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.imaging.ImageConverter;
import com.solvalio.pdf.model.Page;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.ContentSource;
import com.solvalio.pdf.util.PageViewInfo;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.pdf.util.StreamList;
import com.solvalio.viewer.awt.font.AwtFonts;
import com.solvalio.font.layout.Font2;
import com.solvalio.viewer.font.FontFactory;
import com.solvalio.viewer.font.encoding.FontEncodings;
import com.solvalio.viewer.font.source.FontSources;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

public abstract class AbstractPage implements Page {
	/**
	 * Shared by every page: watermarkFont is resized in addWatermark, while errorFont and
	 * messageFont label the fallback operators that loadContents builds when parsing fails.
	 */
	protected static final Font2 watermarkFont = FontFactory.create("Helvetica", 72.0F, FontEncodings.get("StandardEncoding"), FontSources.getFallback());

	protected static final Font2 errorFont = FontFactory.create("Helvetica", 24.0F, FontEncodings.get("StandardEncoding"), FontSources.getFallback());

	protected static final Font2 messageFont = FontFactory.create("Helvetica", 12.0F, FontEncodings.get("StandardEncoding"), FontSources.getFallback());

	/**
	 * The document to which this page belongs
	 */
	protected PdfDocument document;

	/**
	 * The information dictionary for this page
	 */
	protected PdfDictionary pageDict;

	/**
	 * The annotations for this page
	 */
	protected java.util.Vector annotations;

	/**
	 * The resource context for this page
	 */
	protected ResourceContext resourceContext;

	/**
	 * The rotation of this page
	 */
	protected int rotation;

	/**
	 * Media box for this page
	 */
	protected Rectangle2D mediaBox;

	/**
	 * Crop box for this page
	 */
	protected Rectangle2D cropBox;

	/**
	 * Bleed box for this page
	 */
	protected Rectangle2D bleedBox;

	/**
	 * Trim box for this page
	 */
	protected Rectangle2D trimBox;

	/**
	 * Art box for this page
	 */
	protected Rectangle2D artBox;

	/**
	 * A cache for procedural content
	 */
	protected SoftReference contentCache = new SoftReference(null);

	/**
	 * A cache for the text content
	 */
	protected SoftReference textCache = new SoftReference(null);

	/**
	 * Measured and drawn by addWatermark as a line of text centered near the top of the crop box.
	 */
	protected static final String EVALUATION_NOTICE = "Example Vendor - For Evaluation Only - http://www.vendor.example"; //$NON-NLS-1$

	/**
	 * Leaves pageDict, the boxes and resourceContext null, so a subclass using this constructor
	 * must set them before any method that reads page geometry or content.
	 */
	public AbstractPage(PdfDocument doc) {
		document = doc;
	}

	/**
	 * Precedence for every box is the dictionary entry first, then the spec, then a default.
	 */
	public AbstractPage(PdfDocument doc, PdfDictionary pageDict, PageSpec spec) throws PDFException {
		document = doc;
		this.pageDict = pageDict;

		PdfDictionary resources = (PdfDictionary) pageDict.get("Resources");

		resourceContext = doc.getContext().createResourceContext(spec.getPageRef(), resources);

		/*
		 * Media Box
		 */

		OperandArray mediaBoxArray = (OperandArray) pageDict.get("MediaBox");

		// A missing MediaBox is built as [x, y, x+w, y+h] from the spec rectangle; for example
		// x=10, y=20, w=100, h=200 gives [10 20 110 220]. It is written back into pageDict so
		// later reads find it.
		if(mediaBoxArray == null) {
			mediaBoxArray = new OperandArray();

			if(spec.getBoxRect() != null) {
				mediaBoxArray.add(new PdfNumber(spec.getBoxRect().getX()));
				mediaBoxArray.add(new PdfNumber(spec.getBoxRect().getY()));
				mediaBoxArray.add(new PdfNumber(spec.getBoxRect().getX() + spec.getBoxRect().getWidth()));
				mediaBoxArray.add(new PdfNumber(spec.getBoxRect().getY() + spec.getBoxRect().getHeight()));
			} else {
				// default to letter
				mediaBoxArray = PdfValues.createRectangle(0, 0, 612, 792);
			}

			pageDict.put("MediaBox", mediaBoxArray);
		}

		mediaBox = PdfValues.toRectangle(mediaBoxArray);

		/*
		 * Crop Box
		 */
		OperandArray cropBoxArray = (OperandArray) pageDict.get("CropBox");

		// The CropBox entry wins, then the bounds of the spec clip shape, then a copy of the media
		// box.
		if(cropBoxArray != null) {
			cropBox = PdfValues.toRectangle(cropBoxArray);
		} else if(spec.getClipShape() != null) {
			cropBox = spec.getClipShape().getBounds2D();
		} else {
			cropBox = mediaBox.getBounds2D();
		}

		// Clips the crop box to the media box; media 0,0,612,792 and crop x=500, y=700, 200 by 200
		// give x=500, y=700, 112 by 92.
		cropBox = cropBox.createIntersection(mediaBox);

		/*
		 * Bleed Box
		 */
		bleedBox = PdfValues.toRectangle((OperandArray) pageDict.get("BleedBox"));
		// A missing bleed, trim or art box reuses the cropBox object itself, so the three fields
		// can share one Rectangle2D instance.
		if(bleedBox == null)
			bleedBox = cropBox;

		/*
		 * Trim Box
		 */
		trimBox = PdfValues.toRectangle((OperandArray) pageDict.get("TrimBox"));
		if(trimBox == null)
			trimBox = cropBox;

		/*
		 * Art Box
		 */
		artBox = PdfValues.toRectangle((OperandArray) pageDict.get("ArtBox"));
		if(artBox == null)
			artBox = cropBox;

		/*
		 * Rotation
		 */
		rotation = PdfUtils.toInt(pageDict.get("Rotate"));

		// The spec default is used only when the page has no Rotate entry at all; an explicit
		// Rotate of 0 is kept.
		if(pageDict.get("Rotate") == null && spec != null)
			rotation = spec.getRotationDefault();
	}

	@Override
	public Vector searchText(String searchStr, boolean matchCase, boolean wholeWords) throws PDFException {
		// The text index takes a 1-based page number, hence the +1 on the 0-based index.
		return getTextPage().search(searchStr, getPageIndex() + 1, matchCase, wholeWords);
	}

	/**
	 * Performs a search for the specified regular expression
	 * 
	 * @param pattern
	 *            The pattern
	 * @throws PDFException
	 */
	public Vector searchPattern(Pattern pattern) throws PDFException {
		return getTextPage().search(pattern, getPageIndex() + 1);
	}

	/**
	 * Unlike searchText, no page number is passed, so results carry no page reference from here.
	 */
	public Vector findText(String searchStr, boolean matchCase, boolean wholeWords) throws PDFException {
		return getTextPage().find(searchStr, matchCase, wholeWords);
	}

	Vector findFirstText(String searchStr) throws PDFException {
		return getTextPage().findFirst(searchStr);
	}

	/**
	 * Loads once under the page lock; the clone lets callers add or remove entries without
	 * changing the cached list, though the Annotation objects themselves are shared.
	 */
	public Vector getAnnotations() throws PDFException {
		synchronized(this) {
			if(annotations == null)
				annotations = loadAnnotations();
		}

		return (Vector) annotations.clone();
	}

	public Rectangle2D getArtBox() {
		return artBox;
	}

	public Rectangle2D getBleedBox() {
		return bleedBox;
	}

	public Rectangle2D getCropBox() {
		return cropBox;
	}

	public double getHeight() {
		return cropBox.getHeight();
	}

	public double getWidth() {
		return cropBox.getWidth();
	}

	public double getOriginX() {
		return cropBox.getX();
	}

	/**
	 * Distance from the top of the media box down to the top of the crop box; media 0..792 with
	 * crop y=50, height 700 gives 792 - 750 = 42. Translating by it puts the crop top at y 0 after
	 * the flip.
	 */
	public double getTopOffset() {
		return mediaBox.getHeight() + mediaBox.getY() - (cropBox.getY() + cropBox.getHeight());
	}

	/**
	 * Renders into a new ARGB image on a white background, with screen annotations (not the print
	 * overlay) and widgets, then converts it before returning.
	 */
	public BufferedImage renderImage(int width, int height, boolean preserveAspectRatio) {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		RenderContext rc = new RenderContext(img);

		rc.graphics.clipRect(0, 0, width, height);
		rc.graphics.setColor(Color.white);
		rc.graphics.fillRect(0, 0, width, height);

		/*
		 * Copy out graphics view info
		 */
		PageViewInfo viewInfo = getViewTransform();

		/*
		 * Apply scaling factor
		 */
		double nwidth = Math.abs(viewInfo.bounds.getX());
		// The view bounds hold the rotated page extent, whose components can be negative after
		// rotation, hence abs.
		double nheight = Math.abs(viewInfo.bounds.getY());

		if(preserveAspectRatio) {
			// One factor for both axes: a 612 by 792 page into 300 by 300 gives f = min(0.490,
			// 0.379) = 0.379, so the page fits the height and leaves blank space on the right.
			double f = Math.min((double) width / nwidth, (double) height / nheight);

			rc.graphics.scale(f, f);
		} else
			rc.graphics.scale((double) width / nwidth, (double) height / nheight);

		// Order matters: scale to pixels, then rotate into view, then shift the crop origin;
		// paintContents adds the y flip last.
		rc.graphics.transform(viewInfo.transform);
		rc.graphics.translate(-getOriginX(), -getTopOffset());

		paintContents(rc);

		paintAnnotations(rc, false, PDFRenderHints.isRenderComments(), true);

		if(document.getWatermark() != null) {
			Graphics2D wg = (Graphics2D) rc.graphics.create();
			wg.transform(PdfUtils.watermarkTransform(this));
			document.getWatermark().drawWatermark(wg, 0, getPageIndex(), (int) PdfUtils.watermarkWidth(this),
					(int) PdfUtils.watermarkHeight(this));
			wg.dispose();
		}

		rc.graphics.dispose();

		return ImageConverter.convert(img);
	}

	public Rectangle2D getMediaBox() {
		return mediaBox;
	}

	public abstract int getPageIndex();

	public int getRotation() {
		return rotation;
	}

	/**
	 * The index is soft-cached and built from content entries clipped to the crop box; it is one
	 * shared object, so the start and end points set by selectText, getTextStart and getTextEnd
	 * are seen by every caller.
	 */
	private TextIndex getTextPage() throws PDFException {
		TextIndex textPage = (TextIndex) textCache.get();

		if(textPage == null) {
			Vector content = new EntryCollector(getCropBox()).collect(getContentOperators());

			textPage = new TextIndex(content);
			textPage.setTransform(getPageTransform());

			textCache = new SoftReference(textPage);
		}

		return textPage;
	}

	public TextSelection selectText(Rectangle2D sel) throws PDFException {
		Point2D start = new Point2D.Double(sel.getMinX(), sel.getMinY());
		Point2D end = new Point2D.Double(sel.getMaxX(), sel.getMaxY());

		TextIndex index = getTextPage();
		index.setStart(start);
		index.setEnd(end);

		return index.getSelection();
	}

	/**
	 * Maps PDF user space to unscaled view space by composing the flip about the media top, the
	 * crop offset and the rotation; getTextContent builds the same matrix inline.
	 */
	private AffineTransform getPageTransform() {
		/*
		 * Generate view transformation matrix
		 */
		AffineTransform at = getViewTransform().transform;

		at.translate(-getOriginX(), -getTopOffset());

		/*
		 * Apply flip
		 */
		at.concatenate(new AffineTransform(1D, 0D, 0D, -1D, 0D, getMediaTop()));

		return at;
	}

	private PageViewInfo getViewTransform() {
		// Page rotation is kept in degrees; the view transform takes radians and the unrotated
		// crop width and height.
		return PdfUtils.viewTransform(Math.toRadians(getRotation()), getWidth(), getHeight());
	}

	public Vector getTextObjects() throws PDFException {
		return new ShapeCollector(getCropBox()).collect(getContentOperators());
	}

	/**
	 * Returns the tab order for this page.
	 * 
	 * @return The tab order for this page, or NULL if no tab order has been
	 *         specified.
	 */
	public String getTabOrder() {
		try {
			PdfObject tabObj = pageDict.get("Tabs");
			// A Tabs value that is not a name is treated as if no tab order were given.
			if(tabObj == null || !(tabObj instanceof PdfName))
				return null;

			PdfName tabName = (PdfName) tabObj;
			return tabName.getName();
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}

		return null;
	}

	public Rectangle2D getTrimBox() {
		return trimBox;
	}

	/**
	 * Paints at the graphics' current scale with the rotated page size filled white, draws no
	 * annotations, and restores the caller's transform afterwards.
	 */
	public void paintPage(Graphics2D g) {
		/*
		 * Copy out graphics view info
		 */
		PageViewInfo viewInfo = getViewTransform();

		/*
		 * Calculate page size
		 */
		int width = (int) Math.abs(viewInfo.bounds.getX());
		int height = (int) Math.abs(viewInfo.bounds.getY());

		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);

		/*
		 * Save off the old graphics transform
		 */
		AffineTransform oldTransform = g.getTransform();

		g.transform(viewInfo.transform);
		g.translate(-getOriginX(), -getTopOffset());

		// The context wraps the caller's Graphics2D directly, so operators draw with its clip and
		// hints.
		RenderContext rc = new RenderContext(g);

		paintContents(rc);

		if(document.getWatermark() != null) {
			Graphics2D wg = (Graphics2D) g.create();
			wg.transform(PdfUtils.watermarkTransform(this));
			document.getWatermark().drawWatermark(wg, 2, getPageIndex(), (int) PdfUtils.watermarkWidth(this),
					(int) PdfUtils.watermarkHeight(this));
			wg.dispose();
		}

		/*
		 * Restore graphics transform
		 */
		g.setTransform(oldTransform);
	}

	/**
	 * Unlike paintPage, this leaves g's transform changed on return, and it draws annotations only
	 * when paintComments is true.
	 */
	public void paintPageContent(Graphics2D g, boolean paintComments) {
		/*
		 * Copy out graphics view info
		 */
		PageViewInfo viewInfo = getViewTransform();

		/*
		 * Calculate page size
		 */
		int width = (int) Math.abs(viewInfo.bounds.getX());
		int height = (int) Math.abs(viewInfo.bounds.getY());

		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);

		g.transform(viewInfo.transform);
		g.translate(-getOriginX(), -getTopOffset());

		RenderContext rc = new RenderContext(g);

		paintContents(rc);
		if(paintComments)
			paintAnnotations(rc, false, PDFRenderHints.isRenderComments(), true);

	}

	public void printPage(Graphics2D g, java.awt.print.PageFormat pf, PrintSettings settings) {
		double pageHeight = pf.getHeight();
		double pageWidth = pf.getWidth();

		double freeHeight = pf.getImageableHeight();
		double freeWidth = pf.getImageableWidth();

		double offsetX = pf.getImageableX();
		double offsetY = pf.getImageableY();

		/*
		 * Determine what our effective size is
		 */
		Point2D p = new Point2D.Double(getWidth(), getHeight());
		AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(getRotation()));
		Point2D rotated = at.transform(p, null);

		// r and w are the page height and width after rotation; a 612 by 792 page at 90 degrees
		// maps to (-792, 612), giving w=792 and r=612.
		double r = Math.abs(rotated.getY());
		double w = Math.abs(rotated.getX());

		// Auto-rotation turns the paper frame when its orientation differs from the page's: a wide
		// page on portrait paper or a tall page on landscape paper.
		if(settings.m_AutoRotate) {
			boolean rotateFormat = false;

			if(pf.getImageableHeight() > pf.getImageableWidth()) { // page is
																	// portrait
																	// mode
				if(w > r)
					rotateFormat = true;
			} else { // page is landscape mode
				if(r > w)
					rotateFormat = true;
			}

			if(rotateFormat) {
				// page format is wrong, rotate it
				g.rotate(-Math.PI / 2);
				// Rotating by -90 degrees and shifting by the paper height maps a landscape frame
				// onto portrait paper, so paper sizes, imageable sizes and imageable origins are
				// all swapped.
				g.translate(-pf.getHeight(), 0);
				pageHeight = pf.getWidth();
				pageWidth = pf.getHeight();

				freeHeight = pf.getImageableWidth();
				freeWidth = pf.getImageableHeight();

				offsetX = pf.getImageableY();
				offsetY = pf.getImageableX();
			}
		}

		double scale = 1.0;

		// Shrinks only when the page overflows the imageable area; free 468 by 648 and page 612 by
		// 792 give scale = min(648/792, 468/612) = min(0.818, 0.765) = 0.765.
		if(settings.m_ShrinkToMargins && (freeHeight < r || freeWidth < w)) {
			scale = Math.min(freeHeight / r, freeWidth / w);

			r *= scale;
			w *= scale;

			pageHeight = freeHeight;
			pageWidth = freeWidth;
		}

		// Expands only when the page is smaller than the imageable area in both directions, using
		// the same fit-inside factor.
		if(settings.m_ExpandToMargins && freeHeight > r && freeWidth > w) {
			scale = Math.min(freeHeight / r, freeWidth / w);

			r *= scale;
			w *= scale;

			pageHeight = freeHeight;
			pageWidth = freeWidth;
		}

		// The imageable origin is used only when fitting to margins; otherwise the page starts at
		// the paper origin.
		if(settings.m_ShrinkToMargins || settings.m_ExpandToMargins)
			g.translate(offsetX, offsetY);

		// Centering measures against pageHeight and pageWidth, which become the imageable size
		// after a fit.
		if(settings.m_CenterInPage) {
			if(pageHeight > r)
				g.translate(0, (pageHeight - r) / 2);

			if(pageWidth > w)
				g.translate((pageWidth - w) / 2, 0);
		}

		/*
		 * Generate View Transformation
		 */
		g.rotate(Math.toRadians(getRotation()));
		g.scale(scale, scale);

		// shift the page back into view after rotating it
		at = AffineTransform.getRotateInstance(-Math.toRadians(getRotation()));
		Point2D back = at.transform(p, null);

		if(back.getX() < 0)
			g.translate(-p.getX(), 0);

		if(back.getY() < 0)
			g.translate(0, -p.getY());

		// Clips to the crop size before the crop-origin shift, so content outside the crop box is
		// not printed.
		g.clip(new Rectangle2D.Double(0, 0, getWidth(), getHeight()));
		g.translate(-getOriginX(), -getTopOffset());

		RenderContext rc = new RenderContext(g);

		paintContents(rc);
		// Notes print only when the global render hint and the print setting both allow them;
		// widgets always print, using the overlay drawing.
		paintAnnotations(rc, true, PDFRenderHints.isRenderComments() & settings.isPrintAnnotations(), true);

		if(document.getWatermark() != null) {
			Graphics2D wg = (Graphics2D) g.create();
			wg.transform(PdfUtils.watermarkTransform(this));
			document.getWatermark().drawWatermark(wg, 1, getPageIndex(), (int) PdfUtils.watermarkWidth(this), (int) PdfUtils.watermarkHeight(this));
			wg.dispose();
		}
	}

	protected void addAnnotation(Vector annots, Widget widget) {
		annots.add(widget);
	}

	/**
	 * renderFors controls Widget annotations and renderNotes every other kind. Each annotation
	 * draws with its bounds origin as 0,0 and the translation is undone afterwards; a PDFException
	 * while loading skips all annotations silently.
	 */
	public void paintAnnotations(RenderContext rc, boolean forPrinting, boolean renderNotes, boolean renderFors) {
		try {
			Vector annots = getAnnotations();

			if(annots != null) {
				for (int i = 0; i < annots.size(); i++) {
					Annotation annot = (Annotation) annots.get(i);

					if((annot instanceof Widget) ? !renderFors : !renderNotes)
						continue;

					Rectangle2D bounds = annot.getBounds();

					rc.graphics.translate(bounds.getX(), bounds.getY());

					if(forPrinting)
						annot.drawOverlay(rc.graphics);
					else
						annot.draw(rc.graphics);
					rc.graphics.translate(-bounds.getX(), -bounds.getY());
				}
			}
		} catch (PDFException e) {
		}
	}

	/**
	 * Replays the cached operators after flipping y about the media top, so y' = mediaTop - y;
	 * with media 0..792, y=0 lands at 792.
	 */
	protected final void paintContents(RenderContext rc) {
		// draw the page
		rc.graphics.setRenderingHints(PDFRenderHints.getRenderingHints());

		rc.graphics.setColor(Color.black);

		AffineTransform oldTransform = rc.graphics.getTransform();

		/*
		 * Apply flip
		 */
		rc.graphics.transform(new AffineTransform(1D, 0D, 0D, -1D, 0D, getMediaTop()));

		// Resets the render state so replay starts fresh whichever context is reused.
		rc.reset();

		try {
			Vector contents = getContentOperators();

			if(contents != null) {
				int count = contents.size();

				for (int i = 0; i < count; i++)
					((PdfOperator) contents.elementAt(i)).apply(rc);
			}
		} catch (PDFException e) {
			// Any failure, including errors, stops the replay at the failing operator and is only
			// logged; the finally block still restores the transform.
			LicenseValidator.logDebugException(e);
		} catch (Throwable t) {
			LicenseValidator.logDebugException(t);
		} finally {
			rc.graphics.setTransform(oldTransform);
		}
	}

	protected abstract AnnotationFactory newAnnotationFactory();

	protected AcroForm createAcroForm() throws PDFException {
		return new AcroForm(document);
	}

	private double getMediaTop() {
		return mediaBox.getHeight() + mediaBox.getY();
	}

	/**
	 * Builds annotations in two passes: first each Annots entry becomes an Annotation or a form
	 * widget, then reply threads are linked. The render-enabled flag is saved and restored only
	 * when an Annots array exists.
	 */
	protected Vector loadAnnotations() throws PDFException {
		/*
		 * Store off render enabled
		 */
		boolean enabled = document.renderSettings.isEnabled();

		Vector annotations = new Vector();
		AcroForm acroForm = document.getAcroForm();

		/*
		 * Load the annots list
		 */
		PdfObject annots = pageDict.get("Annots");

		if(annots != null && annots instanceof OperandArray) {
			OperandArray annotArray = (OperandArray) annots;
			DocumentContext dc = document.getContext();

			HashMap dictionaryMap = new HashMap();
			HashMap annotationMap = new HashMap();

			for (int i = 0; i < annotArray.size(); i++) {
				try {
					PdfDictionary annotDict = (PdfDictionary) annotArray.get(i);

					if(annotDict != null) {
						PdfName subtype = (PdfName) annotDict.getObject("Subtype");

						// A null result with subtype Widget falls through to the form-field lookup
						// below.
						Annotation annot = Annotation.create(annotDict, dc, newAnnotationFactory(), getMediaTop());

						if(annot != null) {
							annotations.add(annot);
							annotationMap.put(annot, annotDict);

							dictionaryMap.put(annotDict, annot);
						} else if(subtype != null && subtype.matchesName("Widget")) {
							// A form is created on demand only when the document has none; it is
							// kept in this local variable, not stored on the document.
							if(acroForm == null)
								acroForm = createAcroForm();

							Vector fields = acroForm.getFields();

							/*
							 * Find the corresponding widget composite for this
							 * annotation
							 */
							PdfReference ref = (PdfReference) ((OperandArray) annots).getRaw(i);

							Widget widgetAnot = null;

							// Stops at the first field that owns a matching widget.
							for (int j = 0; widgetAnot == null && j < fields.size(); j++) {
								FormField field = (FormField) fields.get(j);

								widgetAnot = FormField.findWidget(field, ref.getObjectNumber(), ref.getGeneration());
							}
							if(widgetAnot == null) {
								if(LicenseValidator.isDebugEnabled()) {
									System.out.println("Widget " + i + " not found in acroform field, Will create a Field and Widget from Annotation"); //$NON-NLS-1$ //$NON-NLS-2$
								}

								// With no owning field, a new field is created under the form's
								// field root from the same reference, and its first widget is
								// used.
								FormField field = acroForm.createField(acroForm.getFieldRoot(), (PdfReference) ((OperandArray) annots).getRaw(i), dc, newAnnotationFactory());

								if(field != null && field.getWidgets().size() > 0)
									widgetAnot = (Widget) field.getWidgets().get(0);
								else if(LicenseValidator.isDebugEnabled()) {
									System.out.println("Couldn't create Widget " + i); //$NON-NLS-1$
								}
							}
							if(widgetAnot != null) {
								// Widgets get the media top so their positions match the flipped
								// page coordinates.
								widgetAnot.setTopOffset(getMediaTop());
								addAnnotation(annotations, widgetAnot);
							}

						} else
							LicenseValidator.debugLog("Couldn't add annotation index " + i + " in PDFPage.getAnnotations "); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} catch (PDFException x) {
					// A failure here skips only this entry; the rest of the Annots array is still
					// processed.
					if(LicenseValidator.isDebugEnabled())
						x.printStackTrace();
				}
			}

			// Replies are resolved after every entry has loaded, so a reply can precede its parent
			// in the Annots array.
			for (int i = 0; i < annotations.size(); i++) {
				Annotation annot = (Annotation) annotations.get(i);

				if(annot.isReply()) {
					PdfDictionary annot1 = (PdfDictionary) annotationMap.get(annot);
					PdfDictionary irt = (PdfDictionary) annot1.get("IRT");

					Annotation parent = (Annotation) dictionaryMap.get(irt);

					if(parent != null) {
						// Group replies join their parent; a state reply walks its IRT chain up
						// while each ancestor is itself a state reply with an IRT that is not
						// itself, then applies the state to the annotation found there.
						if(annot.isGroupReply())
							parent.addReply(annot);
						else if(annot.getDictionary().get("StateModel") != null) {
							while (irt.get("IRT") != null && irt.get("StateModel") != null && irt != irt.get("IRT"))
								irt = (PdfDictionary) irt.get("IRT");

							Annotation ref = (Annotation) dictionaryMap.get(irt);

							ref.applyState(annot.getDictionary().get("StateModel").getStringValue(), annot);
						}
						// Every reply with a found parent is linked to it; the flag is true for
						// replies that are not group replies.
						annot.linkTo(parent, !annot.isGroupReply());
					}
				}
			}

			document.renderSettings.setEnabled(enabled); // restore renderSettings
		}

		return annotations;
	}

	Vector getTextLines() throws PDFException {
		return getTextPage().getRuns();
	}

	/**
	 * Returns null when the crop box holds no content entries, and throws if the error list
	 * already holds errors. Each text run adds its positions under the same page-to-view transform
	 * as getPageTransform.
	 */
	Vector getTextContent() throws PDFException {
		Vector entries = new EntryCollector(getCropBox()).collect(getContentOperators());
		if(entries == null || entries.size() == 0)
			return null;

		Vector errors = PDFErrorHandling.getErrors();
		if(errors != null && errors.size() > 0)
			throw new PDFException("Error getting text content for the page."); //$NON-NLS-1$

		Vector content = new Vector();

		/*
		 * Generate transform
		 */
		AffineTransform at = getViewTransform().transform;
		at.translate(-getOriginX(), -getTopOffset());
		at.concatenate(new AffineTransform(1D, 0D, 0D, -1D, 0D, getMediaTop()));

		for (int i = 0; i < entries.size(); i++) {
			Object entry = entries.get(i);

			if(entry instanceof TextRun) {
				((TextRun) entry).addPosition(content, at);
			}
		}

		return content;
	}

	/**
	 * Synchronized so concurrent callers share one parse per cache fill; after the soft reference
	 * is cleared the next call parses again.
	 */
	public synchronized Vector getContentOperators() throws PDFException {
		Vector operators = (Vector) contentCache.get();

		if(operators == null) {
			operators = loadContents();

			contentCache = new SoftReference(operators);
		}

		return operators;
	}

	/**
	 * Contents may be an array of streams, read as one concatenated list, or a single stream; any
	 * other value leaves the source null for the parser.
	 */
	protected Vector loadContents() throws PDFException {
		PageRenderer r = createRenderer();
		ContentSource source = null;

		// Load the page contents
		PdfObject contentsObj = pageDict.get("Contents");

		if(contentsObj instanceof OperandArray && ((OperandArray) contentsObj).size() > 0) {
			Vector streams = new Vector();

			OperandArray contents = (OperandArray) contentsObj;

			for (int i = 0; i < contents.size(); i++)
				streams.addElement(contents.get(i));

			source = new ContentSource(new StreamList(streams));
		} else if(contentsObj instanceof PdfStream) {
			source = new ContentSource((((PdfStream) contentsObj).getDecodedData()));
		}

		try {
			r.parse(source);

			// When isValidLicense returns true, the parsed operators are wrapped in save and
			// restore so the page's graphics state cannot leak, and watermark operators are
			// appended after the restore.
			if(LicenseValidator.isValidLicense()) {
				Vector c = r.getOperators();

				c.insertElementAt(new SaveStateOperator(), 0);
				c.add(new RestoreStateOperator());

				addWatermark(c);
			}
		} catch (Throwable t) {
			PDFErrorHandling.addError(t, "Error Rendering Page: " + getPageIndex()); //$NON-NLS-1$

			int cX = (int) (getMediaBox().getWidth() / 2);
			int cY = (int) (getMediaBox().getHeight() / 2);

			DeviceColor red = new DeviceColor(Color.red);

			Vector c = new Vector();

			c.add(new ShowTextOperator("Error Rendering Page", cX, cY, errorFont, red, 0)); //$NON-NLS-1$

			if(t instanceof OutOfMemoryError)
				c.add(new ShowTextOperator("Out Of Memory", cX, cY - 24, messageFont, red, 0)); //$NON-NLS-1$
			else if(t.getMessage() != null)
				c.add(new ShowTextOperator(t.getMessage(), cX, cY - 24, messageFont, red, 0));

			return c;
		}

		return r.getOperators();
	}

	/**
	 * Parses one stream with the page's resources, with no caching, no watermark and no error
	 * fallback.
	 */
	protected Vector loadContentStream(PdfStream stream) throws PDFException {
		PageRenderer r = createRenderer();

		r.parse(new ContentSource(stream.getDecodedData()));

		return r.getOperators();
	}

	protected PageRenderer createRenderer() {
		return new PageRenderer(resourceContext, document.getContext());
	}

	/**
	 * Scale factors compare the page with letter size; a 595 by 842 page gives 0.972 and 1.063, so
	 * the font size is 72 × 1.063 ≈ 76.6.
	 */
	protected void addWatermark(Vector c) {
		double widthFactor = getWidth() / 612;
		double heightFactor = getHeight() / 792;

		// Find the watermark font size
		double watermarkFontSize = 72 * Math.max(widthFactor, heightFactor);

		Rectangle2D rect = AwtFonts.getFont((float) watermarkFontSize).getStringBounds("Example Vendor", null); //$NON-NLS-1$
		// (w + h) / √2, the extent of the text box after rotating it by 45 degrees, used to center
		// the rotated text on the crop box.
		double diag = Math.sqrt((rect.getWidth() * rect.getWidth()) / 2.0) + Math.sqrt((rect.getHeight() * rect.getHeight()) / 2.0);

		double x = ((cropBox.getWidth() - diag) / 2) + Math.sqrt((rect.getHeight() * rect.getHeight()) / 2.0) - (10 * widthFactor) + cropBox.getX();
		double y = ((cropBox.getHeight() - diag) / 2) + (10 * heightFactor) + cropBox.getY();

		ShowTextOperator wmOp = new ShowTextOperator("Example Vendor", x, y, watermarkFont.deriveSize((float) watermarkFontSize), new DeviceColor(0.85f, 0.85f, 0.85f), 2); //$NON-NLS-1$
		wmOp.setRotation(-45);

		c.add(wmOp);

		double notesFontSize = 12 * Math.max(widthFactor, heightFactor);

		// The notice is centered horizontally and placed 20 scaled units below the crop top, in
		// unflipped PDF coordinates.
		diag = AwtFonts.getFont((float) notesFontSize).getStringBounds(EVALUATION_NOTICE, null).getWidth();
		x = ((cropBox.getWidth() - diag) / 2) + cropBox.getX();
		y = cropBox.getHeight() - (20 * heightFactor) + cropBox.getY();

		c.add(new ShowTextOperator(EVALUATION_NOTICE, x, y, watermarkFont.deriveSize((float) notesFontSize), new DeviceColor(0.0f, 0.17f, 0.65f), 2));
	}

	/**
	 * Returns null when the index cannot be built; otherwise it moves the shared index's start
	 * point and returns that index.
	 */
	public TextIndex getTextStart(Point2D p) {
		TextIndex page;
		try {
			page = getTextPage();
		} catch (PDFException x) {
			return null;
		}
		page.setStart(p);
		return page;
	}

	/**
	 * Same as getTextStart but moves the end point of the shared index.
	 */
	public TextIndex getTextEnd(Point2D p) {
		TextIndex page;
		try {
			page = getTextPage();
		} catch (PDFException x) {
			return null;
		}
		page.setEnd(p);
		return page;
	}

	/**
	 * Return the textual contents of the page
	 */
	public String getText() {
		// Returns null when the text index cannot be built, instead of throwing.
		TextIndex textPage;
		try {
			textPage = getTextPage();
		} catch (PDFException x) {
			return null;
		}
		return textPage.getPlainText();
	}
}
