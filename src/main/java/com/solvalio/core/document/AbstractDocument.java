package com.solvalio.core.document;

import com.solvalio.core.navigation.outline.OutlineBookmark;
import com.solvalio.license.LicenseValidator;
import com.solvalio.page.PdfDocument;
import com.solvalio.page.content.PdfDocumentInfo;
import com.solvalio.page.store.ProcessStore;
import com.solvalio.pdf.Bookmark;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.InteractiveForm;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.form.choice.AcroForm;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.pages.DocumentPage;
import com.solvalio.pdf.source.DocumentSource;
import com.solvalio.pdf.source.EmptySource;
import com.solvalio.pdf.source.FileSource;
import com.solvalio.pdf.source.StreamSource;
import com.solvalio.pdf.store.ObjectStore;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.preflight.report.PreflightReport;
import com.solvalio.preflight.results.IssueReport;
import com.solvalio.viewer.page.AbstractPage;
import com.solvalio.viewer.pages.AnnotationFactory;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * The base of a PDF document: its store and trailer, the list of its pages built from the page
 * tree, its information, embedded files, form, outline and layers, its viewer settings, and the
 * printing of its pages.
 */
public abstract class AbstractDocument implements Printable {
	/**
	 * Whether rendering is enabled. Loading the annotations of a page keeps the setting as it
	 * found it.
	 */
	public static class RenderSettings {
		private boolean enabled = true;

		/**
		 * @return true if rendering is enabled.
		 */
		public boolean isEnabled() {
			return enabled;
		}

		/**
		 * @param enabled
		 *            true to enable rendering.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * The rendering setting of this document.
	 */
	public final RenderSettings renderSettings = new RenderSettings();

	/**
	 * Where the document was read from; an EmptySource for a new document.
	 */
	protected DocumentSource source;

	/**
	 * The objects of the document.
	 */
	protected ProcessStore store;

	/**
	 * The trailer of the document, which names the catalog (Root) and the Info dictionary.
	 */
	protected PdfDictionary trailer;

	/**
	 * The pages, in document order.
	 */
	protected Vector pages = new Vector();

	/**
	 * The document information.
	 */
	protected PdfDocumentInfo info;

	/**
	 * The embedded files.
	 */
	protected EmbeddedFiles embeddedFiles;

	/**
	 * The handler of the name trees that forms, annotations and outlines refer to.
	 */
	protected FormsHandler formsHandler;

	/**
	 * The interactive form, or null if the document has none.
	 */
	protected AcroForm acroForm;

	/**
	 * The outline root, or null if the document has no outline.
	 */
	protected Bookmark outlines;

	/**
	 * The page layout the document opens with (the PageLayout name), or null.
	 */
	protected String pageLayout;

	/**
	 * The page mode the document opens with (the PageMode name), or null.
	 */
	protected String pageMode;

	/**
	 * The zoom the document opens with: a percentage, FitActual, Fit, FitH, FitBH, FitV, or
	 * null.
	 */
	protected String openAction;

	/**
	 * The 0-based index of the page the document opens at.
	 */
	protected int openPage;

	private DocumentContext context;

	private PrintSettings printSettings;

	private IWatermark watermark;

	private AnnotationFactory annotationFactory;

	private IssueReport profileHolder;

	/**
	 * Creates a new document; the subclass builds its store, trailer and catalog.
	 * 
	 * @param source
	 *            the empty source of a new document.
	 * @throws PDFException
	 */
	protected AbstractDocument(EmptySource source) throws PDFException {
		this.source = source;
	}

	/**
	 * Reads a document: the store is created by {@link #createStore(DocumentSource, IPassword)}
	 * and set up by {@link #initializeStore(ObjectStore)}.
	 * 
	 * @param source
	 *            where the document is read from.
	 * @param password
	 *            supplies the password of a protected document, may be null.
	 * @throws PDFException
	 *             if the document cannot be read or opened.
	 */
	protected AbstractDocument(DocumentSource source, IPassword password) throws PDFException {
		this.source = source;

		ObjectStore loaded;
		try {
			loaded = createStore(source, password);
		} catch (IOException e) {
			throw new PDFException("Error reading PDF document: " + e.getMessage(), e); //$NON-NLS-1$
		}

		initializeStore(loaded);
	}

