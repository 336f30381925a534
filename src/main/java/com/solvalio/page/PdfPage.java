package com.solvalio.page;

import com.solvalio.font.layout.text.TextEncoder;
import com.solvalio.pdf.text.TextSegment;
import com.solvalio.license.LicenseValidator;
import com.solvalio.page.content.AppearanceBuilder;
import com.solvalio.page.content.AppearanceCanvas;
import com.solvalio.page.content.ContentStream;
import com.solvalio.page.content.GradientPattern;
import com.solvalio.page.content.ImageInfo;
import com.solvalio.page.content.PageImageWriter;
import com.solvalio.page.content.PdfFile;
import com.solvalio.page.content.RasterWriter;
import com.solvalio.page.content.RenderContext;
import com.solvalio.page.content.TiffWriter;
import com.solvalio.page.edit.AnnotationRef;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.ImageWidget;
import com.solvalio.pdf.annotation.LinkAnnotation;
import com.solvalio.pdf.annotation.PopupAnnotation;
import com.solvalio.pdf.annotation.ScreenAnnotation;
import com.solvalio.pdf.annotation.StampAnnotation;
import com.solvalio.pdf.annotation.TextAnnotation;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.annots.Annotation;
import com.solvalio.pdf.annots.Widget;
import com.solvalio.pdf.content.RenderTarget;
import com.solvalio.pdf.content.hittest.TextIndex;
import com.solvalio.pdf.content.operators.GraphicsStateOperator;
import com.solvalio.pdf.content.operators.PdfOperator;
import com.solvalio.pdf.content.operators.RestoreStateOperator;
import com.solvalio.pdf.content.operators.SaveStateOperator;
import com.solvalio.pdf.errors.PDFErrorHandling;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.ResourceManager;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.form.choice.PdfAnnotation;
import com.solvalio.pdf.image.ImageUtils;
import com.solvalio.pdf.io.CharTypes;
import com.solvalio.pdf.io.ObjectTable;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.OptionalContentGroup;
import com.solvalio.pdf.util.PageRotation;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.viewer.fonts.FontUtils;
import com.solvalio.viewer.page.AbstractPage;
import com.solvalio.viewer.pages.AnnotationFactory;
import com.solvalio.viewer.pages.PageTreeNode;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.text.Bidi;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * Each instance of this class represents a single page in a PDF document.
 * <p>
 * 
 * Pages contain two major elements: contents, and annotations. The contents of
 * a page can be accessed through the draw methods. The annotations can be
 * fetched using the {@link #getAnnotationRefs} method.
 */

public class PdfPage extends AbstractPage {
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_FULL = 2;
	public static final int LEVEL_PARTIAL = 1;
	private AffineTransform transform;
	protected ContentStream contentStream;
	private boolean annotationsEnabled = true;
	private Vector gradientPaints;
	private RenderContext renderContext;
	PdfDocument document2;

	protected PdfPage(PdfDocument doc2, double width, double height) throws PDFException {
		super(doc2);
		this.document2 = doc2;

		// The dictionary boxes below are written from the fields, so they keep the exact size:
		// a width of 612.5 is written as 612.5.
		this.mediaBox = new Rectangle2D.Double(0.0, 0.0, width, height);
		this.cropBox = new Rectangle2D.Double(0.0, 0.0, width, height);
		this.rotation = 0;

		this.pageDict = new PdfDictionary();
		this.resourceContext = doc2.getContext().createResources((ResourceManager) null,
				(PdfDictionary) null);

		pageDict.put("MediaBox", PdfValues.toArray(mediaBox));
		pageDict.put("CropBox", PdfValues.toArray(cropBox));

		pageDict.put("Type", new PdfName("Page"));
	}

	PdfPage(PdfDocument doc2, PdfDictionary pageDict) throws PDFException {
		super(doc2);

		this.document2 = doc2;
		this.pageDict = pageDict;

		/* get the Resources dictionary */
		PdfDictionary resourcesDict = (PdfDictionary) pageDict.get("Resources");

		/* create resource cache managers */
		this.resourceContext = doc2.getContext().createResources((ResourceManager) null,
				resourcesDict);

		/* get the page boxes; missing boxes fall back to the crop box */
		this.mediaBox = PdfValues.toRectangle((OperandArray) pageDict.get("MediaBox"));
		this.cropBox = PdfValues.toRectangle((OperandArray) pageDict.get("CropBox"));
		if (this.cropBox == null)
			this.cropBox = this.mediaBox.getBounds2D();
		// A crop box extending past the media box is clipped to it. A missing crop box becomes a
		// copy of the media box.
		this.cropBox = this.cropBox.createIntersection(this.mediaBox);

		this.bleedBox = PdfValues.toRectangle((OperandArray) pageDict.get("BleedBox"));
		if (this.bleedBox == null)
			this.bleedBox = this.cropBox;

		this.trimBox = PdfValues.toRectangle((OperandArray) pageDict.get("TrimBox"));
		if (this.trimBox == null)
			this.trimBox = this.cropBox;

		this.artBox = PdfValues.toRectangle((OperandArray) pageDict.get("ArtBox"));
		if (this.artBox == null)
			this.artBox = this.cropBox;

		this.rotation = PdfUtils.toInt(pageDict.get("Rotate"));
	}

	PdfPage(PdfDocument pdfdoc, PdfDictionary pageDict, PageTreeNode parent) throws PDFException {
		super(pdfdoc, pageDict, parent);
		this.document2 = pdfdoc;
	}

	/**
	 * Add a new {@link Annotation} to this page.
	 * 
	 * @param annotation
	 *            The annotation to be added to this page.
	 * @throws PDFException
	 * 
	 * @see com.solvalio.viewer.pages.AnnotationFactory
	 */
	public void addAnnotation(Annotation annotation) throws PDFException {
		insertAnnotation((AnnotationImpl) annotation, true);
	}

	public void addAnnotation(Annotation annotation, boolean sendEvent) throws PDFException {
		insertAnnotation((AnnotationImpl) annotation, sendEvent);
	}

	/**
	 * Insert the file from the given path at the given position. In the case of
	 * PDFs this is similar to placing an Xobject on a Page.
	 * 
	 * @param file
	 *            The file to draw on this page
	 * @param x
	 *            The x position on the page to place the file.
	 * @param y
	 *            The y position on the page to place the file.
	 * @param transform
	 *            An optional transform on the location of the file placement.
	 * @throws PDFException
	 * @throws IOException
	 */

	public void drawFile(File file, int x, int y, AffineTransform transform) throws PDFException, IOException {
		PdfFile pdfFile = PdfFile.fromFile(file);

		PdfReference imageObjNum = document2.getDocumentHandler().addObject(pdfFile);

		String expName = resourceContext.addXObject(pageDict, imageObjNum);

		ContentStream contentStream = getContentStream();

		contentStream.append("q\n");

		// Order matters: page transform, then the caller's transform, then placement. The final
		// translate and negative scale map the unit image square upright. A 100x50 file at 10,20
		// has its corner 0,0 at 10,70 and its corner 1,1 at 110,20, in top-down page coordinates.
		AffineTransform tx = new AffineTransform(getPageTransform2());
		if (transform != null)
			tx.concatenate(transform);

		tx.translate(x, y);
		tx.translate(0, pdfFile.getHeight());
		tx.scale(pdfFile.getWidth(), -pdfFile.getHeight());
		contentStream.appendTransform(tx, " cm");

		contentStream.append(new StringBuffer().append("/").append(expName).append(" Do\n").append("Q\n").toString());

		// no annotation was created, so only the cache needs to be invalidated
		invalidateCache();
	}

	public FormField createFormAnnotation(String wfName, Rectangle2D bbox) throws PDFException {
		AcroFormModel form = (AcroFormModel) document2.getFormModel();
		if (form == null) {
			form = document2.createFormModel();
		}

		PdfAnnotation pdfAnno = PdfAnnotation.create(form, null, wfName, bbox, getPageTop(), getRotation());
		form.addField(document2.getDocumentHandler(), document2.getAcroForm(), pdfAnno);

		// Only the first widget of the new field is given the rectangle and placed on this page.
		if (pdfAnno.getWidgets() != null && pdfAnno.getWidgets().size() > 0) {
			WidgetAnnotation wa = (WidgetAnnotation) pdfAnno.getWidgets().get(0);
			wa.setRectangle(bbox);
			insertAnnotation(wa, true);
		}
		return pdfAnno;
	}

	/**
	 * Paints the content of the source page to the current page. The
	 * transformations can be used to scale and move the area copied.
	 * 
	 * @param srcPage
	 * @param transX
	 * @param transY
	 * @param scaleX
	 * @param scaleY
	 * @throws PDFException
	 */
	public void drawPage(PdfPage srcPage, double transX, double transY, double scaleX, double scaleY)
			throws PDFException {
		drawPageLayer(srcPage, transX, transY, scaleX, scaleY, null);
	}

	/**
	 * Paints the given layer from the content of the source page to the current
	 * page.
	 * <p>
	 * The transformations can be used to scale and move the area copied.
	 * 
	 * @param srcPage
	 * @param transX
	 * @param transY
	 * @param scaleX
	 * @param scaleY
	 * @throws PDFException
	 */
	public void drawPageLayer(PdfPage srcPage, double transX, double transY, double scaleX, double scaleY, Layer layer)
			throws PDFException {
		/* get source page content stream objects */
		OperandArray srcContentObjs = srcPage.getContentsArray();
		// A source page with no content returns before the layer is checked, so an unknown layer
		// is only rejected when there is content to copy.
		if (srcContentObjs == null || srcContentObjs.size() <= 0)
			return;

		/*
		 * check if layer belongs to current page - otherwise throw an exception
		 */
		if (layer != null) {
			if (!hasLayer(layer)) {
				throw new IllegalArgumentException("Invalid layer: Layer is not from target document");
			}
		}

		/*
		 * Get source resource name cache for content stream update. This call
		 * will also try to update the current Resources dictionaries with those
		 * from the source page.
		 */
		PdfDictionary srcResources = (PdfDictionary) srcPage.pageDict.get("Resources");
		Hashtable resourceCache = importResources(srcResources);

		/* get current page content stream object */
		ContentStream contentStream = getContentStream();

		if (layer != null) {

			/*
			 * create new content stream byte array for optional content.
			 */
			PdfPage canvas = new AppearanceCanvas(document2, this, this.mediaBox);

			/*
			 * obtain Optional Content Reference
			 */
			PdfDictionary ocgDict = canvas.getPageDict();
			ocgDict.put("OC", ((OptionalContentGroup) layer).getObject());

			/* add ref for optional content */
			PdfReference pageRef = document2.getDocumentHandler().addObject(ocgDict);

			/*
			 * add a resource entry to the page for our optional content
			 * reference and get a local name for it.
			 */
			String ocg = resourceContext.addProperties(pageDict, pageRef);

			// Optional content is opened in the page stream, but the copied operators below go
			// into the canvas stream.
			contentStream.beginOptionalContent(ocg);
			contentStream = canvas.getContentStream();
		}

		/* save graphics state */
		contentStream.append("\nq\n" + "0 g\n");

		// plot the paint region at x_dest, y_dest at the given scale.
		contentStream.appendTransform(getCopyTransform(this, srcPage, transX, transY, scaleX, scaleY), " cm");

		/* add to content stream */
		appendContentObjects(srcContentObjs, contentStream, resourceCache);

		/* restore graphics state */
		contentStream.append("\nQ\n");
	}

	/**
	 * Loads the given page's content operators to the content stream.
	 * 
	 * @param srcContentObjs
	 *            Content operators to be loaded.
	 * @param contentStream
	 *            Target stream.
	 * @param resourceCache
	 *            Resource cache used to convert font resources.
	 */
	private void appendContentObjects(OperandArray srcContentObjs, ContentStream contentStream,
			Hashtable resourceCache) throws PDFException {

		/* set when a separator is needed before the next object */
		boolean tag = false;
		for (int i = 0; i < srcContentObjs.size(); i++) {

			// A space is written only when the previous non-empty stream ended in a non-whitespace
			// byte. This keeps tokens at the boundary apart, so that Q followed by q does not
			// become Qq. An empty stream leaves the flag as it was.
			if (tag) {
				contentStream.append(" ");
			}

			/* initialize data */
			PdfStream obj = (PdfStream) srcContentObjs.get(i);

			// Resource names in the source stream are rewritten through the table from
			// importResources. That table is null when the target page had no Resources and
			// adopted the source's dictionary as is.
			byte objBits[] = ResourceManager.convertStream(resourceCache, obj);

			if (objBits.length > 0) {
				contentStream.appendBytes(objBits);

				int halfToggle = 0;

				/*
				 * if the last character is whitespace no separator is needed,
				 * otherwise one is.
				 */
				if (CharTypes.isWhitespace(objBits[objBits.length - 1])) {
					halfToggle = 0;
				} else {
					halfToggle = 1;
				}

				tag = halfToggle != 0;
			}
		}
	}

	/**
	 * Returns {@code true} if the specified layer belongs to the document
	 * containing the page.
	 * 
	 * @param layer
	 * @return
	 */
	private boolean hasLayer(Layer layer) {
		/* check if layer exists in current document */
		for (int i = 0; i < this.document.getLayerCount(); i++) {
			// Identity comparison: an equal layer object that is not one of this document's
			// instances is rejected.
			if (layer == this.document.getLayer(i)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Imports the given {@link Annotation}.
	 * 
	 * @param annotation
	 *            The {@link Annotation} to copy into the page.
	 * @return The new {@link Annotation} created from the original passed in.
	 * @throws PDFException
	 */
	public Annotation importAnnotation(Annotation annotation) throws PDFException {
		AnnotationImpl annot = ((AnnotationImpl) annotation).copy();
		insertAnnotation(annot, true);

		return annot;
	}

	/**
	 * Imports all the annotations from the given page into the current page.
	 * <p>
	 * 
	 * Unlike {@link #importAnnotation(Annotation)} this method ensures that
	 * parent-child relationship among annotations are preserved in the same
	 * copy.
	 * 
	 * @param srcPage
	 *            The page to copy annotations from.
	 * @throws PDFException
	 */
	public void copyAnnotations(PdfPage srcPage) throws PDFException {
		/* attach annotations to dictionary */
		srcPage.attachAnnotations(srcPage.pageDict);

		/* get the source page annotation list */
		Vector annotations = srcPage.getAnnotations();

		/*
		 * maintain a reference of the copied annotations, for when we do parent
		 * child copies.
		 */
		Hashtable objSwapTable = new Hashtable();

		/* iterate through list of annotations */
		for (int i = 0; i < annotations.size(); i++) {
			AnnotationImpl source = (AnnotationImpl) annotations.get(i);
			if (source instanceof Widget) {
				continue;
			}
			PdfReference dictRef = null;

			/* get dictionary, and clone object */
			if ((dictRef = (PdfReference) objSwapTable.get(source.getDictionary().getReference())) == null) {
				// insertAnnotation rejects a dictionary that already has P, so the clone must not
				// yet belong to a page.
				AnnotationImpl annotation = source.cloneWith(objSwapTable);
				insertAnnotation(annotation, true);

				objSwapTable.put(source.getDictionary().getReference(), annotation.getDictionary().getReference());
			} else {
				PdfDictionary dict = (PdfDictionary) dictRef.getObject();

				// The reused copy is inserted without its A and AA action entries.
				dict.remove("A");
				dict.remove("AA");

				AnnotationImpl annotation = AnnotationImpl.create(dict, source.getContext(), null,
						getPageTop());
				insertAnnotation(annotation, true);

				objSwapTable.put(source.getDictionary().getReference(), annotation.getDictionary().getReference());
			}
		}
	}

	/**
	 * Create a new Graphics2D object for editing the page contents (adding
	 * lines, text, etc.).
	 */
	public Graphics2D createGraphics() throws PDFException {
		return new FontRegistry(this, getContentStream());
	}

	/**
	 * Returns a Graphics2D object that draws into the given layer.
	 */
	public Graphics2D createLayerGraphics(Layer layer) throws PDFException {
		/*
		 * create a temporary new canvas to create optional content.
		 */
		PdfPage canvas = new AppearanceCanvas(document2, this, mediaBox);

		/*
		 * obtain Optional Content Reference
		 */
		PdfDictionary ocgDict = canvas.getPageDict();
		ocgDict.put("OC", ((OptionalContentGroup) layer).getObject());

		/* add ref for optional content */
		PdfReference pageRef = document2.getDocumentHandler().addObject(ocgDict);

		/*
		 * add a resource entry to the page for our optional content reference
		 * and get a local name for it.
		 */
		String ocg = resourceContext.addProperties(pageDict, pageRef);

		/*
		 * get page content stream
		 */
		getContentStream().beginOptionalContent(ocg);

		return new FontRegistry(canvas, canvas.getContentStream());
	}

	/**
	 * Move all the annotations in this page into the page contents making them
	 * non-editable.
	 * <p>
	 * 
	 * Note, <code>flatten</code> does not flatten form widgets.
	 * 
	 * 
	 * @throws PDFException
	 *             If an error occurs while flattening the page.
	 */
	public void flattenAnnotations() throws PDFException {
		// Make sure the annotations are loaded
		getAnnotations();

		boolean annotationFlattened = false;

		// Removing item i shifts the rest down, so i is stepped back to visit the element that
		// moved into its place. Widget, popup, link and screen annotations are skipped and stay.
		for (int i = 0; i < annotations.size(); ++i) {
			AnnotationImpl annotation = (AnnotationImpl) annotations.get(i);
			if (annotation instanceof WidgetAnnotation || annotation instanceof PopupAnnotation
					|| annotation instanceof LinkAnnotation || annotation instanceof ScreenAnnotation) {
				continue;
			}

			// Only the Annots entry and the list entry are removed here. getAnnotationRefs draws
			// the annotations into the contents before it calls this method.
			removeFromAnnots(annotation);
			annotations.remove(i);

			// Remove popup annotation
			if (annotation.getPopup() != null) {
				removeDictFromAnnots(annotation.getPopup().getDictionary());
			}
			--i;
			annotationFlattened = true;
		}

		if (annotationFlattened) {
			fireEvent(new DocumentEvent(document2, 9, document2.getPageIndex(this)));
		}

	}

	/**
	 * Draws the given Image on the page.
	 * 
	 * @param image
	 *            The image to draw.
	 * @param x
	 *            The x location of the image on the page.
	 * @param y
	 *            The y location of the image on the page.
	 * @param tx
	 *            An optional transform on the image draw.
	 * 
	 * @throws PDFException
	 */
	public void drawImage(Image image, int x, int y, Color baseColor, AffineTransform tx, ImageSettings imageSettings)
			throws PDFException {
		drawImageScaled(image, x, y, 0, 0, baseColor, tx, imageSettings);
	}

	/**
	 * Draws the given Image on the page with the width and height specified.
	 * 
	 * @param image
	 *            The image to draw.
	 * @param x
	 *            The x location of the image on the page.
	 * @param y
	 *            The y location of the image on the page.
	 * @param width
	 *            The width of the image as drawn on the page.
	 * @param height
	 *            The height of the image as drawn on the page.
	 * @param tx
	 *            An optional transform on the image draw.
	 * 
	 * @throws PDFException
	 */
	public void drawImageScaled(Image image, int x, int y, int iWidth, int iHeight, Color baseColor,
			AffineTransform tx, ImageSettings imageSettings) throws PDFException {
		drawImageWithOpacity(image, x, y, iWidth, iHeight, baseColor, tx, imageSettings, null);
	}

	public void drawImageWithOpacity(Image image, int x, int y, int iWidth, int iHeight, Color baseColor,
			AffineTransform tx, ImageSettings imageSettings, Float opacity) throws PDFException {
		/* get a resource name for our image */
		ImageInfo imageInfo = getImageInfo(image, imageSettings);

		/*
		 * if the image width and height is not specified, use the default image
		 * width and height.
		 */
		if (iWidth <= 0) {
			iWidth = imageInfo.width;
		}

		if (iHeight <= 0) {
			iHeight = imageInfo.height;
		}

		/* get current page content stream object */
		ContentStream contentStream = getContentStream();

		/* save state */
		contentStream.append("q\n");

		/* draw a rectangle if a base color is specified */
		if (baseColor != null) {
			// The base colour is filled inside the q block before the cm, through fillShape's own
			// page transform, so it covers the same x, y, width and height as the image.
			fillShape(new Rectangle2D.Double(x, y, iWidth, iHeight), baseColor, 0, 0, tx);
		}

		// set origin using transformation matrix
		AffineTransform atx = new AffineTransform(getPageTransform2());
		if (tx != null) {
			atx.concatenate(tx);
		}
		// Same mapping as drawFile. With iWidth 100 and iHeight 50 at 10,20, the image spans x
		// 10..110 and y 20..70 in top-down coordinates.
		atx.translate(x, y);

		// flip vertical and scale
		atx.translate(0, iHeight);
		atx.scale(iWidth, -iHeight);

		contentStream.appendTransform(atx, " cm");

		// if opacity is specified, add a transparency group with the opacity
		if (opacity != null) {
			contentStream.append("/");
			contentStream.append(addTransparencyGroup(opacity.doubleValue(), opacity.doubleValue(), null));
			contentStream.append(" gs\n");
		}
		// add image
		contentStream.append(new StringBuffer().append("/").append(imageInfo.name).append(" Do\n").append("Q\n")
				.toString());

		// no annotation was created, so only the cache needs to be invalidated
		invalidateCache();
	}

	/**
	 * Draw the given text to the page at the designated location.
	 * 
	 * @param text
	 *            The text to draw to the page.
	 * @param font
	 *            The font to use to print the text.
	 * @param paint
	 *            The {@link java.awt.Paint} to use to print the text.
	 * @param transform
	 *            An optional transform to print the text.
	 * @throws PDFException
	 */

	public void drawText(String text, Font font, Paint paint, double x, double y, AffineTransform transform)
			throws PDFException {
		ContentStream contentStream = getContentStream();

		/*
		 * get font name in the page's resource dictionary. Note, a reference
		 * for the font is created if this is the first time the given font is
		 * being used in the page.
		 */
		String fontName = getFontName(font, true);
		// Order of fallbacks: no font resource means outlines; Symbol and ZapfDingbats go out as
		// raw bytes; text the encoder accepts goes out as a single Tj; anything else is split by
		// direction below.
		if (fontName == null) {
			/*
			 * The font has no resource name, so the text is drawn as glyph
			 * outlines.
			 */
			GlyphVector gv = font.createGlyphVector(new FontRenderContext(transform, true, true), text);
			Shape glyphOutlines = gv.getOutline((float) x, (float) y);
			fillShape(glyphOutlines, paint, 0, 0, transform);
			invalidateCache();
			return;
		}

		if ("ZapfDingbats".equalsIgnoreCase(font.getName()) || "Symbol".equalsIgnoreCase(font.getName())) {
			/* send it out as raw characters */
			byte[] rawbit = PdfString.toBytes(text);
			writeText(contentStream, font, fontName, paint, x, y, transform, rawbit, true);
			invalidateCache();
			return;
		}

		/* get data stream to be written out */
		byte[] objBits = TextEncoder.getInstance().encode(text, true);
		if (objBits != null) {
			writeText(contentStream, font, fontName, paint, x, y, transform, objBits, false);
			invalidateCache();
			return;
		}

		FontRenderContext frc = new FontRenderContext(transform, true, true);
		Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);

		// Pure left-to-right text. Mixed text falls into the next branch, because isMixed implies
		// not isRightToLeft, and all right-to-left text reaches the last branch.
		if (!bidi.isMixed() && !bidi.isRightToLeft()) {

			/*
			 * left to right text: segments of layout type 0 are written as
			 * text, the others as glyph outlines.
			 */
			int index = 0;

			Vector segments = TextEncoder.getInstance().getSegments(text);
			for (int i = 0; i < segments.size(); i++) {
				TextSegment segment = (TextSegment) segments.get(i);

				if (segment.getLayoutType() == 0) {
					writeText(contentStream, font, fontName, paint, x, y, transform, segment.getBytes(), false);
					Rectangle2D advance = font.getStringBounds(
							text.substring(index, index + segment.getBytes().length), frc);
					x += advance.getWidth();
					index += segment.getBytes().length;
				} else {
					GlyphVector gv = font.createGlyphVector(frc, text.substring(index,
							index + segment.getBytes().length));
					Shape glyphOutlines = gv.getOutline((float) x, (float) y);
					fillShape(glyphOutlines, paint, 0, 0, transform);
					x += gv.getLogicalBounds().getWidth();
					index += segment.getBytes().length;
				}
			}
		} else if (!bidi.isRightToLeft()) {
			/*
			 * mixed direction text: each run is laid out and drawn as glyph
			 * outlines.
			 */
			int start, limit;
			int level;
			int runCount = bidi.getRunCount();
			for (int i = 0; i < runCount; i++) {
				start = bidi.getRunStart(i);
				limit = bidi.getRunLimit(i);
				level = 0;

				if ((bidi.getRunLevel(i) & 1) == 1)
					level = 1;

				// The fifth argument is layout flags. Odd run levels pass
				// Font.LAYOUT_RIGHT_TO_LEFT, and even levels, including 0 and 2, are laid
				// out left to right.
				GlyphVector gv = font.layoutGlyphVector(frc, text.toCharArray(), start, limit, level);
				Shape glyphOutlines = gv.getOutline((float) x, (float) y);
				fillShape(glyphOutlines, paint, 0, 0, transform);
				x += gv.getLogicalBounds().getWidth();
			}
		} else {
			GlyphVector gv = font.layoutGlyphVector(frc, text.toCharArray(), 0, text.length(),
					Font.LAYOUT_RIGHT_TO_LEFT);
			Shape glyphOutlines = gv.getOutline((float) x, (float) y);
			fillShape(glyphOutlines, paint, 0, 0, transform);
			x += gv.getLogicalBounds().getWidth();
		}

		// no annotation was created, so only the cache needs to be invalidated
		invalidateCache();
	}

	/**
	 * Fill the area defined by the given shape with the given
	 * {@link java.awt.Paint}.
	 * 
	 * @param s
	 *            The shape to fill.
	 * @param paint
	 *            The paint to use to fill the shape.
	 * @param ox
	 *            X-axis offset
	 * @param oy
	 *            Y-axis offset
	 * @param tx
	 *            An optional transformation to use to place the shape.
	 *            <p>
	 */
	public void fillShape(Shape s, Paint paint, double ox, double oy, AffineTransform tx) {
		try {
			ContentStream contentStream = getContentStream();

			contentStream.setFillPaint(paint, this);

			AffineTransform transform = new AffineTransform(getPageTransform2());

			if (tx != null) {
				transform.concatenate(tx);
			}

			// write shape to content stream
			contentStream.appendPath(s.getPathIterator(transform), ox, oy, "f");

			// no annotation was created, so only the cache needs to be
			// invalidated
			invalidateCache();
		} catch (PDFException e) {
			// Callers get an unchecked RuntimeException carrying only the message of the
			// PDFException.
			throw new RuntimeException(e.getMessage());
		}
	}

	public Vector findText(String text, boolean caseSensitive, boolean wholeWords) throws PDFException {
		return super.findText(text, caseSensitive, wholeWords);
	}

	/**
	 * Returns an editable reference for the given annotation and stamps it into
	 * the page contents.
	 * 
	 * @param annotation
	 *            An annotation of this page.
	 * @return The reference, or null if none was created.
	 * @throws PDFException
	 */
	public AnnotationRef getAnnotationRef(Annotation annotation) throws PDFException {
		AnnotationRef ref = null;
		getAnnotations();

		if (annotations != null) {
			if (annotations.indexOf(annotation) < 0) {
				throw new PDFException("Invalid annotation reference");
			}

			// Widget, popup, link and screen annotations return null and leave the page unchanged.
			if (!(annotation instanceof WidgetAnnotation) && !(annotation instanceof PopupAnnotation)
					&& !(annotation instanceof LinkAnnotation) && !(annotation instanceof ScreenAnnotation)) {
				// Events are held back while the content operators are rewritten, and turned back
				// on before removeAnnotation so its removal event is sent.
				setEventsEnabled(false);

				if (((AnnotationImpl) annotation).getAppearance() == null) {
					AppearanceBuilder.build(document2.getDocumentHandler(), (AnnotationImpl) annotation, document2);
				}

				// Wrapping first lets the flattened appearance run from the initial graphics
				// state.
				wrapContentOperators();

				Object[] al = ((AnnotationImpl) annotation).flatten(getDocument(), getPageDict(), resourceContext,
						getContentOperators());
				if (al != null) {
					ref = new AnnotationRef(this, (AnnotationImpl) annotation, resourceContext,
							(AffineTransform) al[0], (String) al[1]);
				}

				saveContents();

				setEventsEnabled(true);

				removeAnnotation(annotation);
			}
		}
		return ref;
	}

	/**
	 * Returns all the editable Annotations on this page. Changing the values of
	 * the {@link AnnotationImpl} returned will not affect the page. To make
	 * changes to the Annotations that are saved the {@link AnnotationRef}
	 * should be used.
	 * 
	 * @param stampForms
	 *            Not used.
	 * 
	 * @return A {@link java.util.Vector} list of {@link AnnotationRef}
	 *         representing the Annotations on this page.
	 * 
	 * @throws PDFException
	 */
	public Vector getAnnotationRefs(boolean stampForms) throws PDFException {
		Vector v = new Vector();
		getAnnotations();

		if (annotations != null) {
			setEventsEnabled(false);

			boolean bInit = false;

			// Hidden annotations are not drawn. The flattenAnnotations call at the end still
			// removes every annotation that is not a widget, popup, link or screen, hidden ones
			// included.
			for (int i = 0; i < annotations.size(); ++i) {
				AnnotationImpl annotation = (AnnotationImpl) annotations.get(i);

				if (annotation instanceof WidgetAnnotation || annotation instanceof PopupAnnotation
						|| annotation instanceof LinkAnnotation || annotation instanceof ScreenAnnotation
						|| annotation.isHidden()) {
					continue;
				}

				// The operators are wrapped at most once, and only when at least one annotation is
				// drawn. saveContents below runs under the same condition.
				if (!bInit) {
					wrapContentOperators();
					bInit = true;
				}

				if (annotation.getAppearance() == null) {
					annotation.setAutoGenerated(true);
					AppearanceBuilder.build(document2.getDocumentHandler(), annotation, document2);
				}
				Object[] al = annotation.flatten(getDocument(), getPageDict(), resourceContext,
						getContentOperators());
				if (al != null) {
					v.add(new AnnotationRef(this, annotation, resourceContext, (AffineTransform) al[0],
							(String) al[1]));
				}
			}

			if (bInit) {
				saveContents();
			}

			setEventsEnabled(true);

			flattenAnnotations();
		}
		return v;
	}

	public void applyFormField(Widget wa) throws PDFException {
		/* load annotations into memory */
		getAnnotations();

		setEventsEnabled(false);

		wrapContentOperators();

		WidgetAnnotation pwa = (WidgetAnnotation) wa;

		pwa.flatten(getDocument(), getPageDict(), resourceContext, getContentOperators());

		/* save the content operators into the page contents */
		saveContents();

		setEventsEnabled(true);

		removeAnnotation(wa);

		fireEvent(new DocumentEvent(document2, 6, document2.getPageIndex(this)));

	}

	public PdfDocument getDocument() {
		return document2;
	}

	public BufferedImage getImage() throws PDFException {
		return renderImage(72);
	}

	public BufferedImage renderImage(int dpi) throws PDFException {
		// Page units are 1/72 inch. A 612x792 page at 150 dpi gives a 1275x1650 image, and a 90 or
		// 270 rotation swaps the two sides.
		double dScale = dpi / 72.0;

		PageRotation vt = PdfUtils.rotationWithScale(Math.toRadians(getRotation()), dScale,
				getWidth(), getHeight());
		// Truncated, not rounded. A dpi that gives a zero side makes BufferedImage throw
		// IllegalArgumentException.
		int w = (int) Math.abs(vt.extent.getX());
		int h = (int) Math.abs(vt.extent.getY());

		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		RenderTarget renderringContext = new RenderTarget(bi);

		// Alpha 0, so parts not painted by the page stay transparent.
		renderringContext.graphics.setColor(new Color(255, 255, 255, 0));

		// Clear the image
		renderringContext.graphics.fillRect(0, 0, w, h);

		// Clip to the page size
		renderringContext.graphics.clipRect(0, 0, w, h);

		// Scale it
		renderringContext.graphics.transform(vt.transform);

		// move the page origin to 0,0
		renderringContext.graphics.translate(-getOriginX(), -getTopOffset());

		// clear any error that may have occurred before rendering
		PDFErrorHandling.clearErrors();

		// paint page contents
		paintContents(renderringContext);

		// paint page annotations
		paintAnnotations(renderringContext, false, PDFRenderHints.isRenderComments(), true);

		if (document.getWatermark() != null) {
			Graphics2D g2d = (Graphics2D) renderringContext.graphics.create();
			g2d.transform(PdfUtils.getPageTransform(this));
			document.getWatermark().drawWatermark(g2d, 0, getPageIndex(), (int) PdfUtils.getPageWidth(this),
					(int) PdfUtils.getPageHeight(this));
			g2d.dispose();
		}

		// dispose of the graphics context to release resources
		renderringContext.graphics.dispose();

		// Check if there was any underlying PDF error while rendering
		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page.");

		return ImageUtils.convert(bi);
	}

	/**
	 * Returns the index of this page in the PDF document.
	 * 
	 * @return Page index (zero-based).
	 * 
	 */
	public int getPageIndex() {
		return document2.getPageIndex(this);
	}

	public double getHeight3() {
		// Narrowed to float before being widened back to double, so only float precision is kept.
		return (float) this.mediaBox.getHeight();
	}

	public double getWidth3() {
		return (float) this.mediaBox.getWidth();
	}

	public BufferedImage renderRegion(Rectangle2D rect, int dpi) throws PDFException {
		double dScale = dpi / 72.0;
		// Rounded up so the region is covered: 100x50 points at 144 dpi gives 200x100 pixels, and
		// 100.2 wide gives 201.
		int w = (int) Math.ceil(rect.getWidth() * dScale);
		int h = (int) Math.ceil(rect.getHeight() * dScale);

		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

		RenderTarget renderringContext = new RenderTarget(bi);

		renderringContext.graphics.setColor(new Color(255, 255, 255, 0));

		// Clear the image
		renderringContext.graphics.fillRect(0, 0, w, h);

		// Scale it
		renderringContext.graphics.scale(dScale, dScale);

		// Translate the rectangle we want to render to 0,0
		renderringContext.graphics.translate(-rect.getX(), -rect.getY());

		// apply the page rotation and move the page origin to 0,0
		PageRotation vt = PdfUtils.rotation(Math.toRadians(getRotation()), getWidth(),
				getHeight());
		renderringContext.graphics.transform(vt.transform);
		renderringContext.graphics.translate(-getOriginX(), -getTopOffset());

		// clear any error that may have occurred before rendering
		PDFErrorHandling.clearErrors();

		// paint page contents
		paintContents(renderringContext);

		// paint page annotations
		paintAnnotations(renderringContext, false, PDFRenderHints.isRenderComments(), true);

		if (document.getWatermark() != null) {
			Graphics2D g2d = (Graphics2D) renderringContext.graphics.create();
			g2d.transform(PdfUtils.getPageTransform(this));
			document.getWatermark().drawWatermark(g2d, 0, getPageIndex(), (int) PdfUtils.getPageWidth(this),
					(int) PdfUtils.getPageHeight(this));
			g2d.dispose();
		}

		// dispose of the graphics context to release resources
		renderringContext.graphics.dispose();

		// Check if there was any underlying PDF error while rendering
		PDFErrorHandling.checkForErrors_UsePDFException("Error getting image for page.");

		return ImageUtils.convert(bi);
	}

	/**
	 * The cached operators are dropped when the page's content stream was appended to since
	 * they were read, so that the next draw shows what was appended.
	 */
	public synchronized Vector getContentOperators() throws PDFException {
		if (contentStream != null && contentStream.takeAppended()) {
			contentCache = new SoftReference<>(null);
		}
		return super.getContentOperators();
	}

	public void invalidateCache() {
		contentCache = new SoftReference<>(null);

		// Event 1 is sent on every invalidation, unless events are disabled.
		fireEvent(new DocumentEvent(document2, 1, document2.getPageIndex(this)));
	}

	public boolean hasVisibleAnnotations() throws PDFException {
		Vector contents = getContentOperators();

		// true when the page has no content operators, or only three while
		// LicenseValidator.isValidLicense() reports true
		if (contents != null && contents.size() != 0
				&& (!LicenseValidator.isValidLicense() || contents.size() != 3)) {
			return false;
		}
		return true;
	}

	/**
	 * Paints the content of the source page to the current page beneath the
	 * current content. The transformations can be used to scale and move the
	 * area copied.
	 * 
	 * @param srcPage
	 * @param transX
	 * @param transY
	 * @param scaleX
	 * @param scaleY
	 * @throws PDFException
	 */
	public void drawPageBelow(PdfPage srcPage, double transX, double transY, double scaleX, double scaleY)
			throws PDFException {
		drawPageLayerBelow(srcPage, transX, transY, scaleX, scaleY, null);
	}

	/**
	 * Paints the given layer from the content of the source page to the current
	 * page beneath the current content. The transformations can be used to
	 * scale and move the area copied.
	 * 
	 * @param srcPage
	 * @param transX
	 * @param transY
	 * @param scaleX
	 * @param scaleY
	 * @throws PDFException
	 */
	public void drawPageLayerBelow(PdfPage srcPage, double transX, double transY, double scaleX, double scaleY,
			Layer layer) throws PDFException {
		/* get source page content stream objects */
		OperandArray srcContentObjs = srcPage.getContentsArray();
		if (srcContentObjs == null || srcContentObjs.size() <= 0)
			return;

		/*
		 * check if layer belongs to current page - otherwise throw an exception
		 */
		if (layer != null) {
			if (!hasLayer(layer)) {
				throw new IllegalArgumentException("Invalid layer: Layer is not from target document");
			}
		}

		/*
		 * Get source resource name cache for content stream update. This call
		 * will also try to update the current Resources dictionaries with those
		 * from the source page.
		 */
		PdfDictionary srcResources = (PdfDictionary) srcPage.pageDict.get("Resources");
		Hashtable resourceCache = importResources(srcResources);

		/* create new content stream byte array for the page. */
		ContentStream contentStream = new ContentStream();

		if (layer != null) {

			/*
			 * create new content stream byte array for optional content.
			 */
			PdfPage canvas = new AppearanceCanvas(document2, this, this.mediaBox);

			/*
			 * obtain Optional Content Reference
			 */
			PdfDictionary ocgDict = canvas.getPageDict();
			ocgDict.put("OC", ((OptionalContentGroup) layer).getObject());

			/* add ref for optional content */
			PdfReference pageRef = document2.getDocumentHandler().addObject(ocgDict);

			/*
			 * add a resource entry to the page for our optional content
			 * reference and get a local name for it.
			 */
			String ocg = resourceContext.addProperties(pageDict, pageRef);

			// In the layer case the page-level stream only opens the optional content; the
			// transformed source operators go into the canvas stream.
			contentStream.beginOptionalContent(ocg);

			ContentStream ocContent = canvas.getContentStream();

			// plot the paint region at x_dest, y_dest at the given scale.
			ocContent.appendTransform(getCopyTransform(this, srcPage, transX, transY, scaleX, scaleY),
					" cm");

			/* add to content stream */
			appendContentObjects(srcContentObjs, ocContent, resourceCache);

		} else {
			/* save graphics state */
			contentStream.append("\nq\n");

			// plot the paint region at x_dest, y_dest at the given scale.
			contentStream.appendTransform(getCopyTransform(this, srcPage, transX, transY, scaleX, scaleY),
					" cm");

			/* add to content stream */
			appendContentObjects(srcContentObjs, contentStream, resourceCache);

			/* restore graphics state */
			contentStream.append("\nQ\n");
		}

		/* create the stream object and insert it before the existing contents */
		PdfReference ref = document2.getDocumentHandler().addObject(contentStream);

		// Inserted at index 0, the new stream is painted before all existing content and so lies
		// beneath it.
		getOrCreateContents().insert(ref, 0);
	}

	public void removeAnnotation(Annotation annotation) throws PDFException {
		AnnotationImpl ann = (AnnotationImpl) annotation;

		getAnnotations();

		// Unknown annotations throw rather than being ignored.
		if (annotations.indexOf(annotation) >= 0) {

			removeFromAnnots(ann);
			annotations.remove(annotation);

			// Remove popup annotation
			if (ann.getPopup() != null) {
				removeDictFromAnnots(ann.getPopup().getDictionary());
			}

			// Remove state annotations that refer to this annotation
			if (ann.getStateMap() != null) {
				Set keys = ann.getStateMap().keySet();

				for (Iterator iter = keys.iterator(); iter.hasNext();) {
					String ns = (String) iter.next();

					Vector v = ann.getStates(ns);

					// State annotations, text annotations with a state model, are removed
					// recursively, each going through the same checks and events.
					for (int i = 0; i < v.size(); i++) {
						AnnotationImpl annot = (AnnotationImpl) v.get(i);
						if ((annot instanceof TextAnnotation) && ((TextAnnotation) annot).getStateModel() != null) {
							removeAnnotation(annot);
						}
					}
				}
			}

			// Removing a widget also removes its field from the form model.
			if (annotation instanceof WidgetAnnotation) {
				if (getDocument().getFormModel() != null) {
					((AcroFormModel) getDocument().getFormModel()).removeField(((WidgetAnnotation) annotation).getField());
				}
			}

			if (ann instanceof StampAnnotation || ann instanceof LinkAnnotation) {
				getDocument().markModified();
			}
			fireEvent(new DocumentEvent(document2, 10, getPageIndex(), annotation));

		} else {
			throw new PDFException("Invalid annotation reference");
		}
	}

	/**
	 * Writes this page as an image.
	 * 
	 * @param outputStream
	 *            The stream to use to save the image.
	 * @param dpi
	 *            The resolution to use to render the image.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeImage(OutputStream outputStream, int dpi) throws PDFException, IOException {
		boolean smoothResize = PDFRenderHints.getImageSmoothReduction();

		/*
		 * Resize interpolation is enabled while rendering the page.
		 */
		PDFRenderHints.setImageSmoothReduction(true);
		// PDFRenderHints is a global setting; it is switched on for the render and set back to the
		// caller's value afterwards.
		BufferedImage spi;
		try {
			spi = renderImage(dpi);
		} finally {
			/* restore the interpolation setting */
			PDFRenderHints.setImageSmoothReduction(smoothResize);
		}

		PageImageWriter.write(outputStream, spi, dpi, dpi);
	}

	/**
	 * Exports this page to a JPEG image.
	 * 
	 * @param fout
	 *            The stream to use to save the image.
	 * @param dpi
	 *            The resolution to use to render the image.
	 * @param quality
	 *            The quality of the JPEG. A number between 0 and 1. 1 has the
	 *            best quality.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeJpeg(OutputStream fout, int dpi, float quality) throws IOException, PDFException {

		boolean smoothResize = PDFRenderHints.getImageSmoothReduction();

		/*
		 * Resize interpolation is enabled while rendering the page.
		 */
		PDFRenderHints.setImageSmoothReduction(true);

		BufferedImage bi;
		try {
			bi = renderImage(dpi);
		} finally {
			/* restore the interpolation setting */
			PDFRenderHints.setImageSmoothReduction(smoothResize);
		}

		// now write to JPEG
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fout);
		JPEGEncodeParam param = JPEGCodec.getDefaultJPEGEncodeParam(bi);
		param.setDensityUnit(JPEGEncodeParam.DENSITY_UNIT_DOTS_INCH);
		param.setXDensity(dpi);
		param.setYDensity(dpi);
		// Quality runs from 0 to 1, and true forces baseline JPEG tables.
		param.setQuality(quality, true);
		encoder.encode(bi, param);
		fout.flush();
	}

	/**
	 * Write this page to a raster image.
	 * 
	 * @param outputStream
	 *            The stream to use to save the image.
	 * @param dpi
	 *            The resolution to use to render the image.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeRaster(OutputStream outputStream, int dpi) throws PDFException, IOException {
		/* save our default state */

		boolean smoothResize = PDFRenderHints.getImageSmoothReduction();

		/*
		 * Resize interpolation is enabled while rendering the page.
		 */
		PDFRenderHints.setImageSmoothReduction(true);

		BufferedImage spi;
		try {
			spi = renderImage(dpi);
		} finally {
			/* restore the interpolation setting */
			PDFRenderHints.setImageSmoothReduction(smoothResize);
		}

		RasterWriter.write(outputStream, spi, dpi, dpi);
	}

	/**
	 * Exports this page to a TIFF image.
	 * 
	 * @param outputStream
	 *            The stream to use to save the image.
	 * @param dpi
	 *            The resolution to use to render the image.
	 * @param compression
	 *            Type of compression used.
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeTiffCompressed(OutputStream outputStream, double dpi, String compression) throws IOException,
			PDFException {

		// The dpi is truncated, so 150.7 becomes 150.
		writeTiff(outputStream, new TIFFOptions((int) dpi, compression));

	}

	/**
	 * Exports this page to a TIFF image.
	 * 
	 * @param outputStream
	 *            The stream to use to save the image.
	 * @param tiffOpt
	 *            The TIFF options, including the resolution.
	 * 
	 * @throws IOException
	 * @throws PDFException
	 */
	public void writeTiff(OutputStream outputStream, TIFFOptions tiffOpt) throws IOException, PDFException {

		boolean smoothResize = PDFRenderHints.getImageSmoothReduction();

		/*
		 * Resize interpolation is enabled while rendering the page.
		 */
		PDFRenderHints.setImageSmoothReduction(true);

		// Here the setting is put back only after the TIFF has been written.
		try {
			TiffWriter.write(outputStream, renderImage(tiffOpt.getDPI()), tiffOpt);
		} finally {
			/* restore the interpolation setting */
			PDFRenderHints.setImageSmoothReduction(smoothResize);
		}

	}

	/**
	 * Sets the art box on the current page.
	 * <p>
	 * 
	 * @param box
	 *            Rectangle defining the new art box of the current page.
	 */
	public void setArtBox(Rectangle2D box) {
		/*
		 * update page dictionary attribute, update copy object box, and fire
		 * page modified event.
		 */
		OperandArray tmpArray = PdfValues.toArray(box);

		pageDict.put("ArtBox", tmpArray);

		// A clone is kept so later changes to the caller's rectangle do not alter the page; the
		// dictionary gets its own array.
		this.artBox = (Rectangle2D) box.clone();

		fireEvent(new DocumentEvent(document2, 7, document2.getPageIndex(this)));
	}

	/**
	 * Sets the bleed box on the current page.
	 * <p>
	 * 
	 * @param box
	 *            Rectangle defining the new bleed box of the current page.
	 */
	public void setBleedBox(Rectangle2D box) {
		/*
		 * update page dictionary attribute, update copy object box, and fire
		 * page modified event.
		 */
		OperandArray tmpArray = PdfValues.toArray(box);

		pageDict.put("BleedBox", tmpArray);

		this.bleedBox = (Rectangle2D) box.clone();

		fireEvent(new DocumentEvent(document2, 7, document2.getPageIndex(this)));

	}

	/**
	 * Sets a clipping area to clip all drawing on the page to the area.
	 * <p>
	 * 
	 * @param clip
	 *            Area representing the new clipping area.
	 */
	public void setClip(Area clip) throws PDFException {
		ContentStream cs = getContentStream();
		if (clip == null) {
			cs.resetClip();
			// A null clip resets clipping and forgets the stored area, so the next non-null area
			// is always applied.
			cs.clipArea = null;
		} else if (!clip.equals(cs.clipArea)) {
			cs.resetClip();
			if (clip.isEmpty()) {
				// An empty area clips to a zero-size rectangle, hiding everything drawn after it.
				cs.append("0 0 0 0 re\nW n\n");
			} else {
				cs.appendPath(clip.getPathIterator(getPageTransform2()), 0, 0, "W n");
			}
			cs.clipArea = clip;
		}
	}

	/**
	 * Sets the crop box on the current page.
	 * <p>
	 * 
	 * @param box
	 *            Rectangle defining the new crop box of the current page.
	 */
	public void setCropBox(Rectangle2D box) throws PDFException {
		/*
		 * update page dictionary attribute, update copy object box, and fire
		 * page modified event.
		 */
		OperandArray tmpArray = PdfValues.toArray(box);

		/* update dictionary with new value */
		pageDict.put("CropBox", tmpArray);

		// Unlike the constructor, the new crop box is not intersected with the media box.
		this.cropBox = (Rectangle2D) box.clone();
		this.transform = null;

		/*
		 * the annotations are loaded and adjusted to the new crop area.
		 */
		if (annotations == null) {
			annotations = loadAnnotations();
		}

		if (annotations != null) {
			/* recalculate new offsets for annotations */
			double pageRectY = getPageTop();

			for (int i = 0; i < annotations.size(); i++) {
				((AnnotationImpl) annotations.get(i)).setPageTop(pageRectY);
			}
		}

		fireEvent(new DocumentEvent(document2, 13, document2.getPageIndex(this)));
	}

	/**
	 * Sets the rotation angle of the current page to the value specified by
	 * {@code angle}.
	 * <p>
	 * 
	 * @param angle
	 *            New rotation angle of the current page.
	 */
	public void setRotation(int angle) throws PDFException {
		/* set document modified */
		document2.markModified();

		/* update page dictionary with new rotation */
		this.rotation = angle;
		this.transform = null;

		// The angle is stored as given, with no normalisation to multiples of 90 or to 0..359.
		pageDict.put("Rotate", new PdfNumber(angle));

		/* clear content cache */
		contentCache = new SoftReference<>(null);

		/* fire page modified event */
		fireEvent(new DocumentEvent(document2, 13, document2.getPageIndex(this)));
	}

	/**
	 * Sets the trim box on the current page.
	 * <p>
	 * 
	 * @param box
	 *            Rectangle defining the new trim box of the current page.
	 */
	public void setTrimBox(Rectangle2D box) {
		/*
		 * update page dictionary attribute, update copy object box, and fire
		 * page modified event.
		 */
		OperandArray tmpArray = PdfValues.toArray(box);

		pageDict.put("TrimBox", tmpArray);

		this.trimBox = (Rectangle2D) box.clone();

		fireEvent(new DocumentEvent(document2, 7, document2.getPageIndex(this)));
	}

	/**
	 * Strokes the area defined by the given shape with the given
	 * {@link java.awt.Paint}.
	 * <p>
	 * 
	 * @param s
	 *            Shape to use for stroking the page.
	 * @param paint
	 *            Paint to use for the stroke operation.
	 * @param ox
	 *            X-axis offset
	 * @param oy
	 *            Y-axis offset
	 * @param tx
	 *            An optional transformation to use to place the shape.
	 *            <p>
	 */
	public void strokeShape(Shape s, Paint paint, double ox, double oy, AffineTransform tx) {
		try {
			ContentStream cs = getContentStream();
			cs.setStrokePaint(paint, this);
			AffineTransform atx = new AffineTransform(getPageTransform2());
			if (tx != null) {
				atx.concatenate(tx);
			}
			cs.appendPath(s.getPathIterator(atx), ox, oy, "S");

			// no annotation was created, so only the cache needs to be
			// invalidated
			invalidateCache();
		} catch (PDFException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Return the name this page uses for the given gradient paint. If there is
	 * no name associated with this paint, then a new one is created and added
	 * to the page.
	 * <p>
	 * 
	 * @param gradientPaint
	 *            Gradient paint to create or lookup.
	 * 
	 * @return String representing the named gradient paint on the current page.
	 */
	public String getGradientName(GradientPaint gradientPaint) throws PDFException {
		/* lookup a reference to the given gradient paint */
		GradientPattern gradientPattern = null;

		if (this.gradientPaints != null) {
			for (int i = 0; i < this.gradientPaints.size(); i++) {
				GradientPattern comparePattern = (GradientPattern) this.gradientPaints.get(i);

				// Patterns are reused per page: the first stored pattern that matches the paint is
				// returned.
				if (GradientPattern.matches(gradientPaint, comparePattern.getPaint())) {
					gradientPattern = comparePattern;
					break;
				}
			}
		} else {
			this.gradientPaints = new Vector();
		}

		/* if gradient pattern is not found then create a new one */
		if (gradientPattern == null) {
			/* create gradient pattern for the given gradient paint */
			gradientPattern = new GradientPattern("GP", gradientPaint, getPageTop());

			/*
			 * create a pdf reference for gradient pattern and find a local name
			 * for it.
			 */
			this.gradientPaints.add(gradientPattern);
			PdfReference pageRef = document2.getDocumentHandler().addObject(gradientPattern);
			gradientPattern.setName(resourceContext.addPattern(pageDict, pageRef));
		}

		return gradientPattern.getName();
	}

	/**
	 * Creates and add a PDF transparency group.
	 * <p>
	 * 
	 * @param alpha
	 *            Alpha parameter for ExtGStateDict.
	 * @param opacity
	 *            Opacity parameter for ExtGStateDict.
	 * @param bm
	 *            Blend mode parameter for ExtGStateDict.
	 * 
	 * @return name assigned to the newly added transparency group in the
	 *         graphics state resource dictionary of the page.
	 * @throws PDFException
	 */
	public String addTransparencyGroup(double alpha, double opacity, String bm) throws PDFException {
		// Each call creates a new ExtGState, even for values used before.
		PdfReference ref = document2.createExtGState(alpha, opacity, bm);
		String transparencyGroup = resourceContext.addExtGState(pageDict, ref);

		PdfDictionary groupDict = (PdfDictionary) pageDict.get("Group");

		// An existing Group dictionary keeps its other entries but has S and CS set to
		// Transparency and DeviceRGB.
		if (groupDict != null) {
			groupDict.put("S", new PdfName("Transparency"));
			groupDict.put("CS", new PdfName("DeviceRGB"));
		} else {
			groupDict = new PdfDictionary();
			groupDict.put("Type", new PdfName("Group"));
			groupDict.put("S", new PdfName("Transparency"));
			groupDict.put("CS", new PdfName("DeviceRGB"));

			pageDict.put("Group", groupDict);
		}

		return transparencyGroup;
	}

	void updateAnnotationReferences(PageCopier.ReferenceMap referenceMap, Integer iobjIndex) throws PDFException {
		if (annotations != null) {
			Vector vp = new Vector(annotations.size());
			for (int i = 0; i < annotations.size(); i++) {
				AnnotationImpl wa = (AnnotationImpl) annotations.get(i);
				if (wa != null) {
					// Names are made unique within the page: null or repeated names get a new
					// unique id before being recorded.
					if (vp.contains(wa.getName()) || wa.getName() == null) {
						wa.setName(new String(PdfUtils.createUniqueId()));
					}

					vp.add(wa.getName());

					// Popup and widget annotations keep their references as they are.
					if (!(wa instanceof PopupAnnotation)
							&& !(wa instanceof WidgetAnnotation)) {
						wa.updateReferences(referenceMap, iobjIndex);
					}
				}
			}
		}
	}

	private Hashtable importResources(PdfDictionary resources) throws PDFException {
		// add objects from source resources
		if (resources != null) {
			PdfDictionary currentResources = (PdfDictionary) pageDict.get("Resources");
			if (currentResources != null) {
				// When the page has Resources, the source entries are merged in and the returned
				// table maps source names to the names used here.
				Hashtable resTable = ResourceManager.mergeResources(currentResources,
						resources);

				resourceContext.setResources(currentResources);

				return resTable;
			} else {
				// When the page has no Resources, it adopts the source's dictionary as is, and
				// null is returned because no names change.
				PdfReference ref = pageDict.putReference("Resources", resources);
				resourceContext.setResources((PdfDictionary) ref.getObject());
			}
		}

		return null;
	}

	private void removeDictFromAnnots(PdfDictionary annot) throws PDFException {
		OperandArray objArray = (OperandArray) pageDict.get("Annots");

		if (objArray == null) {
			throw new PDFException("Inconsistent annotation state.");
		}

		for (int i = 0; i < objArray.size(); i++) {
			// Identity comparison; only the first matching entry is removed, and absence throws.
			if (objArray.get(i) == annot) {
				objArray.remove(i);
				return;
			}
		}
		throw new PDFException("Inconsistent annotation state.");
	}

	private void removeFromAnnots(AnnotationImpl annot) throws PDFException {
		OperandArray objArray = (OperandArray) pageDict.get("Annots");

		if (objArray == null) {
			throw new PDFException("Inconsistent annotation state.");
		}

		for (int i = 0; i < objArray.size(); i++) {
			// Each Annots entry must resolve to a PdfDictionary for this cast.
			PdfDictionary objRef = (PdfDictionary) objArray.get(i);
			if (objRef == annot.getDictionary()) {
				objArray.remove(i);
				return;
			}
		}
		throw new PDFException("Inconsistent annotation state.");
	}

	private void setEventsEnabled(boolean isEnabled) {
		this.annotationsEnabled = isEnabled;
	}

	private void fireEvent(DocumentEvent evt) {
		// Every event from this page goes through the flag set by setEventsEnabled.
		if (annotationsEnabled)
			document2.fireEvent(evt);
	}

	private OperandArray getOrCreateContents() throws PDFException {
		/*
		 * make sure the page Contents entry is an array and return it.
		 */
		PdfObject contentObject = pageDict.get("Contents");
		if (contentObject instanceof OperandArray) {
			return (OperandArray) contentObject;
		} else if (contentObject instanceof PdfStream) {
			// A single stream is replaced by an array holding its raw reference, so Contents must
			// be stored as an indirect reference here.
			PdfReference ref = (PdfReference) pageDict.getRaw("Contents");

			OperandArray array = new OperandArray();
			array.add(ref);
			pageDict.put("Contents", array);
			return array;
		} else if (contentObject == null) {
			/*
			 * create new array and add it to the page dictionary.
			 */
			OperandArray array = new OperandArray();

			pageDict.put("Contents", array);
			return array;
		} else {
			/* create new array, and add array to page dictionary. */
			OperandArray contentRef = new OperandArray();

			pageDict.put("Contents", contentRef);

			return contentRef;
		}
	}

	/**
	 * This method leaves pageDict unchanged. For a single stream it returns a new one-element
	 * array on each call, and null when there is no Contents.
	 */
	private OperandArray getContentsArray() throws PDFException {
		PdfObject contentObject = pageDict.get("Contents");
		if (contentObject instanceof OperandArray) {
			return (OperandArray) contentObject;
		} else if (contentObject instanceof PdfStream) {
			OperandArray array = new OperandArray();
			array.add(((PdfStream) contentObject).getReference());
			return array;
		} else {
			return null;
		}
	}

	private AffineTransform getPageTransform2() {
		// Creates a transform to move the origin of the page from the bottom
		// left to the upper left and moves a coordinate so that the upper left
		// is 0,0.
		if (transform == null) {
			// Computed on first use and then reused; setCropBox and setRotation clear it, so later
			// changes to cropBox or rotation reach this transform. It flips y so the crop
			// box's top-left corner becomes 0,0: a crop box of 0,0,612,792 sends point 0,0 to
			// 0,792 in PDF space.
			transform = new AffineTransform(1.0, 0.0, 0.0, -1.0, cropBox.getX(), cropBox.getY()
					+ cropBox.getHeight());

			// now multiple by rotation transform
			if (rotation != 0) {
				// apply a rotational transform
				transform.rotate(Math.toRadians(-rotation));
				Point2D dim = new Point2D.Double(cropBox.getWidth(), cropBox.getHeight());

				// Rotating the crop box size shows which axis turns negative. With 612x792 at 90
				// degrees, dim becomes (-792, 612), so the transform is shifted by -792 on x to
				// bring the rotated page back to the positive quadrant.
				AffineTransform.getRotateInstance(Math.toRadians(rotation)).transform(dim, dim);

				if (dim.getX() < 0)
					transform.translate(dim.getX(), 0);
				if (dim.getY() < 0)
					transform.translate(0, dim.getY());
			}
		}
		return transform;
	}

	private AffineTransform getCopyTransform(PdfPage dstPage, PdfPage srcPage, double transX,
			double transY, double scaleX, double scaleY) {

		/* get rotational difference */
		int diff = (getRotation() - srcPage.getRotation()) % 360;

		/* if diff is non zero */
		if (diff != 0) {
			// The pages differ by 180 degrees, so width and height keep their axes. The other
			// case, 90 or 270 degrees apart, swaps them below.
			if (diff % 180 == 0) {
				PageRotation vt = PdfUtils.rotation(Math.toRadians(diff), srcPage.getWidth(), srcPage.getHeight());
				vt.transform.translate(-srcPage.getOriginX() * scaleX, -srcPage.getTopOffset() * scaleY);

				double shifty = getHeight() - srcPage.getHeight();
				vt.transform.translate(0, -shifty);

				/* translate */
				vt.transform.translate(transX, transY);

				/* scale */
				vt.transform.scale(scaleX, scaleY);

				return vt.transform;
			} else {
				PageRotation vt = PdfUtils.rotation(Math.toRadians(diff), srcPage.getWidth(),
						srcPage.getHeight());
				vt.transform.translate(-srcPage.getTopOffset() * scaleY, -srcPage.getOriginX() * scaleX);

				PageRotation dstVt = PdfUtils.rotation(Math.toRadians(dstPage.getRotation()), dstPage.getWidth(),
						dstPage.getHeight());

				double shifty = Math.abs(dstVt.extent.getY()) - Math.abs(vt.extent.getY());

				vt.transform.translate(-shifty, 0);

				/* now swap x and y on translation and scale parameters */
				vt.transform.translate(transY, transX);
				// The axes are turned a quarter turn here, so the caller's x offset and scale act
				// along the rotated y axis and the reverse.
				vt.transform.scale(scaleY, scaleX);

				return vt.transform;
			}
		} else {
			// compensate for difference in page boundaries
			double tx = (this.cropBox.getX() - srcPage.cropBox.getX()) + transX;
			// PDF y points up, so the source's scaled top edge is aligned with the destination's
			// top edge and transY moves it down. Same 0,0,612,792 boxes at scale 0.5 and transY 0
			// give ty = 792 - 396 = 396.
			double ty = (this.cropBox.getMaxY() - (srcPage.cropBox.getMaxY() * scaleY)) - transY;

			return new AffineTransform(scaleX, 0.0, 0.0, scaleY, tx, ty);
		}

	}

	private RenderContext getRenderContext() {
		if (this.renderContext == null)
			this.renderContext = new RenderContext(this);

		return this.renderContext;
	}

	private void writeText(ContentStream cs, Font font, String fontName, Paint paint, double ox, double oy,
			AffineTransform tx, byte[] objBits, boolean raw) throws PDFException {
		cs.setTextPaint(paint, this);

		cs.append("BT\n");

		AffineTransform atx = new AffineTransform(getPageTransform2());
		if (tx != null)
			atx.concatenate(tx);

		atx.translate(ox, oy);

		// The font transform is applied before the y flip, so its skew or stretch acts in top-down
		// glyph space. The font size is not part of Tm; it is written separately with Tf.
		atx.concatenate(font.getTransform());

		// The page transform has already flipped y, and flipping again keeps the glyphs upright.
		atx.scale(1.0, -1.0);

		cs.appendTransform(atx, " Tm");

		cs.append(new StringBuffer().append("/").append(fontName).append(" ").toString());

		cs.appendNumber((double) font.getSize2D());

		// write out the font operator
		cs.append(" Tf\n");

		// write out font data
		cs.appendBytes(PdfString.encode(objBits, true, raw));

		cs.append(" Tj\n");

		// end of text
		cs.append("ET\n");
	}

	private String getFontName(Font font, boolean embed) throws PDFException {
		// Null from the document means the font has no resource, and drawText then draws glyph
		// outlines.
		PdfReference fontRef = document2.getFontRef(font, embed);
		if (fontRef != null) {
			return resourceContext.addFont(pageDict, fontRef);
		}
		return null;
	}

	private ImageInfo getImageInfo(Image image, ImageSettings imageOptions) throws PDFException {
		PdfReference ref = document2.getImageRef(image, imageOptions);

		String imgName = resourceContext.addXObject(pageDict, ref);

		PdfFile file = (PdfFile) ref.getObject();

		ImageInfo imgInfo = new ImageInfo();
		imgInfo.name = imgName;
		// Width and Height come from the image dictionary, in pixels.
		imgInfo.width = PdfUtils.toInt(file.get("Width"));
		imgInfo.height = PdfUtils.toInt(file.get("Height"));

		imgInfo.ref = ref;

		return imgInfo;
	}

	protected void addWidget(Vector annotations2, WidgetAnnotation wa) {
		wa.setRenderContext(getRenderContext());
		annotations2.add(wa);
	}

	protected AcroFormModel createAcroForm() throws PDFException {
		return document2.createFormModel();
	}

	protected AnnotationFactory newAnnotationFactory() {
		return document2.getAnnotationFactory();
	}

	protected ContentStream getContentStream() throws PDFException {
		// if the content stream for the page has not been created then
		// lets add it.
		if (contentStream == null) {
			OperandArray operandArray = getOrCreateContents();

			if (operandArray.size() > 0) {
				// wrap the existing page content in q/Q operators
				((PdfStream) operandArray.get(0)).beginWrap();
				((PdfStream) operandArray.get(operandArray.size() - 1)).endWrap();
			}
		}

		// This runs straight after the wrap above on the same call. The new stream is added as the
		// last Contents entry, so anything drawn into it paints over the existing content.
		if (contentStream == null) {
			OperandArray operandArray = getOrCreateContents();
			contentStream = new ContentStream();

			operandArray.addReference(contentStream);
		}

		return contentStream;
	}

	void insertAnnotation(Annotation annotation, boolean sendEvent) throws PDFException {
		AnnotationImpl ann = (AnnotationImpl) annotation;

		PdfDictionary annotDict = ann.getDictionary();
		if (annotDict == null) {
			throw new PDFException("Error adding annotations - null dictionary");
		}

		// A dictionary that already has a P entry is on a page; adding it again is refused.
		if (annotDict.getRaw("P") != null) {
			throw new PDFException("Annotation already belongs to a page.");
		}

		if (ann.getContext() == null) {
			ann.setContext(document.getContext());
		}
		PDFPermissions perm = document2.getPermissions();
		// Without the owner password, the document's annotation-modify permission decides whether
		// any annotation may be added.
		if (perm != null && !perm.ownerPasswordEntered()) {
			if (!perm.isModifyAnnotsAllowed()) {
				throw new PDFPermissionException(LocalizedStrings.messages.getString("Nopermissiontomodifyannotations"));
			}

		}
		getAnnotations();

		/* retrieve annotation key to add annotation reference */
		PdfObject subObj = pageDict.get("Annots");

		OperandArray annotationArray;

		/*
		 * if the annotation array does not exist in the page dictionary, then
		 * it needs to be created and added to the page dictionary.
		 */
		if (subObj == null || !(subObj instanceof OperandArray)) {
			annotationArray = new OperandArray();
			pageDict.put("Annots", annotationArray);
		} else
			annotationArray = (OperandArray) subObj;

		/*
		 * Check to see if dictionary for this Annotation has a popup dictionary
		 * that needs to be updated.
		 */
		PdfDictionary popupDict = (PdfDictionary) annotDict.get("Popup");

		/*
		 * if there is a popup dictionary associated with the annotation then
		 * add it to the annotation array and point the annotation at it.
		 */
		if (popupDict != null) {
			// The popup's Parent is cleared before the popup is added and set again once the
			// annotation has its reference. As a result the popup comes before its annotation in
			// Annots.
			popupDict.remove("Parent");

			annotDict.put("Popup", annotationArray.addReference(popupDict));
		}

		/* Add the modified annotation to the specified object */
		PdfReference objRef = annotationArray.addReference(annotDict);

		/* add reference to current object */
		annotDict.putReference("P", pageDict);

		/*
		 * add reference for original Popup dictionary if it exists
		 */
		if (popupDict != null) {
			popupDict.put("Parent", objRef);
		}

		/* insert the given annotation in the annotations vector. */
		annotations.add(annotation);

		// The annotation's coordinates are tied to this page's media box top.
		ann.setPageTop(getPageTop());

		/* Send page modification event */

		if (sendEvent) {
			fireEvent(new DocumentEvent(document2, 8, getPageIndex(), annotation));
		}
	}

	void clearAnnotations() {
		annotations = null;
	}

	/**
	 * Draws the editable {@link WidgetAnnotation}s found on this page to the
	 * page contents and removes them from the page annotation list.
	 * 
	 * @param recursive
	 *            If false, {@link ImageWidget}s are removed without being drawn.
	 * 
	 * @param stampWidgets
	 *            If true, widgets are drawn even when they are not visible.
	 * 
	 * @throws PDFException
	 */
	void flattenWidgets(boolean recursive, boolean stampWidgets) throws PDFException {
		getAnnotations();

		if (annotations != null) {
			// Per-removal events are held back during the loop, and one event 6 is sent at the
			// end.
			setEventsEnabled(false);

			boolean modified = false;

			// Iterates backwards because removeAnnotation shrinks the list. Every widget is
			// removed, but only the ones passing the test below are drawn first.
			for (int i = annotations.size() - 1; i >= 0; --i) {
				AnnotationImpl annot = (AnnotationImpl) annotations.get(i);

				if (annot instanceof WidgetAnnotation) {
					if ((!(annot instanceof ImageWidget) || recursive)
							&& (annot.isVisible() || stampWidgets)
							&& !annot.isHidden()) {
						if (!modified) {
							wrapContentOperators();
							modified = true;
						}

						annot.flatten(getDocument(), getPageDict(), resourceContext,
								getContentOperators());
					}

					removeAnnotation(annot);
					// Removing a widget counts as a change, so saveContents runs even when nothing
					// was drawn.
					modified = true;
				}
			}

			setEventsEnabled(true);

			if (modified) {
				saveContents();

				/*
				 * fire event that the form has been flattened.
				 */
				fireEvent(new DocumentEvent(document2, 6, document2.getPageIndex(this)));
			}
		}
	}

	double getPageTop() {
		// A media box of 0,0,612,792 gives 792; one starting at y 10 gives 802.
		return mediaBox.getHeight() + mediaBox.getY();
	}

	PdfDictionary getPageDict() {
		return pageDict;
	}

	public PdfDictionary getPageDictionary() {
		return getPageDict();
	}

	ResourceManager getResources() {
		return resourceContext;
	}

	ResourceManager getResourcesRef() {
		// Returns the same object as getResources.
		return resourceContext;
	}

	void setDocument(PdfDocument pdfdoc) {
		document2 = pdfdoc;
	}

	void attachAnnotations(PdfDictionary cpd) throws PDFException {
		// Attach the annotations to the given page dictionary
		if (annotations == null) {
			annotations = loadAnnotations();
		}

		if (annotations != null) {
			for (int i = 0; i < annotations.size(); i++) {
				AnnotationImpl wa = (AnnotationImpl) annotations.get(i);

				wa.setPage(cpd);

				// An appearance is built for every annotation, including ones that already have
				// one.
				AppearanceBuilder.build(document2.getDocumentHandler(), wa, document2);
			}
		}
	}

	void exportAnnotations(ObjectTable cache, OperandArray annots, int indPage)
			throws PDFException {
		if (annotations != null) {
			/*
			 * copies of the annotation dictionaries are added to the given
			 * table and array, referring to the page by index.
			 */
			Vector vp = new Vector(annotations.size());
			for (int i = 0; i < annotations.size(); i++) {
				AnnotationImpl wa = (AnnotationImpl) annotations.get(i);

				if (wa instanceof PopupAnnotation || wa instanceof WidgetAnnotation) {
					continue;
				}

				/* fix annotation internal page/parent reference */
				PdfDictionary dict = (PdfDictionary) wa.getDictionary().copy();

				dict.remove("P");
				dict.put("Page", new PdfNumber(indPage));

				// A missing NM is created in the copy and written back to the annotation. A
				// duplicate NM within this page is replaced in the copy only.
				if (dict.get("NM") == null) {
					String nm = new String(PdfUtils.createUniqueId());
					dict.put("NM", new PdfString(nm));
					wa.setName(nm);
				}

				if (vp.contains(((PdfString) dict.get("NM")).getValue())) {
					dict.put("NM", new PdfString(PdfUtils.createUniqueId()));
				}

				vp.add(((PdfString) dict.get("NM")).getValue());

				PdfDictionary popup = (PdfDictionary) dict.get("Popup");

				if (popup != null) {
					popup = (PdfDictionary) popup.copy();
					popup.remove("P");
					popup.remove("Parent");
					dict.putReference("Popup", popup);
				}

				// An in-reply-to dictionary is replaced by its NM string, so the exported copy
				// refers to the parent by name.
				if (dict.get("IRT") instanceof PdfDictionary) {
					PdfDictionary irt = (PdfDictionary) dict.get("IRT");
					if (irt.get("NM") instanceof PdfString) {
						dict.put("IRT", irt.get("NM"));
					}
				}
				PdfReference annotRef = cache.addObject(dict);

				// The popup's Parent can only be set once the annotation copy has its reference
				// from the table.
				if (popup != null)
					popup.put("Parent", annotRef);

				annots.add(annotRef);
			}
		}
	}

	/**
	 * Creates and adds a page watermark.
	 * 
	 * @param fontRef
	 *            Reference pointing to the font dictionary.
	 */
	final void addWatermark(PdfReference fontRef) throws PDFException {
		String fontName = resourceContext.addFont(pageDict, fontRef);

		double ns = 612, os = 792;
		// The sizes scale with the crop box against 612 by 792: a 1224x1584 crop box gives ratios
		// of 2 and a 144 point diagonal line.
		double xRatio = this.cropBox.getWidth() / ns;
		double yRatio = this.cropBox.getHeight() / os;

		/* diagonal text size, scaled to the page */
		double pointSize = 72.0 * Math.max(xRatio, yRatio);

		Rectangle2D bbox = FontUtils.getFont((float) pointSize)
				.getStringBounds("Example Vendor", null);

		// w/√2 + h/√2 is the width of the text box once turned 45 degrees, used to centre it on
		// the page.
		double radius = Math.sqrt((bbox.getWidth() * bbox.getWidth()) / 2.0)
				+ Math.sqrt((bbox.getHeight() * bbox.getHeight()) / 2.0);

		double tx = (this.cropBox.getWidth() - radius) / 2.0
				+ Math.sqrt((bbox.getHeight() * bbox.getHeight()) / 2.0) - 10.0 * xRatio
				+ this.cropBox.getX();
		double ty = ((this.cropBox.getHeight() - radius) / 2.0) + 10.0 * yRatio
				+ this.cropBox.getY();

		StringBuffer sb = new StringBuffer();
		// 0.707 is about cos 45° and sin 45°, so the text rises diagonally at 45 degrees.
		sb.append("BT\n0.707 0.707 -0.707 0.707 " + tx + " " + ty + " Tm\n");
		sb.append("0 0 Td\n0.85 0.85 0.85 rg\n");
		sb.append("/" + fontName + " " + pointSize + " Tf\n");
		sb.append("(Example Vendor) Tj\n");
		sb.append("ET\n");

		pointSize = 12.0 * Math.max(xRatio, yRatio);
		bbox = FontUtils.getFont((float) pointSize).getStringBounds(
				"Example Vendor - For Evaluation Only - http://www.vendor.example", null);

		tx = ((this.cropBox.getWidth() - bbox.getWidth()) / 2.0) + this.cropBox.getX();
		// The second line is centred horizontally, 20 units times yRatio below the top of the crop
		// box.
		ty = this.cropBox.getHeight() - 20.0 * yRatio + this.cropBox.getY();

		sb.append("BT\n1 0 0 1 " + tx + " " + ty + " Tm\n");
		sb.append("0 0 Td\n0 0.17 0.65 rg\n");
		sb.append("/" + fontName + " " + pointSize + " Tf\n");
		sb.append("(Example Vendor - For Evaluation Only - http://www.vendor.example) Tj\n");
		sb.append("ET\n");

		ContentStream contentStream = getContentStream();
		// The watermark operators are wrapped within the current content stream.
		contentStream.beginWrap();
		contentStream.appendBytes(sb.toString().getBytes());
		contentStream.endWrap();
	}

	/**
	 * Saves the content operators to the page Contents.
	 * 
	 * @throws PDFException
	 */
	public void saveContents() throws PDFException {
		/* retrieve content operator list from page */
		Vector contentOperators = getContentOperators();

		/*
		 * if page content stream is currently in use, append page content
		 * operators to list.
		 */
		if (contentStream != null) {
			contentOperators.addAll(loadContentStream(contentStream));

			// Dropping the stream means the next drawing call wraps the new Contents again and
			// starts a fresh stream.
			this.contentStream = null;
		}

		ContentWriter writer = new ContentWriter();

		/* write the operators */
		for (int i = 0; i < contentOperators.size(); i++) {
			((PdfOperator) contentOperators.get(i)).write(writer);
		}

		// Contents becomes one stream holding every operator, replacing the array and any pending
		// stream.
		pageDict.putReference("Contents", writer);

		/*
		 * reset the cached text index of the page.
		 */
		TextIndex textIndex = (TextIndex) textCache.get();

		if (textIndex != null) {
			textIndex.reset();
			textCache.clear();
		}

		/*
		 * Mark the document modified and send the content modified event.
		 */
		getDocument().markModified();
		// This event goes straight to the document, not through fireEvent, so it is sent even
		// while setEventsEnabled(false) is in force, as it is in getAnnotationRef and
		// getAnnotationRefs.
		getDocument().fireEvent(new DocumentEvent(getDocument(), 18, getPageIndex()));


	}

	/**
	 * Wraps the whole content operator list in a q/Q pair when it is needed.
	 * 
	 * @throws PDFException
	 */
	private void wrapContentOperators() throws PDFException {
		Vector operators = getContentOperators();
		if (needsWrapping(operators)) {
			// The q goes first and the Q goes last, so operators appended after this run from the
			// page's initial graphics state.
			operators.insertElementAt(new SaveStateOperator(), 0);
			operators.add(new RestoreStateOperator());
		}
	}

	/*
	 * Checks whether the operators need to be enclosed in a q
	 * (SaveStateOperator) ... Q (RestoreStateOperator) block: true when a
	 * graphics state operator appears outside any q block, or when the q and
	 * Q operators are not balanced.
	 */
	private boolean needsWrapping(Vector operators) throws PDFException {
		// Examples: [cm, q, Q] wraps because cm is at level 0. [q, cm, Q] does not. [q, q, Q] ends
		// at level 1 and wraps, and an extra Q makes the level negative and also wraps.
		boolean bMissingSaveStateSection = false;

		int nParseLevel = 0;

		for (int i = 0; i < operators.size(); ++i) {
			if (operators.get(i) instanceof SaveStateOperator) {
				++nParseLevel;
			} else if (operators.get(i) instanceof RestoreStateOperator) {
				--nParseLevel;
			} else if (operators.get(i) instanceof GraphicsStateOperator) {
				if (nParseLevel == 0) {
					bMissingSaveStateSection = true;
					break;
				}
			}
		}

		// This check only matters when no unguarded graphics state operator broke the loop early.
		if (bMissingSaveStateSection == false && nParseLevel != 0) {
			/*
			 * The q and Q operators are not balanced, so the content must be
			 * wrapped as well.
			 */
			bMissingSaveStateSection = true;
		}
		return bMissingSaveStateSection;
	}
}
