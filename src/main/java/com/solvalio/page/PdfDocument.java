package com.solvalio.page;

import com.solvalio.core.document.AbstractDocument;
import com.solvalio.core.document.EmbeddedFiles;
import com.solvalio.core.document.FormsHandler;
import com.solvalio.core.document.PageTree;
import com.solvalio.core.font.truetype.TrueTypeFont;
import com.solvalio.font.layout.FontDescriptor;
import com.solvalio.core.navigation.outline.OutlineBookmark;
import com.solvalio.page.content.FontMapper;
import com.solvalio.page.content.ImagePageSource;
import com.solvalio.page.content.PageSizeEntry;
import com.solvalio.page.content.PdfDocumentInfo;
import com.solvalio.page.content.PdfFile;
import com.solvalio.page.content.TextConverter;
import com.solvalio.page.content.TiffUtils;
import com.solvalio.signing.SignatureDictionary;
import com.solvalio.page.store.ProcessStore;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.TIFFOptions;
import com.solvalio.pdf.TextToPDFSettings;
import com.solvalio.pdf.annotations.AnnotationBase;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.form.InteractiveForm;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.choice.AcroForm;
import com.solvalio.pdf.form.choice.FieldNode;
import com.solvalio.pdf.form.impl.SignatureFieldImpl;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfObjectHolder;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.pages.DocumentPage;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.resources.document.FormFieldRemapper;
import com.solvalio.pdf.resources.document.OptionalContentManager;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.source.DocumentSource;
import com.solvalio.pdf.source.EmptySource;
import com.solvalio.pdf.source.StreamSource;
import com.solvalio.pdf.source.StringSource;
import com.solvalio.pdf.source.UrlSource;
import com.solvalio.pdf.store.DocumentHandler;
import com.solvalio.pdf.store.FdfStore;
import com.solvalio.pdf.store.ObjectStore;
import com.solvalio.pdf.util.FileNameUtils;
import com.solvalio.pdf.util.FormCleanup;
import com.solvalio.pdf.util.ImageFormats;
import com.solvalio.pdf.util.Layer0;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PathUtils;
import com.solvalio.pdf.util.PdfOutputStream;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.RectUtils;
import com.solvalio.pdf.util.StreamUtils;
import com.solvalio.preflight.report.DocumentData;
import com.solvalio.preflight.report.PageData;
import com.solvalio.preflight.engine.PreflightResultImpl;
import com.solvalio.preflight.engine.Preflighter;
import com.solvalio.preflight.engine.ProfileAnalyzer;
import com.solvalio.preflight.profiles.ConversionProfile;
import com.solvalio.preflight.profiles.PreflightProfile;
import com.solvalio.preflight.profiles.PreflightProgress;
import com.solvalio.preflight.profiles.VerificationProfile;
import com.solvalio.preflight.results.PreflightResult;
import com.solvalio.preflight.results.ResultReport;
import com.solvalio.support.LicenseLauncher;
import com.solvalio.license.LicenseValidator;
import com.solvalio.writer.CompactPdfWriter;
import com.solvalio.writer.WriterConfig;
import com.sun.imageio.plugins.png.PNGMetadata;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JButton;
import javax.swing.text.BadLocationException;

/**
 * <b>PdfDocument</b> is the main class used by the library to load,
 * manipulate and save PDF documents.
 */
public class PdfDocument extends AbstractDocument {

	/**
	 * The version of this release.
	 */
	private static final String VERSION = "jPDFProcess v4.80"; //$NON-NLS-1$

	/**
	 * The name and version of the evaluation release.
	 */
	private static final String DEMO_VERSION = "jPDFProcess v4.80 - Demo Version"; //$NON-NLS-1$

	/**
	 * Listeners are called in the order they were added. The Vector does not reject duplicates, so
	 * a listener added twice is called twice.
	 */
	private Vector listeners = new Vector();

	/**
	 * Cache of image references, keyed by image, so that each image is stored
	 * only once.
	 */
	Hashtable imageCache = new Hashtable();

	/**
	 * Cache of font references (as PdfRefs), keyed by font name.
	 */
	private Hashtable fontCache = new Hashtable();

	/**
	 * Element name shared by writeXfdf, which creates the annots element, and importXfdf, which
	 * looks it up, so both sides must keep the same value.
	 */
	private static final String ANNOTS_KEY = "annots"; //$NON-NLS-1$

	/**
	 * Page size entries already stored in the document, reused so that each
	 * distinct entry is stored once.
	 */
	private Vector pageSizes;

	/**
	 * Set by setSigningInfo and consumed by the next writeDocument, which clears it again, so one
	 * call to setSigningInfo signs at most one write.
	 */
	private SignatureFieldImpl signer;

	/**
	 * Paired with signer; prepareSignatures only builds a signature when signer is set, and then
	 * takes the appearance from this object.
	 */
	private SigningInformation signingInfo;

	/**
	 * When true, the next unsigned writeDocument compacts the store and resets the flag; a signed
	 * write leaves it set.
	 */
	private boolean modified = false;

	/**
	 * Created lazily by getHelveticaFont and then reused, so the watermark of every page refers to
	 * the same font object.
	 */
	private PdfRef helveticaFont;

	/**
	 * Create a empty PDF document.
	 * 
	 * @throws PDFException
	 *             If there is a problem creating the PDFDocument.
	 */
	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public PdfDocument() throws PDFException {
		// An empty source gives the base class nothing to parse; the store, trailer and catalog
		// objects are built below instead.
		super(new EmptySource());

		// init document state
		store = new ProcessStore(createFileId());
		// Everything below reaches the catalog through this trailer, so it must be taken from the
		// new store before getRoot is called.
		trailer = store.getTrailer();

		PdfDictionary rootDict = getRoot();

		// setup document objects
		embeddedFiles = new EmbeddedFiles(rootDict);

		formsHandler = new FormsHandler(rootDict, this);
		// The 0 is the page count, since a new document has no pages yet.
		info = new PdfDocumentInfo(0, trailer, store);
		info.setCreationDate(new Date());
		// A new document starts with equal creation and modification dates.
		info.setModifiedDate(info.getCreationDate());
		info.setProducer(getVersionString() + " - http://www.acme.example"); //$NON-NLS-1$

		// Under isDemo the font is built now so the watermark added at write time has a font
		// reference to use.
		if (LicenseValidator.isDemo()) {
			// cache the helvetica font
			getHelveticaFont(store);
		}

		// New documents are linearized by default; loaded documents go through initializeStore
		// instead, which turns the flag off under isDemo.
		store.setLinearized(true);
	}

	/**
	 * Loads a PdfDocument from the supplied stream.
	 * 
	 * @param in
	 *            InputStream from which to read a PDF.
	 * @param p
	 *            Provides the password to PdfDocument in the case that one is
	 *            needed to open the document.
	 * 
	 * @throws PDFException
	 *             If there is a general problem loading the PDF file.
	 */
	public PdfDocument(InputStream in, IPassword p) throws PDFException {
		this(new StreamSource(in), p);
	}

	public PdfDocument(DocumentSource source, IPassword p) throws PDFException {
		super(source, p);
	}

	/**
	 * Loads a PdfDocument from the file and password supplied.
	 * 
	 * @param s
	 *            Source of the PDF document.
	 * @param p
	 *            Provides the password to PdfDocument in the case that one is
	 *            needed to open the document.
	 * 
	 * @throws PDFException
	 *             If there is a general problem loading the PDF file.
	 */
	public PdfDocument(String s, IPassword p) throws PDFException {
		this(new StringSource(s), p);
	}

	/**
	 * Loads a PdfDocument from the URL supplied with the specified password.
	 * 
	 * @param url
	 *            URL of PDF document.
	 * @param p
	 *            Provides the password to PdfDocument in the case that one is
	 *            needed to open the document.
	 * 
	 * @throws PDFException
	 *             If there is a general problem loading the PDF file.
	 */
	public PdfDocument(URL url, IPassword p) throws PDFException {
		this(new UrlSource(url), p);
	}

	protected void initializeStore(ObjectStore cstore) throws PDFException {
		// The base class sets up the store first; getHelveticaFont adds its object to that store,
		// so the order matters.
		super.initializeStore(cstore);

		// cache the helvetica font
		if (LicenseValidator.isDemo()) {
			getHelveticaFont(store);

			// Under isDemo a loaded document is never written linearized.
			store.setLinearized(false);
		}
	}

	/**
	 * Returns the name and version of this software.
	 * 
	 * @return String representation of the version and name.
	 */
	public static String getVersionString() {
		// The producer entry of a new document is built from this value, so it also reflects
		// isDemo.
		if (LicenseValidator.isDemo()) {
			return DEMO_VERSION;
		}

		return VERSION;
	}

	/**
	 * Create a PdfDocument from a text file.
	 * 
	 * @param textFile
	 *            text file to create PDF from.
	 * @param pageFormat
	 *            page format used to create the PDF.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 * @throws BadLocationException
	 */
	public static PdfDocument fromTextFile(String textFile, PageFormat pageFormat) throws PDFException, IOException,
			BadLocationException {
		PdfDocument doc = new PdfDocument();
		TextConverter conv = new TextConverter(doc, textFile, pageFormat);

		conv.convert();

		return doc;
	}

	public InteractiveForm getInteractiveForm() {
		return super.getInteractiveForm();
	}

	public DocumentInfo getDocumentInfo() {
		return super.getDocumentInfo();
	}

	public Vector getViewerPages() {
		return super.getViewerPages();
	}

	/**
	 * Returns true if this product is licensed for commercial use.
	 * 
	 * @param licensePath
	 *            path to the license file.
	 * @return <i>true</i> if the software is licensed.
	 */
	public static boolean isLicenseValid(String licensePath) {
		return LicenseValidator.checkLicense(licensePath, (byte) 18);
	}

	/**
	 * Imports annotations into this document, from the supplied Hashtable of
	 * page index to annotation list.
	 * 
	 * @param irtChildAnnots
	 *            The annotations to import.
	 */
	public void importAnnotationMap(Hashtable irtChildAnnots) throws PDFException {
		// Keys must be Integer 0-based page indexes and values Vectors of AnnotationBase; other
		// types fail with a ClassCastException, and a key outside the page range fails in getPage.
		Enumeration keys = irtChildAnnots.keys();

		while (keys.hasMoreElements()) {
			Object key = keys.nextElement();

			Vector annotLst = (Vector) irtChildAnnots.get(key);
			PdfPage page = getPage(((Integer) key).intValue());

			for (int i = 0; i < annotLst.size(); i++) {
				page.addAnnotation((AnnotationBase) annotLst.get(i), false);
			}

		}

		// annotations imported
		fireEvent(new DocumentEvent(this, 5, -1, irtChildAnnots));
	}

	/**
	 * Registers an <I>IDocumentListener</I> associated with this PdfDocument.
	 * 
	 * @param listener
	 *            <I>IDocumentListener</I> to add.
	 */
	public void addDocumentListener(IDocumentListener listener) {
		// Every DocumentEvent passed to fireEvent reaches this listener on the thread that made
		// the change.
		listeners.add(listener);
	}

	/**
	 * Sets the document handler of this document's store.
	 * 
	 * @param dh
	 *            the document handler for this document.
	 */
	public void setDocumentHandler(DocumentHandler dh) {
		store.setDocumentHandler(dh);
	}

	/**
	 * Adds an embedded file to this document.
	 * 
	 * @return returns true if the file was successfully added, false otherwise.
	 */
	public boolean addEmbeddedFile(File toEmbed) throws IOException, PDFException {
		PdfDictionary dctRoot = (PdfDictionary) trailer.get("Root"); //$NON-NLS-1$
		// A null result means the file was not added; nothing is recorded and no event is fired.
		IEmbeddedFile eff = embeddedFiles.addFile(store, toEmbed, dctRoot);

		if (eff != null) {
			embeddedFiles.getFiles().add(eff);
			// Event 14 carries the new IEmbeddedFile; removeEmbeddedFile sends 15 with the removed
			// one.
			fireEvent(new DocumentEvent(this, 14, -1, eff));
			return true;
		}
		return false;
	}

	/**
	 * Creates and adds a <I>Layer<I> object with the specified name and state.
	 * The layer is added to the Order array.
	 * 
	 * @param lyrName
	 *            Name of the Layer as it should appear in the PDF.
	 * @param lyrState
	 *            State of the Layer.
	 * 
	 * @return created layer.
	 * 
	 * @throws PDFException
	 *             If there is a problem adding the Layer.
	 */
	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public Layer addLayer(String lyrName, int lyrState) throws PDFException {
		return addLayer(lyrName, lyrState, true);
	}

	/**
	 * Creates and adds a <I>Layer<I> object with the specified name, state, and
	 * order.
	 * 
	 * @param lyrName
	 *            Name of the Layer as it should appear in the PDF.
	 * @param lyrState
	 *            State of the Layer; 0 adds it to the OFF array, any other value
	 *            to the ON array.
	 * @param addToOrder
	 *            flag indicating whether the new layer should be in the Order
	 *            array
	 * 
	 * @return created layer.
	 * 
	 * @throws PDFException
	 *             If there is a problem adding the Layer.
	 */
	@SuppressWarnings("unchecked") //$NON-NLS-1$
	public Layer addLayer(String lyrName, int lyrState, boolean addToOrder) throws PDFException {
		PdfDictionary rootDict = (PdfDictionary) trailer.get("Root"); //$NON-NLS-1$

		PdfDictionary ocDict = (PdfDictionary) rootDict.lookup("OCProperties"); //$NON-NLS-1$
		// The first layer of a document creates OCProperties as an indirect object with an empty
		// OCGs array and a default configuration D; later layers reuse them.
		if (ocDict == null) {
			ocDict = new PdfDictionary();
			rootDict.put("OCProperties", store.addObject(ocDict)); //$NON-NLS-1$

			ocDict.put("OCGs", new OperandArray()); //$NON-NLS-1$

			// create the 'D' dict
			PdfDictionary dDict = new PdfDictionary();
			dDict.put("Name", new PdfString("Default Config")); //$NON-NLS-1$ //$NON-NLS-2$
			dDict.put("Creator", new PdfString("Acme Software - jPDFProcess")); //$NON-NLS-1$ //$NON-NLS-2$

			ocDict.put("D", dDict); //$NON-NLS-1$
		}

		// create a new layer
		PdfDictionary newLyrDict = new PdfDictionary();
		newLyrDict.put("Name", new PdfString(lyrName)); //$NON-NLS-1$
		newLyrDict.put("Type", new PdfName("OCG")); //$NON-NLS-1$ //$NON-NLS-2$

		// The layer dictionary must be stored before the Layer0 is made, since the layer keeps its
		// reference.
		PdfRef newLyrRef = store.addObject(newLyrDict);

		Layer0 newLayer = new Layer0(newLyrRef, lyrName, lyrState);

		// record the layer in this document
		getContext().getOptionalContent().addLayer(newLyrDict, newLayer, addToOrder);

		// add the new layer to the 'OCGs' array of the OCProperties dict
		OperandArray mainGroup = (OperandArray) ocDict.lookup("OCGs"); //$NON-NLS-1$
		// Every layer is listed in OCGs, whether or not it appears in Order.
		mainGroup.add(newLayer.getReference());

		// add the new layer to the D dict
		PdfDictionary dDict = (PdfDictionary) ocDict.lookup("D"); //$NON-NLS-1$

		// if indicated, add the layer to the order array
		if (addToOrder) {
			// A layer left out of Order is still listed in OCGs and in ON or OFF.
			OperandArray orderArray = (OperandArray) dDict.lookup("Order"); //$NON-NLS-1$

			// add one if necessary
			if (null == orderArray) {
				orderArray = new OperandArray();
				dDict.put("Order", orderArray); //$NON-NLS-1$
			}

			orderArray.add(newLayer.getReference());
		}

		// add the new layer to the [ON | OFF] array
		String listKey = "ON"; //$NON-NLS-1$
		// Only 0 selects OFF; every other value, negatives included, selects ON.
		if (lyrState == 0) {
			listKey = "OFF"; //$NON-NLS-1$
		}

		// ON and OFF are created on first use, so a configuration may hold one without the other.
		OperandArray onOffArr = (OperandArray) dDict.lookup(listKey);
		if (null == onOffArr) {
			onOffArr = new OperandArray();
			dDict.put(listKey, onOffArr);
		}

		onOffArr.add(newLayer.getReference());

		// layer added
		fireEvent(new DocumentEvent(this, 2, -1));

		return newLayer;
	}