	/**
	 * Creates the store of a document read from a source.
	 * 
	 * @param source
	 *            where the document is read from.
	 * @param password
	 *            supplies the password of a protected document, may be null.
	 * @return the store.
	 * @throws IOException
	 * @throws PDFException
	 */
	protected abstract ObjectStore createStore(DocumentSource source, IPassword password) throws IOException,
			PDFException;

	/**
	 * Creates the information object of the document.
	 * 
	 * @param root
	 *            the document catalog.
	 * @return the information object.
	 */
	protected abstract DocumentInfo createInfo(PdfDictionary root);

	/**
	 * Creates the page object of a page dictionary found in the page tree.
	 * 
	 * @param doc
	 *            this document.
	 * @param p
	 *            the page-tree value of the page.
	 * @param pInherits
	 *            the page dictionary, with the inherited Resources filled in.
	 * @param i
	 *            the 0-based index of the page.
	 * @return the page.
	 * @throws PDFException
	 */
	protected abstract DocumentPage createPageFromAbstract(AbstractDocument doc, PageTree p, PdfDictionary pInherits,
			int i) throws PDFException;

	/**
	 * @return the document catalog.
	 * @throws PDFException
	 */
	protected abstract PdfDictionary getRoot() throws PDFException;

	/**
	 * @return the permissions of the document, never null.
	 */
	public abstract PDFPermissions getPermissions();

	/**
	 * Removes the encryption of the document.
	 * 
	 * @param password
	 *            the owner password of an encrypted document.
	 * @throws PDFException
	 */
	public abstract void clearSecurity(String password) throws PDFException;

	/**
	 * Writes the document.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @throws IOException
	 * @throws PDFException
	 */
	public abstract void writeDocument(OutputStream out) throws IOException, PDFException;

	/**
	 * Sets up a store that has been read: the trailer, the pages from the page tree, the
	 * information, the layers, the embedded files, the form, the outline and the viewer settings.
	 * 
	 * @param cstore
	 *            the store.
	 * @throws PDFException
	 */
	protected void initializeStore(ObjectStore cstore) throws PDFException {
		store = (ProcessStore) cstore;
		trailer = store.getTrailer();

		PdfDictionary root = getRoot();
		if (root == null) {
			throw new PDFException("The document has no catalog."); //$NON-NLS-1$
		}

		formsHandler = new FormsHandler(root, this);
		embeddedFiles = new EmbeddedFiles(root);
		getContext().getOptionalContent().readOptionalContent(root);

		loadPages(root);

		info = (PdfDocumentInfo) createInfo(root);
		acroForm = loadAcroForm(store, root, formsHandler);

		PdfObject outlineDict = root.get("Outlines"); //$NON-NLS-1$
		if (outlineDict instanceof PdfDictionary) {
			outlines = new OutlineBookmark(null, (PdfDictionary) outlineDict, root, this, formsHandler, getContext()
					.getOptionalContent(), true);
		}

		readViewerSettings(root);
	}

	/**
	 * Loads the interactive form of a catalog.
	 * 
	 * @param processStore
	 *            the store of the document.
	 * @param root
	 *            the document catalog.
	 * @param handler
	 *            the forms handler of the document.
	 * @return the form, or null if the catalog has no AcroForm dictionary.
	 * @throws PDFException
	 */
	protected AcroForm loadAcroForm(ProcessStore processStore, PdfDictionary root, FormsHandler handler)
			throws PDFException {
		PdfObject dict = root.get("AcroForm"); //$NON-NLS-1$
		if (!(dict instanceof PdfDictionary)) {
			return null;
		}

		AcroForm form = new com.solvalio.pdf.form.impl.AcroFormImpl((PdfDocument) this, (PdfDictionary) dict);
		PdfObject fields = ((PdfDictionary) dict).get("Fields"); //$NON-NLS-1$
		for (int i = 0; fields instanceof PdfArray && i < ((PdfArray) fields).size(); i++) {
			try {
				form.addFieldTree(((PdfArray) fields).getRaw(i), getContext(), handler);
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
			}
		}
		return form;
	}

	/**
	 * @return the context shared by the pages, fonts and annotations of the document.
	 */
	public DocumentContext getContext() {
		if (context == null) {
			context = new DocumentContext();
		}

		return context;
	}

	/**
	 * Returns the document that read this document, which is the document itself; its input
	 * source is {@link #getInputSource()}.
	 * 
	 * @return this document.
	 */
	public AbstractDocument getDocumentReader() {
		return this;
	}

	/**
	 * @return the source the document was read from.
	 */
	public DocumentSource getInputSource() {
		return source;
	}

	/**
	 * @return the file the document was read from, or null.
	 */
	public File getFileObject() {
		return source != null ? source.getFile() : null;
	}

	/**
	 * @return the 0-based index of the page in this document, or -1.
	 */
	public int getPageIndex(DocumentPage page) {
		return pages.indexOf(page);
	}

	/**
	 * @return a copy of the list of pages.
	 */
	public Vector getViewerPages() {
		return new Vector(pages);
	}

	/**
	 * @param iPage
	 *            the 0-based index of a page.
	 * @return the page, from which its annotations are read.
	 */
	public DocumentPage getPageAnnotationSet(int iPage) {
		return (DocumentPage) pages.get(iPage);
	}

	/**
	 * @param iPageNum
	 *            the 1-based number of a page.
	 * @return the annotations of the page.
	 * @throws PDFException
	 */
	public Vector getPageAnnotations(int iPageNum) throws PDFException {
		return ((PageModel) pages.get(iPageNum - 1)).getAnnotations();
	}

	/**
	 * @return the document information.
	 */
	public DocumentInfo getDocumentInfo() {
		return info;
	}

	/**
	 * Same as {@link #getDocumentInfo()}.
	 */
	public DocumentInfo getInfo() {
		return getDocumentInfo();
	}

	/**
	 * @return the outline root, or null if the document has no outline.
	 */
	public Bookmark getBookmarks() {
		return outlines;
	}

	/**
	 * @return the interactive form, or null.
	 */
	public InteractiveForm getInteractiveForm() {
		return (InteractiveForm) acroForm;
	}

	/**
	 * @return the interactive form, or null.
	 */
	public AcroForm getFormModel() {
		return acroForm;
	}

	/**
	 * Creates an empty interactive form and adds it to the catalog, replacing any form the
	 * document had.
	 * 
	 * @return the new form.
	 * @throws PDFException
	 */
	public AcroFormModel createFormModel() throws PDFException {
		AcroFormModel form = new AcroFormModel((PdfDocument) this);
		acroForm = form;

		getRoot().putIndirect("AcroForm", form.getDictionary()); //$NON-NLS-1$

		return form;
	}

	/**
	 * @return the factory that creates annotations for this document.
	 */
	public AnnotationFactory getAnnotationFactory() {
		if (annotationFactory == null) {
			annotationFactory = new AnnotationFactory(getContext());
		}

		return annotationFactory;
	}

	/**
	 * Stores a new graphics state parameter dictionary with the given transparency.
	 * 
	 * @param alpha
	 *            the stroking alpha (CA).
	 * @param opacity
	 *            the non-stroking alpha (ca).
	 * @param bm
	 *            the blend mode name, or null for none.
	 * @return the reference of the dictionary.
	 */
	public PdfReference createExtGState(double alpha, double opacity, String bm) {
		PdfDictionary gs = new PdfDictionary();
		gs.put("Type", new PdfName("ExtGState")); //$NON-NLS-1$ //$NON-NLS-2$
		gs.put("CA", new PdfReal(alpha)); //$NON-NLS-1$
		gs.put("ca", new PdfReal(opacity)); //$NON-NLS-1$

		if (bm != null) {
			gs.put("BM", new PdfName(bm)); //$NON-NLS-1$
		}

		return store.addObject(gs);
	}

	/**
	 * @return the number of layers.
	 */
	public int getLayerCount() {
		return getContext().getOptionalContent().getLayerCount();
	}