	/**
	 * Appends a source document to this document, including its forms, layers
	 * and outlines.
	 * 
	 * @param sourcePdf
	 *            PdfDocument class instance of the document to be appended
	 * 
	 * @throws PDFException
	 */
	public void appendDocument(PdfDocument sourcePdf) throws PDFException {
		// Appending a document to itself is refused before any check or change is made.
		if (sourcePdf == this) {
			throw new PDFException("Cannot append the same document."); //$NON-NLS-1$
		}

		// check permissions
		checkAssemblePermission(this);
		// Both documents must allow assembly, unless the owner password was given; the check runs
		// before anything is changed.
		checkAssemblePermission(sourcePdf);

		int sourcePageCount = getPageCount();
		int insertPageCount = sourcePdf.getPageCount();

		// Under isDemo the appended pages are cut so the total stays within getMaxPages. With a
		// limit of 20, 15 pages here and 8 in the source, 3 are dropped and 5 are appended; when
		// this document is already full, the method returns with nothing changed.
		if (LicenseValidator.isDemo()) {
			if ((sourcePageCount + insertPageCount) > LicenseValidator.getMaxPages()) {
				insertPageCount -= (sourcePageCount + insertPageCount) - LicenseValidator.getMaxPages();
				if (insertPageCount <= 0) {
					return;
				}
			}

		}

		// Both run before any page is copied, so a mix of XFA and AcroForm fails in copyXfa while
		// this document's pages are still unchanged.
		upgradeVersion(sourcePdf); // upgrade version if necessary
		copyXfa(sourcePdf);

		// Create a hashtable for mapping pairs
		Hashtable sourceAcroMap = collectFieldMap(this);
		// Field names and kids already present in this document; remapPageFields compares each
		// source page against them.
		Hashtable thisAcroMap = collectKidMap(this);
		// Filled with source objects and their counterparts in this document. Forms, layers, names
		// and outlines are copied later and translate their references through it, so they must
		// run after the page loop.
		Hashtable mappedRefs = new Hashtable();

		// The appended pages go under a new intermediate Pages node, so the whole source is added
		// to this document's tree as a single kid.
		PdfDictionary appendPages = new PdfDictionary();
		appendPages.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$

		OperandArray insertKids = new OperandArray();
		appendPages.put("Kids", insertKids); //$NON-NLS-1$

		appendPages.put("Count", new PdfNumber(insertPageCount)); //$NON-NLS-1$

		// Stored before the loop so every copied page can point its Parent at this node.
		PdfRef insertRef = store.addObject(appendPages);

		// append the pages
		for (int i = 0; i < insertPageCount; i++) {
			PdfPage sourcePg = sourcePdf.getPage(i);

			// The copy is edited, so the source document's page dictionary stays unchanged.
			PdfDictionary sourcePageDict = (PdfDictionary) sourcePg.getPageDictionary().copy();

			PdfRef sourcePageRef = sourcePg.getPageDictionary().getRef();

			// A page without an indirect reference cannot go through copyObject and is left out.
			if (null == sourcePageRef) {
				continue;
			}

			// add any FormFieldRemappers
			FormFieldRemapper.remapPage(sourcePageDict);

			PdfObject parentObj = sourcePageDict.getEntry("Parent"); //$NON-NLS-1$
			if (parentObj != null) {
				// Anything copied afterward that refers to the source page's old parent is pointed
				// at the new Pages node instead.
				mappedRefs.put(parentObj, insertRef);
			}

			sourcePageDict.put("Parent", insertRef); //$NON-NLS-1$

			// Clashing form fields are renamed and the renaming recorded in mappedRefs before the
			// page is copied, so the copy picks up the new names.
			remapPageFields(sourceAcroMap, thisAcroMap, sourcePg, mappedRefs);

			// The page is copied together with the objects it refers to, with references rewritten
			// through mappedRefs.
			PdfRef newPageRef = store.copyObject(sourcePageRef, sourcePageDict, mappedRefs);

			insertKids.add(newPageRef);
		}

		// Do the "parent dict insert"...
		PdfDictionary thisPagesDict = getPagesDict();
		OperandArray parentKids = (OperandArray) thisPagesDict.get("Kids"); //$NON-NLS-1$

		if (parentKids == null) { // the pages dict has no Kids array
			getRoot().put("Pages", insertKids); //$NON-NLS-1$
		} else {
			// The new node becomes one more kid of this document's Pages, and its pages are added
			// to the parent Count: 10 existing pages and 5 appended give a Count of 15.
			parentKids.add(insertRef);

			appendPages.put("Parent", thisPagesDict.getRef()); //$NON-NLS-1$

			int newCount = PdfUtils.toInt(thisPagesDict.get("Count")) + insertPageCount; //$NON-NLS-1$

			thisPagesDict.put("Count", new PdfNumber(newCount)); //$NON-NLS-1$
		}

		// copy the forms
		if (sourcePdf.acroForm != null) {
			copyAcroForm(sourcePdf, mappedRefs);
		}

		if (sourcePdf.getRoot().get("OCProperties") != null) { //$NON-NLS-1$
			// copy layers
			copyLayers(sourcePdf, mappedRefs);
		}

		// update the pages vector
		PdfPage newPg;
		for (int j = 0; j < insertPageCount; j++) {
			PdfDictionary attachedDict = (PdfDictionary) insertKids.get(j);
			newPg = createPageFromDict(attachedDict);

			pages.add(newPg);
		}

		// Name tree entries of the source are merged with references translated through
		// mappedRefs; the FormsHandler is rebuilt afterward so it sees the merged names.
		FormsHandler.mergeNames(getRoot(), sourcePdf.getRoot(), mappedRefs);

		formsHandler = new FormsHandler(getRoot(), this);

		// One page added event per new page, starting at the first appended index; listeners see
		// them only once the page list is complete.
		for (int i = sourcePageCount; i < pages.size(); i++) {
			// page added
			fireEvent(new DocumentEvent(this, 3, i));
		}

		// copy our outlines
		if (sourcePdf.outlines != null) {
			// A source with outlines needs an outline root here first, so its entries have
			// somewhere to be appended.
			if (outlines == null) {
				this.createOutlines();
			}

			((OutlineBookmark) outlines).appendOutlines(this, (OutlineBookmark) sourcePdf.outlines, mappedRefs,
					formsHandler, getContext().getOptionalContent());

			// outlines changed
			fireEvent(new DocumentEvent(this, 11, -1));
		}
	}