	/**
	 * @param index
	 *            the 0-based index of a layer.
	 * @return the layer.
	 */
	public Layer getLayerByIndex(int index) {
		return getContext().getOptionalContent().getLayerAt(index);
	}

	/**
	 * Same as {@link #getLayerByIndex(int)}.
	 */
	public Layer getLayer(int index) {
		return getLayerByIndex(index);
	}

	/**
	 * @return the name of the page layout the document opens with, or null.
	 * @throws PDFException
	 */
	public String getPageLayoutName() throws PDFException {
		return pageLayout;
	}

	/**
	 * Returns the label of a page, from the PageLabels number tree of the catalog (decimal, roman
	 * or letter numbering with an optional prefix), or the page number when the document has no
	 * labels.
	 * 
	 * @param page_num
	 *            the 0-based index of the page.
	 * @return the label.
	 * @throws PDFException
	 */
	public String getOpenPageString(int page_num) throws PDFException {
		PdfObject labels = getRoot().get("PageLabels"); //$NON-NLS-1$
		int[] start = new int[] { -1 };
		PdfDictionary label = null;

		if (labels instanceof PdfDictionary) {
			Set seen = Collections.newSetFromMap(new IdentityHashMap());
			label = findLabel((PdfDictionary) labels, page_num, start, seen);
		}

		if (label == null) {
			return String.valueOf(page_num + 1);
		}

		PdfObject first = label.get("St"); //$NON-NLS-1$
		int value = (first != null ? PdfUtils.toInt(first) : 1) + page_num - start[0];

		PdfObject prefix = label.get("P"); //$NON-NLS-1$
		String text = prefix instanceof PdfString ? ((PdfString) prefix).getText() : ""; //$NON-NLS-1$

		PdfObject style = label.get("S"); //$NON-NLS-1$
		if (style instanceof PdfName) {
			String s = ((PdfName) style).getName();

			if ("D".equals(s)) { //$NON-NLS-1$
				text += value;
			} else if ("R".equals(s)) { //$NON-NLS-1$
				text += toRoman(value);
			} else if ("r".equals(s)) { //$NON-NLS-1$
				text += toRoman(value).toLowerCase();
			} else if ("A".equals(s)) { //$NON-NLS-1$
				text += toLetters(value);
			} else if ("a".equals(s)) { //$NON-NLS-1$
				text += toLetters(value).toLowerCase();
			}
		}

		return text;
	}

	/**
	 * The modified file identifier: the second string of the trailer ID.
	 * 
	 * @return the identifier bytes as characters, or null.
	 */
	public String getFileIdentifier() {
		return getFileId(1);
	}

	/**
	 * Same as {@link #getFileIdentifier()}.
	 */
	public String getSecondIdentifier() {
		return getFileIdentifier();
	}

	/**
	 * The original file identifier: the first string of the trailer ID.
	 * 
	 * @return the identifier bytes as characters, or null.
	 */
	public String getOriginalFileId() {
		return getFileId(0);
	}

	/**
	 * @return the watermark drawn over the pages, or null.
	 */
	public IWatermark getWatermark() {
		return watermark;
	}

	/**
	 * @param watermark
	 *            the watermark drawn over the pages, or null for none.
	 */
	public void setWatermark(IWatermark watermark) {
		this.watermark = watermark;
	}

	/**
	 * @return the print settings used by {@link #print(Graphics, PageFormat, int)} and
	 *         {@link #getPageable(PrinterJob)}; defaults until set.
	 */
	public PrintSettings getPrintSettings() {
		if (printSettings == null) {
			printSettings = new PrintSettings();
		}

		return printSettings;
	}

	/**
	 * @param ps
	 *            the print settings.
	 */
	public void setPrintSettings(PrintSettings ps) {
		printSettings = ps;
	}

	/**
	 * @return the holder of the preflight profile of the document.
	 */
	public IssueReport getProfileHolder() {
		if (profileHolder == null) {
			profileHolder = new PreflightReport((PdfDocument) this, null);
		}

		return profileHolder;
	}