	@SuppressWarnings("unchecked")
	private void copyLayers(PdfDocument sourcePdf, Hashtable mappedRefs) throws PDFException {

		// With no layers here, the source OCProperties is copied whole, configuration included.
		if (getRoot().get("OCProperties") == null) { //$NON-NLS-1$
			// The target document has no layers

			PdfObject sourceLayersObj = sourcePdf.getRoot().get("OCProperties"); //$NON-NLS-1$

			if (sourceLayersObj instanceof PdfDictionary) {
				PdfDictionary sourceLayersDict = (PdfDictionary) sourceLayersObj;
				PdfDictionary sourceLayersDictobj = (PdfDictionary) sourceLayersDict.copy();

				PdfRef newLayersRef = store.copyObject(sourceLayersDict.getRef(), sourceLayersDictobj, mappedRefs);

				getRoot().put("OCProperties", newLayersRef); //$NON-NLS-1$
			}

		} else {
			// Otherwise each source OCG is copied into this OCGs array, and the ON, OFF and Order
			// arrays of the two default configurations are merged.
			PdfObject thisLayerObj = getRoot().get("OCProperties"); //$NON-NLS-1$
			PdfObject sourceLayerObj = sourcePdf.getRoot().get("OCProperties"); //$NON-NLS-1$

			if (thisLayerObj instanceof PdfDictionary && sourceLayerObj instanceof PdfDictionary) {
				PdfDictionary thisLayerDict = (PdfDictionary) thisLayerObj;
				PdfDictionary sourceLayerDict = (PdfDictionary) sourceLayerObj;

				PdfObject thisLayerOCGsObj = thisLayerDict.get("OCGs"); //$NON-NLS-1$
				PdfObject sourceLayerOCGsObj = sourceLayerDict.get("OCGs"); //$NON-NLS-1$

				if ((thisLayerOCGsObj != null && thisLayerOCGsObj instanceof OperandArray)
						&& (sourceLayerOCGsObj != null && sourceLayerOCGsObj instanceof OperandArray)) {
					OperandArray thisLayerOCGsArray = (OperandArray) thisLayerOCGsObj;
					OperandArray sourceLayerOCGsArray = (OperandArray) sourceLayerOCGsObj;

					for (int i = 0; i < sourceLayerOCGsArray.size(); i++) {
						PdfObject sourceLayerOCGObj = sourceLayerOCGsArray.get(i);
						// Entries that are not dictionaries are skipped.
						if (sourceLayerOCGObj instanceof PdfDictionary) {
							PdfDictionary sourceLayerOCGDict = (PdfDictionary) sourceLayerOCGObj;
							PdfObject sourceLayerOCGobj = sourceLayerOCGDict.copy();

							PdfRef newLayerRef = store.copyObject(sourceLayerOCGDict.getRef(), sourceLayerOCGobj,
									mappedRefs);

							thisLayerOCGsArray.add(newLayerRef);
						}
					}

					PdfObject sourceDObj = sourceLayerDict.get("D"); //$NON-NLS-1$
					PdfObject thisDObj = thisLayerDict.get("D"); //$NON-NLS-1$

					// Runs after the OCG copies so mappedRefs already holds their new references.
					mergeLayerConfig(thisDObj, sourceDObj, mappedRefs);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void mergeLayerConfig(PdfObject thisDObj, PdfObject sourceDObj, Hashtable mappedRefs) throws PDFException {
		if (thisDObj != null && thisDObj instanceof PdfDictionary && sourceDObj != null
				&& sourceDObj instanceof PdfDictionary) {
			PdfDictionary thisDDict = (PdfDictionary) thisDObj;
			PdfDictionary sourceDDict = (PdfDictionary) sourceDObj;

			// Each array is created here when the source has a non-empty one and this
			// configuration lacks it.
			mergeLayerArray(thisDDict, sourceDDict, "ON", mappedRefs); //$NON-NLS-1$
			mergeLayerArray(thisDDict, sourceDDict, "OFF", mappedRefs); //$NON-NLS-1$
			mergeLayerArray(thisDDict, sourceDDict, "Order", mappedRefs); //$NON-NLS-1$
		}
	}

	@SuppressWarnings("unchecked")
	private void mergeLayerArray(PdfDictionary thisDDict, PdfDictionary sourceDDict, String key, Hashtable mappedRefs)
			throws PDFException {
		PdfObject thisOnObj = thisDDict.get(key);
		PdfObject sourceOnObj = sourceDDict.get(key);

		if (sourceOnObj != null && sourceOnObj instanceof OperandArray) {
			OperandArray sourceOnArray = (OperandArray) sourceOnObj;

			if (sourceOnArray.size() > 0) {
				OperandArray thisOnArray;

				if (thisOnObj != null && thisOnObj instanceof OperandArray) {
					thisOnArray = (OperandArray) thisOnObj;
				} else {
					// create a new array
					thisOnArray = new OperandArray();
					thisDDict.put(key, thisOnArray);
				}

				for (int i = 0; i < sourceOnArray.size(); i++) {
					// Only entries found in mappedRefs are added; any other entry of the source
					// array is dropped.
					PdfRef newRef = (PdfRef) mappedRefs.get(sourceOnArray.getRaw(i));

					if (newRef != null) {
						thisOnArray.add(newRef);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void copyXfa(PdfDocument sourceDoc) throws PDFException {
		// A source without a form needs nothing checked or copied here.
		if (sourceDoc.acroForm != null) {
			// XFA and AcroForm cannot be combined in either direction; two plain AcroForm
			// documents pass through and are merged later by copyAcroForm or attachFormFields.
			if (acroForm != null) {
				if (sourceDoc.acroForm.isXfa()) {
					// source is XFA but this document already has AcroForms
					throw new PDFException(
							"Invalid merge: Target document has AcroForm and source document contains XFA");
				} else if (acroForm.isXfa()) {
					// this is XFA but source is AcroForms
					throw new PDFException(
							"Invalid merge: Target document contains XFA and source document has AcroForm");
				}
			} else {
				// source is XFA and target doesn't have AcroForms
				// copy the XFAs to this doc's acro dict
				if (sourceDoc.acroForm.isXfa()) {
					// Only the XFA entry is copied here, and only when this document has no form
					// yet.
					PdfObject xfaObj = sourceDoc.acroForm.getDictionary().get("XFA"); //$NON-NLS-1$
					if (xfaObj != null) {
						createAcroForm().getDictionary().putIndirect("XFA", xfaObj); //$NON-NLS-1$
					}
				}
			}
		}
	}

	/**
	 * Adds the image to the PdfDocument with the specified resolution as a page.
	 * 
	 * @param inStr
	 *            Source GIF image.
	 * @param page_res
	 *            Resolution of the image.
	 * 
	 * @throws PDFException
	 *             If there is a problem writing the image to the PdfDocument or
	 *             no GIF reader is available.
	 * @throws IOException
	 */
	public void addGifImage(InputStream inStr, int page_res) throws PDFException, IOException {
		// The first ImageIO reader registered for the suffix is used.
		Iterator itr = ImageIO.getImageReadersBySuffix("gif"); //$NON-NLS-1$

		if (!itr.hasNext()) {
			throw new PDFException("no reader for for GIF files."); //$NON-NLS-1$
		}

		ImageReader reader = (ImageReader) itr.next();
		reader.setInput(ImageIO.createImageInputStream(inStr));

		// Only the first frame of the GIF becomes a page; further frames are ignored.
		BufferedImage image = reader.read(0);
		// The same resolution is used for both axes.
		PdfFile imgFile = new PdfFile(image, page_res, page_res, 0, 0.0F);
		attachPage(new ImagePageSource(this, imgFile), -1);
	}

	/**
	 * Adds the image to the PdfDocument with the specified resolution as a page.
	 * 
	 * @param imgFile
	 *            Path to the source GIF file.
	 * @param page_res
	 *            Resolution of the image.
	 * 
	 * @throws PDFException
	 *             If the file does not exist or there is a problem writing the
	 *             image to the PdfDocument.
	 * @throws IOException
	 * @see <i>
	 *      {@link PdfDocument#addGifImage(java.io.InputStream, int)
	 *      addGifImage(InputStream, int)}</i>
	 */
	public void addGifFile(String imgFile, int page_res) throws PDFException, IOException {
		File file = new File(imgFile);
		if (!file.exists()) {
			throw new PDFException("File not found: " + file); //$NON-NLS-1$
		}
		// The stream is closed here even when adding fails, since addGifImage leaves it open.
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(imgFile);
			addGifImage(fis, page_res);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Adds an image to this document as a new page. The file extension selects
	 * the image format: jpg, jpe, jpeg, tif, tiff, png or gif.
	 * 
	 * @param imgFile
	 *            Full image file path and name.
	 * 
	 * @throws PDFException
	 *             If the extension is unknown or there is a problem writing the
	 *             image to the PdfDocument.
	 * 
	 * @throws IOException
	 * 
	 * @see <i>
	 *      {@link PdfDocument#addImage(java.io.InputStream, String) addImage(InputStream, String)}</i>
	 */
	@SuppressWarnings("unchecked")
	public void addImageFile(File imgFile) throws PDFException, IOException {
		String fileext = null;

		fileext = FileNameUtils.getExtension(imgFile);

		// The extension is checked before the file is opened, so an unknown type never opens a
		// stream.
		if (fileext == null || !ImageFormats.EXTENSIONS.contains(fileext.toLowerCase())) {
			throw new PDFException("File extension is unknown: " + imgFile.getName());
		}

		InputStream inStr = null;

		try {
			inStr = new BufferedInputStream(new FileInputStream(imgFile));

			addImage(inStr, fileext);

			// Closing inside the try lets a close failure propagate; setting the stream to null
			// stops the finally block from closing it a second time.
			inStr.close();
			inStr = null;
		} finally {
			if (inStr != null) {
				inStr.close();
			}
		}
	}

	/**
	 * Adds an image to this document as a new page. The extension parameter can
	 * be jpg, jpe, jpeg, tif, tiff, png or gif.
	 * 
	 * @param inStr
	 *            InputStream pointing to the image file.
	 * @param imgExt
	 *            File extension of the input format.
	 * 
	 * @throws PDFException
	 *             If the format is not recognized or there is a problem writing
	 *             the image to the PdfDocument.
	 * 
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void addImage(InputStream inStr, String imgExt) throws IOException, PDFException {
		// Matching is case-insensitive, so "PNG" and "png" behave alike. An extension listed in
		// ImageFormats.EXTENSIONS that matches none of the branches below still fails.
		if (imgExt != null && ImageFormats.EXTENSIONS.contains(imgExt.toLowerCase())) {
			if ("jpg".equalsIgnoreCase(imgExt) || "jpe".equalsIgnoreCase(imgExt) //$NON-NLS-1$ //$NON-NLS-2$
					|| "jpeg".equalsIgnoreCase(imgExt)) { //$NON-NLS-1$
				addJpegImage(inStr);
			} else if ("tif".equalsIgnoreCase(imgExt) || "tiff".equalsIgnoreCase(imgExt)) { //$NON-NLS-1$ //$NON-NLS-2$
				addTiffImage(inStr);
			} else if ("png".equalsIgnoreCase(imgExt)) { //$NON-NLS-1$
				addPngImage(inStr);
			} else if ("gif".equalsIgnoreCase(imgExt)) { //$NON-NLS-1$
				// GIF images added through this method always use a resolution of 72.
				addGifImage(inStr, 72);
			} else {
				throw new PDFException("Unrecognized format name: " + imgExt); //$NON-NLS-1$
			}

			return;
		}

		throw new PDFException("Unrecognized format name: " + imgExt); //$NON-NLS-1$
	}

	/**
	 * Add JPEG image from an InputStream. The stream is not closed by this
	 * method.
	 * 
	 * @param inStr
	 *            InputStream from the JPEG file.
	 * 
	 * @throws PDFException
	 *             If there is a problem adding the JPEG image.
	 * @throws IOException
	 */
	public void addJpegImage(InputStream inStr) throws PDFException, IOException {
		// The JPEG data is read by PdfFile directly; no ImageIO reader is involved.
		PdfFile imgFile = PdfFile.fromStream(inStr);
		attachPage(new ImagePageSource(this, imgFile), -1);
	}

	/**
	 * Add JPEG image to PDF file using source file location.
	 * 
	 * @param imgFile
	 *            Path of the JPEG image file.
	 * 
	 * @throws PDFException
	 *             If the file does not exist or there is a problem adding the
	 *             image.
	 * @throws IOException
	 * @see <i>
	 *      {@link PdfDocument#addJpegImage(java.io.InputStream) addJpegImage(InputStream)}</i>
	 */
	public void addJpegFile(String imgFile) throws PDFException, IOException {
		File file = new File(imgFile);
		if (!file.exists()) {
			throw new PDFException("File not found: " + imgFile); //$NON-NLS-1$
		}

		PdfFile pdfFile = PdfFile.fromFile(file);
		attachPage(new ImagePageSource(this, pdfFile), -1);
	}

	/**
	 * Adds an image file as a new page, using the given resolution for both
	 * axes.
	 * 
	 * @param imgFile
	 *            Path of the image file.
	 * @param page_res
	 *            Resolution to set for the image.
	 * 
	 * @throws PDFException
	 *             If the file does not exist or there is a problem adding the
	 *             image.
	 * 
	 * @throws IOException
	 */
	public void addPngFile(String imgFile, int page_res) throws PDFException, IOException {
		File file = new File(imgFile);
		if (!file.exists()) {
			throw new PDFException("File not found: " + imgFile); //$NON-NLS-1$
		}

		PdfFile pdfFile = PdfFile.fromFile(file);
		// The given value replaces, on both axes, whatever resolution fromFile read from the file.
		pdfFile.setResolution(page_res, page_res);

		attachPage(new ImagePageSource(this, pdfFile), -1);
	}

	/**
	 * Create a page with the specified width and height and append it to the end of
	 * the document.
	 * 
	 * @param width
	 *            the width of the newly created page.
	 * @param height
	 *            the height of the newly created page.
	 * @return a PdfPage object representing the newly created page.
	 * @throws PDFException
	 */
	public PdfPage addPage(double width, double height) throws PDFException {
		// Unlike addPage(double, double, int), this does not check the assemble permission.
		PdfPage newPg = createPage(width, height);

		attachPage(newPg, -1);

		return newPg;
	}

	/**
	 * Adds a copy of the supplied PdfPage to the end of this PdfDocument.
	 * 
	 * @param oPg
	 *            PdfPage to be attached.
	 * @return the added page, or null if the page limit is reached.
	 */
	public PdfPage addPage(PdfPage oPg) throws PDFException {
		// Both this document and the page's own document must allow assembly.
		checkAssemblePermission(this);
		checkAssemblePermission(oPg.getDocument());

		// Under isDemo no page is added once the count reaches getMaxPages; null is returned and
		// the document is unchanged.
		if (LicenseValidator.isDemo()) {
			if (pages.size() + 1 > LicenseValidator.getMaxPages()) {
				return null;
			}
		}

		upgradeVersion(oPg.getDocument()); // upgrade version if necessary
		copyXfa(oPg.getDocument());

		// Load the hashtables
		Hashtable mapRef = new Hashtable();
		// Field clashes are resolved and recorded in mapRef before the copy, so importPage can
		// rewrite the references.
		remapPageFields(collectFieldMap(this), collectKidMap(this), oPg, mapRef);
		PdfPage attachedPage = importPage(oPg, -1, mapRef);

		// page added
		fireEvent(new DocumentEvent(this, 3, pages.size() - 1));

		return attachedPage;
	}

	/**
	 * Add PNG image from an InputStream. The stream is not closed by this
	 * method.
	 * 
	 * @param inStr
	 *            InputStream from the PNG file.
	 * 
	 * @throws PDFException
	 *             If there is a problem adding the PNG image.
	 * @throws IOException
	 */
	public void addPngImage(InputStream inStr) throws PDFException, IOException {
		Iterator itr = ImageIO.getImageReadersBySuffix("png"); //$NON-NLS-1$

		if (!itr.hasNext()) {
			throw new PDFException("no reader for for PNG files."); //$NON-NLS-1$
		}

		ImageReader reader = (ImageReader) itr.next();
		reader.setInput(ImageIO.createImageInputStream(inStr));

		// Without a pHYs chunk the resolution stays 72 on both axes.
		double xres = 72.0;
		double yres = 72.0;
		// The cast requires the reader's metadata object to be a PNGMetadata.
		PNGMetadata metaData = (PNGMetadata) reader.getImageMetadata(0);

		if (metaData.pHYs_present) {
			if (metaData.pHYs_unitSpecifier == 1) {
				xres = (metaData.pHYs_pixelsPerUnitXAxis / 100.0) * 2.54;
				yres = (metaData.pHYs_pixelsPerUnitYAxis / 100.0) * 2.54;
			} else {
				xres = metaData.pHYs_pixelsPerUnitXAxis;
				yres = metaData.pHYs_pixelsPerUnitYAxis;
			}
		}

		BufferedImage image = reader.read(0);
		PdfFile pdfFile = new PdfFile(image, (int) Math.round(xres), (int) Math.round(yres), 0, 0.0F);
		attachPage(new ImagePageSource(this, pdfFile), -1);
	}

	/**
	 * Add PNG image from a file using the source file location.
	 * 
	 * @param imgFile
	 *            Path to the PNG image file.
	 * @throws PDFException
	 *             If there is a problem adding the PNG image.
	 * @throws IOException
	 * @see <i>
	 *      {@link PdfDocument#addPngImage(java.io.InputStream) addPngImage(InputStream)}</i>
	 */
	public void addPngFileStream(String imgFile) throws PDFException, IOException {
		File file = new File(imgFile);
		if (!file.exists()) {
			throw new PDFException("File not found: " + imgFile); //$NON-NLS-1$
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			addPngImage(fis);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Wraps the text document provided in the textStream, formats it on pages as
	 * defined by the settings, and adds it to the PDF file.
	 * 
	 * @param textStream
	 *            - InputStream to a text file that will be converted to PDF.
	 * @param settings
	 *            - Settings for the PDF file created from the text file, including
	 *            page dimensions, page borders, and text formatting.
	 * 
	 * @throws PDFException
	 *             - there was an error converting the text file.
	 */
	public void addTextPages(InputStream textStream, TextToPDFSettings settings) throws PDFException {
		try {
			// create font object
			Font font = settings.getFont();

			PdfPage pg = null;
			Graphics2D g2 = null;
			FontMetrics fontMetrics = null;
			// y is the baseline of the next line to draw, restarting at the top margin on every
			// new page.
			float y = (float) settings.getMarginTop();
			// With no page break char, pages break only when text reaches the bottom margin.
			Character pbChar = settings.getPageBreakChar();

			// get background file
			BufferedImage image = null;
			AffineTransform imageTransform = null;
			// A background is used only when enabled and the path is not blank; a missing file
			// fails before any page is added.
			if (settings.isUseBackground() && settings.getBgndFile() != null
					&& settings.getBgndFile().trim().length() > 0) {
				File bgFile = new File(settings.getBgndFile());
				if (!bgFile.exists()) {
					throw new PDFException("Background file missing: " + bgFile.getName());
				}

				image = ImageIO.read(bgFile);
				// Stretches the image over the whole page; a 1700 by 2200 image on a 612 by 792
				// page is scaled by 0.36 on both axes.
				imageTransform = AffineTransform.getScaleInstance(settings.getPageWidth() / image.getWidth(),
						settings.getPageHeight() / image.getHeight());
			}

			// read the text line by line, starting a new page whenever the bottom margin is reached
			BufferedReader reader = new BufferedReader(new InputStreamReader(textStream));
			String lineIn = reader.readLine();
			while (lineIn != null) {
				// create a new page
				if (pg == null) {
					// Pages are created lazily, so a page is only added once there is a line to
					// place on it.
					pg = addPage(settings.getPageWidth(), settings.getPageHeight());
					g2 = pg.createGraphics();
					g2.setFont(font);
					fontMetrics = g2.getFontMetrics();
					y = (float) settings.getMarginTop();

					if (image != null) {
						g2.drawImage(image, imageTransform, null);
					}
				}

				boolean hardPageBrk = false;
				String newPageLeftOver = null;
				// Only the first break char is handled per pass; the text after it becomes lineIn
				// again without reading, so a line with two break chars produces two page breaks.
				if ((pbChar != null) && (lineIn.indexOf(pbChar.charValue()) != -1)) {
					hardPageBrk = true;

					String toPrint = lineIn.substring(0, lineIn.indexOf(pbChar.charValue()));
					String remaining = lineIn.substring(lineIn.indexOf(pbChar.charValue()) + 1);

					lineIn = toPrint;
					newPageLeftOver = remaining;
				}

				// add this line - if it has text
				if (lineIn.trim().length() > 0) {
					// Blank or whitespace-only lines draw nothing but still move y down one line.
					AttributedString as = new AttributedString(lineIn);
					as.addAttribute(TextAttribute.FONT, font, 0, lineIn.length());

					LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(), g2.getFontRenderContext());

					int nextPos = 0;
					// The width between the margins: a page 612 wide with 72 on each side leaves
					// 468.
					float wrappingWidth = (float) (settings.getPageWidth()
							- (settings.getMarginLeft() + settings.getMarginRight()));
					while (nextPos < lineIn.length()) {
						// nextOffset returns the end of the longest piece of the line that fits in
						// wrappingWidth.
						nextPos = measurer.nextOffset(wrappingWidth);

						String spilledLine = lineIn.substring(measurer.getPosition(), nextPos);
						g2.drawString(spilledLine, (float) settings.getMarginLeft(), y);

						measurer.setPosition(nextPos);

						y += (float) fontMetrics.getHeight();
						// A wrapped line reaching the bottom margin continues on a new page.
						if (y >= settings.getPageHeight() - settings.getMarginBottom()) {
							pg = addPage(settings.getPageWidth(), settings.getPageHeight());
							g2 = pg.createGraphics();
							g2.setFont(font);
							fontMetrics = g2.getFontMetrics();
							y = (float) settings.getMarginTop();

							if (image != null) {
								g2.drawImage(image, imageTransform, null);
							}
						}
					}
				}

				// new page
				if (hardPageBrk) {
					// create a new pg
					pg = addPage(settings.getPageWidth(), settings.getPageHeight());
					g2 = pg.createGraphics();
					g2.setFont(font);
					fontMetrics = g2.getFontMetrics();
					y = (float) settings.getMarginTop();

					if (image != null) {
						g2.drawImage(image, imageTransform, null);
					}

					// continue with the text after the page break character
					lineIn = newPageLeftOver;
				} else {
					// go to next line
					if (lineIn.trim().length() == 0) {
						y += (float) fontMetrics.getHeight();
					}
					if (y >= settings.getPageHeight() - settings.getMarginBottom()) {
						pg = null;
					}

					// read next line
					lineIn = reader.readLine();
				}
			}

			// Input without any line still yields one page, with the background if there is one.
			if (pg == null) {
				pg = addPage(settings.getPageWidth(), settings.getPageHeight());
				g2 = pg.createGraphics();
				if (image != null) {
					g2.drawImage(image, imageTransform, null);
				}
			}

			// Closing the reader also closes textStream.
			reader.close();
		} catch (PDFException ex) {
			// Both failure types surface as PDFException carrying only the original message; pages
			// added before the failure stay in the document.
			throw new PDFException("Error converting text to PDF: " + ex.getMessage());
		} catch (IOException ex) {
			throw new PDFException("Error converting text to PDF: " + ex.getMessage());
		}
	}

	/**
	 * Wraps the text document provided in textFile, formats it on pages as defined
	 * by the settings, and adds it to the PDF file.
	 * 
	 * @param textFile
	 *            - a text file that will be converted to PDF.
	 * @param settings
	 *            - Settings for the PDF file created from the text file, including
	 *            page dimensions, page borders, and text formatting.
	 * 
	 * @throws PDFException
	 *             - the file does not exist or there was an error converting it.
	 * @throws IOException
	 */
	public void addTextFile(String textFile, TextToPDFSettings settings) throws PDFException, IOException {
		File file = new File(textFile);
		if (!file.exists()) {
			throw new PDFException("File not found: " + textFile); //$NON-NLS-1$
		}
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(file);
			addTextPages(fis, settings);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Adds every image of a TIFF from an InputStream as pages. The stream is not
	 * closed by this method.
	 * 
	 * @param inStr
	 *            InputStream from the TIFF file.
	 * 
	 * @throws PDFException
	 *             If there is a problem adding the TIFF image.
	 * @throws IOException
	 */
	public void addTiffImage(InputStream inStr) throws PDFException, IOException {
		Iterator itr = ImageIO.getImageReadersBySuffix("tiff"); //$NON-NLS-1$

		if (!itr.hasNext()) {
			throw new PDFException("no reader for for TIFF files."); //$NON-NLS-1$
		}

		ImageReader reader = (ImageReader) itr.next();
		reader.setInput(ImageIO.createImageInputStream(inStr));
		// Passing true makes the reader count every image, which may scan the whole stream.
		int numPages = reader.getNumImages(true);

		for (int i = 0; i < numPages; i++) {
			// Resolution is read per image, so pages from one TIFF may differ in size.
			int[] resolution = TiffUtils.getResolution(reader.getImageMetadata(i));

			BufferedImage image = reader.read(i);
			PdfFile pdfFile = new PdfFile(image, resolution[0], resolution[1], 0, 0.0F);
			attachPage(new ImagePageSource(this, pdfFile), -1);
		}
	}

	/**
	 * Adds Tiff images to the PdfDocument using an ImageIO TIFF reader.
	 * 
	 * @param tiffFile
	 *            Full file path and name.
	 * 
	 * @throws PDFException
	 *             If there is a problem writing the images to the PdfDocument.
	 * 
	 * @throws IOException
	 */
	public void addTiffFile(String tiffFile) throws PDFException, IOException {
		// Unlike the other file methods, a missing file fails here with a FileNotFoundException
		// rather than a PDFException.
		FileInputStream fis = new FileInputStream(tiffFile);
		try {
			addTiffImage(fis);
		} finally {
			fis.close();
		}
	}

	/**
	 * Change or set the PDF's security.
	 * 
	 * @param ownerpwd
	 *            the owner password for this document.
	 * @param userpwd
	 *            the user password for this document.
	 * @param permissions
	 *            Permissions to keep with the newly secured PDF.
	 * @param currentPassword
	 *            password used to authorize the change when the document is
	 *            already secured.
	 * @param keyLength
	 *            length of the encryption key.
	 * 
	 * @throws PDFException
	 */
	public void changeSecurity(String ownerpwd, String userpwd, PDFPermissions permissions, String currentPassword, int keyLength)
			throws PDFException {
		// A document that is already secured must authorize the change first; authorize throws
		// when currentPassword is not accepted.
		StandardSecurityHandler sh = store.getSecurityHandler();

		if (sh != null) {
			// see if user has permissions to change security on this document
			// this will throw an exception if fails
			sh.authorize(currentPassword);
		}

		// if the document is signed don't change the security
		if (isSigned()) {
			throw new PDFException("Cannot change security because the document is signed."); //$NON-NLS-1$
		}

		// If there's no ID Object on the Trailer Dictionary then one must be created
		OperandArray fileIDArr = (OperandArray) trailer.get("ID"); //$NON-NLS-1$

		// setSecurity below is given the bytes of the first file ID, so an ID must exist before it
		// is called.
		if (null == fileIDArr) {
			fileIDArr = createFileId();
			trailer.put("ID", fileIDArr); //$NON-NLS-1$
		}

		PdfString firstId = (PdfString) fileIDArr.get(0);
		// An ID stored as an indirect array is replaced by a direct array that keeps the same
		// first ID.
		if (trailer.getRaw("ID") instanceof PdfRef) //$NON-NLS-1$
		{
			OperandArray newIDArr = new OperandArray();

			newIDArr.add(firstId);
			// The second ID starts as a copy of the first's bytes and is replaced by the existing
			// second ID when that is a string.
			PdfString secondId = new PdfString(firstId.getBytes(), PdfString.HEX);

			if (fileIDArr.size() > 1 && (fileIDArr.get(1) instanceof PdfString)) {
				secondId = (PdfString) fileIDArr.get(1);
				secondId.setFormat(PdfString.HEX);
			}
			newIDArr.add(secondId);

			trailer.put("ID", newIDArr); //$NON-NLS-1$
		}

		if (permissions == null) {
			throw new PDFException("Null permissions object is invalid");
		}
		store.setSecurity(ownerpwd, userpwd, permissions, firstId.getBytes(), keyLength);

		// security changed
		fireEvent(new DocumentEvent(this, 7, 0));
	}

	/**
	 * Clears encryption on this PdfDocument. If the document is already encrypted,
	 * a password must be supplied.
	 * 
	 * @param password
	 *            encryption password
	 * 
	 * @throws PDFException
	 */
	public void clearSecurity(String password) throws PDFException {
		// An unsecured document is left as is: no event is fired and modified stays unchanged.
		StandardSecurityHandler sh = store.getSecurityHandler();

		if (sh != null) {
			// see if user has permissions to clear security on this document
			// this will throw an exception if fails
			sh.authorize(password);

			// if the document is signed don't change the security
			if (isSigned()) {
				throw new PDFException("Cannot clear security because the document is signed."); //$NON-NLS-1$
			}

			store.clearSecurity();
			// Makes the next unsigned write compact the store.
			modified = true;

			// security changed
			fireEvent(new DocumentEvent(this, 7, 0));
		}

	}

	public Bookmark getBookmarks() {
		return super.getBookmarks();
	}

	public String getPageLayoutName() throws PDFException {
		return super.getPageLayoutName();
	}

	public String getOpenPageString(int page_num) throws PDFException {
		return super.getOpenPageString(page_num);

	}

	/**
	 * Creates the root for bookmarks. The <I>Bookmark</I> object returned by this
	 * method is empty and is added to the document catalog.
	 * 
	 * @see IDocumentListener
	 * 
	 * @return The bookmark root.
	 * @throws PDFException
	 */
	@SuppressWarnings("unchecked")
	public Bookmark createOutlines() throws PDFException {
		// create mostly empty, but non NULL outlines
		PdfDictionary outlineDict = new PdfDictionary();
		// Count 0 with no children; entries added later fill the outline in.
		outlineDict.put("Type", new PdfName("Outlines")); //$NON-NLS-1$ //$NON-NLS-2$
		outlineDict.put("Count", new PdfNumber(0)); //$NON-NLS-1$

		PdfDictionary rootDict = (PdfDictionary) trailer.get("Root"); //$NON-NLS-1$

		outlines = new OutlineBookmark(null, outlineDict, rootDict, this, formsHandler, getContext()
				.getOptionalContent(), true);

		// The outline dictionary is stored as an indirect object and replaces any Outlines entry
		// already in the catalog.
		rootDict.put("Outlines", store.addObject(outlineDict)); //$NON-NLS-1$

		return outlines;
	}

	/**
	 * Checks the change permission and runs the forms compatibility check on
	 * every page.
	 */
	@SuppressWarnings("all")
	public void checkFormsCompatibility() throws PDFException {
		PDFPermissions p = getPermissions();

		// The owner password overrides the change permission.
		if (p != null && !p.ownerPasswordEntered() && !p.isChangeDocumentAllowed()) {
			throw new PDFPermissionException(LocalizedStrings.MESSAGES.get("Nopermissiontochangethisdocument"));
		}

		for (int i = 0; i < getPageCount(); i++) {
			PdfPage pdfPage = getPage(i);
			pdfPage.checkFormsCompatibility();
		}

	}

	/**
	 * Remove the page with the associated page index.
	 * 
	 * @param index0
	 *            page index of where to remove the page.
	 * 
	 * @throws PDFException
	 *             If there is a problem removing the page.
	 */
	public void removePage(int index0) throws PDFException {
		removePage(index0, true, true);
	}

	@SuppressWarnings("unchecked")
	private Font loadFont(InputStream is, int fonttype) throws IOException, FontFormatException, PDFException {
		// The bytes are read once and used both for the AWT font and for the embedded font stream.
		byte[] fontBytes = StreamUtils.readFully(is);

		Font font = Font.createFont(fonttype, new ByteArrayInputStream(fontBytes));

		PdfStream fontStream = new PdfStream();
		fontStream.put("Filter", new PdfName("FlateDecode")); //$NON-NLS-1$ //$NON-NLS-2$
		fontStream.setData(fontBytes);
		fontStream.put("Length1", new PdfNumber(fontBytes.length)); //$NON-NLS-1$

		// measure at size 1000 to get glyph space widths
		JButton button = new JButton();
		// Measured at size 1000 so widths come out in thousandths of the font size: a width of 556
		// means 0.556 of the size.
		FontMetrics fontMetrics = button.getFontMetrics(font.deriveFont(1000f));

		int ascent = fontMetrics.getAscent();
		int descent = fontMetrics.getDescent();

		// build font metrics
		OperandArray widthsarray = new OperandArray();
		int maxWidth = 0;
		// 256 widths for codes 0 to 255, matching FirstChar 0 and LastChar 255 below; the two must
		// stay in step.
		for (int i = 0; i < 256; i++) {
			char c = (char) i;

			widthsarray.add(new PdfNumber(fontMetrics.charWidth(c)));
			maxWidth = Math.max(maxWidth, fontMetrics.charWidth(c));
		}

		PdfRef widthsRef = store.addObject(widthsarray);

		// Fallback bounds, kept when the font file cannot be parsed below.
		int fontBoundsMinX = 0;
		int fontBoundsMaxX = maxWidth;

		// Update values from the font file if possible
		try {
			TrueTypeFont ttfFont = new TrueTypeFont(ByteBuffer.wrap(fontBytes));

			// Scales font units to 1000 per em: with 2048 units per em, an ascent of 1854 becomes
			// round(905.27) = 905.
			ascent = (int) Math.round((1000.0 * ttfFont.getAscent() / ttfFont.getUnitsPerEm()));
			// descent holds the opposite sign of getDescent and is negated again when written to
			// the dictionary.
			descent = -(int) Math.round((1000.0 * ttfFont.getDescent() / ttfFont.getUnitsPerEm()));

			Rectangle fontBounds = ttfFont.getBounds();
			fontBoundsMinX = (int) Math.round((1000.0 * fontBounds.getMinX() / ttfFont.getUnitsPerEm()));
			fontBoundsMaxX = (int) Math.round((1000.0 * fontBounds.getMaxX() / ttfFont.getUnitsPerEm()));
		} catch (Exception e) {
			// A font that TrueTypeFont cannot read keeps the AWT ascent and descent and the 0 to
			// maxWidth bounds.
			LicenseValidator.logException(e);
		}

		// build the font bounding box
		OperandArray boundingBoxArray = new OperandArray();
		boundingBoxArray.add(new PdfNumber(fontBoundsMinX));
		boundingBoxArray.add(new PdfNumber(-descent));
		boundingBoxArray.add(new PdfNumber(fontBoundsMaxX));
		boundingBoxArray.add(new PdfNumber(ascent));

		// build the font descriptor
		PdfDictionary descriptorDict = new PdfDictionary();
		descriptorDict.put("Type", new PdfName("FontDescriptor")); //$NON-NLS-1$ //$NON-NLS-2$
		descriptorDict.put("Ascent", new PdfNumber(ascent)); //$NON-NLS-1$
		descriptorDict.put("CapHeight", new PdfNumber(ascent)); //$NON-NLS-1$
		descriptorDict.put("Descent", new PdfNumber(-descent)); //$NON-NLS-1$
		descriptorDict.put("Flags", new PdfNumber(FontDescriptor.SYMBOLIC)); //$NON-NLS-1$
		descriptorDict.put("FontBBox", boundingBoxArray); //$NON-NLS-1$
		descriptorDict.put("FontName", new PdfName(font.getPSName())); //$NON-NLS-1$
		descriptorDict.put("ItalicAngle", new PdfNumber(0)); //$NON-NLS-1$
		descriptorDict.put("StemV", new PdfNumber(1)); //$NON-NLS-1$

		PdfRef fontFileRef = store.addObject(fontStream);

		// TrueType data goes under FontFile2, any other type under FontFile, matching the Subtype
		// set below.
		if (fonttype == Font.TRUETYPE_FONT) {
			descriptorDict.put("FontFile2", fontFileRef); //$NON-NLS-1$
		} else {
			descriptorDict.put("FontFile", fontFileRef); //$NON-NLS-1$
		}

		PdfRef descriptorRef = store.addObject(descriptorDict);

		PdfDictionary retVal = new PdfDictionary();

		retVal.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
		if (fonttype == Font.TRUETYPE_FONT) {
			retVal.put("Subtype", new PdfName("TrueType")); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			retVal.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		retVal.put("Name", new PdfName(font.getPSName())); //$NON-NLS-1$
		retVal.put("BaseFont", new PdfName(font.getPSName())); //$NON-NLS-1$
		retVal.put("FirstChar", new PdfNumber(0)); //$NON-NLS-1$
		retVal.put("LastChar", new PdfNumber(255)); //$NON-NLS-1$
		retVal.put("Widths", widthsRef); //$NON-NLS-1$
		retVal.put("FontDescriptor", descriptorRef); //$NON-NLS-1$

		retVal.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$

		PdfRef fontRef = store.addObject(retVal);

		// Cached under the AWT font name, so getFontRef returns this embedded dictionary instead
		// of building a new one for the same font.
		fontCache.put(font.getFontName(), fontRef);

		return font;
	}

	/**
	 * Load a font file and embed it in this document.
	 * 
	 * @param fonttype
	 *            the java.awt.Font font type.
	 * @throws PDFException
	 * @throws FontFormatException
	 */
	public Font loadFontFile(String fileName, int fonttype) throws IOException, FontFormatException, PDFException {
		FileInputStream is = null;
		try {
			is = new FileInputStream(fileName);
			// The stream is closed here, after loadFont has read it fully.
			return loadFont(is, fonttype);
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Writes the document's annotations as FDF to the supplied OutputStream.
	 * 
	 * @param outStr
	 *            an OutputStream instance to which the annotations will be written
	 * @param fromFilePath
	 *            path to the currently loaded document, stored in the F entry.
	 * 
	 * @throws PDFException
	 *             If there is a problem saving the Fdf file.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public void writeFdf(OutputStream outStr, String fromFilePath) throws PDFException, IOException {
		PdfPage currPage;

		// update the annotations of every page before exporting
		for (int i = 0; i < getPageCount(); i++) {
			currPage = getPage(i);
			currPage.attach((PdfDictionary) null);
		}

		// A separate store, so objects written here are never added to this document.
		FdfStore fdfStore = new FdfStore();
		PdfOutputStream pdfOutStr = new PdfOutputStream(outStr);

		OperandArray annotsArray = new OperandArray();

		for (int i = 0; i < getPageCount(); i++) {
			currPage = getPage(i);

			// write this page's annots
			currPage.writeFdfAnnotations(fdfStore, annotsArray, i);
		}

		// write the written page dicts to the FDF Annots array
		PdfDictionary fdfDict = new PdfDictionary();
		fdfDict.put("Annots", annotsArray); //$NON-NLS-1$

		// include F (file name)
		String pdfFilePath = source.getPath();
		// F is written only when this document has a source path; a non-empty fromFilePath
		// replaces that path.
		if (pdfFilePath != null) {
			if (!PdfUtils.isEmpty(fromFilePath)) {
				pdfFilePath = fromFilePath;
			}

			fdfDict.put("F", new PdfString(pdfFilePath)); //$NON-NLS-1$
		}

		// include ID
		if (pdfFilePath != null && getOriginalFileId() != null && getFileIdentifier() != null) {
			// The ID pair is written only together with F, and only when both identifiers exist.
			OperandArray id = new OperandArray();
			id.add(new PdfString(getOriginalFileId()));
			id.add(new PdfString(getFileIdentifier()));
			fdfDict.put("ID", id); //$NON-NLS-1$
		}

		// add the FDF Dict as an object
		PdfRef fdfRef = fdfStore.addObject(fdfDict);

		// build the FDF root dict referencing the FDF dict
		PdfDictionary fdfRootDict = new PdfDictionary();
		fdfRootDict.put("FDF", fdfRef); //$NON-NLS-1$

		// add the FDF root dict as an object
		PdfRef fdfRootRef = fdfStore.addObject(fdfRootDict);
		fdfStore.getTrailer().put("Root", fdfRootRef); //$NON-NLS-1$

		// Save the File
		fdfStore.write(pdfOutStr);
	}

	/**
	 * Saves the document's annotations into an FDF file.
	 * 
	 * @param filePath
	 *            path of the FDF file to be created or overwritten.
	 * 
	 * @throws PDFException
	 *             If there is a problem saving the FDF file.
	 */
	public void saveFdf(String filePath) throws PDFException {
		try {
			FileOutputStream fos = new FileOutputStream(filePath);

			try {
				// The recorded path is relative to where the FDF file is written.
				String pdfFilePath = PathUtils.relativePath(new File(filePath).getCanonicalFile(), source);
				writeFdf(fos, pdfFilePath);
			} finally {
				fos.close();
			}

		} catch (IOException e) {
			throw new PDFException("Error writing to file " + e.getMessage());
		}
	}

	/**
	 * Writes the document's annotation data as XFDF to the supplied OutputStream.
	 * 
	 * @param outStr
	 *            an OutputStream instance to which the annotations will be written
	 * @param fromFilePath
	 *            path to the currently loaded document, stored in the f element.
	 * 
	 * @throws PDFException
	 *             If there is a problem writing the XFDF.
	 */
	public void writeXfdf(OutputStream outStr, String fromFilePath) throws PDFException {
		try {
			// update the annotations of every page before exporting
			for (int i = 0; i < getPageCount(); i++) {
				PdfPage pg = getPage(i);
				pg.attach((PdfDictionary) null);
			}

			Xml.Element rootElement = new Xml.Element("xfdf"); //$NON-NLS-1$
			rootElement.setAttribute("xmlns", "http://ns.adobe.com/xfdf/"); //$NON-NLS-1$ //$NON-NLS-2$
			rootElement.setAttribute("xml:space", "preserve"); //$NON-NLS-1$ //$NON-NLS-2$

			// store where this PDF came from
			String pdfFilePath = source.getPath();

			if (pdfFilePath != null) {
				Xml.Element f_Elmnt = new Xml.Element("f"); //$NON-NLS-1$

				// An empty fromFilePath falls back to the source path, and the f element is
				// written only when a source path exists.
				if (PdfUtils.isEmpty(fromFilePath)) {
					fromFilePath = pdfFilePath;
				}

				f_Elmnt.setAttribute("href", fromFilePath); //$NON-NLS-1$
				rootElement.addChild(f_Elmnt);
			}

			// add the section w/ original and modified file IDs
			if (getOriginalFileId() != null && getFileIdentifier() != null) {
				Xml.Element ids_Elmnt = new Xml.Element("ids"); //$NON-NLS-1$

				// IDs are written as hex strings; unlike writeFdf they do not depend on the source
				// having a path.
				ids_Elmnt.setAttribute("original", PdfString.toHexString(getOriginalFileId().getBytes(), false, true)); //$NON-NLS-1$

				ids_Elmnt.setAttribute("modified", PdfString.toHexString(getFileIdentifier().getBytes(), false, true)); //$NON-NLS-1$
				rootElement.addChild(ids_Elmnt);
			}

			// make a new <annots> element
			Xml.Element annots_Elmnt = new Xml.Element(ANNOTS_KEY);
			rootElement.addChild(annots_Elmnt);

			// Go through and write the pages
			for (int i = 0; i < getPageCount(); i++) {
				PdfPage pg = getPage(i);
				pg.writeXfdfAnnotations(annots_Elmnt, new Integer(i));
			}

			rootElement.write(outStr);
		} catch (IOException e) {
			throw new PDFException("Error writing to outputstream (" + e.getMessage() + ")");
		}
	}

	/**
	 * Saves the document's annotations into an XFDF file.
	 * 
	 * @param xfdf_filename
	 *            path for the XFDF file to be created or overwritten.
	 * 
	 * @throws PDFException
	 *             If there is a problem saving the XFDF file.
	 */
	public void saveXfdf(String xfdf_filename) throws PDFException {
		try {
			FileOutputStream fos = new FileOutputStream(xfdf_filename);
			try {
				// The recorded path is relative to where the XFDF file is written.
				String pdfFilePath = PathUtils.relativePath(new File(xfdf_filename).getCanonicalFile(), source);
				writeXfdf(fos, pdfFilePath);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			throw new PDFException("Error writing to file " + e.getMessage());
		}
	}

	/**
	 * Set whether or not all annotations in the document are locked.
	 * 
	 * @param locked
	 *            true or false.
	 */
	public void setAllAnnotsLocked(boolean locked) throws PDFException {
		PDFPermissions p = getPermissions();

		if (p != null && !p.ownerPasswordEntered() && !p.isChangeDocumentAllowed()) {
			throw new PDFPermissionException(LocalizedStrings.MESSAGES.get("Nopermissiontochangethisdocument"));
		}

		for (int x = 0; x < getPageCount(); x++) {
			getPage(x).setAnnotsLocked(locked);
		}
	}

	/**
	 * Locks the form fields of every page and removes the AcroForm from the
	 * document catalog.
	 * 
	 * @param fMdpLock
	 *            passed to each page.
	 * @param setVisibility
	 *            passed to each page.
	 */
	public void setFormsLocked(boolean fMdpLock, boolean setVisibility) throws PDFException {
		PDFPermissions p = getPermissions();

		if (p != null && !p.ownerPasswordEntered() && !p.isChangeDocumentAllowed()) {
			throw new PDFPermissionException(LocalizedStrings.MESSAGES.get("Nopermissiontochangethisdocument"));
		}

		for (int x = 0; x < getPageCount(); x++) {
			PdfPage tmpPage = getPage(x);
			tmpPage.setFormsLocked(fMdpLock, setVisibility);
		}

		PdfDictionary rootDict = (PdfDictionary) this.trailer.get("Root"); //$NON-NLS-1$

		// Fields are locked first; the form entry is then dropped from the catalog and FormCleanup
		// removes the references to it.
		if (rootDict != null && rootDict.get("AcroForm") != null) { //$NON-NLS-1$
			rootDict.remove("AcroForm"); //$NON-NLS-1$
			modified = true;
			FormCleanup.removeFormReferences(rootDict);
		}

		// Cleared even when the catalog had no AcroForm, so later calls always see no form.
		acroForm = null;
	}

	/**
	 * Returns the name reported by the security handler, or null if the
	 * document has no security handler.
	 * 
	 * @return the name.
	 */
	public String getSignerName() {
		StandardSecurityHandler sh = store.getSecurityHandler();

		if (sh != null) {
			return sh.getSignerInfo().getName();
		}

		return null;
	}

	/**
	 * Returns the modified file identifier of the current document.
	 * 
	 * @return the document ID
	 */
	public String getFileIdentifier() {
		return super.getFileIdentifier();
	}

	public String getSecondIdentifier() {
		return super.getSecondIdentifier();
	}

	/**
	 * Returns the original file identifier of the current document.
	 */
	public String getOriginalFileId() {
		return super.getOriginalFileId();
	}

	/**
	 * Returns the count reported by the security handler, or 0 if there is no
	 * security handler.
	 * 
	 * @return the count.
	 */
	public int getSignatureCount() {
		// A handler that throws is reported as having no signatures.
		try {
			StandardSecurityHandler sh = store.getSecurityHandler();

			if (sh == null) {
				return 0;
			}

			return sh.getSignatureCount();

		} catch (PDFException e) {
		}

		return 0;
	}

	public File getFileObject() {
		return super.getFileObject();
	}

	public DocumentPage getPageAnnotationSet(int iPage) {
		return super.getPageAnnotationSet(iPage);
	}

	public Layer getLayerByIndex(int orderNumber) {
		return super.getLayerByIndex(orderNumber);
	}

	/**
	 * Returns the number of layers in this PdfDocument.
	 * 
	 * @return number of layers.
	 */
	public int getLayerCount() {
		return super.getLayerCount();
	}

	/**
	 * Returns the page at the given 0-based index.
	 * 
	 * @param index0
	 *            1 less than the page number.
	 * 
	 * @return PdfPage object.
	 */
	public PdfPage getPage(int index0) {
		// Throws ArrayIndexOutOfBoundsException for an index outside 0 to getPageCount() - 1.
		return (PdfPage) pages.get(index0);
	}

	public Pageable getPageable(PrinterJob pj) {
		return super.getPageable(pj);
	}

	/**
	 * Returns the total number of pages contained in this PDF.
	 * 
	 * @return total number of pages in this PdfDocument.
	 */
	public int getPageCount() {
		// Counts the in-memory pages vector, which the add, move and remove methods keep in step
		// with the page tree.
		return pages.size();
	}

	/**
	 * Returns the PDF spec version of this file.
	 * 
	 * @return x.y where x is the major and y is the minor version values.
	 */
	public String getVersionNumber() {
		return store.getMajorVersion() + "." + store.getMinorVersion(); //$NON-NLS-1$
	}

	public final PDFPermissions getPermissions() {
		try {
			StandardSecurityHandler sh = store.getSecurityHandler();
			if (sh != null) {
				return sh.getPermissions();
			}
		} catch (PDFException e) {
		}

		// Never returns null: with no handler, or a handler that throws, default permissions are
		// returned, and the permission checks in this class rely on that.
		return new PDFPermissions();
	}

	/**
	 * Used to obtain print settings from this document.
	 */
	public PrintSettings getPrintSettings() {
		return super.getPrintSettings();
	}

	/**
	 * Gets the list of annotations for a given page.
	 * 
	 * @param iPageNum
	 *            the page number for requested annotation.
	 * 
	 * @return all annotations for the associated page.
	 */
	public Vector getPageAnnotations(int iPageNum) throws PDFException {
		return super.getPageAnnotations(iPageNum);
	}

	/**
	 * Get a list of all the annotations in the document.
	 * 
	 * @return a <i>Vector</i> of all annotations in the document.
	 */
	public Vector getAllAnnotations() throws PDFException {
		Vector allAnnots = new Vector();
		for (int iCnt = 0; iCnt < getPageCount(); iCnt++) {
			allAnnots.addAll(getPageAnnotations(iCnt + 1));
		}
		return allAnnots;
	}

	/**
	 * Imports annotations from an FDF stream.
	 * 
	 * @param inStr
	 *            stream containing the FDF data.
	 * @throws PDFException
	 *             If the stream cannot be read or is not a valid FDF.
	 */
	@SuppressWarnings("unchecked")
	public void importAnnotationsFdf(InputStream inStr) throws PDFException {
		// Maps a page index to a Vector of the annotations actually added there; it is sent with
		// the annotations imported event.
		Hashtable posList = new Hashtable();
		// Existing annotations kept in place of an imported one; their reply links are not set a
		// second time.
		Vector kids = new Vector();

		try {
			PdfDictionary fdfTrailer = new FdfStore(inStr).getTrailer();
			if (fdfTrailer == null) {
				throw new PDFException("Unable to parse document");
			}

			PdfDictionary fdfDict = (PdfDictionary) ((PdfDictionary) fdfTrailer.get("Root")).get("FDF"); //$NON-NLS-1$ //$NON-NLS-2$
			if (fdfDict == null) {
				throw new PDFException("Invalid FDF File");
			}

			// A document with no pages imports nothing but still fires the event, with an empty
			// map.
			if (getPageCount() > 0) {
				// One Integer per page, reused as that page's key in posList.
				Integer[] pgNums = new Integer[getPageCount()];
				for (int i = 0; i < getPageCount(); i++) {
					pgNums[i] = new Integer(i);
				}

				OperandArray annotsArray = (OperandArray) fdfDict.get("Annots"); //$NON-NLS-1$
				if (annotsArray != null && annotsArray.size() > 0) {
					// Reply to parent name, in file order; replies are linked only after every
					// annotation has been read, so a reply may come before its parent in the file.
					LinkedHashMap irtChildAnnots = new LinkedHashMap();
					// NM name to annotation, used to find the parent of each reply.
					HashMap nmAnnot = new HashMap();

					for (int i = 0; i < annotsArray.size(); i++) {
						PdfDictionary currAnnotDict = (PdfDictionary) annotsArray.get(i);

						// Page is a 0-based index; an annotation without one, or outside the
						// pages, is skipped with a debug message.
						if (currAnnotDict.lookup("Page") == null) { //$NON-NLS-1$
							LicenseValidator.debug("PDFDocument.ImportAnnotsFDF: Invalid page number for annot index " + i); //$NON-NLS-1$
							continue;
						}

						int iAnnotPage = ((PdfNumber) currAnnotDict.lookup("Page")).intValue(); //$NON-NLS-1$
						if (iAnnotPage < 0 || iAnnotPage >= getPageCount()) {
							LicenseValidator.debug("PDFDocument.ImportAnnotsFDF: Invalid page number for annot index " + i); //$NON-NLS-1$
							continue;
						}

						PdfPage pageToImport = getPage(iAnnotPage);
						if (null == pageToImport) {
							continue;
						}

						AnnotationImpl newAnnot = AnnotationImpl.create(currAnnotDict, getContext(),
								formsHandler, pageToImport.getPageContext());

						if (null == newAnnot) {
							LicenseValidator.debug("PDFDocument.ImportAnnotsFDF: Null annot index " + i); //$NON-NLS-1$
							continue;
						}

						AnnotationImpl existingAnnot = findExistingAnnotation(pageToImport, newAnnot);
						if (existingAnnot != null) {
							// For the same unique name, the annotation with the later modified
							// date wins; equal dates keep the existing one.
							if (newAnnot.getModifiedDate().after(existingAnnot.getModifiedDate())) {
								pageToImport.removeAnnotation(existingAnnot);
								existingAnnot = null;
							} else {
								// The kept annotation takes the imported one's place in the name
								// map, so replies still find it as their parent.
								newAnnot = existingAnnot;
								kids.add(existingAnnot);
							}
						}

						// A later annotation with the same NM replaces the earlier entry in the
						// map.
						nmAnnot.put(((PdfString) currAnnotDict.get("NM")).getText(), newAnnot); //$NON-NLS-1$

						if (newAnnot.hasInReplyTo()) {
							irtChildAnnots.put(newAnnot, ((PdfString) currAnnotDict.get("IRT")).getText()); //$NON-NLS-1$
						}

						// Add the annot if it doesn't exist yet
						if (existingAnnot == null) {
							pageToImport.addAnnotation(newAnnot, false);

							Integer pgNum = pgNums[iAnnotPage];
							if (posList.containsKey(pgNum)) {
								((Vector) posList.get(pgNum)).add(newAnnot);
							} else {
								Vector annotLstForPage = new Vector();
								annotLstForPage.add(newAnnot);
								posList.put(pgNum, annotLstForPage);
							}
						}
					}

					// link the replies to their parents
					Object[] keys = irtChildAnnots.keySet().toArray();
					AnnotationImpl irtChild;
					AnnotationImpl parentAnnot;

					for (int i = 0; i < keys.length; i++) {
						irtChild = (AnnotationImpl) keys[i];

						// Annotations kept from the document already have their parent.
						if (kids.contains(irtChild)) {
							continue;
						}

						// A reply whose parent name was not imported stays unlinked, with a debug
						// message.
						parentAnnot = (AnnotationImpl) nmAnnot.get((String) irtChildAnnots.get(irtChild));

						if (parentAnnot != null) {
							if (irtChild.isGroupReply()) {
								parentAnnot.addGroupChild(irtChild);
							} else if (irtChild.getDictionary().get("StateModel") != null) { //$NON-NLS-1$
								// find the ancestor which is not itself a reply
								AnnotationImpl ancestor;
								// Walks up the reply chain to the first annotation that is not
								// itself a reply, where the state is recorded; a name missing on
								// the chain ends at null and no state is recorded.
								for (ancestor = parentAnnot; ancestor != null && irtChildAnnots.containsKey(ancestor); ancestor = (AnnotationImpl) nmAnnot
										.get((String) irtChildAnnots.get(ancestor))) {
								}

								if (ancestor != null) {
									ancestor.addStateReply(irtChild.getDictionary().get("StateModel").asString(), irtChild); //$NON-NLS-1$
								}
							}

							// Group replies were already added through addGroupChild, so the
							// second argument is false for them.
							irtChild.setParent(parentAnnot, !irtChild.isGroupReply());
						} else {
							LicenseValidator.debug("PDFDocument.ImportAnnotsFDF: Child's parent IRT annot is null"); //$NON-NLS-1$
						}
					}
				}
			}
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document.");
		}

		// annotations imported
		fireEvent(new DocumentEvent(this, 5, -1, posList));
	}

	/**
	 * Imports annotations from an FDF file.
	 * 
	 * @param fdfFile
	 *            path of the FDF file.
	 * @throws PDFException
	 *             If the file cannot be found or read.
	 */
	public void importAnnotationsFdf(String fdfFile) throws PDFException {
		try {
			BufferedInputStream inStr = new BufferedInputStream(new FileInputStream(fdfFile));
			try {
				importAnnotationsFdf(inStr);
			} finally {
				inStr.close();
			}
		} catch (FileNotFoundException e) {
			throw new PDFException("File not found: " + fdfFile);
		} catch (IOException e) {
			throw new PDFException("Error reading FDF file: " + fdfFile);
		}
	}

	/**
	 * Imports annotations from an XFDF stream.
	 * 
	 * @param inStr
	 *            stream containing the XFDF data.
	 * @throws PDFException
	 *             If the stream cannot be read or parsed.
	 */
	public void importAnnotationsXfdf(InputStream inStr) throws PDFException {
		try {
			Xml.Element rootElement = new Xml.Element();
			rootElement.read(inStr);
			importXfdf(rootElement);
		} catch (Xml.XmlException e) {
			throw new PDFException(e.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error reading from input stream (" + e.getMessage() + ")");
		}
	}

	/**
	 * Imports annotations from an XFDF file.
	 * 
	 * @param xfdfFile
	 *            path of the XFDF file.
	 * @throws PDFException
	 *             If the file cannot be read or parsed.
	 */
	public void importAnnotationsXfdf(String xfdfFile) throws PDFException {
		try {
			Xml.Element rootElement = new Xml.Element();
			rootElement.read(new File(xfdfFile));
			importXfdf(rootElement);
		} catch (Xml.XmlException e) {
			throw new PDFException(e.getMessage());
		} catch (IOException e) {
			throw new PDFException("Error reading " + xfdfFile + "(" + e.getMessage() + ")");
		}
	}

	/**
	 * Creates a page with the specified width and height and inserts it at the
	 * given index.
	 * 
	 * @param width
	 *            the width of the new page.
	 * @param height
	 *            the height of the new page.
	 * @param index
	 *            position of the new page, or -1 to append it.
	 * @return the new page.
	 * @throws PDFException
	 */
	public PdfPage addPage(double width, double height, int index) throws PDFException {
		// This variant checks the assemble permission, unlike addPage(double, double).
		checkAssemblePermission(this);
		PdfPage newPg = createPage(width, height);
		attachPage(newPg, index);
		return newPg;
	}

	/**
	 * Inserts a copy of the supplied PdfPage at the given index. The index is
	 * limited to the range 0 to the page count.
	 * 
	 * @param oPg
	 *            PdfPage to be attached.
	 * @param index
	 *            position of the new page.
	 * @return the added page, or null if the page limit is reached.
	 */
	public PdfPage addPage(PdfPage oPg, int index) throws PDFException {
		checkAssemblePermission(this);
		checkAssemblePermission(oPg.getDocument());

		if (LicenseValidator.isDemo()) {
			if (pages.size() + 1 > LicenseValidator.getMaxPages()) {
				return null;
			}
		}

		// Clamped to 0 through getPageCount(): with 4 pages, 9 becomes 4 and appends, while -1 or
		// -3 becomes 0 and inserts at the front.
		int insertIndex = Math.max(0, Math.min(pages.size(), index));

		upgradeVersion(oPg.getDocument()); // upgrade version if necessary
		copyXfa(oPg.getDocument());

		Hashtable mapRef = new Hashtable();
		remapPageFields(collectFieldMap(this), collectKidMap(this), oPg, mapRef);
		PdfPage attachedPage = importPage(oPg, insertIndex, mapRef);

		// page added
		fireEvent(new DocumentEvent(this, 3, insertIndex));

		return attachedPage;
	}

	public boolean hasXfa() {
		return store.hasXfa();
	}

	/**
	 * @return the value reported by the security handler, or false if there is
	 *         no security handler.
	 */
	public boolean isCollectionOwnerAuthorized() {
		try {
			StandardSecurityHandler sh = store.getSecurityHandler();

			if (sh == null) {
				return false;
			}

			return sh.isCollectionOwnerAuthorized();

		} catch (PDFException e) {
		}

		return false;
	}

	/**
	 * Returns true if the document has a security handler.
	 */
	public boolean hasSecurityHandler() {
		if (store.getSecurityHandler() != null) {
			return true;
		}

		return false;
	}

	/**
	 * @return the encrypted flag of the security handler, or false if there is
	 *         no security handler.
	 */
	public boolean isEncryptedFlag() {
		try {
			StandardSecurityHandler sh = store.getSecurityHandler();

			if (sh == null) {
				return false;
			}

			return sh.isEncrypted();

		} catch (PDFException e) {
		}

		return false;
	}

	/**
	 * Returns true if the document catalog has a Collection entry.
	 */
	public boolean isCollection() throws PDFException {
		if (getRoot().getRaw("Collection") != null) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

	/**
	 * Moves the page from fromIndex to toIndex. To/From indexes are 0-based.
	 * 
	 * @param fromIndex
	 *            0-based source page index
	 * 
	 * @param toIndex
	 *            0-based destination page index
	 * 
	 * @throws PDFException
	 */
	public void movePage(int fromIndex, int toIndex) throws PDFException {
		checkAssemblePermission(this);

		if (fromIndex == toIndex) {
			// nothing to move
			return;
		}

		if (fromIndex < 0 || toIndex < 0) {
			throw new PDFException("Invalid from / to index: " + fromIndex + " -> " + toIndex);
		}

		if (fromIndex > (getPageCount() - 1) || toIndex > (getPageCount() - 1)) {
			throw new PDFException("Invalid from / to index: " + fromIndex + " -> " + toIndex);
		}

		PdfPage pg = null;

		// fire remove page event and remove this page
		pg = getPage(fromIndex);
		// The page is taken out before insertion, so toIndex counts positions in the shortened
		// list: with pages A B C D, moving 0 to 2 gives B C A D.
		pages.remove(fromIndex);
		// The page tree is changed together with the pages vector on both removal and insertion,
		// so the two stay in step.
		PageTree.removeKid(getPagesDict(), fromIndex);

		fireEvent(new DocumentEvent(this, 4, fromIndex));

		// fire add page event and add this page
		pages.insertElementAt(pg, toIndex);
		PageTree.insertKid(store, getPagesDict(), pg.getPageDictionary(), toIndex, pg.getPageTree());

		fireEvent(new DocumentEvent(this, 3, toIndex));
	}

	/**
	 * Test this document against Pdf Preflight conformance.
	 * 
	 * @param control
	 *            the profile to verify against.
	 * @return the preflight result.
	 * @throws PDFException
	 * @throws IOException
	 */
	public PreflightResult preflight(VerificationProfile control) throws PDFException, IOException {
		return preflight(control, null);
	}

	/**
	 * Test this document against Pdf Preflight conformance.
	 * 
	 * @param control
	 *            the profile to verify against.
	 * @param progress
	 *            progress callback, may be null.
	 * @return the preflight result.
	 * @throws PDFException
	 * @throws IOException
	 */
	public PreflightResult preflight(VerificationProfile control, PreflightProgress progress) throws PDFException,
			IOException {
		Vector docPages = new Vector();

		for (int i = 0; i < pages.size(); i++) {
			PdfPage oPage = (PdfPage) pages.get(i);
			PageData pod = new PageData(oPage.getPageDictionary(), oPage.getFieldRemapper(), oPage);
			docPages.add(pod);
		}

		ResultReport report = new ResultReport("Acme " + getVersionString());

		Preflighter analyzer = new Preflighter();// Create Analyzer

		// Elapsed time covers only the analysis, not the collection of page data.
		long time = System.currentTimeMillis();
		PreflightResultImpl result = analyzer.analyze((PreflightProfile) control,
				new DocumentData(this, trailer, getRoot(), getVersionNumber(), docPages, getProfileHolder().getProfile(),
						store), progress);
		report.setElapsedTime(System.currentTimeMillis() - time);

		result.setReport(report);// Add report to result

		return result;
	}

	/**
	 * Test this document against Pdf Preflight conformance and write the
	 * converted output.
	 * 
	 * @param control
	 *            the conversion profile.
	 * @param progress
	 *            progress callback, may be null.
	 * @param pdfaout
	 *            stream receiving the output.
	 * @return the preflight result.
	 * @throws PDFException
	 * @throws IOException
	 */
	public PreflightResult preflight(ConversionProfile control, PreflightProgress progress, OutputStream pdfaout)
			throws PDFException, IOException {
		Vector docPages = new Vector();

		for (int i = 0; i < pages.size(); i++) {
			PdfPage oPage = (PdfPage) pages.get(i);
			PageData pod = new PageData(oPage.getPageDictionary(), oPage.getFieldRemapper(), oPage);
			docPages.add(pod);
		}

		ResultReport report = new ResultReport("Acme " + getVersionString());

		Preflighter analyzer = new Preflighter();// Create Analyzer

		long time = System.currentTimeMillis();
		PreflightResultImpl result = analyzer.analyze((PreflightProfile) control,
				new DocumentData(this, trailer, getRoot(), getVersionNumber(), docPages, getProfileHolder().getProfile(),
						store), progress, pdfaout);
		report.setElapsedTime(System.currentTimeMillis() - time);

		result.setReport(report);// Add report to result

		return result;
	}

	/**
	 * Test this document against Pdf Preflight conformance.
	 * 
	 * @param control
	 *            the profile to check against.
	 * @param progress
	 *            progress callback, may be null.
	 * @return the preflight result.
	 * @throws PDFException
	 * @throws IOException
	 */
	public PreflightResult preflight(PreflightProfile control, PreflightProgress progress) throws PDFException,
			IOException {
		Vector docPages = new Vector();

		for (int i = 0; i < pages.size(); i++) {
			PdfPage oPage = (PdfPage) pages.get(i);
			// This variant uses the content remapper and the document handler; the verification
			// and conversion variants use the field remapper and the store.
			PageData pod = new PageData(oPage.getPageDictionary(), oPage.getContentRemapper(), oPage);
			docPages.add(pod);
		}

		ResultReport report = new ResultReport("Acme " + getVersionString());

		ProfileAnalyzer analyzer = new ProfileAnalyzer();// Create Analyzer

		long time = System.currentTimeMillis();
		PreflightResultImpl result = analyzer.analyze(control,
				new DocumentData(this, trailer, getRoot(), getVersionNumber(), docPages, getProfileHolder().getProfile(),
						getDocumentHandler()), progress);
		report.setElapsedTime(System.currentTimeMillis() - time);

		result.setReport(report);// Add report to result

		return result;
	}

	/**
	 * @param control
	 *            the profile to check against.
	 * @return the preflight result.
	 * @throws PDFException
	 * @throws IOException
	 */
	public PreflightResult preflight(PreflightProfile control) throws PDFException, IOException {
		return preflight(control, null);
	}

	/**
	 * Prints the page specified by <i>page_num</i>.
	 * 
	 * @param g
	 *            The graphics to print to.
	 * @param pf
	 *            the page format.
	 * @param page_num
	 *            Index of the page to print.
	 * 
	 * @return the Printable result code.
	 */
	@SuppressWarnings("unchecked")
	public int print(Graphics g, PageFormat pf, int page_num) throws PrinterException {
		return super.print(g, pf, page_num);
	}

	/**
	 * Prints the document using the given print settings.
	 */
	public void printDocument(PrintSettings ps) throws PDFPermissionException, PrinterException {
		super.printDocument(ps);
	}

	/**
	 * Prints all pages of the document to the named printer using the given
	 * settings.
	 * 
	 * @param printerName
	 *            name of the printer to use.
	 * @param ps
	 *            the print settings.
	 */
	public void printDocument(String printerName, PrintSettings ps) throws PDFPermissionException, PrinterException {
		super.printDocument(printerName, ps, null);
	}

	/**
	 * Sends the document to the indicated printer, using the supplied print
	 * settings.
	 * 
	 * @param printerName
	 *            name of the printer to use for this print job.
	 * @param ps
	 *            the print settings to apply to the print job.
	 * @param atts
	 *            print request attributes to apply to the job.
	 * @throws java.awt.print.PrinterException
	 *             if there is a problem printing this document.
	 */
	public void printDocument(String printerName, PrintSettings ps, PrintRequestAttributeSet atts)
			throws PDFPermissionException, PrinterException {
		super.printDocument(printerName, ps, atts);
	}

	/**
	 * Removes an <I>IDocumentListener</I> associated with this PdfDocument object.
	 * 
	 * @param listener
	 *            <I>IDocumentListener</I> to remove.
	 */
	public void removeDocumentListener(IDocumentListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Removes an embedded file from the document.
	 * 
	 * @return Returns true if the file was successfully removed, false if otherwise.
	 */
	public boolean removeEmbeddedFile(IEmbeddedFile file) throws IOException, PDFException {
		PdfDictionary rootDict = (PdfDictionary) trailer.get("Root"); //$NON-NLS-1$
		// The cached list and the listeners are updated only when removeFile reports that the
		// catalog changed.
		boolean isRemoved = embeddedFiles.removeFile(file, rootDict);

		if (isRemoved) {
			embeddedFiles.getFiles().remove(file);
			fireEvent(new DocumentEvent(this, 15, -1, file));
		}

		return isRemoved;
	}

	private void attachPagesForWrite() throws PDFException {
		// save any changes to the pages vector
		for (int i = 0; i < pages.size(); i++) {
			PdfPage page = (PdfPage) pages.elementAt(i);
			// Every page writes its state into its dictionary under the Pages dict before saving;
			// under isDemo each page also gets the watermark in the same pass.
			page.attach(getPagesDict());

			if (LicenseValidator.isDemo()) {
				page.addWatermark(helveticaFont);
			}
		}
	}

	/**
	 * Signs the document if a signer was set and reports whether the document
	 * has signatures or usage rights, which require an incremental save.
	 */
	private boolean prepareSignatures() throws PDFException, IOException {
		// true means an existing signed field, a new signature or usage rights; writeDocument then
		// writes through writeSigned.
		boolean bFoundSignedField = false;

		if (acroForm != null) {
			// Field values are updated before the scan, so the signed state it sees is current.
			acroForm.updateFields();

			Vector sigfields = acroForm.getSignatureFields();

			// search for existing signed fields
			if (sigfields != null) {
				for (int ct = 0; ct < sigfields.size(); ct++) {
					SignatureField sigfield = (SignatureField) sigfields.get(ct);

					if (sigfield.isSigned()) {
						bFoundSignedField = true;
						break;
					}
				}
			}

			// sign if appropriate
			if (signer != null) {
				// save signer info
				SignatureDictionary sigDict = new SignatureDictionary(signingInfo);

				// The signature dictionary and its appearance are stored before the field refers
				// to them and before the store signs.
				PdfRef sigRef = store.addObject(sigDict);

				PdfDictionary apDict = sigDict.createAppearance(this, signer, signingInfo.getSignatureAppearance(), null);
				PdfRef apRef = null;

				if (apDict != null) {
					apRef = store.addObject(apDict);
				}

				signer.setSignature(sigRef, apRef);

				// sign document
				store.sign(sigDict);

				bFoundSignedField = true;
			}
		}

		// Usage rights entries UR or UR3 under Perms count as signed too, so such documents also
		// go through writeSigned.
		if (!bFoundSignedField) {
			// check whether the document is usage rights enabled
			PdfObject permsObj = getRoot().get("Perms"); //$NON-NLS-1$
			if (permsObj != null && (permsObj instanceof PdfDictionary)) {
				PdfDictionary permsDct = (PdfDictionary) permsObj;

				// Check for a UR3 and UR dict
				if (permsDct.get("UR") != null || permsDct.get("UR3") != null) { //$NON-NLS-1$ //$NON-NLS-2$
					bFoundSignedField = true;
				}
			}
		}

		return bFoundSignedField;
	}

	/**
	 * Writes document to the output stream.
	 * 
	 * @param ostream
	 *            the <I>OutputStream</I> to which the file will be written.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeDocument(OutputStream ostream) throws IOException, PDFException {
		// Pages must be attached before prepareSignatures, so what is signed matches what is
		// written.
		attachPagesForWrite();

		if (prepareSignatures()) {
			store.writeSigned(ostream);
		} else {
			// check to see if the document was modified
			if (modified) {
				store.compact();
				modified = false;
			}

			store.write(ostream);
		}

		// Cleared after every write, so the next write signs only if setSigningInfo is called
		// again.
		signingInfo = null;
		signer = null;
	}

	/**
	 * Writes document to a file.
	 * 
	 * @param filename
	 *            file path to which the new file will be written.
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void saveDocument(String filename) throws IOException, PDFException {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(filename);
			writeDocument(fos);
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Writes the pages as a TIFF image to the output stream.
	 * 
	 * @param outputStream
	 *            output stream where the tiff file will be written.
	 * @param res
	 *            resolution, in dpi, to use for the output image.
	 * @param compression
	 *            compression to use for the image.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeTiff(OutputStream outputStream, double res, String compression) throws PDFException, IOException {
		// Under isDemo the watermark is added to every page before the pages are rendered.
		if (LicenseValidator.isDemo()) {
			for (int i = 0; i < getPageCount(); i++) {
				getPage(i).addWatermark(helveticaFont);
			}
		}

		TiffUtils.write(outputStream, this, new TIFFOptions((int) res, compression));
	}

	/**
	 * Writes the pages as a TIFF image to the output stream.
	 * 
	 * @param fOut
	 *            output stream where the tiff file will be written.
	 * @param options
	 *            TIFFOptions settings for generating the Tiff
	 * 
	 * @throws PDFException
	 * @throws IOException
	 */
	public void writeTiff(OutputStream fOut, TIFFOptions options) throws PDFException, IOException {
		if (LicenseValidator.isDemo()) {
			for (int i = 0; i < getPageCount(); i++) {
				getPage(i).addWatermark(helveticaFont);
			}
		}

		TiffUtils.write(fOut, this, options);
	}

	/**
	 * Set the initial page to be shown when the document is opened. The index
	 * is limited to the existing pages.
	 * 
	 * @param i
	 *            0-based index of the page to open to.
	 */
	public void setOpenPage(int i) throws PDFException {
		// Clamped to the existing pages: with 3 pages, 7 becomes 2 and -4 becomes 0.
		if (i < 0) {
			i = 0;
		}

		if (i + 1 > pages.size()) {
			i = pages.size() - 1;
		}

		openPage = i;

		// Rebuilds OpenAction with the current zoom setting so it targets the new page.
		setOpenAction(openAction);
	}

	/**
	 * Sets the linearized flag of the document store.
	 * 
	 * @param linear
	 *            the new flag value.
	 */
	public void setLinearized(boolean linear) {
		store.setLinearized(linear);
	}

	/**
	 * Sets the OpenAction of the document: a zoom percentage, one of FitActual,
	 * FitV, Fit, FitBH, FitH, or null/empty.
	 */
	public void setOpenAction(String action) throws PDFException {
		// Page 0 with no zoom needs no OpenAction, so the entry is removed.
		if (PdfUtils.isEmpty(action) && openPage == 0) {
			getRoot().remove("OpenAction"); //$NON-NLS-1$
			this.openAction = null;
			return;
		}

		// The action targets openPage, so it must be a valid page index here.
		PdfPage pg = getPage(openPage);

		OperandArray obArray = new OperandArray();

		// set the page
		obArray.add(pg.getPageDictionary().getRef());

		// a numeric value is a zoom percentage
		boolean isPercentage = false;

		try {
			// A null action throws here and is caught, leaving isPercentage false. "150" gives a
			// zoom of 1.5.
			double pct = Double.parseDouble(action);

			isPercentage = true;
			double zoom = pct / 100;
			PdfName xyzName = new PdfName("XYZ"); //$NON-NLS-1$
			PdfNumber left = new PdfNumber(0);
			// PDF uses bottom left as the origin - so the top is the page height
			PdfReal top = new PdfReal(pg.getPageBounds().getHeight());
			PdfReal zoomObj = new PdfReal(zoom);

			obArray.add(xyzName);
			obArray.add(left);
			obArray.add(top);
			obArray.add(zoomObj);
		} catch (Exception e) {
			// action is not a number so continue testing
		}

		// A numeric action matches none of the named branches and, since isPercentage is true,
		// does not throw.
		if (action != null && !action.equals("")) //$NON-NLS-1$
		{
			// "Actual Size" zoom level
			if (action.equals("FitActual")) //$NON-NLS-1$
			{
				PdfName xyzName = new PdfName("XYZ"); //$NON-NLS-1$
				PdfNumber left = new PdfNumber(0);
				// PDF uses bottom left as the origin - so the top is the page height
				PdfReal top = new PdfReal(pg.getPageBounds().getHeight());
				PdfReal zoom = new PdfReal(1.0d);

				obArray.add(xyzName);
				obArray.add(left);
				obArray.add(top);
				obArray.add(zoom);
			} else if (action.equals("FitV")) //$NON-NLS-1$
			{
				PdfName fitV = new PdfName("FitV"); //$NON-NLS-1$
				PdfNumber left = new PdfNumber(0);

				obArray.add(fitV);
				obArray.add(left);
			} else if (action.equals("Fit")) //$NON-NLS-1$
			{
				// "Fit Page" zoom level
				obArray.add(new PdfName("Fit")); //$NON-NLS-1$
			} else if (action.equals("FitBH")) //$NON-NLS-1$
			{
				PdfName fitBH = new PdfName("FitBH"); //$NON-NLS-1$
				PdfReal top = new PdfReal(pg.getPageBounds().getHeight());

				obArray.add(fitBH);
				obArray.add(top);

			} else if (action.equals("FitH")) //$NON-NLS-1$
			{
				PdfName fitH = new PdfName("FitH"); //$NON-NLS-1$
				PdfReal top = new PdfReal(pg.getPageBounds().getHeight());

				obArray.add(fitH);
				obArray.add(top);

			} else if (!isPercentage) {
				// not a percentage and not any of these options
				throw new IllegalArgumentException("Invalid value: " + action); //$NON-NLS-1$
			}
		} else {
			// null or empty string: XYZ with null position and zoom
			obArray.add(new PdfName("XYZ")); //$NON-NLS-1$
			// Null or empty with a page other than 0: null left, top and zoom leave the viewer's
			// current values in place.
			obArray.add(new PdfNull());
			obArray.add(new PdfNull());
			obArray.add(new PdfNull());

		}

		// Stored only once the action was accepted; an invalid name throws before this point and
		// leaves openAction as it was.
		openAction = action;

		// build the GoTo action and add it to the Catalog -> OpenAction Key
		PdfDictionary dct = new PdfDictionary();

		dct.put("S", new PdfName("GoTo")); //$NON-NLS-1$ //$NON-NLS-2$
		dct.put("D", obArray); //$NON-NLS-1$

		// A new action object is added on every call; the catalog entry points at the latest one.
		PdfRef actionRef = store.addNewObject(dct);
		getRoot().put("OpenAction", actionRef); //$NON-NLS-1$

	}

	/**
	 * Set the document to open with a specific page layout, or remove the
	 * setting when null.
	 * 
	 * @param type
	 *            desired page layout.
	 * @throws PDFException
	 *             If the PDF Layout setting cannot be set.
	 */
	public void setPageLayout(String type) throws PDFException {
		// A null value removes the entry; any other value is written as a name without being
		// checked.
		if (type != null) {
			getRoot().put("PageLayout", new PdfName(type)); //$NON-NLS-1$
			pageLayout = type;
		} else {
			getRoot().remove("PageLayout"); //$NON-NLS-1$
			pageLayout = null;
		}
	}

	/**
	 * Set the page mode used to open the document, or remove the setting when
	 * null.
	 * 
	 * @param mode
	 *            desired page mode.
	 * 
	 * @throws PDFException
	 */
	public void setPageMode(String mode) throws PDFException {
		if (mode != null) {
			getRoot().put("PageMode", new PdfName(mode)); //$NON-NLS-1$
			pageMode = mode;
		} else {
			getRoot().remove("PageMode"); //$NON-NLS-1$
			pageMode = null;
		}
	}

	/**
	 * @param source
	 */
	public void setSource(DocumentSource source) {
		this.source = source;
	}

	/**
	 * @param ps
	 */
	public void setPrintSettings(PrintSettings ps) {
		super.setPrintSettings(ps);
	}

	/**
	 * Sets the signature field and signing information used when the document
	 * is next written.
	 * 
	 * @param field
	 * @param si
	 * @throws PDFException
	 */
	public void setSigningInfo(SignatureField field, SigningInformation si) throws PDFException {
		this.signer = (SignatureFieldImpl) field;
		this.signingInfo = si;

		// The form flags change only when both values are set; passing nulls clears pending
		// signing without touching the form.
		if (signer != null && signingInfo != null) {
			AcroForm af = (AcroForm) getInteractiveForm();
			if (af == null) {
				af = createAcroForm();
			}

			// Sets the two lowest bits of the form flags and keeps any others; a form is created
			// first if the document has none.
			af.setFlags(af.getFlags() | 3);
		}
	}

	/**
	 * Checks a password against the document's security handler.
	 * 
	 * @param pwd
	 *            the password
	 * @return true if the password is valid or the document has no security
	 *         handler, false otherwise.
	 * @throws PDFException
	 */
	public boolean isPasswordValid(String pwd) throws PDFException {
		StandardSecurityHandler sh = store.getSecurityHandler();

		if (sh != null) {
			return sh.isPasswordValid(pwd);
		}

		return true;
	}

	protected FormsHandler getFormsHandler() {
		return formsHandler;
	}

	protected OptionalContentManager getOptionalContent() {
		return getContext().getOptionalContent();
	}

	protected DocumentPage createPageFromAbstract(AbstractDocument doc, PageTree p, PdfDictionary pInherits, int i)
			throws PDFException {
		return new PdfPage((PdfDocument) doc, pInherits, p);
	}

	protected PdfPage createPageFromDict(PdfDictionary pageDict) throws PDFException {
		return new PdfPage(this, pageDict);
	}

	protected PdfPage createPage(double width, double height) throws PDFException {
		return new PdfPage(this, width, height);
	}

	protected PdfDictionary getRoot() throws PDFException {
		return (PdfDictionary) (trailer.get("Root")); //$NON-NLS-1$
	}

	protected DocumentInfo createInfo(PdfDictionary root) {
		return new PdfDocumentInfo(pages.size(), trailer, store);
	}

	protected ObjectStore createStore(DocumentSource source, IPassword pwCallback) throws IOException, PDFException {
		return new ProcessStore(source, pwCallback);
	}

	public boolean supportsForms() {
		return true;
	}

	@SuppressWarnings("unchecked")
	private void attachFormFields(AcroForm sourceForm, PdfDictionary destDict, Hashtable mappedRefs) throws PDFException {
		// Field dictionary references of the widgets on the copied page.
		Vector fldsLst = new Vector();

		PdfObject annotsObj = destDict.get("Annots"); //$NON-NLS-1$

		if (annotsObj != null && annotsObj instanceof OperandArray) {
			HashSet usedTrees = null;
			HashSet usedMappingTrees = null;

			// Names already used in this form; imported names that clash are renamed before the
			// fields are attached.
			if (acroForm != null) {
				// collect the names already used in this document's form
				Vector treeLst = acroForm.getFieldNodes();

				usedTrees = new HashSet();
				usedMappingTrees = new HashSet();

				for (int i = 0; i < treeLst.size(); i++) {
					String treeName = ((FieldNode) treeLst.get(i)).getPartialName();

					if (null != treeName) {
						usedTrees.add(treeName);
					}

					// save its mapping name
					treeName = ((FieldNode) treeLst.get(i)).getMappingName();

					if (null != treeName) {
						usedMappingTrees.add(treeName);
					}
				}
			}

			OperandArray annotObjArr = (OperandArray) annotsObj;

			// look for widget annotations to build a local forms tree
			for (int i = 0; i < annotObjArr.size(); i++) {
				PdfDictionary annotDict = (PdfDictionary) annotObjArr.get(i);

				// check to make sure that this is a widget annotation/form field
				PdfName subObj = (PdfName) annotDict.lookup("Subtype"); //$NON-NLS-1$
				if (subObj == null || !subObj.nameEquals("Widget")) { //$NON-NLS-1$
					continue;
				}
				PdfDictionary fieldEntryDict = null;

				// A widget carrying FT is its own field; otherwise its Parent is taken as the
				// field.
				if (annotDict.get("FT") != null) { //$NON-NLS-1$
					fieldEntryDict = annotDict;
				} else if (annotDict.get("Parent") != null) { //$NON-NLS-1$
					fieldEntryDict = (PdfDictionary) annotDict.get("Parent"); //$NON-NLS-1$
				}

				// A field without an indirect reference cannot be listed as a kid and is left out.
				if (fieldEntryDict != null && fieldEntryDict.getRef() != null) {
					// make sure that the T and TM entries do not conflict with existing names
					renameIfUsed(fieldEntryDict, "T", usedTrees); //$NON-NLS-1$
					renameIfUsed(fieldEntryDict, "TM", usedMappingTrees); //$NON-NLS-1$

					fldsLst.add(fieldEntryDict.getRef());
				}
			}
		}

		// attach the fields of this source page to the acroform
		if (sourceForm == null || fldsLst.size() <= 0) {
			// A page without widget fields, or a source without a form, adds nothing to this form.
			return;
		}

		OperandArray fieldsArr;

		// The first imported form supplies this document's DA and a copy of its DR with references
		// remapped.
		if (acroForm == null) {
			acroForm = createAcroForm();
			PdfDictionary acroFormDict = acroForm.getDictionary();

			if (sourceForm.getDefaultAppearance() != null) {
				acroFormDict.put("DA", new PdfString(sourceForm.getDefaultAppearance())); //$NON-NLS-1$
			}

			// add the source form's resources to the new Acroform dict
			PdfDictionary drDict = sourceForm.getDefaultResources();

			if (null != drDict) {
				PdfDictionary clone = (PdfDictionary) drDict.copy();

				clone.remapReferences(mappedRefs);
				acroFormDict.putIndirect("DR", clone); //$NON-NLS-1$
			}

			fieldsArr = new OperandArray();
			acroFormDict.put("Fields", fieldsArr); //$NON-NLS-1$
		} else {
			// get this doc's form entries: DR and DA
			PdfDictionary tAF_Dict = acroForm.getDictionary();

			PdfDictionary tDR_Dict = acroForm.getDefaultResources();
			PdfDictionary tSrcDR_Dict = sourceForm.getDefaultResources();

			// inherit DA
			if (sourceForm.getDefaultAppearance() != null && tAF_Dict.get("DA") == null) { //$NON-NLS-1$
				// A DA already present here is kept in preference to the source's.
				tAF_Dict.put("DA", new PdfString(sourceForm.getDefaultAppearance())); //$NON-NLS-1$
			}

			// add the source form's resources to this form's
			if (tSrcDR_Dict != null) {
				// An existing DR absorbs the source resources; without one, the source DR is
				// attached as it is.
				if (tDR_Dict == null) {
					// this doesn't have a DR so we can just attach the source
					// doc's DR to this doc's AcroForm dict
					tAF_Dict.putIndirect("DR", tSrcDR_Dict); //$NON-NLS-1$
				} else {
					// merge the source form's DR into tDR_Dict
					tDR_Dict.merge(tSrcDR_Dict, mappedRefs);
				}
			}

			// setup the fields array to add this doc's form fields to
			fieldsArr = (OperandArray) tAF_Dict.get("Fields"); //$NON-NLS-1$

			if (fieldsArr == null) {
				fieldsArr = new OperandArray();
				tAF_Dict.put("Fields", fieldsArr); //$NON-NLS-1$
			}
		}

		// create + attach a parent root field that holds the imported fields as kids
		PdfDictionary parentRootDict = new PdfDictionary();
		// All imported fields go under one new top-level field with a unique name built from
		// "form", so their full names cannot clash with fields already here.
		fieldsArr.addIndirect(parentRootDict);

		OperandArray kidsArr = new OperandArray();
		parentRootDict.put("Kids", kidsArr); //$NON-NLS-1$

		// create a partial name for the root
		parentRootDict.put("T", new PdfString(acroForm.getUniqueFieldName("form"))); //$NON-NLS-1$ //$NON-NLS-2$

		for (int i = 0; i < fldsLst.size(); i++) {
			kidsArr.add((PdfRef) fldsLst.get(i));
		}

		// The new field tree is registered with the form only once all its kids are in place.
		acroForm.addFieldTree(parentRootDict.getRef(), getContext(), formsHandler);
	}

	private void collectFields(PdfPage page, Hashtable pairs) throws PDFException {
		// A page without a field remapper has no fields to collect.
		if (page.getFieldRemapper() == null) {
			return;
		}

		page.getFieldRemapper().collectFields(pairs);
	}

	private void collectKids(PdfPage page, Hashtable pairs) throws PDFException {
		if (page.getFieldRemapper() == null) {
			return;
		}

		page.getFieldRemapper().collectKids(pairs);
	}

	@SuppressWarnings("all")
	void checkAssemblePermission(PdfDocument pdf) throws PDFException {
		PDFPermissions p = pdf.getPermissions();

		// The owner password overrides the assemble permission.
		if (p != null && !p.ownerPasswordEntered() && !p.isAssembleDocumentAllowed()) {
			throw new PDFPermissionException(LocalizedStrings.MESSAGES.get("Nopermissiontoassemblethedocument"));
		}
	}

	private void remapPageFields(Hashtable pairs, Hashtable kidpairs, PdfPage page, Hashtable mappingTblToFill)
			throws PDFException {
		FormFieldRemapper remapper = page.getFieldRemapper();

		if (remapper == null) {
			return;
		}

		// Both steps record their changes in mappingTblToFill.
		remapper.remapFields(pairs, mappingTblToFill);
		remapper.remapKids(kidpairs, mappingTblToFill);
	}

	/**
	 * Raise the version of this file to the source's version when it is higher.
	 */
	private void upgradeVersion(PdfDocument sourcePdf) {
		// Raises the header version to the higher of the two: 1.4 with a 1.7 source becomes 1.7,
		// while 2.0 stays 2.0.
		if (store.getMajorVersion() < sourcePdf.store.getMajorVersion()) {
			store.setMajorVersion(sourcePdf.store.getMajorVersion());
			store.setMinorVersion(sourcePdf.store.getMinorVersion());

		} else if (store.getMajorVersion() == sourcePdf.store.getMajorVersion()
				&& store.getMinorVersion() < sourcePdf.store.getMinorVersion()) {
			store.setMajorVersion(sourcePdf.store.getMajorVersion());
			store.setMinorVersion(sourcePdf.store.getMinorVersion());
		}
	}

	private void removePage(int pgIndex, boolean doFires, boolean checkPermissions) throws PDFException {
		if (checkPermissions) {
			checkAssemblePermission(this);
		}

		// An out-of-range pgIndex throws here, before anything else is changed.
		PdfPage deletedPage = (PdfPage) pages.remove(pgIndex);
		PdfDictionary pageDict = deletedPage.getPageDictionary();
		PageTree.removeKid(getPagesDict(), pgIndex);

		// With doFires false, forms handler, outlines and the modified flag are left alone, but
		// the page still leaves the tree, its widgets still leave the form, and the removed event
		// still fires.
		if (doFires) {
			// remove references to the page
			formsHandler.removePage(getRoot(), pageDict, getPagesDict(), pgIndex);

			// update the outlines
			if (outlines != null) {
				((OutlineBookmark) outlines).removePage(pageDict, deletedPage);
			}

			// mark the document modified
			modified = true;
		}

		// The deleted page's widgets are taken out of the form so it no longer lists fields of a
		// page that is gone.
		if (acroForm != null && acroForm.getWidgets().size() > 0) {
			// remove the page's widgets from the form
			Vector annots = deletedPage.getAnnotations();

			for (int i = 0; i < annots.size(); i++) {
				AnnotationImpl annot = (AnnotationImpl) annots.get(i);

				if (annot instanceof WidgetAnnotation) {
					acroForm.removeWidget((WidgetAnnotation) annot);
				}
			}
		}

		// page removed
		fireEvent(new DocumentEvent(this, 4, pgIndex));
	}

	@SuppressWarnings("unchecked")
	private Vector remapAnnotationActions(PdfDictionary pageDict, HashSet uiSet) throws PDFException {
		Vector fldDctLst = null;

		// For each annotation of the copied page, link destinations and actions are remapped
		// through uiSet and widgets are collected for the form.
		PdfObject annotsObj = pageDict.get("Annots"); //$NON-NLS-1$
		if (annotsObj != null && annotsObj instanceof OperandArray) {
			OperandArray annotObjArr = (OperandArray) annotsObj;

			// remap resources + locations
			for (int i = 0; i < annotObjArr.size(); i++) {
				PdfDictionary currAnnotDict = (PdfDictionary) annotObjArr.get(i);

				// check to make sure that this is a widget annotation/form field
				PdfName subObj = (PdfName) currAnnotDict.lookup("Subtype"); //$NON-NLS-1$
				if (subObj != null && subObj.nameEquals("Widget")) { //$NON-NLS-1$
					if (null == fldDctLst) {
						fldDctLst = new Vector();
					}

					fldDctLst.add(currAnnotDict);
				}

				// **remap goto links
				if (subObj != null && subObj.nameEquals("Link")) { //$NON-NLS-1$
					FormsHandler.remapDestination(currAnnotDict, "Dest", uiSet); //$NON-NLS-1$
				}

				// **remap actions
				FormsHandler.remapAction(currAnnotDict.lookup("A"), uiSet); //$NON-NLS-1$

				PdfDictionary annotsActions = (PdfDictionary) currAnnotDict.lookup("AA"); //$NON-NLS-1$

				if (null != annotsActions) {
					// Widget and Field Additional Actions
					FormsHandler.remapAction(annotsActions.get("E"), uiSet); // cursor enters region //$NON-NLS-1$
					FormsHandler.remapAction(annotsActions.get("X"), uiSet); // cursor exits region //$NON-NLS-1$
					FormsHandler.remapAction(annotsActions.get("D"), uiSet); // mouse down //$NON-NLS-1$
					FormsHandler.remapAction(annotsActions.get("U"), uiSet); // mouse up //$NON-NLS-1$
					FormsHandler.remapAction(annotsActions.get("Fo"), uiSet); // on focus //$NON-NLS-1$
					FormsHandler.remapAction(annotsActions.get("Bl"), uiSet); // leaving focus //$NON-NLS-1$
				}
			}
		} else {
			// An Annots entry that is not an array is removed from the copy.
			if (null != annotsObj) {
				// remove the non array value
				pageDict.remove("Annots"); //$NON-NLS-1$
			}
		}

		// null when the page has no widget annotations.
		return fldDctLst;
	}

	private OperandArray createFileId() {
		// Both entries start as the same identifier for a new file.
		PdfString fileID = new PdfString(PdfUtils.generateId(), PdfString.HEX);

		OperandArray idArr = new OperandArray();

		idArr.add(fileID);
		idArr.add(fileID);

		return idArr;
	}

	private Hashtable collectFieldMap(PdfDocument pdf) throws PDFException {
		Hashtable map = new Hashtable();

		for (int i = 0; i < pdf.pages.size(); i++) {
			collectFields((PdfPage) pdf.pages.get(i), map);
		}

		return map;
	}

	private Hashtable collectKidMap(PdfDocument pdf) throws PDFException {
		Hashtable map = new Hashtable();

		for (int i = 0; i < pdf.pages.size(); i++) {
			collectKids((PdfPage) pdf.pages.get(i), map);
		}

		return map;
	}

	/**
	 * Returns the Pages dict of the Catalog, creating it when missing.
	 * 
	 * @return pages dict.
	 */
	@SuppressWarnings("unchecked")
	private PdfDictionary getPagesDict() throws PDFException {
		PdfDictionary catDt = getRoot();
		PdfDictionary pagesDt = (PdfDictionary) catDt.get("Pages"); //$NON-NLS-1$

		// A catalog without Pages gets an empty indirect Pages node with Count 0.
		if (pagesDt == null) {
			// create one
			pagesDt = new PdfDictionary();
			pagesDt.put("Kids", new OperandArray()); //$NON-NLS-1$
			pagesDt.put("Count", new PdfNumber(0)); //$NON-NLS-1$
			pagesDt.put("Type", new PdfName("Pages")); //$NON-NLS-1$ //$NON-NLS-2$

			catDt.put("Pages", store.addObject(pagesDt)); //$NON-NLS-1$

		}

		return pagesDt;
	}

	private boolean isSigned() {
		// true only when a signature field is actually signed; unsigned signature fields do not
		// count.
		if (acroForm != null) {
			// look for signed fields
			Vector sigfields = acroForm.getSignatureFields();

			if (sigfields != null) {
				for (int ct = 0; ct < sigfields.size(); ct++) {
					SignatureField sigfield = (SignatureField) sigfields.get(ct);

					if (sigfield.isSigned()) {
						return true;
					}
				}
			}
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	private void importXfdf(Xml.Element ndoc) throws PDFException {
		// Same flow as importAnnotationsFdf, read from XFDF elements: the page attribute gives the
		// page, and the name and inreplyto attributes drive reply linking.
		Hashtable posList = new Hashtable();
		Vector kids = new Vector();

		// get annot root
		Xml.Element annotsElmnt = ndoc.getChild(ANNOTS_KEY);
		if (annotsElmnt != null) {
			// get child annots
			Vector annotLst = annotsElmnt.getChildren();

			if (annotLst != null) {
				Xml.Element annotElmnt;
				Integer pgNum;

				Integer[] pgNums = new Integer[getPageCount()];
				for (int i = 0; i < getPageCount(); i++) {
					pgNums[i] = new Integer(i);
				}

				LinkedHashMap irtChildAnnots = new LinkedHashMap();

				HashMap nmAnnot = new HashMap();

				for (int i = 0; i < annotLst.size(); i++) {
					annotElmnt = (Xml.Element) annotLst.get(i);

					// get the page number
					int iAnnotPage = PdfUtils.toInt(annotElmnt.getAttributeValue("page"));//$NON-NLS-1$

					// validate the location
					if (iAnnotPage < 0 || iAnnotPage >= getPageCount()) {
						// A page attribute outside the pages skips the annotation without a
						// message.
						continue;

					}

					// get the page to import the annot to
					PdfPage pageToImport = getPage(iAnnotPage);
					if (null == pageToImport) {
						continue;
					}

					// now create the annot dict
					PdfDictionary currAnnotDict = AnnotationImpl.fromXfdf(annotElmnt);

					if (null == currAnnotDict) {
						LicenseValidator.debug("PDFDocument.importAnnotsXFDF: Couldn't create Annot Dict"); //$NON-NLS-1$
						continue;
					}

					AnnotationImpl newAnnot = AnnotationImpl.create(currAnnotDict, getContext(),
							formsHandler, pageToImport.getPageContext());

					if (null == newAnnot) {
						LicenseValidator.debug("PDFDocument.importAnnotsXFDF: Null Annot"); //$NON-NLS-1$
						continue;
					}

					// replace an older annotation with the same name, or keep the existing one
					AnnotationImpl existingAnnot = findExistingAnnotation(pageToImport, newAnnot);
					if (existingAnnot != null) {
						if (newAnnot.getModifiedDate().after(existingAnnot.getModifiedDate())) {
							pageToImport.removeAnnotation(existingAnnot);
							existingAnnot = null;
						} else {
							newAnnot = existingAnnot;
							kids.add(existingAnnot);
						}
					}

					String irtUName = annotElmnt.getAttribute("inreplyto"); //$NON-NLS-1$

					nmAnnot.put(annotElmnt.getAttribute("name"), newAnnot); //$NON-NLS-1$

					// if this is a reply, remember the name of its parent
					if (!PdfUtils.isEmpty(irtUName)) {
						irtChildAnnots.put(newAnnot, irtUName);

						String typeReply = annotElmnt.getAttribute("replyType"); //$NON-NLS-1$

						// replyType group, compared case-insensitively, marks a group reply; any
						// other value leaves a plain reply.
						if (typeReply != null && PdfUtils.equalsIgnoreCase(typeReply, "group")) //$NON-NLS-1$
						{
							newAnnot.setGroupReply(true);
						}
					}

					// Add the annot if it doesn't exist yet
					if (existingAnnot == null) {
						pageToImport.addAnnotation(newAnnot, false);

						// add the annot's page #
						pgNum = pgNums[iAnnotPage];
						if (posList.containsKey(pgNum)) {
							((Vector) posList.get(pgNum)).add(newAnnot);
						} else {
							Vector annotLstForPage = new Vector();
							annotLstForPage.add(newAnnot);
							posList.put(pgNum, annotLstForPage);
						}
					}
				}

				// go through the replies and link them to their parents
				Object[] keys = irtChildAnnots.keySet().toArray();
				AnnotationImpl irtChild;
				AnnotationImpl parentAnnot;
				// in reply to - (reply to map)
				String irtName;

				for (int i = 0; i < keys.length; i++) {
					irtChild = (AnnotationImpl) keys[i];

					if (kids.contains(irtChild)) {
						// this was already added to the parent
						continue;
					}

					irtName = (String) irtChildAnnots.get(irtChild);
					parentAnnot = (AnnotationImpl) nmAnnot.get(irtName);

					if (parentAnnot != null) {
						if (irtChild.isGroupReply()) {
							// make the kid point to the parent
							parentAnnot.addGroupChild(irtChild);
						} else {
							if (irtChild.getDictionary().get("StateModel") != null) { //$NON-NLS-1$

								// find the ancestor which is not itself a reply and apply the
								// StateModel value to it
								AnnotationImpl ancestor = parentAnnot;
								// Walks up to the first annotation that is not a reply; a name
								// missing on the chain ends at null and no state is recorded.
								while (ancestor != null && irtChildAnnots.containsKey(ancestor)) {
									ancestor = (AnnotationImpl) nmAnnot.get((String) irtChildAnnots.get(ancestor));
								}

								if (ancestor != null) {
									String stateModel = irtChild.getDictionary().get("StateModel").asString(); //$NON-NLS-1$
									ancestor.addStateReply(stateModel, irtChild);
								}
							}
						}

						irtChild.setParent(parentAnnot, irtChild.isGroupReply() == false);

					} else {
						LicenseValidator.debug("PDFDocument.ImportAnnotsXFDF: Child's parent IRT annot is null"); //$NON-NLS-1$
					}
				}
			}
		}

		// annotations imported
		fireEvent(new DocumentEvent(this, 5, -1, posList));
	}

	private AnnotationImpl findExistingAnnotation(PdfPage oPage, AnnotationImpl newAnnot) throws PDFException {
		for (int z = 0; z < oPage.getAnnotations().size(); z++) {
			AnnotationImpl oldAnnot = (AnnotationImpl) oPage.getAnnotations().get(z);

			// Matches on unique name only, whatever the annotation type; the first match on the
			// page wins.
			if (oldAnnot.getUniqueName().equals(newAnnot.getUniqueName())) {
				return oldAnnot;
			}
		}

		return null;
	}

	private void copyAcroForm(PdfDocument sourceDocument, Hashtable pairs) throws PDFException {
		// copy the whole form when this document has none, otherwise merge it

		if (acroForm == null) {
			// With no form here, the source AcroForm is copied with references translated through
			// pairs and then loaded as this document's form.
			PdfDictionary acroDict = sourceDocument.acroForm.getDictionary();

			PdfRef acroRef = acroDict.getRef();

			PdfRef newAcroRef = store.copyObject(acroRef, acroDict, pairs);

			// save the newly attached acro dict Ref to the Root's Acro key
			PdfDictionary rootDict = getRoot();
			rootDict.put("AcroForm", newAcroRef); //$NON-NLS-1$

			// update the AcroForm for this doc
			acroForm = loadAcroForm(store, rootDict, formsHandler);
		} else {
			// Otherwise the source form is merged into the existing one.
			acroForm.merge(sourceDocument.acroForm, store, getContext(), formsHandler, pairs);
		}
	}

	private void renameIfUsed(PdfDictionary pgsAnnotsDict, String key, HashSet uiSet) throws PDFException {
		// A null set means this document had no form, so nothing can clash.
		if (uiSet == null) {
			return;
		}

		PdfObject entryObj = pgsAnnotsDict.get(key);

		if (null == entryObj) {
			return;
		}

		// get the field name
		String fldName = entryObj.asString();
		String newFldName;

		if (fldName == null || !uiSet.contains(fldName)) {
			return;
		}

		// prefix the name with n1, n2, ... until it is unused
		int newUIIndex = 1;
		String neededPrefix = fldName;

		do {
			// For a field called Name this tries "n1Name", "n2Name" and so on, stopping at the
			// first unused name; the new name is not added to uiSet.
			newFldName = "n" + newUIIndex++ + neededPrefix; //$NON-NLS-1$
		} while (uiSet.contains(newFldName));

		// assign the new name to the given field
		pgsAnnotsDict.put(key, new PdfString(newFldName));
	}

	private PdfPage importPage(PdfPage page, int index, Hashtable mappingTable) throws PDFException {
		// The source page writes its pending state into its own dictionary before it is copied.
		page.attach(getPagesDict());

		PdfDictionary thisPageDict = (PdfDictionary) page.getPageDictionary().copy();

		// add any FormFieldRemappers
		FormFieldRemapper.remapPage(thisPageDict);

		PdfRef acroRef = page.getPageDictionary().getRef();

		if (acroRef != null) {
			// A holder of the copy is mapped first, so references back to the source page from its
			// own objects resolve to the copy during remapping.
			mappingTable.put(acroRef, new PdfObjectHolder(thisPageDict));
		}

		// the copy gets a new parent when it is inserted
		thisPageDict.remove("Parent"); //$NON-NLS-1$

		// remap the references of the copy
		thisPageDict.remapReferences(mappingTable);

		HashSet mappingTablePgsDict = new HashSet();
		mappingTablePgsDict.add(thisPageDict);

		// remap links and actions and collect the widgets
		Vector fldDctLst = remapAnnotationActions(thisPageDict, mappingTablePgsDict);

		PdfPage attachedPage = createAttachedPage(thisPageDict);

		// -1 appends; any other value must be a valid insertion index.
		if (index == -1) {
			pages.add(attachedPage);
			PageTree.appendKid(store, getPagesDict(), thisPageDict, page.getPageTree());
		} else {
			pages.insertElementAt(attachedPage, index);
			PageTree.insertKid(store, getPagesDict(), thisPageDict, index, page.getPageTree());
		}

		// Once inserted, the copy has its own reference, which replaces the holder for later
		// lookups.
		if (acroRef != null) {
			mappingTable.put(acroRef, thisPageDict.getRef());
		}

		// Attach the Form fields
		PdfDocument sourcePdf = page.getDocument();
		// Fields are attached only when the page has widgets and the source document has a form.
		if (fldDctLst != null && sourcePdf.acroForm != null) {
			this.attachFormFields(sourcePdf.acroForm, thisPageDict, mappingTable);
		}

		return attachedPage;
	}

	/**
	 * Creates a PdfPage based on the supplied PdfDictionary.
	 * 
	 * @param thisPageDict
	 *            PdfDictionary containing the PDF Page content.
	 * @return PdfPage created.
	 * @throws PDFException
	 *             If there is a problem creating the PdfPage.
	 */
	PdfPage createAttachedPage(PdfDictionary thisPageDict) throws PDFException {
		return new PdfPage(this, thisPageDict);
	}

	void attachPage(PdfPage pg, int pageIndex) throws PDFException {
		// -1 appends, and the event then carries the new last index.
		if (pageIndex == -1) {
			pages.add(pg);
			PageTree.appendKid(store, getPagesDict(), pg.getPageDictionary(), pg.getPageTree());
			pageIndex = getPageCount() - 1;
		} else {
			pages.insertElementAt(pg, pageIndex);
			PageTree.insertKid(store, getPagesDict(), pg.getPageDictionary(), pageIndex, pg.getPageTree());
		}

		// page added
		fireEvent(new DocumentEvent(this, 3, pageIndex));
	}

	/**
	 * Creates an empty AcroForm and adds it to this PdfDocument.
	 * 
	 * @return empty AcroForm
	 * @throws PDFException
	 *             If there is a problem creating the AcroForm.
	 */
	AcroForm createAcroForm() throws PDFException {
		// Replaces any form this document already had; the catalog entry points at the new
		// dictionary.
		acroForm = new AcroForm(this);

		// update the root dict
		getRoot().putIndirect("AcroForm", acroForm.getDictionary()); //$NON-NLS-1$

		return acroForm;
	}

	void fireEvent(DocumentEvent ev) {
		// Listeners run in order on the caller's thread; an exception from one stops the rest and
		// reaches the caller.
		for (int i = 0; i < listeners.size(); i++) {
			IDocumentListener list = (IDocumentListener) listeners.get(i);
			list.documentChanged(ev);
		}
	}

	/**
	 * Returns the AcroForm of this document, or null if it has none.
	 */
	public AcroForm getAcroForm() {
		return acroForm;
	}

	/**
	 * Returns the reference to the AcroForm of this document, or null if there
	 * is none. A direct AcroForm entry is first turned into an indirect one.
	 * 
	 * @return the AcroForm reference.
	 * 
	 * @throws PDFException
	 */
	PdfRef getAcroFormRef() throws PDFException {
		PdfObject acroObj = getRoot().get("AcroForm"); //$NON-NLS-1$

		if (acroObj == null) {
			return null;
		}

		// A direct AcroForm is moved into an indirect object, so callers always get a reference.
		if (!(acroObj instanceof PdfRef)) {
			return getRoot().putIndirect("AcroForm", acroObj); //$NON-NLS-1$
		}

		return (PdfRef) acroObj;
	}

	ObjectStore getDocumentHandler() {
		return store;
	}

	int indexOfPage(PdfPage pg) {
		return pages.indexOf(pg);
	}

	/**
	 * Returns a stored object for the given width, height and name, reusing an
	 * equal entry that was created before.
	 */
	PdfRef getFontRefForSize(double w, double h, String name) throws PDFException {
		// Entries are compared with equals, and the first equal one is reused so the same object
		// is handed to addObject.
		PageSizeEntry pgSize = null;

		PageSizeEntry matchPgSzFt = new PageSizeEntry(h, w, name);

		if (pageSizes != null) {
			for (int i = 0; i < pageSizes.size(); i++) {
				PageSizeEntry trySz = (PageSizeEntry) pageSizes.get(i);
				if (trySz.equals(matchPgSzFt)) {
					pgSize = trySz;
					break;
				}
			}
		} else {
			pageSizes = new Vector();
		}

		if (pgSize == null) {
			pgSize = matchPgSzFt;
			pageSizes.add(pgSize);
		}

		return store.addObject(pgSize);
	}

	/**
	 * Returns a reference to the font dictionary for the given font, creating
	 * and caching it as needed. Standard fonts map to Type1 base fonts.
	 * 
	 * @param f
	 *            Font to be included in the document
	 * @param create
	 *            whether a TrueType font dictionary is created for fonts that
	 *            are not standard fonts
	 * @return PdfRef to the font, or null if it is not a standard font and
	 *         <i>create</i> is false
	 */
	PdfRef getFontRef(Font f, boolean create) {
		// check the cache
		PdfRef cachedFont = (PdfRef) fontCache.get(f.getFontName());
		// Fonts are cached under their AWT font name; a hit skips building any dictionary.
		if (cachedFont != null) {
			return cachedFont;
		}

		// try to map the font to one of the standard fonts
		String familyName = FontMapper.getStandardFontName(f);

		if (familyName != null) {
			// If the font is already mapped, return the existing PdfRef
			PdfRef fontRef = (PdfRef) fontCache.get(familyName);
			// A standard font may already be cached under its family name, for example through
			// getCachedFont.
			if (fontRef != null) {
				return fontRef;
			}

			PdfDictionary fontDict = new PdfDictionary();
			fontDict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Name", new PdfName(familyName)); //$NON-NLS-1$
			fontDict.put("BaseFont", new PdfName(familyName)); //$NON-NLS-1$

			// Compared by the font's logical name, case-insensitively.
			if (!"ZapfDingbats".equalsIgnoreCase(f.getName()) && //$NON-NLS-1$
					!"Symbol".equalsIgnoreCase(f.getName())) //$NON-NLS-1$
			{
				// ZapfDingbats and Symbol do not get WinAnsiEncoding
				fontDict.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// add and cache the font ref
			fontRef = store.addObject(fontDict);

			// Cached under the font name, not the family name.
			fontCache.put(f.getFontName(), fontRef);

			return fontRef;
		} else if (!create) {
			// not found and we weren't asked to create
			return null;
		} else {
			Map fontAttributes = new HashMap();
			fontAttributes.put(TextAttribute.WIDTH, new Float(1.0));
			// Size 1000 gives widths in thousandths of the font size; the identity transform drops
			// any transform on the font so the metrics are untransformed.
			fontAttributes.put(TextAttribute.SIZE, new Float(1000.0F));

			OperandArray widthsarray = new OperandArray();
			JButton button = new JButton();
			FontMetrics fontMetrics = button.getFontMetrics(f.deriveFont(fontAttributes)
					.deriveFont(new AffineTransform()));

			int maxWidth = 0;
			// Same 0 to 255 range as FirstChar and LastChar below.
			for (int i = 0; i < 256; i++) {
				char c = (char) i;

				widthsarray.add(new PdfNumber(fontMetrics.charWidth(c)));
				maxWidth = Math.max(maxWidth, fontMetrics.charWidth(c));
			}

			PdfRef widthsRef = store.addObject(widthsarray);

			PdfDictionary descriptorDict = new PdfDictionary();
			descriptorDict.put("Type", new PdfName("FontDescriptor")); //$NON-NLS-1$ //$NON-NLS-2$
			descriptorDict.put("Ascent", new PdfNumber(fontMetrics.getAscent())); //$NON-NLS-1$
			descriptorDict.put("CapHeight", new PdfNumber(fontMetrics.getAscent())); //$NON-NLS-1$
			descriptorDict.put("Descent", new PdfNumber(-fontMetrics.getDescent())); //$NON-NLS-1$
			descriptorDict.put("Flags", new PdfNumber(FontDescriptor.SYMBOLIC)); //$NON-NLS-1$
			// Bounding box from the AWT metrics: left 0, bottom at minus the descent, right at the
			// widest glyph, top at the ascent.
			descriptorDict.put("FontBBox", RectUtils.toArray(0d, -fontMetrics.getDescent(), maxWidth, fontMetrics.getAscent())); //$NON-NLS-1$
			descriptorDict.put("FontName", new PdfName(f.getPSName())); //$NON-NLS-1$
			descriptorDict.put("ItalicAngle", new PdfNumber(0)); //$NON-NLS-1$
			descriptorDict.put("StemV", new PdfNumber(1)); //$NON-NLS-1$

			PdfRef descriptorRef = store.addObject(descriptorDict);

			PdfDictionary fontDict = new PdfDictionary();
			fontDict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Subtype", new PdfName("TrueType")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Name", new PdfName(f.getPSName())); //$NON-NLS-1$
			fontDict.put("BaseFont", new PdfName(f.getPSName())); //$NON-NLS-1$
			fontDict.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$

			fontDict.put("Widths", widthsRef); //$NON-NLS-1$
			fontDict.put("FontDescriptor", descriptorRef); //$NON-NLS-1$

			fontDict.put("FirstChar", new PdfNumber(0)); //$NON-NLS-1$
			fontDict.put("LastChar", new PdfNumber(255)); //$NON-NLS-1$

			// add and cache the font ref
			PdfRef fontRef = store.addObject(fontDict);

			fontCache.put(f.getFontName(), fontRef);

			// return the font ref to this font dict
			return fontRef;
		}
	}

	/**
	 * Returns a reference to the image object for the given image, creating and
	 * caching it on first use.
	 * 
	 * @param img
	 *            the image to add to the document
	 * @param imgFilter
	 *            compression settings for the image
	 * @return PdfRef to the image
	 * @throws PDFException
	 *             if the image object cannot be created
	 */
	PdfRef getImageRef(Image img, ImageCompression imgFilter) throws PDFException {
		// Keyed by the Image object; passing the same image again reuses the stored object, so
		// each image is stored once.
		PdfRef imageRef = (PdfRef) imageCache.get(img);

		if (imageRef == null) {
			// Not previously made
			PdfFile imgStream = new PdfFile(img, imgFilter);
			imageRef = store.addNewObject(imgStream);
			imageCache.put(img, imageRef);
		}

		return imageRef;
	}

	final PdfRef getHelveticaFont(ObjectStore docHandler) {
		// create helvetica
		if (helveticaFont == null) {
			// Built once per document; later calls ignore docHandler and return the same
			// reference.
			PdfDictionary fontDict = new PdfDictionary();
			fontDict.put("Type", new PdfName("Font")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Subtype", new PdfName("Type1")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Name", new PdfName("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("BaseFont", new PdfName("Helvetica")); //$NON-NLS-1$ //$NON-NLS-2$
			fontDict.put("Encoding", new PdfName("WinAnsiEncoding")); //$NON-NLS-1$ //$NON-NLS-2$

			// attach the font
			helveticaFont = docHandler.addObject(fontDict);
		}

		return helveticaFont;
	}

	/**
	 * null until getHelveticaFont has run.
	 */
	final PdfRef getCachedHelvetica() {
		return helveticaFont;
	}

	protected PdfRef getCachedFont(String coreFontKey, PdfDictionary fontDict) {
		// check the cache
		PdfRef cachedFont = (PdfRef) fontCache.get(coreFontKey);
		// The first dictionary stored under a key wins; a later fontDict with the same key is not
		// stored.
		if (cachedFont != null) {
			return cachedFont;
		}

		// add and cache the font ref
		PdfRef fontRef = store.addObject(fontDict);
		fontCache.put(coreFontKey, fontRef);

		return fontRef;
	}

	/**
	 * Marks this document as modified.
	 */
	void markModified() {
		// Makes the next unsigned writeDocument compact the store.
		modified = true;
	}

	/**
	 * Writes this document's pages to the supplied stream.
	 * 
	 * @param out
	 *            - Stream to which the output is written.
	 * @throws IOException
	 *             - thrown when there is a problem writing to the stream.
	 */
	public void writeToStream(OutputStream out) throws PDFException, IOException {
		// Writes the page dictionaries as they stand; unlike writeDocument it does not attach
		// pages, add watermarks or sign.
		Iterator pgsItr = pages.iterator();
		List pagesLst = new ArrayList();

		while (pgsItr.hasNext()) {
			PdfPage pg = (PdfPage) pgsItr.next();
			pagesLst.add(pg.getPageDictionary());
		}

		WriterConfig wrConf = new WriterConfig(trailer, pagesLst, store.getSecurityHandler());
		CompactPdfWriter cpdf = new CompactPdfWriter(wrConf);

		cpdf.write(new PdfOutputStream(out));
	}

	/**
	 * Command-line launcher for the license handling of this product.
	 */
	public static class Launcher extends LicenseLauncher {
		/**
		 * @param args
		 *            command line arguments.
		 */
		public static void launch(String args[]) {
			new Launcher().start(args, VERSION, (byte) 18, "jPDFProcess.keyreq", "jPDFProcess.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