	/**
	 * @return true if the document is encrypted.
	 */
	public boolean isEncrypted() {
		StandardSecurityHandler sh = store.getSecurityHandler();

		try {
			return sh != null && sh.isEncrypted();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @return true if a signature field of the form is signed.
	 */
	public boolean hasSignatures() {
		if (acroForm == null) {
			return false;
		}

		Vector fields = acroForm.getSignatureFields();

		for (int i = 0; fields != null && i < fields.size(); i++) {
			if (((SignatureField) fields.get(i)).isSigned()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return true if the library runs with a valid licence key.
	 */
	public boolean isLicensed() {
		return !LicenseValidator.isDemo();
	}

	/**
	 * Same as {@link #clearSecurity(String)}.
	 * 
	 * @param ownerPassword
	 *            the owner password.
	 * @throws PDFException
	 */
	public void decrypt(String ownerPassword) throws PDFException {
		clearSecurity(ownerPassword);
	}

	/**
	 * Gives the owner password of an encrypted document, which grants every permission.
	 * 
	 * @param ownerPassword
	 *            the owner password.
	 * @throws PDFException
	 *             if the password is not accepted.
	 * @throws IOException
	 */
	public void setOwnerPassword(String ownerPassword) throws PDFException, IOException {
		StandardSecurityHandler sh = store.getSecurityHandler();

		if (sh != null) {
			sh.authorize(ownerPassword);
		}
	}

	/**
	 * Same as {@link #writeDocument(OutputStream)}.
	 * 
	 * @param out
	 *            the stream to write to.
	 * @throws IOException
	 * @throws PDFException
	 */
	public void saveDocument(OutputStream out) throws IOException, PDFException {
		writeDocument(out);
	}

	/**
	 * Replaces this document by the document in a file.
	 * 
	 * @param fileName
	 *            the path of the file.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(String fileName) throws PDFException, IOException {
		load(new FileSource(fileName), null);
	}

	/**
	 * Replaces this document by the document read from a stream.
	 * 
	 * @param in
	 *            the stream.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(InputStream in) throws PDFException, IOException {
		load(new StreamSource(in), null);
	}

	/**
	 * Replaces this document by the document in a file.
	 * 
	 * @param fileName
	 *            the path of the file.
	 * @param password
	 *            a numeric password, tried as owner and as user password.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(String fileName, int password) throws PDFException, IOException {
		load(new FileSource(fileName), numericPassword(password));
	}

	/**
	 * Replaces this document by the document read from a stream.
	 * 
	 * @param in
	 *            the stream.
	 * @param password
	 *            a numeric password, tried as owner and as user password.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument(InputStream in, int password) throws PDFException, IOException {
		load(new StreamSource(in), numericPassword(password));
	}

	/**
	 * Replaces this document by the document in a file.
	 * 
	 * @param fileName
	 *            the path of the file.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument2(String fileName) throws PDFException, IOException {
		loadDocument(fileName);
	}

	/**
	 * Replaces this document by the document read from a stream.
	 * 
	 * @param in
	 *            the stream.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument2(InputStream in) throws PDFException, IOException {
		loadDocument(in);
	}

	/**
	 * Replaces this document by the document in a file.
	 * 
	 * @param fileName
	 *            the path of the file.
	 * @param password
	 *            a numeric password, tried as owner and as user password.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument2(String fileName, int password) throws PDFException, IOException {
		loadDocument(fileName, password);
	}

	/**
	 * Replaces this document by the document read from a stream.
	 * 
	 * @param in
	 *            the stream.
	 * @throws PDFException
	 * @throws IOException
	 */
	public void loadDocument3(InputStream in) throws IOException, PDFException {
		loadDocument(in);
	}

	/**
	 * Reads a document from a source and puts it in place of this one.
	 */
	private void load(DocumentSource from, IPassword password) throws PDFException, IOException {
		ObjectStore loaded = createStore(from, password);

		source = from;
		context = null;
		annotationFactory = null;
		profileHolder = null;
		acroForm = null;
		outlines = null;
		initializeStore(loaded);
	}

	private static IPassword numericPassword(int password) {
		final String[] passwords = new String[] { String.valueOf(password) };

		return new IPassword() {
			public String[] getPasswords() {
				return passwords;
			}
		};
	}

	/**
	 * Prints a page with the print settings of the document. A print job may ask for the same
	 * page more than once.
	 * 
	 * @param g
	 *            the graphics of the printed page.
	 * @param pf
	 *            the format of the printed page.
	 * @param pageIndex
	 *            the 0-based index of the page.
	 * @return PAGE_EXISTS, or NO_SUCH_PAGE past the last page.
	 * @throws PrinterException
	 */
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		return printPage(g, pf, pageIndex, getPrintSettings());
	}

	/**
	 * Returns the pages for a print job, each with the format of the page (paper of the media
	 * box, imageable area of the crop box) adjusted to the printer of the job.
	 * 
	 * @param job
	 *            the print job.
	 * @return the pages.
	 */
	public Pageable getPageable(PrinterJob job) {
		return new DocumentPageable(job, getPrintSettings());
	}

	/**
	 * Prints all pages to the default printer.
	 * 
	 * @param ps
	 *            the print settings, or null for those of the document.
	 * @throws PDFPermissionException
	 *             if the document does not allow printing.
	 * @throws PrinterException
	 */
	public void printDocument(PrintSettings ps) throws PDFPermissionException, PrinterException {
		printDocument(null, ps, null);
	}

	/**
	 * Prints all pages to a printer.
	 * 
	 * @param printerName
	 *            the name of the printer, or null for the default printer.
	 * @param ps
	 *            the print settings, or null for those of the document.
	 * @param atts
	 *            the print request attributes, or null.
	 * @throws PDFPermissionException
	 *             if the document does not allow printing.
	 * @throws PrinterException
	 *             if the printer is not found or the job fails.
	 */
	public void printDocument(String printerName, PrintSettings ps, PrintRequestAttributeSet atts)
			throws PDFPermissionException, PrinterException {
		if (!getPermissions().isPrintAllowed()) {
			throw new PDFPermissionException("No permission to print this document."); //$NON-NLS-1$
		}

		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintService(findPrintService(printerName));
		job.setPageable(new DocumentPageable(job, ps != null ? ps : getPrintSettings()));

		if (atts != null) {
			job.print(atts);
		} else {
			job.print();
		}
	}

	/**
	 * Returns the print service with the given name (compared exactly first, then ignoring
	 * case), or the default print service for a null name.
	 */
	private static PrintService findPrintService(String printerName) throws PrinterException {
		if (printerName == null) {
			PrintService service = PrintServiceLookup.lookupDefaultPrintService();

			if (service == null) {
				throw new PrinterException("No default printer."); //$NON-NLS-1$
			}

			return service;
		}

		PrintService[] services = PrinterJob.lookupPrintServices();

		for (int i = 0; i < services.length; i++) {
			if (printerName.equals(services[i].getName())) {
				return services[i];
			}
		}

		for (int i = 0; i < services.length; i++) {
			if (printerName.equalsIgnoreCase(services[i].getName())) {
				return services[i];
			}
		}

		throw new PrinterException("Printer not found: " + printerName); //$NON-NLS-1$
	}

	private int printPage(Graphics g, PageFormat pf, int pageIndex, PrintSettings settings) {
		if (pageIndex < 0 || pageIndex >= pages.size()) {
			return NO_SUCH_PAGE;
		}

		((AbstractPage) pages.get(pageIndex)).printPage((Graphics2D) g, pf, settings);

		return PAGE_EXISTS;
	}

	/**
	 * The pages of the document for a print job, printed with fixed settings.
	 */
	private class DocumentPageable implements Pageable, Printable {
		private PrinterJob job;

		private PrintSettings settings;

		DocumentPageable(PrinterJob job, PrintSettings settings) {
			this.job = job;
			this.settings = settings;
		}

		public int getNumberOfPages() {
			return pages.size();
		}

		public PageFormat getPageFormat(int pageIndex) {
			AbstractPage page = (AbstractPage) pages.get(pageIndex);
			Rectangle2D media = page.getMediaBox();

			// paper and PDF units are both 1/72 inch; the imageable area is the crop box,
			// measured from the top left corner of the media box
			Paper paper = new Paper();
			paper.setSize(media.getWidth(), media.getHeight());
			paper.setImageableArea(page.getOriginX() - media.getX(), page.getTopOffset(), page.getWidth(), page
					.getHeight());

			PageFormat pf = new PageFormat();
			pf.setPaper(paper);

			return job != null ? job.validatePage(pf) : pf;
		}

		public Printable getPrintable(int pageIndex) {
			if (pageIndex < 0 || pageIndex >= pages.size()) {
				throw new IndexOutOfBoundsException("No page " + pageIndex); //$NON-NLS-1$
			}

			return this;
		}

		public int print(Graphics g, PageFormat pf, int pageIndex) {
			return printPage(g, pf, pageIndex, settings);
		}
	}

	/**
	 * Builds the page list by walking the page tree from the Pages entry of the catalog. A node
	 * reached twice is skipped.
	 */
	private void loadPages(PdfDictionary root) throws PDFException {
		pages = new Vector();

		PdfObject pagesNode = root.get("Pages"); //$NON-NLS-1$
		if (pagesNode instanceof PdfDictionary) {
			PageTree tree = new PageTree(null, null, null, 0, null).inherit(root.getRaw("Pages"), //$NON-NLS-1$
					(PdfDictionary) pagesNode);

			addPages((PdfDictionary) pagesNode, tree, Collections.newSetFromMap(new IdentityHashMap()));
		}
	}

	@SuppressWarnings("unchecked")
	private void addPages(PdfDictionary node, PageTree tree, Set seen) throws PDFException {
		if (!seen.add(node)) {
			return;
		}

		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (!(kids instanceof PdfArray)) {
			return;
		}

		PdfArray kidArray = (PdfArray) kids;

		for (int i = 0; i < kidArray.size(); i++) {
			PdfObject kid = kidArray.get(i);

			if (!(kid instanceof PdfDictionary)) {
				continue;
			}

			PdfDictionary kidDict = (PdfDictionary) kid;
			PageTree kidTree = tree.inherit(kidArray.getRaw(i), kidDict);
			PdfObject type = kidDict.get("Type"); //$NON-NLS-1$
			boolean isNode = type instanceof PdfName ? ((PdfName) type).nameEquals("Pages") //$NON-NLS-1$
					: kidDict.get("Kids") != null; //$NON-NLS-1$

			if (isNode) {
				addPages(kidDict, kidTree, seen);
			} else if (seen.add(kidDict)) {
				// a page reads its resources from its own dictionary, so inherited ones are
				// written into it
				PdfDictionary resources = kidTree.getResources();
				if (kidDict.get("Resources") == null && resources != null) { //$NON-NLS-1$
					kidDict.put("Resources", resources.getRef() != null ? resources.getRef() : resources); //$NON-NLS-1$
				}

				pages.add(createPageFromAbstract(this, kidTree, kidDict, pages.size()));
			}
		}
	}

	/**
	 * Reads the page layout, page mode and open action of the catalog.
	 */
	private void readViewerSettings(PdfDictionary root) throws PDFException {
		PdfObject layout = root.get("PageLayout"); //$NON-NLS-1$
		pageLayout = layout instanceof PdfName ? ((PdfName) layout).getName() : null;

		PdfObject mode = root.get("PageMode"); //$NON-NLS-1$
		pageMode = mode instanceof PdfName ? ((PdfName) mode).getName() : null;

		openPage = 0;
		openAction = null;

		PdfObject action = root.get("OpenAction"); //$NON-NLS-1$
		if (action instanceof PdfDictionary) {
			action = ((PdfDictionary) action).get("D"); //$NON-NLS-1$
		}

		if (!(action instanceof PdfArray) || ((PdfArray) action).size() < 2) {
			return;
		}

		PdfArray dest = (PdfArray) action;
		PdfObject target = dest.get(0);

		for (int i = 0; i < pages.size(); i++) {
			if (((com.solvalio.pdf.model.Page) pages.get(i)).getPageDictionary() == target) {
				openPage = i;
			}
		}

		if (target instanceof PdfNumber) {
			openPage = Math.max(0, Math.min(pages.size() - 1, PdfUtils.toInt(target)));
		}

		PdfObject fit = dest.get(1);
		String fitName = fit instanceof PdfName ? ((PdfName) fit).getName() : ""; //$NON-NLS-1$

		if ("XYZ".equals(fitName)) { //$NON-NLS-1$
			PdfObject zoom = dest.size() > 4 ? dest.get(4) : null;

			if (zoom instanceof PdfNumber || zoom instanceof PdfReal) {
				double pct = zoom.getDouble() * 100;

				if (pct > 0) {
					openAction = pct == Math.rint(pct) ? String.valueOf((long) pct) : String.valueOf(pct);
				}
			}
		} else if ("Fit".equals(fitName) || "FitB".equals(fitName)) { //$NON-NLS-1$ //$NON-NLS-2$
			openAction = "Fit"; //$NON-NLS-1$
		} else if ("FitH".equals(fitName) || "FitBH".equals(fitName) || "FitV".equals(fitName)) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			openAction = fitName;
		} else if ("FitBV".equals(fitName)) { //$NON-NLS-1$
			openAction = "FitV"; //$NON-NLS-1$
		}
	}

	/**
	 * Returns a string of the trailer ID array, its bytes as ISO-8859-1 characters.
	 */
	private String getFileId(int index) {
		PdfObject id = null;

		try {
			id = trailer != null ? trailer.get("ID") : null; //$NON-NLS-1$
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}

		if (id instanceof PdfArray && ((PdfArray) id).size() > index) {
			PdfObject entry = ((PdfArray) id).get(index);

			if (entry instanceof PdfString) {
				return new String(((PdfString) entry).getBytes(), StandardCharsets.ISO_8859_1);
			}
		}

		return null;
	}

	/**
	 * Finds the label dictionary in force for a page in a PageLabels number tree: the entry with
	 * the largest key not above the page index. start[0] receives that key.
	 */
	@SuppressWarnings("unchecked")
	private static PdfDictionary findLabel(PdfDictionary node, int pageIndex, int[] start, Set seen)
			throws PDFException {
		if (!seen.add(node)) {
			return null;
		}

		PdfDictionary found = null;

		PdfObject nums = node.get("Nums"); //$NON-NLS-1$
		if (nums instanceof PdfArray) {
			PdfArray pairs = (PdfArray) nums;

			for (int i = 0; i + 1 < pairs.size(); i += 2) {
				PdfObject key = pairs.get(i);
				PdfObject value = pairs.get(i + 1);

				if (key != null && value instanceof PdfDictionary) {
					int k = PdfUtils.toInt(key);

					if (k <= pageIndex && k > start[0]) {
						start[0] = k;
						found = (PdfDictionary) value;
					}
				}
			}
		}

		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (kids instanceof PdfArray) {
			PdfArray kidArray = (PdfArray) kids;

			for (int i = 0; i < kidArray.size(); i++) {
				PdfObject kid = kidArray.get(i);

				if (kid instanceof PdfDictionary) {
					PdfDictionary inKid = findLabel((PdfDictionary) kid, pageIndex, start, seen);

					if (inKid != null) {
						found = inKid;
					}
				}
			}
		}

		return found;
	}

	private static String toRoman(int value) {
		int[] values = new int[] { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] digits = new String[] { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			while (value >= values[i]) {
				sb.append(digits[i]);
				value -= values[i];
			}
		}

		return sb.toString();
	}

	/**
	 * Letter numbering of page labels: A to Z, then AA to ZZ, AAA...
	 */
	private static String toLetters(int value) {
		if (value < 1) {
			return ""; //$NON-NLS-1$
		}

		char letter = (char) ('A' + (value - 1) % 26);
		int count = (value - 1) / 26 + 1;

		StringBuffer sb = new StringBuffer(count);
		for (int i = 0; i < count; i++) {
			sb.append(letter);
		}

		return sb.toString();
	}
}
