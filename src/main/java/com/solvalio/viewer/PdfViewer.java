/*
 * Hosts a Swing PDF viewing panel with five parts: a toolbar with embedded selection tools on top,
 * a side tool bar, a card panel of side panes on the left, a scroll pane of page views in the
 * middle and an annotations pane at the bottom, joined by two split panes. Documents enter through
 * setDocument or the open methods, which all reach loadDocument on the event dispatch thread.
 * loadDocument removes the old page views, rebuilds every pane, creates one page view per page and
 * applies layout, zoom and initial view before it starts listening for document events. After
 * that, toolbar commands, mouse, wheel and key input, PDF actions and document events all work on
 * the same shared state: the page text field (the source of the current page number), zoomScale
 * and zoomMode, rotation, the active PageLayoutStrategy and the navigation history. The
 * scrollSyncEnabled flag is turned off during programmatic scrolls so that scroll-bar listeners
 * don't rewrite the current page partway through a move.
 */
package com.solvalio.viewer;

import com.solvalio.viewer.actions.ActionTarget;
import com.solvalio.viewer.actions.GoToAction;
import com.solvalio.viewer.actions.GoToRemoteAction;
import com.solvalio.viewer.actions.HideAction;
import com.solvalio.viewer.actions.JavaScriptAction;
import com.solvalio.viewer.actions.LaunchAction;
import com.solvalio.viewer.actions.NamedAction;
import com.solvalio.viewer.actions.PdfAction;
import com.solvalio.viewer.actions.ResetFormAction;
import com.solvalio.viewer.actions.SetOCGStateAction;
import com.solvalio.viewer.actions.URIAction;
import com.solvalio.viewer.document.EmbeddedFileLauncher;
import com.solvalio.viewer.document.ViewerDocument;
import com.solvalio.viewer.layout.ContinuousLayout;
import com.solvalio.viewer.layout.PageLayoutStrategy;
import com.solvalio.viewer.layout.SinglePageLayout;
import com.solvalio.viewer.layout.SinglePageLayoutManager;
import com.solvalio.viewer.layout.TwoColumnLayout;
import com.solvalio.viewer.layout.TwoColumnLayoutManager;
import com.solvalio.viewer.layout.TwoPageLayout;
import com.solvalio.viewer.layout.TwoPageLayoutManager;
import com.solvalio.viewer.menus.SelectionMenu;
import com.solvalio.viewer.menus.ToolMenu;
import com.solvalio.viewer.panels.AnnotationsPanel;
import com.solvalio.viewer.panels.AttachmentsPanel;
import com.solvalio.viewer.panels.BookmarksPanel;
import com.solvalio.viewer.panels.LayersPanel;
import com.solvalio.viewer.panels.PagesPanel;
import com.solvalio.viewer.panels.SignaturesPanel;
import com.solvalio.viewer.panels.ToolChest;
import com.solvalio.viewer.panels.swing.ActionListHandler;
import com.solvalio.viewer.panels.swing.AnnotationsPane;
import com.solvalio.viewer.panels.swing.AttachmentHandler;
import com.solvalio.viewer.panels.swing.AttachmentsPane;
import com.solvalio.viewer.panels.swing.BookmarksPane;
import com.solvalio.viewer.panels.swing.DefaultToolChest;
import com.solvalio.viewer.panels.swing.LayersPane;
import com.solvalio.viewer.panels.swing.PagesPane;
import com.solvalio.viewer.panels.swing.SidePane;
import com.solvalio.viewer.panels.swing.SignaturesPane;
import com.solvalio.viewer.panels.swing.ThumbnailList;
import com.solvalio.viewer.render.RenderContext;
import com.solvalio.pdf.DocumentEvent;
import com.solvalio.pdf.IDocumentListener;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.pdf.IPassword;
import com.solvalio.pdf.IWatermark;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.PDFPermissionException;
import com.solvalio.pdf.PDFPermissions;
import com.solvalio.pdf.PDFRenderHints;
import com.solvalio.pdf.PasswordDialog;
import com.solvalio.pdf.PrintSettings;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.AnnotationHolder;
import com.solvalio.pdf.annotations.FieldSelectionModel;
import com.solvalio.pdf.annotation.Widget;
import com.solvalio.pdf.annotation.AnnotationImpl;
import com.solvalio.pdf.annotation.SignatureWidget;
import com.solvalio.pdf.annotation.WidgetAnnotation;
import com.solvalio.pdf.annotations.components.AnnotationComponent;
import com.solvalio.pdf.annotations.ui.DefaultFieldSelectionModel;
import com.solvalio.pdf.document.DocumentModel;
import com.solvalio.pdf.model.PageModel;
import com.solvalio.pdf.form.choice.AcroFormModel;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.impl.AcroFormImpl;
import com.solvalio.pdf.form.impl.FormScriptRunner;
import com.solvalio.pdf.form.SignatureField;
import com.solvalio.pdf.source.DocumentSource;
import com.solvalio.pdf.util.CopyPermission;
import com.solvalio.pdf.util.CursorFactory;
import com.solvalio.pdf.util.ExtensionFileFilter;
import com.solvalio.pdf.util.FileChooserUtil;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PageFlowLayout;
import com.solvalio.pdf.util.PathUtils;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.Platform;
import com.solvalio.pdf.util.ProgressDialog;
import com.solvalio.pdf.util.ProgressListener;
import com.solvalio.pdf.util.ReopenProperties;
import com.solvalio.pdf.util.ScriptHost;
import com.solvalio.pdf.util.ToolChestSplit;
import com.solvalio.pdf.view.DefaultSnapshotHandler;
import com.solvalio.pdf.view.LoupeTool;
import com.solvalio.pdf.view.MagnifierTool;
import com.solvalio.pdf.view.PageComponent;
import com.solvalio.pdf.view.PageView;
import com.solvalio.pdf.view.PanZoomTool;
import com.solvalio.pdf.view.SearchDialog;
import com.solvalio.pdf.view.SideToolBar;
import com.solvalio.pdf.view.SnapshotTool;
import com.solvalio.pdf.view.TextSelectionTool;
import com.solvalio.pdf.view.ToolGlassPane;
import com.solvalio.pdf.view.ViewerRootPane;
import com.solvalio.pdf.view.ViewerSplitPane;
import com.solvalio.pdf.view.ViewerTool;
import com.solvalio.license.KeyRequester;
import com.solvalio.license.LicenseValidator;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;

/**
 * Serves as its own listener for keys, toolbar actions, password requests and document events, as
 * the ActionTarget that runs PDF actions and as the default DocumentOpenHandler. The constructor
 * puts this instance in both handler fields, and setPasswordHandler and setPasswordProvider
 * replace them.
 */
public class PdfViewer extends JPanel implements KeyListener, ActionListener, IPassword, IDocumentListener, ActionTarget,
		DocumentOpenHandler {

	private static final String VERSION = "jPDFViewer v6.50"; //$NON-NLS-1$
	private static final String DEMO_VERSION = "jPDFViewer v6.50 - Demo Version"; //$NON-NLS-1$
	/**
	 * Created lazily by getAnnotationModel. loadDocument casts it to DefaultFieldSelectionModel to
	 * give it the new document or to clear it, so a replacement assigned here must be of that
	 * type.
	 */
	protected DefaultFieldSelectionModel annotationModel;
	/**
	 * The open document, or null when none is loaded; most methods that touch pages, panes or zoom
	 * check it first or rely on their callers having done so.
	 */
	private DocumentModel document;
	/**
	 * Handler whose showOpenDialog is called by openDocumentDialog. It starts as this viewer,
	 * whose own showOpenDialog shows a PDF file chooser, and setPasswordProvider replaces it.
	 */
	private DocumentOpenHandler passwordProvider;
	protected JScrollPane scrollPane;

	/**
	 * While this is false, onScrollAdjusted ignores scroll-bar events. goToPage, scrollToPage,
	 * scrollToLocation and the single-page branch of setLayoutType clear it around programmatic
	 * scrolling so intermediate positions don't rewrite the page field, then set it back and sync
	 * once.
	 */
	private boolean scrollSyncEnabled = true;

	/**
	 * Vertical split whose top holds leftSplit and whose bottom holds the annotations pane; the
	 * bottom side starts hidden.
	 */
	protected ViewerSplitPane annotationSplit;
	/**
	 * Horizontal split with the card panel of side panes on the left and the page scroll pane on
	 * the right; onDividerChanged watches its divider.
	 */
	private ViewerSplitPane leftSplit;
	private LayersPane layersPane;
	private BookmarksPane bookmarksPane;
	protected SideToolBar sideToolBar;
	protected JPanel leftCardPanel;
	private ViewerToolbar toolBar = null;
	protected SelectionToolbar selectionTools = null;
	protected JPopupMenu popupMenu;
	/**
	 * Default settings used by the print button and the Print named action. setPrintSettings
	 * replaces this with a new PrintSettings built from the argument rather than keeping the
	 * caller's object.
	 */
	private PrintSettings printSettings = new PrintSettings(
			true, true, false, false);
	protected PagesPane pagesPane;
	protected AnnotationsPane annotationsPane;
	protected AttachmentsPane attachmentsPane;
	protected ToolChest toolChest;

	protected SignaturesPane signaturesPane;

	protected JRootPane contentRootPane;

	protected ButtonGroup zoomButtonGroup;

	/**
	 * Viewer rotation in degrees, added to each page's own rotation. setRotationInternal keeps it
	 * between 0 and 359, and loadDocument resets it to 0.
	 */
	private int rotation = 0;

	protected boolean annotationsVisible = false;
	/**
	 * Last mouse position of a hand-tool drag, in the event's coordinates. It is set on press,
	 * advanced on each drag and cleared on release; drag events that arrive while it is null are
	 * ignored.
	 */
	private Point dragPoint;

	private static final Cursor handCursor = CursorFactory.createCursor("/images/hand.gif", //$NON-NLS-1$
			new Point(5, 0));
	private static final Cursor handGrabCursor = CursorFactory.createCursor("/images/hand_grab.gif", //$NON-NLS-1$
			new Point(5, 0));

	/**
	 * Password source passed to every ViewerDocument that the open methods build; it starts as
	 * this viewer, whose getPasswords shows a password dialog.
	 */
	private IPassword passwordHandler;

	/**
	 * Shared by every PageView, the LoupeTool and the PanZoomTool created here; loadDocument and
	 * setRotationInternal reset it whenever the document or the rotation changes.
	 */
	protected final RenderContext renderContext = new RenderContext();

	/**
	 * Both gap constants are 5. pageGap goes to the layout managers, while pageGapSize is also the
	 * offset subtracted from a page's y so that the top of that page lands at the top of the
	 * viewport.
	 */
	private static final int pageGap = 5;
	private static final int pageGapSize = 5;

	/**
	 * actionPerformed compares commands with ==. That matches only because setActionCommand
	 * receives these same constants, or identical string literals, which Java interns; new
	 * commands must be wired the same way.
	 */
	private static final String CMD_PRINT = "print"; //$NON-NLS-1$
	private static final String CMD_OPEN = "open"; //$NON-NLS-1$
	private static final String CMD_MAG_LESS = "magless"; //$NON-NLS-1$
	private static final String CMD_MAG_MORE = "magmore"; //$NON-NLS-1$
	private static final String CMD_MAG_RECT = "magrect"; //$NON-NLS-1$
	private static final String CMD_SET_PAGE = "setpage"; //$NON-NLS-1$
	private static final String CMD_PAGE_MORE = "pagemore"; //$NON-NLS-1$
	private static final String CMD_PAGE_LESS = "pageless"; //$NON-NLS-1$
	private static final String CMD_PAGE_LAST = "pagelast"; //$NON-NLS-1$
	private static final String CMD_PAGE_FIRST = "pagefirst"; //$NON-NLS-1$
	private static final String CMD_ROTATE_CCW = "rotateccw"; //$NON-NLS-1$
	private static final String CMD_ROTATE_CW = "rotatecw"; //$NON-NLS-1$
	private static final String CMD_SEARCH_TEXT = "searchtext"; //$NON-NLS-1$
	private static final String CMD_SNAPSHOT = "snapshot"; //$NON-NLS-1$
	private static final String CMD_LOUPE = "loupe"; //$NON-NLS-1$
	private static final String CMD_PAN_AND_ZOOM = "panandzoom"; //$NON-NLS-1$

	protected static final String START_SELECT = "StartSelect"; //$NON-NLS-1$
	protected static final String STOP_SELECT = "StopSelect"; //$NON-NLS-1$
	private static final String CMD_LAYER_CHANGED = "layerchanged"; //$NON-NLS-1$

	/**
	 * Navigation stops as GoToAction objects, oldest first, with navIndex pointing at the current
	 * stop or at -1 when the list is empty. handleNavigation appends only while navRecording is
	 * true and keeps at most 50 entries.
	 */
	private List navHistory = new ArrayList();
	private int navIndex = -1;
	private boolean navRecording = false;

	private static final String LAYER_PROPERTY = "Layer"; //$NON-NLS-1$

	/**
	 * Current zoom in percent, for example 100 for actual size. Only commitZoom writes it, and it
	 * keeps full precision while the combo shows the formatted value.
	 */
	private double zoomScale;

	private boolean annotationsHighlighted = false;

	public static final int MODE_SCROLL = 0;

	/**
	 * In MODE_FIXED, applyInitialView hides the side tool bar and every side pane instead of
	 * applying the document's page mode.
	 */
	public static final int MODE_FIXED = 1;

	private int pageLayoutMode = MODE_SCROLL;
	private SearchDialog searchDialog;

	protected TextSelectionTool printHandler;
	protected MagnifierTool loupeTool;
	private LoupeTool loupeViewTool;
	private PanZoomTool pageLayoutTool;

	protected boolean renderComments = true;

	/**
	 * Handler given to each new SnapshotTool. The constructor installs a DefaultSnapshotHandler,
	 * and setActionListener replaces it for snapshots started afterwards.
	 */
	private SnapshotHandler actionListener;

	private ViewerPreferences viewerPrefs = new ViewerPreferences();

	private IWatermark watermark = null;

	public static final int ZOOM_ACTUAL = 0;
	public static final int ZOOM_FIT_PAGE = 1;
	public static final int ZOOM_FIT_WIDTH = 2;
	/**
	 * Starts as ZOOM_FIT_WIDTH. Fit modes are recomputed on resize, rotation, layout changes and
	 * page reloads, while ZOOM_ACTUAL keeps the percentage fixed.
	 */
	private int zoomMode = ZOOM_FIT_WIDTH;

	private static final String CMD_ACTUAL_SIZE = "actualsize"; //$NON-NLS-1$
	private static final String CMD_FIT_PAGE = "fitpage"; //$NON-NLS-1$
	private static final String CMD_FIT_WIDTH = "fitwidth"; //$NON-NLS-1$

	/**
	 * Used both to write zoom values into the combo and to parse them back, so a zoom of 133.333
	 * shows as 133.3 and an item such as 125 parses to 125.0.
	 */
	private static final DecimalFormat ZOOM_FORMAT = new DecimalFormat(
			"##.#"); //$NON-NLS-1$

	public static final int LAYOUT_ONE_COLUMN = 0;
	public static final int LAYOUT_SINGLE_PAGE = 1;
	public static final int LAYOUT_TWO_PAGE_LEFT = 2;
	public static final int LAYOUT_TWO_COLUMN_LEFT = 3;

	/**
	 * Set in single-page and two-page layouts after a wheel event flips a page or reaches the end
	 * of the scroll range. While it is set, further wheel events don't flip pages until wheelTimer
	 * clears it 150 ms later.
	 */
	private boolean wheelScrollLocked = false;

	/**
	 * The constructor turns off repeats, so each start gives exactly one 150 ms window before the
	 * lock is released.
	 */
	private Timer wheelTimer = new Timer(150,
			new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					wheelScrollLocked = false;
				}
			});

	/**
	 * Active layout strategy, swapped by setLayoutType. It supplies the fit zoom, the page step
	 * and the page under a y position, and it performs the show and scroll operations that
	 * navigation uses.
	 */
	private PageLayoutStrategy
			pageLayout = new ContinuousLayout();
	/**
	 * Disabled by commitZoom while it selects a combo item itself, so a programmatic selection
	 * doesn't loop back through onZoomChanged into setZoom.
	 */
	private ZoomItemListener zoomListener = new ZoomItemListener();
	/**
	 * The scroll, mouse, divider, wheel and resize listeners each forward to a protected method,
	 * so subclasses can override the handling without rewiring the listeners.
	 */
	private AdjustmentListener adjustmentListener = new AdjustmentListener() {

		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			onScrollAdjusted(e);
		}
	};

	private MouseMotionAdapter dragListener = new MouseMotionAdapter() {
		@Override
		public void mouseDragged(MouseEvent e) {
			onMouseEvent(e);
		}
	};

	private PropertyChangeListener dividerListener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent e) {
			onDividerChanged(e);
		}
	};

	private MouseListener mouseListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			onMouseEvent(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			onMouseEvent(e);
		}
	};

	private MouseWheelListener wheelListener = new MouseWheelListener() {
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			onMouseWheel(e);
		}
	};

	private ComponentListener resizeListener = new ComponentAdapter() {
		@Override
		public void componentResized(ComponentEvent e) {
			onComponentEvent(e);
		}
	};

	/**
	 * Builds the component tree in dependency order. The toolbar and selection tools come first so
	 * their buttons can join the button group. sideToolBar and leftCardPanel exist before the side
	 * panes that receive them, and annotationSplit exists before createAnnotationsPane passes it
	 * on. configureHideActions runs last because it reads every pane field.
	 */
	public PdfViewer() {
		passwordHandler = this;
		passwordProvider = this;

		setLayout(new BorderLayout());
		setBorder(new LineBorder(Color.gray, 1));
		setPreferredSize(new Dimension(800, 600));

		// Page views are children of this inner root pane's content pane, in page order;
		// PageFlowLayout stacks them vertically until setLayoutType installs another manager.
		contentRootPane = new ViewerRootPane();
		contentRootPane.getContentPane().setLayout(
				new PageFlowLayout(0,
						pageGap, pageGapSize));
		// The hand cursor and the press and drag listeners give click-and-drag panning over the
		// gaps between pages; each page view gets the same listeners when it is created.
		contentRootPane.getContentPane().setCursor(handCursor);
		contentRootPane.getContentPane().addMouseListener(mouseListener);
		contentRootPane.getContentPane().addMouseMotionListener(dragListener);
		contentRootPane.getContentPane().addKeyListener(this);

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		// The selection tools are added inside the toolbar, so one row at the top holds both.
		getToolbar().add(getSelectionTools());
		topPanel.add(getToolbar(), BorderLayout.NORTH);

		// One ButtonGroup keeps the magnify, hand, select-text, snapshot and loupe buttons
		// mutually exclusive.
		getButtonGroup().add(getToolbar().getMagnifyButton());
		getButtonGroup().add(getSelectionTools().getHandButton());
		getButtonGroup().add(getSelectionTools().getSelectTextButton());
		getButtonGroup().add(getSelectionTools().getSnapshotButton());
		getButtonGroup().add(getToolbar().getLoupeButton());

		add(topPanel, BorderLayout.NORTH);
		// The magnifier, loupe, snapshot and text selection tools start on this glass pane.
		// Several methods cast getRootPane().getGlassPane() to ToolGlassPane and rely on it being
		// installed here.
		ToolGlassPane glassPane = new ToolGlassPane();
		contentRootPane.setGlassPane(glassPane);

		sideToolBar = new SideToolBar(this);
		sideToolBar.setVisible(false);
		add(sideToolBar, BorderLayout.WEST);

		leftCardPanel = new JPanel();
		leftCardPanel.setLayout(new CardLayout());

		pagesPane = (PagesPane) createPagesPane();
		leftCardPanel.add(pagesPane, "Pages"); //$NON-NLS-1$

		bookmarksPane = createBookmarksPane();
		leftCardPanel.add(bookmarksPane, "Bookmarks"); //$NON-NLS-1$
		layersPane = new LayersPane(this, sideToolBar, leftCardPanel);
		leftCardPanel.add(layersPane, "Layers"); //$NON-NLS-1$

		attachmentsPane = new AttachmentsPane(new AttachmentActions(), false,
				this, sideToolBar, leftCardPanel);
		leftCardPanel.add(attachmentsPane, "Attachments"); //$NON-NLS-1$

		// Calling getSignaturesPane here creates signaturesPane, which configureHideActions later
		// reads directly from the field.
		leftCardPanel.add((SignaturesPane) getSignaturesPane(), "Signatures"); //$NON-NLS-1$

		scrollPane = new JScrollPane(contentRootPane);
		// SIMPLE_SCROLL_MODE repaints the whole viewport on each scroll instead of blitting, and
		// the 20 px unit increment sets the step of the arrow buttons.
		scrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		scrollPane.getVerticalScrollBar().setUnitIncrement(20);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		// Both bars report to onScrollAdjusted, which keeps the page field, thumbnail selection
		// and history in step with manual scrolling.
		scrollPane.getHorizontalScrollBar().addAdjustmentListener(
				adjustmentListener);
		scrollPane.getVerticalScrollBar().addAdjustmentListener(
				adjustmentListener);

		scrollPane.setMinimumSize(new Dimension(25, 25));
		// A resize of the scroll pane re-applies the fit zoom modes through onComponentEvent.
		scrollPane.addComponentListener(resizeListener);
		// The wheel listener is on the inner root pane, not on the scroll pane, so onMouseWheel
		// forwards events to the scroll pane's own listeners itself.
		contentRootPane.addMouseWheelListener(wheelListener);

		leftSplit = new ViewerSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		leftSplit.setLeftComponent(leftCardPanel);
		leftSplit.setRightComponent(scrollPane);
		// Weight 0.0 gives all extra width to the page area; annotationSplit's 0.75 gives three
		// quarters of extra height to the top.
		leftSplit.setResizeWeight(0.0);
		leftSplit.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY,
				dividerListener);

		annotationSplit = new ViewerSplitPane(
				JSplitPane.VERTICAL_SPLIT);
		createAnnotationsPane();
		annotationSplit.setLeftComponent(leftSplit);
		annotationSplit.setRightComponent(annotationsPane);
		annotationSplit.setResizeWeight(0.75);
		// Both side areas start hidden; the initial view applied by loadDocument decides which to
		// show.
		leftSplit.setLeftVisible(false);
		annotationSplit.setRightVisible(false);
		add(annotationSplit, BorderLayout.CENTER);

		actionListener = new DefaultSnapshotHandler();

		configureHideActions();

		wheelTimer.setRepeats(false);
	}

	/**
	 * The header close buttons of the five left panes share HideLeftPanes, which hides the whole
	 * left side. The annotations pane's button sends HideAnnotPane, which hides only the bottom
	 * area.
	 */
	private void configureHideActions() {
		pagesPane.getHeader().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		pagesPane.getHeader().getCloseButton().addActionListener(this);

		bookmarksPane.getHeader().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		bookmarksPane.getHeader().getCloseButton().addActionListener(this);
		attachmentsPane.getHeader().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		attachmentsPane.getHeader().getCloseButton().addActionListener(this);
		layersPane.getHeader().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		layersPane.getHeader().getCloseButton().addActionListener(this);
		signaturesPane.getHeader().getCloseButton().setActionCommand("HideLeftPanes"); //$NON-NLS-1$
		signaturesPane.getHeader().getCloseButton().addActionListener(this);
		annotationsPane.getHeader().getCloseButton().setActionCommand("HideAnnotPane"); //$NON-NLS-1$
		annotationsPane.getHeader().getCloseButton().addActionListener(this);
	}

	@Override
	public void setDocument(DocumentModel d) {
		openDocument(d, true);
	}

	/**
	 * Runs loadDocument on the event dispatch thread, directly if already there and otherwise by
	 * blocking the caller with invokeAndWait. Any failure, including an exception thrown inside
	 * loadDocument, goes only to the debug logger, so callers off the event thread are not told
	 * about it.
	 */
	protected void openDocument(
			final DocumentModel d,
			final boolean respectInitialView) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				loadDocument(d, respectInitialView);
			}
		};

		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Throwable t) {
				LicenseValidator.logDebugException(t);
			}
		}
	}

	/**
	 * Replaces the displayed document, or clears the UI when d is null. The old listener is
	 * removed, one-shot reopen properties are consumed, history is reset with recording off, tools
	 * are cancelled and page views are removed. Then panes are rebuilt, page views created and
	 * zoom and page applied. Recording is turned on and the document listener attached only at the
	 * end, so the setup steps create no history stops and handle no document events.
	 */
	private void loadDocument(DocumentModel d,
			boolean respectInitialView) {
		if (document != null) {
			document.removeDocumentListener(this);
		}

		// ReopenProperties stored under this client key are used once: their page layout is
		// applied now, their page mode and location later override the document's, and the key is
		// cleared.
		ReopenProperties props = (ReopenProperties) getClientProperty("ReOpenPropertiesKey"); //$NON-NLS-1$
		if (props != null) {
			applyInitialLayout(props.getPageLayout());

			putClientProperty("ReOpenPropertiesKey", null); //$NON-NLS-1$
		}

		navHistory = new ArrayList();
		navIndex = -1;
		navRecording = false;

		document = d;
		rotation = 0;

		// getRootPane returns the inner root pane, so this is the ToolGlassPane installed by the
		// constructor; only an active LoupeTool is cancelled, and other tools stay active.
		ViewerTool glass = ((ToolGlassPane) getRootPane()
				.getGlassPane()).getActiveTool();
		if (glass != null && glass instanceof LoupeTool) {
			glass.cancel();
		}

		// If the pan and zoom tool is open, clicking its toggle button deselects it, and
		// actionPerformed then closes the tool.
		if (getPageTools().isOpen()) {
			getToolbar().getPanZoomButton().doClick();
		}

		// All old page views are removed before the new ones are added, and validate lays out the
		// empty pane.
		renderContext.reset();
		Container cp = contentRootPane.getContentPane();
		cp.removeAll();
		validate();

		// The document's own page layout is applied only when no reopen properties were given and
		// the caller asked for the initial view.
		if (props == null && d != null && respectInitialView) {
			applyInitialLayout(d.getPageLayout());
		}

		if (searchDialog != null) {
			searchDialog.setDocument(d);
		}
		updatePageCountLabel();
		sideToolBar.getAnnotationsButton().setSelected(false);
		sideToolBar.clearSelection();
		if (document != null) {
			if (watermark != null) {
				document.setWatermark(watermark);
			}
			rebuildLayerList();
			pagesPane.setDocument(document);
			pagesPane.getThumbnailList().setAnnotationsVisible(annotationsVisible);
			refreshAnnotations(null);

			updateBookmarks();
			updateOutlines();
			updateSignatures();

			applyInitialView(props);

			// Creates one page view per page in page order, so component i of the content pane
			// always shows page index i; getPageComponent(page) and the document event handlers
			// rely on this. Single-page and two-page layouts start every view hidden, and the
			// layout's showPage makes the current ones visible.
			for (int i = 0; i < document.getPageCount(); i++) {
				PageView component = createPageView(document
						.getPage(i));
				component.setAnnotationsVisible(annotationsVisible);
				component.addMouseListener(mouseListener);
				component.addMouseMotionListener(dragListener);

				cp.add(component);
				if (pageLayout.getLayoutType() == LAYOUT_SINGLE_PAGE
						|| pageLayout.getLayoutType() == LAYOUT_TWO_PAGE_LEFT) {
					component.setVisible(false);
				}
			}

			// Re-applies the stored highlight flag to the new document's form widgets.
			setAnnotationsHighlighted(annotationsHighlighted);

			validate();

			// A ToolChestSplit stored under this key restores its split pane divider and shows the
			// right side once, after which the key is cleared.
			ToolChestSplit tcdp = (ToolChestSplit) getClientProperty("ToolChestSplitKey"); //$NON-NLS-1$
			if (tcdp != null) {
				tcdp.getSplitPane().setDividerPosition(tcdp.getDividerPosition());
				tcdp.getSplitPane().setRightVisible(true);
				putClientProperty("ToolChestSplitKey", null); //$NON-NLS-1$
			}

			// With reopen properties, the saved location is replayed without recording history.
			// Otherwise the initial zoom is applied and the document's 0-based open page index is
			// converted to the 1-based page that goToPage expects.
			if (props != null) {
				handleActionInternal(props.getLocation(), false);
			} else {
				if (respectInitialView) {
					applyInitialZoom();
					validate();
				}

				if (respectInitialView) {
					goToPage(document.getOpenPageIndex() + 1);
				} else {
					goToPage(1);
				}
			}

			// Recording starts only now, and the null argument records the current location as the
			// first history stop.
			navRecording = true;
			handleNavigation(null);

			cp.requestFocus();

			document.addDocumentListener(this);

			((DefaultFieldSelectionModel) getAnnotationModel()).setDocument(document);
			// Enables or disables the copy menu item from the new document's permissions.
			startMagnifierInit();
		} else {
			// With no document, the page field is emptied, all side areas are hidden and every
			// pane and the selection model are cleared.
			getToolbar().getPageField().setText(""); //$NON-NLS-1$
			setPanesVisible(false);
			setLeftPanesVisible(false);

			pagesPane.clear();
			annotationsPane.clear();
			attachmentsPane.clear();
			signaturesPane.clear();
			bookmarksPane.clear();

			((DefaultFieldSelectionModel) getAnnotationModel()).clear();
		}
	}

	/***********************************************************************************************
	 * Returns the state of the Attachments Tab in the left panel
	 * 
	 * @return Attachments tab status
	 */
	public boolean isFitWidthSet() {
		return getAttachmentsPane().isActive();
	}

	/***********************************************************************************************
	 * Returns the state of the Outlines Tab in the left panel
	 * 
	 * @return Outlines tab status
	 */
	public boolean isPagePanelShown() {
		return getBookmarksPane().isActive();
	}

	/***********************************************************************************************
	 * Returns the state of the Annotations Tab in the left panel
	 * 
	 * @return Annotations Tab status
	 */
	public boolean isBookmarksShown() {
		return getAnnotationsPane().isActive();
	}

	/***********************************************************************************************
	 * Returns the state of the Layers Tab in the left panel
	 * 
	 * @return Layers Tab status
	 */
	public boolean isLayersShown() {
		return getLayersPane().isActive();
	}

	/***********************************************************************************************
	 * Returns the state of the Pages Tab in the left panel
	 * 
	 * @return Pages Tab status
	 */
	public boolean isAttachmentsShown() {
		return getPagesPane().isActive();
	}

	/***********************************************************************************************
	 * Returns the state of the Signatures Tab in the left panel
	 * 
	 * @return Signatures Tab status
	 */
	public boolean isSignaturesShown() {
		return getSignaturesPane().isActive();
	}

	/***********************************************************************************************
	 * Set the Outlines Tab of the left panel as selected
	 */
	public void showPagesPane() {
		getBookmarksPane().setActive(true);
	}

	/***********************************************************************************************
	 * Set the Pages Tab of the left panel as selected
	 */
	public void showAttachmentsPane() {
		getPagesPane().setActive(true);
	}

	/***********************************************************************************************
	 * Selects/Deselects the Annotations Tab of the left panel related to the selection
	 * parameter.
	 * 
	 * @param selection
	 *            True to show the Annotations Tab of the left panel, false to hide it.
	 */
	public void showBookmarksPane(boolean selection) {
		getAnnotationsPane().setActive(selection);
	}

	/***********************************************************************************************
	 * Passes the given flag to the tab state of the annotations pane.
	 * 
	 * @param selection
	 *            New tab state
	 */
	public void showLayersPane(boolean selection) {
		getAnnotationsPane().setTabEnabled(selection);
	}

	/***********************************************************************************************
	 * Sets whether textual comments are rendered.
	 */
	public void setRenderComments(boolean renderComments) {
		// Acts only on a real change. The setting goes to the global PDFRenderHints, to every page
		// view and to each thumbnail; the loop counts pages from 1 for getPageComponent and
		// subtracts 1 for the document's 0-based getPage.
		if (this.renderComments != renderComments) {
			this.renderComments = renderComments;
			PDFRenderHints.setRenderComments(renderComments);
			for (int i = 1; i <= getPageCount(); i++) {
				((PageView) getPageComponent(i)).setRenderComments(renderComments);
				pagesPane.refreshPage(document.getPage(i - 1), i - 1);
			}
		}
	}

	public boolean isRenderComments() {
		return renderComments;
	}

	public boolean getRenderComments() {
		return renderComments;
	}

	public void showSignaturesPane() {
		// Activates the attachments pane.
		getAttachmentsPane().setActive(true);

	}

	/***********************************************************************************************
	 * Set the Signatures Tab of the left panel as selected
	 */
	public void showLayersPanel() {
		getSignaturesPane().setActive(true);

	}

	/***********************************************************************************************
	 * Set the Layers Tab of the left panel as selected
	 */
	public void showAnnotationsPane() {
		getLayersPane().setActive(true);
	}

	/**
	 * Builds the localized "of" text, a space and the page count, so a 12-page document gives the
	 * "of" text followed by " 12"; with no document the label is emptied.
	 */
	private void updatePageCountLabel() {
		String pageCount = ""; //$NON-NLS-1$
		if (document != null) {
			pageCount = new StringBuffer(String.valueOf(LocalizedStrings.INSTANCE.getString("of"))).append(" ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(document.getPageCount()).toString();
		}
		toolBar.getPageCountLabel().setText(pageCount);
		toolBar.revalidate();
		toolBar.repaint();
	}

	/**
	 * Recreates one checkbox per document layer. Each box shows the layer's visibility and carries
	 * the Layer object in a client property so onCheckboxChanged can toggle it. The result of
	 * setHasContent then decides whether the layers tab is enabled. An open document is required.
	 */
	private void rebuildLayerList() {
		layersPane.getLayerPanel().removeAll();
		for (int i = 0; i < document.getLayerCount(); i++) {
			Layer l = document.getLayer(i);
			JCheckBox box = new JCheckBox(l.getName());
			box.setOpaque(false);
			box.setSelected(l.isVisible());
			box.putClientProperty(LAYER_PROPERTY, l);
			box.addActionListener(this);
			box.setActionCommand(CMD_LAYER_CHANGED);

			layersPane.getLayerPanel().add(box);

			layersPane.getLayerPanel().revalidate();
			layersPane.getLayerPanel().repaint();
		}

		boolean hasLayers = layersPane.setHasContent(document.getLayerCount() > 0);
		layersPane.setTabEnabled(hasLayers);
	}

	private void refreshAnnotations(ProgressListener progress) {
		// The annotations pane reads the document's annotations and reports to progress when one
		// is given; the tab state is then recomputed.
		annotationsPane.setDocument(document, progress);
		updateAnnotationPane();
	}

	/**
	 * When the annotations pane has content, its tab is enabled, and if the bottom area is already
	 * showing, the side tool bar's selection moves to that tab's button; otherwise the tab is
	 * disabled.
	 */
	private void updateAnnotationPane() {

		if (annotationsPane
				.setHasContent(!annotationsPane.isEmpty())) {
			annotationsPane.setTabEnabled(true);
			if (annotationSplit.isRightVisible()) {
				sideToolBar.setSelectedButton(annotationsPane.getTabButton());
			}
		} else {
			annotationsPane.setTabEnabled(false);
		}
	}

	/**
	 * Gives the document to the attachments pane and recomputes that pane's tab state.
	 */
	private void updateBookmarks() {
		attachmentsPane.setDocument(document);
		updateAttachments();
	}

	private void updateAttachments() {
		boolean pending = attachmentsPane.setHasContent(!attachmentsPane
				.isEmpty());
		attachmentsPane.setTabEnabled(pending);
	}

	private void updateSignatures() {
		signaturesPane.setDocument(document);
		updateSignatureToolState();
	}

	private void updateSignatureToolState() {
		boolean pending = signaturesPane.setHasContent(!signaturesPane
				.isEmpty());
		signaturesPane.setTabEnabled(pending);
	}

	/**
	 * The bookmarks pane receives the document together with the AcroForm field list, or an empty
	 * Vector when the document has no form; the document must not be null here.
	 */
	private void updateOutlines() {
		Vector bookmarkList = new Vector();
		if (getDocument().getAcroForm() != null) {
			bookmarkList = getDocument().getAcroForm().getFields();
		}
		bookmarksPane.setDocument(document, bookmarkList);
		updateOutlineToolState();
	}

	private void updateOutlineToolState() {
		boolean pending = bookmarksPane.setHasContent(!bookmarksPane.isEmpty());
		bookmarksPane.setTabEnabled(pending);
	}

	protected void refreshAttachmentState() {
		updateAttachments();
	}

	/**
	 * Chooses which side pane to show. The document's page mode is used unless it is empty or the
	 * preferences override it; then the preference page mode is used, or finally UseThumbs. Reopen
	 * properties win over both. Names match case-insensitively: UseNone and FullScreen show the
	 * side tool bar with the left panes closed, and any unrecognised mode opens the pages pane.
	 */
	private void applyInitialView(ReopenProperties props) {
		if (pageLayoutMode == MODE_FIXED) {
			setPanesVisible(false);
			setLeftPanesVisible(false);
			return;
		}

		String initView = document.getPageMode();

		if (PdfUtils.isEmpty(initView)
				|| viewerPrefs.overridesDocumentView()) {
			initView = viewerPrefs.getPageMode();

			if (PdfUtils.isEmpty(initView)) {
				initView = "UseThumbs"; //$NON-NLS-1$
			}
		}

		if (props != null) {
			initView = props.getPageMode();
		}

		if (PdfUtils.equalsIgnoreCase(initView,
				"UseNone")) { //$NON-NLS-1$
			setPanesVisible(true);
			setLeftPanesVisible(false);
		} else if (PdfUtils.equalsIgnoreCase(initView,
				"UseOutlines")) { //$NON-NLS-1$
			// UseOutlines opens the bookmarks pane only when that pane is inside a container;
			// otherwise the pages pane opens in its place.
			if (bookmarksPane.getParent() != null) {
				if (bookmarksPane.getState() != SidePane.STATE_ACTIVE) {
					getBookmarksPane().setActive(true);
				}
			} else {
				if (getPagesPane().getState() != SidePane.STATE_ACTIVE) {
					getPagesPane().setActive(true);
				}
			}
		} else if (PdfUtils.equalsIgnoreCase(initView,
				"UseThumbs")) { //$NON-NLS-1$
			if (getPagesPane().getState() != SidePane.STATE_ACTIVE) {
				getPagesPane().setActive(true);
			}
		} else if (PdfUtils.equalsIgnoreCase(initView,
				"UseAttachments")) { //$NON-NLS-1$
			if (getAttachmentsPane().getState() != SidePane.STATE_ACTIVE) {
				getAttachmentsPane().setActive(true);
			}
		}
		else if (PdfUtils.equalsIgnoreCase(initView, "FullScreen")) { //$NON-NLS-1$
			setPanesVisible(true);
			setLeftPanesVisible(false);
		}
		else {
			if (getPagesPane().getState() != SidePane.STATE_ACTIVE) {
				getPagesPane().setActive(true);
			}
		}
	}

	@Override
	public void handleAction(PdfAction action) {
		handleActionInternal(action, true);
	}

	/**
	 * Runs one PDF action according to its type and ignores any other type. updateHistory is false
	 * when history or reopen locations are replayed, so those jumps record neither the starting
	 * point nor the destination.
	 */
	private void handleActionInternal(PdfAction action,
			boolean updateHistory) {
		if (action instanceof GoToAction) {
			GoToAction da = (GoToAction) action;

			// Action pages are 0-based and become 1-based here; the action's zoom is a factor, so
			// 1.5 becomes 150 percent.
			int page = da.getPage().getPageIndex() + 1;
			int top = da.getTop();
			int left = da.getLeft();
			int zoomType = da.getZoomType();
			double zoom = da.getZoom() * 100d;

			// Records where the view was before the jump so that navigateBack can return to it.
			if (updateHistory) {
				handleNavigation(null);
			}

			if (page != -1) {
				// Continuous and two-column layouts apply the zoom type and the left and top
				// offsets, with top clamped at 0. Single-page and two-page layouts only scroll to
				// the top-left of the target page. Fit zooms are computed from page index 0, not
				// from the target page.
				if (getLayoutMode() != LAYOUT_TWO_PAGE_LEFT
						&& getLayoutMode() != LAYOUT_SINGLE_PAGE) {
					if (zoomType == GoToAction.ZOOM_XYZ) {
						zoomMode = ZOOM_ACTUAL;
						setZoom(zoom);
					} else if (zoomType == GoToAction.ZOOM_FIT_PAGE
							|| zoomType == GoToAction.ZOOM_FIT_BOX) {
						zoomMode = ZOOM_FIT_PAGE;
						if (document.getPageCount() > 0) {
							setZoom(pageLayout.getFitZoom(this, 0));
						}
					} else if (zoomType == GoToAction.ZOOM_FIT_WIDTH) {
						zoomMode = ZOOM_FIT_WIDTH;
						if (document.getPageCount() > 0) {
							setZoom(pageLayout.getFitZoom(this, 0));
						}
					}

					scrollToPage(page, left, Math.max(0, top),
							updateHistory);
				} else {
					scrollBy(page, 0, 0);
				}
			}
		} else if (action instanceof GoToRemoteAction) {
			// A remote target is resolved against the folder of the current document. A registered
			// remote document handler opens it; otherwise this viewer loads it and then jumps to
			// the requested page unless that page is -1.
			try {
				GoToRemoteAction la = (GoToRemoteAction) action;
				String fileName = PathUtils.resolve(
						la.getFileName(), PathUtils
								.getParentPath(document.getFilePath()));

				if (BookmarksPane.getRemoteDocumentHandler() != null) {
					BookmarksPane.getRemoteDocumentHandler().openRemoteDocument(this, fileName, la.getPageNumber());
				} else {
					openFile(fileName);
					if (la.getPageNumber() != -1) {
						goToPage(la.getPageNumber());
					}
				}
			} catch (Exception ex) {
				showErrorWithCause(null, ex);
			}
		} else if (action instanceof URIAction) {
			// Empty URIs are ignored, and browsing failures are shown as a plain message.
			String s = ((URIAction) action).getURI();
			if (!PdfUtils.isEmpty(s)) {
				try {
					Platform.browse(s, this);
				} catch (Exception ex) {
					if (LicenseValidator.isDebugEnabled()) {
						ex.printStackTrace();
					}
					JOptionPane.showMessageDialog(this, ex.getMessage());
				}
			}
		}

		else if (action instanceof LaunchAction) {
			// Launch targets are resolved the same way as remote ones. A missing file raises a
			// PDFException that is shown as a plain message. A file ending in .pdf, in any case,
			// is opened as a document at page 1. Any other file goes to the platform only after
			// the user answers Yes in a warning dialog.
			try {
				String fileName = PathUtils.resolve(
						((LaunchAction) action)
								.getFileName(),
						PathUtils.getParentPath(document.getFilePath()));

				File launchFile = new File(fileName);
				if (!launchFile.exists()) {
					throw new PDFException(new StringBuffer(
							"Could not find file: ").append( //$NON-NLS-1$
							launchFile.getPath()).toString());
				}

				if (launchFile.getName().toLowerCase()
						.endsWith(".pdf")) { //$NON-NLS-1$
					if (BookmarksPane.getRemoteDocumentHandler() != null) {
						BookmarksPane.getRemoteDocumentHandler().openRemoteDocument(this, fileName, 1);
					} else {
						openFile(fileName);
					}
				} else {
					int choice = JOptionPane.showConfirmDialog(this,
							new StringBuffer("The document is requesting to open the file:\n") //$NON-NLS-1$
									.append(launchFile.getAbsolutePath())
									.append("\n\nDo you want to open it?").toString(), //$NON-NLS-1$
							"Open File", //$NON-NLS-1$
							JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (choice == JOptionPane.YES_OPTION) {
						Platform.open(launchFile, this);
					}
				}
			} catch (PDFException ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage());
			} catch (Exception ex) {
				showErrorWithCause(LocalizedStrings.INSTANCE.getString("Errorlaunching"), ex); //$NON-NLS-1$
			}
		}

		else if (action instanceof HideAction) {
			// The field comes from the action or, failing that, is looked up by name in the
			// AcroForm. setHidden receives the negation of isHide, and a field that can't be found
			// is only reported on the console in debug mode.
			HideAction ha = (HideAction) action;
			FormField fi = ha
					.getField();
			if (fi == null) {
				fi = getDocument().getAcroForm().getField(ha.getFieldName());
			}
			if (fi != null) {
				try {
					fi.setHidden(!ha.isHide());
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, LocalizedStrings.INSTANCE.getString("Errorhidingfield")); //$NON-NLS-1$
					if (LicenseValidator.isDebugEnabled()) {
						ex.printStackTrace();
					}
				}
			} else {
				if (LicenseValidator.isDebugEnabled()) {
					System.out.println("Null Field in PDFViewerBean.handleActions: Hide / Show Action"); //$NON-NLS-1$
				}
			}
		}

		else if (action instanceof ResetFormAction) {
			// Nothing happens without an AcroForm. With a field list, the list and the exclude
			// flag bit go to resetSelectedFields; without a list, every field is reset.
			AcroFormModel acroForm = getDocument().getAcroForm();
			if (acroForm != null) {
				try {
					ResetFormAction fa = (ResetFormAction) action;
					if (fa.getFields() != null) {
						boolean exclude = (fa.getFlags() & ResetFormAction.EXCLUDE_FLAG) != 0;
						((AcroFormImpl) acroForm).resetSelectedFields(
								fa.getFields(), exclude);
					} else {
						acroForm.resetFields();
					}
				} catch (PDFException ex) {
					JOptionPane.showMessageDialog(this, ex.getMessage());
					if (LicenseValidator.isDebugEnabled()) {
						ex.printStackTrace();
					}
				}
			}
		} else if (action instanceof SetOCGStateAction) {
			// For each state entry, OFF hides its layers, TOGGLE flips each one and any other
			// state shows them; page views refresh their layers and repaint after each entry.
			Vector groupList = ((SetOCGStateAction) action)
					.getStates();
			for (int i = 0; i < groupList.size(); i++) {
				SetOCGStateAction.StateEntry group = (SetOCGStateAction.StateEntry) groupList
						.get(i);
				Vector layerList = group.getLayers();
				for (int j = 0; j < layerList.size(); j++) {
					Layer layer = (Layer) layerList.get(j);
					if (group.getState() == SetOCGStateAction.OFF) {
						layer.setVisible(false);
					} else if (group.getState() == SetOCGStateAction.TOGGLE) {
						layer.setVisible(!layer.isVisible());
					} else {
						layer.setVisible(true);
					}
				}
				refreshHighlights();
				contentRootPane.repaint();
			}

		} else if (action instanceof NamedAction) {
			// Next and previous pages are computed from the page field text, and LastPage uses the
			// number of page views. Print uses the current default settings, and Open runs only
			// while the toolbar's open button is visible.
			String cmd = ((NamedAction) action)
					.getName();
			if ("FirstPage".equalsIgnoreCase(cmd)) { //$NON-NLS-1$
				goToPage(1);
			} else if ("NextPage".equalsIgnoreCase(cmd)) { //$NON-NLS-1$
				goToPage(PdfUtils.toInt(
						getToolbar().getPageField().getText()) + 1);
			} else if ("PrevPage".equalsIgnoreCase(cmd)) { //$NON-NLS-1$
				goToPage(PdfUtils.toInt(
						getToolbar().getPageField().getText()) - 1);
			} else if ("LastPage".equalsIgnoreCase(cmd)) { //$NON-NLS-1$
				goToPage(contentRootPane.getContentPane().getComponentCount());
			} else if ("Print".equalsIgnoreCase(cmd)) { //$NON-NLS-1$
				try {
					printDocument(printSettings);
				} catch (Exception ex) {
					showErrorWithCause("Error printing document", ex);
				}
			} else if ("Open".equalsIgnoreCase(cmd)) { //$NON-NLS-1$
				if (getToolbar().getOpenButton().isVisible()) {
					try {
						openDocumentDialog();
					} catch (PDFException ex) {
						showErrorWithCause("Error opening document", ex);
					}
				}
			}
		} else if (action instanceof JavaScriptAction) {
			// Runs the script with a ScriptHost bound to this viewer and with the version title; a
			// failure shows the wrapped cause when there is one.
			try {
				ScriptHost pdfm = new ScriptHost(this);
				FormScriptRunner.run((JavaScriptAction) action,
						getDocument().getAcroForm(), pdfm,
						getDemoTitle());
			} catch (PDFException ex) {
				showErrorWithCause(ex.getMessage(), ex.getCause() == null ? ex : ex.getCause());
			}
		}
	}

	@Override
	public AcroFormModel getAcroForm() {
		if (document != null) {
			return document.getAcroForm();
		}
		return null;
	}

	@Override
	public DocumentModel getDocument() {
		return document;
	}

	/**
	 * Each open method builds a ViewerDocument with the current password handler and loads it.
	 * PDFExceptions pass through unchanged; any other Throwable is printed and rethrown as a
	 * PDFException prefixed with the localized load-error text.
	 */
	@Override
	public void openUrl(URL url) throws PDFException {
		try {
			setDocument(new ViewerDocument(url,
					passwordHandler));
		} catch (PDFException ex) {
			throw ex;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new PDFException(new StringBuffer(String.valueOf(LocalizedStrings.INSTANCE.getString("ErrorloadingPDF"))).append(" ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(t.getMessage()).toString());
		}

	}

	@Override
	public void openSource(DocumentSource pdfSource) throws PDFException {
		try {
			setDocument(new ViewerDocument(pdfSource,
					passwordHandler));
		} catch (PDFException ex) {
			throw ex;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new PDFException(new StringBuffer(String.valueOf(LocalizedStrings.INSTANCE.getString("ErrorloadingPDF"))).append(" ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(t.getMessage()).toString());
		}
	}

	/***********************************************************************************************
	 * Closes the current document (if one is opened) and clear the interface.
	 */
	public void closeDocument() {
		setDocument((DocumentModel) null);
	}

	@Override
	public void openStream(InputStream inStream) throws PDFException {
		try {
			setDocument(new ViewerDocument(inStream,
					passwordHandler));
		} catch (PDFException ex) {
			throw ex;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new PDFException(new StringBuffer(String.valueOf(LocalizedStrings.INSTANCE.getString("ErrorloadingPDF"))).append(" ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(t.getMessage()).toString());
		}
	}

	@Override
	public void openFile(String fn) throws PDFException {
		openFileInternal(fn, true);
	}

	/**
	 * resetPropertiesFromPDF becomes loadDocument's respectInitialView. When it is false, the
	 * document's own page layout, initial zoom and open page are skipped and the view starts at
	 * page 1.
	 */
	protected void openFileInternal(String fn,
			boolean resetPropertiesFromPDF) throws PDFException {
		try {
			openDocument(new ViewerDocument(fn,
					passwordHandler), resetPropertiesFromPDF);
		} catch (PDFException ex) {
			throw ex;
		} catch (Throwable t) {
			t.printStackTrace();
			throw new PDFException(new StringBuffer(String.valueOf(LocalizedStrings.INSTANCE.getString("ErrorloadingPDF"))).append(" ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(t.getMessage()).toString());
		}
	}

	/***********************************************************************************************
	 * Sets the zoom-level of the current page to newZoom value.
	 * 
	 * @param newZoom
	 *            new zoom value as a percentage
	 */
	public void setZoomPercent(int newZoom) {
		applyZoom(newZoom);
	}

	/***********************************************************************************************
	 * Sets the zoom-level of the current page to newZoom value.
	 * 
	 * @param newZoom
	 *            new zoom value as a percentage
	 */
	public void setZoom(double newZoom) {
		applyZoom(newZoom);
	}

	/**
	 * Rescales every page view and keeps the point at the viewport's centre in place. For example,
	 * a vertical value of 1000 with a 400 px viewport gives a centre of 1200. If doubling the zoom
	 * grows the bar maximum from 5000 to 10000, the centre becomes 2400 and the bar is set to
	 * 2200; the horizontal bar is handled the same way.
	 */
	private void applyZoom(double newZoom) {
		double oldZoom = getZoom();
		// commitZoom updates zoomScale and the combo before any page is rescaled, and it may
		// replace a non-positive value.
		newZoom = commitZoom(newZoom);

		int vval = scrollPane.getVerticalScrollBar().getValue()
				+ scrollPane.getViewport().getHeight() / 2;
		int hval = scrollPane.getHorizontalScrollBar().getValue()
				+ scrollPane.getViewport().getWidth() / 2;

		int oldmax = scrollPane.getHorizontalScrollBar().getMaximum();
		int oldmaxv = scrollPane.getVerticalScrollBar().getMaximum();

		for (int i = 0; i < contentRootPane.getContentPane()
				.getComponentCount(); i++) {
			PageComponent component = (PageComponent) contentRootPane
					.getContentPane().getComponent(i);
			component.setScale(newZoom / 100d);
		}

		// The stored scroll-sync listener is detached and pan-zoom tracking is paused while the
		// bars move to their new values.
		removeScrollSync();

		getPageTools().setTracking(false);
		scrollPane.validate();

		vval = (int) (vval * (scrollPane.getVerticalScrollBar()
				.getMaximum() / (double) oldmaxv));
		int newHval = (int) (hval * (scrollPane
				.getHorizontalScrollBar().getMaximum() / (double) oldmax));

		scrollPane.getVerticalScrollBar().setValue(
				vval - scrollPane.getViewport().getHeight() / 2);
		scrollPane.getHorizontalScrollBar().setValue(
				newHval - scrollPane.getViewport().getWidth() / 2);

		getPageTools().setTracking(true);

		// Syncs the page field with the new scroll position, then fires viewerScale only when the
		// SyncScale client property is true.
		updateCurrentPageFromScroll();

		if (PdfUtils.isTrue(getClientProperty("SyncScale"))) { //$NON-NLS-1$
			firePropertyChange(
					"viewerScale", oldZoom, newZoom); //$NON-NLS-1$
		}
	}

	/**
	 * Detaches the AdjustmentListener stored under the SyncScroll client property from both scroll
	 * bars; the property stays set, and nothing here re-attaches the listener.
	 */
	private void removeScrollSync() {

		AdjustmentListener listener = null;
		if (getClientProperty("SyncScroll") != null //$NON-NLS-1$
				&& getClientProperty("SyncScroll") instanceof AdjustmentListener) { //$NON-NLS-1$

			listener = (AdjustmentListener) getClientProperty("SyncScroll"); //$NON-NLS-1$

			scrollPane.getVerticalScrollBar().removeAdjustmentListener(listener);
			scrollPane.getHorizontalScrollBar().removeAdjustmentListener(listener);
		}
	}

	/***********************************************************************************************
	 * Gets the zoom-level of the current page.
	 * 
	 * @return zoom level of the current page as a percentage
	 */
	public int getZoomInt() {
		// Truncates the stored zoom, so 133.3 percent gives 133.
		return (int) zoomScale;
	}

	/***********************************************************************************************
	 * Gets the zoom-level of the current page.
	 * 
	 * @return zoom level of the current page as a percentage
	 */
	public double getZoom() {
		return zoomScale;
	}

	/***********************************************************************************************
	 * Gets the toolbar panel contained in this viewer.
	 * 
	 * @return toolbar
	 */
	public ViewerToolbar getToolbar() {
		// Builds the toolbar on first use. Zoom items are added from largest to smallest, an order
		// stepZoom relies on. 100 is selected before the item listener is attached, so the initial
		// selection triggers no zoom. Every button then gets its command constant and this viewer
		// as its listener.
		if (toolBar == null) {
			toolBar = createToolbar();
			toolBar.getZoomCombo().addItem("6400"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("3200"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("1600"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("800"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("400"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("200"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("150"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("125"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("100"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("75"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("50"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("25"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItem("10"); //$NON-NLS-1$
			toolBar.getZoomCombo().setSelectedItem("100"); //$NON-NLS-1$
			toolBar.getZoomCombo().addItemListener(zoomListener);

			toolBar.getPageCountLabel().setSize(0, 0);
			toolBar.getPageField().setActionCommand(CMD_SET_PAGE);
			toolBar.getPageField().addActionListener(this);
			toolBar.getOpenButton().setActionCommand(CMD_OPEN);
			toolBar.getOpenButton().addActionListener(this);
			toolBar.getPrintButton().setActionCommand(CMD_PRINT);
			toolBar.getPrintButton().addActionListener(this);
			toolBar.getZoomOutButton().setActionCommand(CMD_MAG_LESS);
			toolBar.getZoomOutButton().addActionListener(this);
			toolBar.getZoomInButton().setActionCommand(CMD_MAG_MORE);
			toolBar.getZoomInButton().addActionListener(this);
			toolBar.getMagnifyButton().setActionCommand(CMD_MAG_RECT);
			toolBar.getMagnifyButton().addActionListener(this);

			toolBar.getLoupeButton().setActionCommand(CMD_LOUPE);
			toolBar.getLoupeButton().addActionListener(this);

			toolBar.getPanZoomButton().setActionCommand(CMD_PAN_AND_ZOOM);
			toolBar.getPanZoomButton().addActionListener(this);

			toolBar.getPreviousPageButton().setActionCommand(CMD_PAGE_LESS);
			toolBar.getPreviousPageButton().addActionListener(this);
			toolBar.getNextPageButton().setActionCommand(CMD_PAGE_MORE);
			toolBar.getNextPageButton().addActionListener(this);
			toolBar.getLastPageButton().setActionCommand(CMD_PAGE_LAST);
			toolBar.getLastPageButton().addActionListener(this);
			toolBar.getFirstPageButton().setActionCommand(CMD_PAGE_FIRST);
			toolBar.getFirstPageButton().addActionListener(this);
			toolBar.getRotateCcwButton().setActionCommand(CMD_ROTATE_CCW);
			toolBar.getRotateCcwButton().addActionListener(this);

			toolBar.getRotateCwButton().setActionCommand(CMD_ROTATE_CW);
			toolBar.getRotateCwButton().addActionListener(this);
			toolBar.getActualSizeButton().setActionCommand(CMD_ACTUAL_SIZE);
			toolBar.getActualSizeButton().addActionListener(this);
			toolBar.getFitPageButton().setActionCommand(CMD_FIT_PAGE);
			toolBar.getFitPageButton().addActionListener(this);
			toolBar.getFitWidthButton().setActionCommand(CMD_FIT_WIDTH);
			toolBar.getFitWidthButton().addActionListener(this);

			toolBar.getSearchButton().setActionCommand(CMD_SEARCH_TEXT);
			toolBar.getSearchButton().addActionListener(this);
		}

		return toolBar;
	}

	/***********************************************************************************************
	 * Gets the selection tools and accessories contained in this viewer.
	 * 
	 * @return Selection tool container
	 */
	public SelectionToolbar getSelectionTools() {
		// Creation and configuration are separate protected steps, so a subclass can supply its
		// own toolbar in createSelectionTools and still get the standard wiring from
		// configureSelectionTools.
		if (selectionTools == null) {
			createSelectionTools();
			configureSelectionTools();
		}
		return selectionTools;
	}

	protected void createSelectionTools() {
		selectionTools = new SelectionToolbar();
	}

	protected void configureSelectionTools() {
		selectionTools.getHandButton().setActionCommand(STOP_SELECT);
		selectionTools.getHandButton()
				.addActionListener(this);
		selectionTools.getSelectTextButton().setActionCommand(START_SELECT);
		selectionTools.getSelectTextButton()
				.addActionListener(this);
		selectionTools.getSnapshotButton().setActionCommand(CMD_SNAPSHOT);
		selectionTools.getSnapshotButton()
				.addActionListener(this);
	}

	/**
	 * Handles only SELECTED events. The item text is parsed with ZOOM_FORMAT, clamped to 10..6400
	 * and applied in ZOOM_ACTUAL mode, so 5 gives 10 and 9000 gives 6400. Unparsable text
	 * reselects 100, which fires this method again with a valid value.
	 */
	protected void onZoomChanged(ItemEvent ie) {
		if (ie.getStateChange() == ItemEvent.SELECTED) {
			try {
				double d = PdfViewer.ZOOM_FORMAT
						.parse(
								PdfUtils.toText(ie.getItem()))
						.doubleValue();
				setZoomMode(ZOOM_ACTUAL);
				if (d < 10) {
					d = 10;
				}
				if (d > 6400) {
					d = 6400;
				}
				setZoom(d);
			} catch (ParseException pe) {
				toolBar.getZoomCombo().setSelectedItem("100"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Dispatches toolbar, side pane and layer checkbox commands by identity comparison with the
	 * command constants.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {

		if (ae.getActionCommand() == CMD_OPEN) {
			try {
				openDocumentDialog();
			} catch (PDFException ex) {
				if (LicenseValidator.isDebugEnabled()) {
					ex.printStackTrace();
				}
				showErrorWithCause("Error opening document", ex);
			}
		} else if (ae.getActionCommand() == CMD_PRINT) {
			try {
				printDocument(printSettings);
			} catch (Throwable ex) {
				if (LicenseValidator.isDebugEnabled()) {
					ex.printStackTrace();
				}
				showErrorWithCause("Error printing document", ex);
			}
		} else if (ae.getActionCommand() == CMD_SEARCH_TEXT) {
			openSearch();
		} else if (ae.getActionCommand() == CMD_MAG_LESS) {
			stepZoom(-1);
		} else if (ae.getActionCommand() == CMD_MAG_MORE) {
			stepZoom(1);
		} else if (ae.getActionCommand() == CMD_MAG_RECT) {
			startMagnifier();
		} else if (ae.getActionCommand() == CMD_PAGE_LESS) {
			// Previous and next move from the page shown in the page field by the layout's page
			// step.
			goToPage(PdfUtils.toInt(
					getToolbar().getPageField().getText())
					- pageLayout.getPageStep());
		} else if (ae.getActionCommand() == CMD_PAGE_MORE) {
			goToPage(PdfUtils.toInt(
					getToolbar().getPageField().getText())
					+ pageLayout.getPageStep());
		} else if (ae.getActionCommand() == CMD_SET_PAGE) {
			// Recording is paused during the jump, so the starting point is not recorded; after
			// the jump the arrival point is recorded once.
			navRecording = false;
			goToPage(PdfUtils.toInt(
					getToolbar().getPageField().getText()));
			navRecording = true;
			handleNavigation(null);
		} else if (ae.getActionCommand() == CMD_PAGE_LAST) {
			goToPage(contentRootPane.getContentPane().getComponentCount());
		} else if (ae.getActionCommand() == CMD_PAGE_FIRST) {
			goToPage(1);
		} else if (ae.getActionCommand() == CMD_ROTATE_CCW) {
			// Rotation moves in steps of plus or minus 90 degrees, and setRotationInternal
			// normalises the result.
			setRotationInternal(rotation - 90);
		} else if (ae.getActionCommand() == CMD_ROTATE_CW) {
			setRotationInternal(rotation + 90);
		}

		else if (ae.getActionCommand() == CMD_ACTUAL_SIZE) {
			// Actual size switches to ZOOM_ACTUAL and zooms to 100 percent. The fit commands only
			// switch the mode, and setZoomMode computes the matching zoom.
			setZoomMode(PdfViewer.ZOOM_ACTUAL);
			setZoomPercent(100);
		} else if (ae.getActionCommand() == CMD_FIT_PAGE) {
			setZoomMode(ZOOM_FIT_PAGE);
		} else if (ae.getActionCommand() == CMD_FIT_WIDTH) {
			setZoomMode(ZOOM_FIT_WIDTH);
		} else if (ae.getActionCommand() == START_SELECT) {
			getToolChest().getSelectionMenu().getSelectItem().setSelected(true);
			startAnnotationMode();
		} else if (ae.getActionCommand() == STOP_SELECT) {
			getToolChest().getSelectionMenu().getHandItem().setSelected(true);
			cancelSelection();
		} else if (ae.getActionCommand() == "HideLeftPanes") { //$NON-NLS-1$
			leftSplit.setLeftVisible(false);
			sideToolBar.clearSelection();
		} else if (ae.getActionCommand() == "HideAnnotPane") { //$NON-NLS-1$
			annotationSplit.setRightVisible(false);
			sideToolBar.getAnnotationsButton().setSelected(false);
		} else if (ae.getActionCommand() == CMD_LAYER_CHANGED) {
			onCheckboxChanged(ae);

		} else if (ae.getActionCommand() == CMD_SNAPSHOT) {
			takeSnapshot();
		} else if (ae.getActionCommand() == CMD_LOUPE) {
			startLoupe();
		} else if (ae.getActionCommand() == CMD_PAN_AND_ZOOM) {
			// The pan and zoom toggle opens the tool on the current page when selected and closes
			// it when deselected.
			if (getToolbar().getPanZoomButton().isSelected()) {
				trackCurrentPage();
			} else {
				getPageTools().close();
			}
		}
	}

	/**
	 * Sets the handler given to the snapshot tool.
	 */
	public void setActionListener(SnapshotHandler actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Without a document, an error is shown. Without copy permission, runSelectionTool clicks the
	 * toolbar button that matches the selection menu, which puts the toolbar back on the previous
	 * tool instead of starting a snapshot.
	 */
	private void takeSnapshot() {
		if (this.getDocument() == null) {
			showError(LocalizedStrings.INSTANCE.getString("NoDocumentOpen")); //$NON-NLS-1$
		} else if (!CopyPermission.canCopy(this.getDocument(), this)) {
			runSelectionTool();
		}
		else {
			SnapshotTool viewer = new SnapshotTool(actionListener);
			viewer.start(this, (ToolGlassPane) getRootPane().getGlassPane());
		}
	}

	protected void runSelectionTool() {
		// Only the first selected of the hand, select and magnify items is replayed; if none is
		// selected, nothing happens.
		SelectionMenu pss = getToolChest().getSelectionMenu();
		if (pss.getHandItem().isSelected()) {
			getSelectionTools().getHandButton().doClick();
		} else if (pss.getSelectItem().isSelected()) {
			getSelectionTools().getSelectTextButton().doClick();
		} else if (pss.getMagnifyItem().isSelected()) {
			getToolbar().getMagnifyButton().doClick();
		}
	}

	/**
	 * Reads the current page before anything moves and normalises the angle into 0..359, so -90
	 * gives 270 and 450 gives 90. Each page view's rotation is set in radians to the viewer
	 * rotation plus the page's own rotation. Fit modes are then recomputed; in actual mode a
	 * viewerScale change from 0 is fired when SyncScale is set. Finally the saved page is shown
	 * again and an open pan and zoom tool is re-targeted.
	 */
	private void setRotationInternal(int newRotation) {
		int pg = PdfUtils.toInt(getToolbar().getPageField().getText());
		rotation = newRotation;
		while (rotation < 0) {
			rotation += 360;
		}
		rotation = rotation % 360;
		renderContext.reset();
		if (getPageTools().isOpen()) {
			getPageTools().setTracking(false);
		}

		for (int i = 0; i < contentRootPane.getContentPane()
				.getComponentCount(); i++) {
			PageComponent component = (PageComponent) contentRootPane
					.getContentPane().getComponent(i);
			if (component instanceof PageView) {
				component.setRotation(Math.toRadians(
						rotation + ((PageView) component)
								.getPageRotation()));
			}
		}
		if (zoomMode == ZOOM_FIT_WIDTH || zoomMode == ZOOM_FIT_PAGE) {
			setZoomMode(zoomMode);
		} else if (PdfUtils.isTrue(getClientProperty("SyncScale"))) { //$NON-NLS-1$
			firePropertyChange(
					"viewerScale", 0d, getZoom()); //$NON-NLS-1$
		}
		scrollPane.getViewport().doLayout();
		contentRootPane.validate();
		goToPage(pg);
		if (getPageTools().isOpen()) {
			getPageTools().setTracking(true);
			getPageTools().open(
					(PageView) getPageComponent(getCurrentPage()));
		}
	}

	/**
	 * Gets the current viewer rotation. Rotation is returned in degrees.
	 * 
	 * @return Rotation in degrees-clockwise
	 */
	public int getRotation() {
		return rotation;
	}

	/**
	 * Sets the current viewer rotation. Rotation is specified in degrees-clockwise.
	 * 
	 * @param newRotation
	 *            Rotation in degrees- clockwise
	 */
	public void setRotation(int newRotation) {
		setRotationInternal(newRotation);
	}

	/**
	 * Increases the current viewer rotation by 90 degrees clockwise.
	 */
	public void rotateClockwise() {
		setRotationInternal(rotation + 90);
	}

	/**
	 * Decreases the current viewer rotation by 90 degrees clockwise.
	 */
	public void rotateCounterClockwise() {
		setRotationInternal(rotation - 90);
	}

	/**
	 * Clamps to the range 1..page-view count, so 0 gives 1 and 15 gives 12 with 12 pages. With no
	 * page views the result is 0, so callers check the component count before using it.
	 */
	protected int clampPage(int pg) {
		if (pg <= 0) {
			pg = 1;
		}
		if (pg > contentRootPane.getContentPane().getComponentCount()) {
			pg = contentRootPane.getContentPane()
					.getComponentCount();
		}
		return pg;
	}

	/**
	 * Moves the zoom combo one entry towards a smaller or larger zoom; selecting an index fires
	 * the zoom listener, which applies it. The combo runs from 6400 down to 10. Zooming out scans
	 * from the top for the first value below the current zoom (133 gives 125), and zooming in
	 * scans from the bottom for the first value above it (133 gives 150). At 10 or 6400 nothing is
	 * selected.
	 */
	private void stepZoom(int steps) {
		double zoom = getZoom();
		if (steps < 0) {
			for (int i = 0; i < getToolbar().getZoomCombo().getItemCount(); i++) {
				if (PdfUtils.toInt(
						getToolbar().getZoomCombo().getItemAt(i)) < zoom) {
					getToolbar().getZoomCombo().setSelectedIndex(i);
					return;
				}
			}
		} else {
			for (int i = getToolbar().getZoomCombo().getItemCount() - 1; i >= 0; i--) {
				if (PdfUtils.toInt(
						getToolbar().getZoomCombo().getItemAt(i)) > zoom) {
					getToolbar().getZoomCombo().setSelectedIndex(i);
					return;
				}
			}
		}

	}

	/**
	 * Opens a file using a file open dialog.
	 */
	public void openDocumentDialog() throws PDFException {
		// While the chooser is up, the window's glass pane is shown with the wait cursor (type 3).
		// The finally block hides it and resets the default cursor (type 0) even if opening fails.
		JRootPane rp = SwingUtilities.getRootPane(this);
		if (rp != null) {
			rp.getGlassPane().setVisible(true);
			rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(3));
		}

		try {
			passwordProvider.showOpenDialog(this);
		} finally {
			if (rp != null) {
				rp.getGlassPane().setVisible(false);
				rp.getGlassPane().setCursor(Cursor.getPredefinedCursor(0));
			}
		}
	}

	@Override
	public void showOpenDialog(PdfViewer viewer) throws PDFException {

		// Shows a chooser filtered to .pdf files and opens the chosen file. A cancelled dialog
		// does nothing, and an AccessControlException becomes a PDFException.
		try {
			FileFilter[] fileFilters = new FileFilter[] { new ExtensionFileFilter(
					"pdf", //$NON-NLS-1$
					"PDF Files") //$NON-NLS-1$
			};
			File fl = FileChooserUtil.showOpenDialog(this, null, true,
					FileChooserUtil.OPEN_CONTEXT, fileFilters, fileFilters[0],
					"pdf"); //$NON-NLS-1$
			if (fl != null) {
				openFile(fl.getAbsolutePath());
			}
		} catch (AccessControlException ex) {
			throw new PDFException("Security violation."); //$NON-NLS-1$
		}
	}

	/** Restores the previous divider location and hides the left panes when the divider is dragged almost closed. **/
	protected void onDividerChanged(PropertyChangeEvent pce) {
		// When the divider is dragged below 60 px, it is put back at its previous location and the
		// left panes are hidden, so reopening them gives the earlier width instead of a sliver.
		if ((pce.getOldValue() instanceof Integer)
				&& (pce.getNewValue() instanceof Integer)) {
			int curent = ((Integer) pce.getNewValue()).intValue();
			if (curent >= 0 && curent < 60) {
				leftSplit.setDividerLocation(((Integer) pce.getOldValue())
						.intValue());
				setLeftPanesVisible(false);
			}
		}
	}

	/**
	 * Hand-tool panning for left-button events, excluding Control-clicks on Mac. Each drag scrolls
	 * both bars by the distance moved since the last point, clamped to 0..maximum. Event
	 * coordinates move with the content, so the stored point is shifted by the amount actually
	 * scrolled: pressing at y 300 and dragging to 280 scrolls down 20, and the stored y becomes
	 * 280 + 20 = 300. Other popup-trigger events open the selection menu's popup when a document
	 * is open.
	 */
	protected void onMouseEvent(MouseEvent me) {
		if ((me.getModifiers() & InputEvent.BUTTON1_MASK) > 0
				&& (!Platform.isMac() || !me.isControlDown())) {
			if (me.getID() == MouseEvent.MOUSE_DRAGGED) {
				if (dragPoint != null) {
					int oldV = scrollPane.getVerticalScrollBar().getValue();
					int v = Math.min(Math.max(0, oldV
							+ (int) (dragPoint.getY() - me.getY())),
							scrollPane.getVerticalScrollBar().getMaximum());
					scrollPane.getVerticalScrollBar().setValue(v);
					int oldH = scrollPane.getHorizontalScrollBar().getValue();
					int h = Math.min(Math.max(0, oldH
							+ (int) (dragPoint.getX() - me.getX())),
							scrollPane.getHorizontalScrollBar().getMaximum());
					scrollPane.getHorizontalScrollBar().setValue(h);
					dragPoint = me.getPoint();
					dragPoint.translate(h - oldH, v - oldV);
				}
			} else if (me.getID() == MouseEvent.MOUSE_PRESSED) {
				dragPoint = me.getPoint();
				contentRootPane.getContentPane().requestFocus();
				contentRootPane.getContentPane().setCursor(handGrabCursor);
			} else if (me.getID() == MouseEvent.MOUSE_RELEASED) {
				dragPoint = null;
				contentRootPane.getContentPane().setCursor(handCursor);
			}
		} else if (me.isPopupTrigger() && document != null) {
			getPageSelectionState().getPopupMenu().show(
					(Component) me.getSource(), me.getX(), me.getY());
		}
	}

	/**
	 * Control plus wheel (Alt plus wheel on Mac) zooms one combo step per event, in the opposite
	 * direction to the wheel rotation. Otherwise the event goes to the scroll pane's wheel
	 * listeners, because the root pane's listener receives it instead of the scroll pane.
	 * Single-page and two-page layouts then flip pages at the ends of the scroll range.
	 */
	protected void onMouseWheel(MouseWheelEvent mwe) {
		if (!Platform.isMac() && mwe.isControlDown()
				|| Platform.isMac() && mwe.isAltDown()) {
			stepZoom(-mwe.getWheelRotation());
			mwe.consume();
			return;
		}

		int v = getScroll().getVerticalScrollBar().getValue();
		MouseWheelListener[] ls = getScroll().getMouseWheelListeners();
		for (int i = 0; i < ls.length; i++) {
			ls[i].mouseWheelMoved(mwe);
		}

		if (!((pageLayout instanceof SinglePageLayout) || (pageLayout instanceof TwoPageLayout))) {
			return;
		}

		int newV = getScroll().getVerticalScrollBar().getValue();
		int max = getScroll().getVerticalScrollBar().getMaximum()
				- getScroll().getVerticalScrollBar().getVisibleAmount();

		// Without a vertical scroll bar, each unlocked wheel event flips a page at once. Reaching
		// the top or bottom during this event only sets the lock, so another wheel event after the
		// 150 ms window is needed to flip. An unlocked event that starts and ends at the same end
		// flips the page.
		if ((!getScroll().getVerticalScrollBar().isVisible()) && !wheelScrollLocked) {
			wheelScrollLocked = true;
			if (mwe.getWheelRotation() > 0) {
				scrollToNext();
			} else {
				scrollToPrevious();
			}

			wheelTimer.start();
		} else if ((v != 0 && newV == 0)
				|| (v != max && newV == max)) {
			wheelScrollLocked = true;
			wheelTimer.start();
		} else if (!wheelScrollLocked) {
			if (v == 0
					&& newV == 0) {
				scrollToPrevious();
				return;
			}
			if (v == max
					&& newV == max) {
				scrollToNext();
				return;
			}
		}
	}

	/**
	 * Shows the next page step from its top, offset by the page gap; past the last page nothing
	 * happens.
	 */
	private void scrollToNext() {
		int pg = getCurrentPage() + pageLayout.getPageStep();
		if (pg <= getPageCount()) {
			scrollBy(pg, 0, -pageGapSize);
		}
	}

	/**
	 * Shows the previous page step scrolled to its bottom, using that page's height plus the gap
	 * as the offset.
	 */
	private void scrollToPrevious() {
		int pg = getCurrentPage() - pageLayout.getPageStep();
		if (pg > 0) {
			scrollBy(pg, 0,
					getPageComponent(pg).getHeight()
							+ pageGapSize);
		}
	}

	protected void onScrollAdjusted(AdjustmentEvent ae) {
		if (scrollSyncEnabled) {
			if (ae.getSource() == scrollPane.getVerticalScrollBar()) {
				updateCurrentPageFromScroll();
			} else if (ae.getSource() == scrollPane
					.getHorizontalScrollBar()) {
				updatePageFromHorizontalScroll();
			}
		}
	}

	/**
	 * Takes the current page from the page under the viewport's vertical centre; a view at y 1000
	 * that is 600 px high probes y 1300. It updates the page field, the thumbnail and the pan-zoom
	 * target. When the scroll value is 1..40 px past the top of that page, it records a history
	 * stop with top 0. The horizontal check then runs for two-up layouts.
	 */
	protected void updateCurrentPageFromScroll() {
		if (contentRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}
		// Page positions must be up to date before the layout is asked which page lies under a y
		// position.
		if (!contentRootPane.getContentPane().isValid()) {
			contentRootPane.getContentPane().validate();
		}

		Rectangle vis = scrollPane.getViewport().getViewRect();

		int v = vis.y + vis.height / 2;

		int newPage = pageLayout.getPageAtY(this, v);
		if (newPage <= 0) {
			return;
		}
		getToolbar().getPageField().setText(Integer.toString(newPage));

		pagesPane.setSelectedPage(newPage - 1);
		refreshLoupeTarget();

		int dif = getScroll().getVerticalScrollBar().getValue()
				- ((PageComponent) getRootPane().getContentPane()
						.getComponent(newPage - 1)).getY() + pageGapSize;

		if (dif > 0 && dif <= 40) {
			GoToAction da = computeCurrentLocation();
			da.setTop(0);
			handleNavigation(da);
		}

		updatePageFromHorizontalScroll();
	}

	/**
	 * In two-column and two-page layouts, the horizontal centre picks the left or right page. If
	 * half the bar width plus its value passes half the bar maximum, an odd current page moves to
	 * the next even one; left of that centre, an even page moves back to the odd one. For example,
	 * page 3 becomes 4 when the view sits right of centre.
	 */
	protected void updatePageFromHorizontalScroll() {
		if (pageLayout instanceof TwoColumnLayout
				|| pageLayout instanceof TwoPageLayout) {
			if (contentRootPane.getContentPane().getComponentCount() == 0) {
				return;
			}
			if (!contentRootPane.getContentPane().isValid()) {
				contentRootPane.getContentPane().validate();
			}

			int max = scrollPane.getHorizontalScrollBar().getMaximum();
			int h = scrollPane.getHorizontalScrollBar().getValue();

			double viewSize = scrollPane
					.getHorizontalScrollBar().getSize()
					.getWidth();

			int newPage = clampPage(getCurrentPage());
			if ((viewSize / 2d) + h > max / 2) {
				if (getCurrentPage() % 2 == 1) {
					newPage++;
				}

			} else if ((viewSize / 2d) + h < max / 2) {
				if (getCurrentPage() % 2 == 0) {
					newPage--;
				}
			}

			scrollPane.getHorizontalScrollBar().getValue();
			if (!(newPage <= 0) && newPage != getCurrentPage()) {
				getToolbar().getPageField().setText(Integer.toString(newPage));
				pagesPane.setSelectedPage(newPage - 1);
				refreshLoupeTarget();
			}
		}
	}

	/**
	 * Get the current page viewed within the viewer (1-based).
	 * 
	 * @return Current page
	 */
	public int getCurrentPage() {
		return PdfUtils.toInt(getToolbar().getPageField()
				.getText());
	}

	/**
	 * Gets the JComponent containing the specified page (1-based).
	 * 
	 * @param page
	 *            Page to get display component.
	 * @return JComponent containing the specified page.
	 */
	public JComponent getPageComponent(int page) {
		if (page < 1 || page > contentRootPane.getContentPane()
				.getComponentCount()) {
			return null;
		}
		return (JComponent) contentRootPane.getContentPane()
				.getComponent(page - 1);
	}

	/**
	 * Get the total number of pages in the current document.
	 * 
	 * @return Page count
	 */
	public int getPageCount() {
		if (document != null) {
			return document.getPageCount();
		} else {
			return 0;
		}
	}

	@Override
	public String[] getPasswords() {
		// Password callback for documents opened with this viewer as their IPassword; the dialog
		// is owned by the window that contains this viewer.
		return PasswordDialog.showAndGetPassword(null,
				(Frame) SwingUtilities.windowForComponent(this));
	}

	/***********************************************************************************************
	 * Prints the current document using the print settings provided. Throws a PrinterException
	 * if no document is open.
	 * 
	 * @param attributes
	 *            Desired print settings.
	 */
	public void printDocument(PrintSettings attributes)
			throws PDFPermissionException, PrinterException {
		if (document == null) {
			throw new PrinterException(LocalizedStrings.INSTANCE.getString("NoDocumentOpen")); //$NON-NLS-1$
		} else {
			document.print(attributes);
		}
	}

	/***********************************************************************************************
	 * Sets the default print settings to be used.
	 */
	public void setPrintSettings(PrintSettings printSettings) {
		this.printSettings = new PrintSettings(printSettings);
	}

	/**
	 * Move the document view to the specified page.
	 * 
	 * @param p
	 *            page number (1-based).
	 */
	public void goToPage(int p) {
		// Records the current location and moves the page field, thumbnail and pan-zoom target to
		// the clamped page. It asks the layout to show that page with scroll sync off, refits if
		// the layout reports that the page change needs it, and records the arrival. The old page
		// is read before the field changes so the layout can compare both.
		int oldPage = clampPage(getCurrentPage());
		p = clampPage(p);

		// Clamping gives 0 when there are no page views, so the method stops here before any page
		// is touched.
		if (contentRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		handleNavigation(null);

		getToolbar().getPageField().setText(Integer.toString(p));
		pagesPane.setSelectedPage(p - 1);
		refreshLoupeTarget();

		scrollSyncEnabled = false;
		pageLayout.showPage(this, p - 1);

		if (pageLayout.isRefitNeeded(this, p, oldPage)) {
			setZoomMode(zoomMode);
		}

		scrollSyncEnabled = true;
		handleNavigation(null);
	}

	/**
	 * Like goToPage, but it positions to an offset within the page and lets
	 * updateCurrentPageFromScroll set the page field; setPage decides whether the arrival is
	 * recorded.
	 */
	private void scrollToPage(int p, int offx, int offy, boolean setPage) {
		p = clampPage(p);

		if (contentRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		scrollSyncEnabled = false;

		pageLayout.scrollToPage(this, p - 1, offx, offy);

		scrollSyncEnabled = true;
		updateCurrentPageFromScroll();
		if (setPage) {
			handleNavigation(null);
		}
	}

	/*********************************************************************
	 * Return the version and title of this library.
	 * 
	 * @return version/title string
	 */
	public static String getDemoTitle() {
		if (LicenseValidator.isDemo()) {
			return DEMO_VERSION;
		} else {
			return VERSION;
		}
	}

	public void setPasswordHandler(IPassword handler) {
		passwordHandler = handler;
	}

	/***********************************************************************************************
	 * Sets the handler used to choose a document to open.
	 */
	public void setPasswordProvider(DocumentOpenHandler provider) {
		this.passwordProvider = provider;
	}

	public IPassword getPasswordHandler() {
		return passwordHandler;
	}

	public static boolean isDemoFlag(String text) {
		// Delegates to LicenseValidator.validateKey with a fixed byte argument.
		return LicenseValidator.validateKey(text,
				(byte) 0x11);
	}

	public static boolean validateApplet(String text, Applet applet) {
		return LicenseValidator.validateAppletKey(text,
				(byte) 0x11, applet);
	}

	/***********************************************************************************************
	 * Shows/Hides the left pane and any of its sub-panes.
	 * 
	 * @param panesVisible
	 *            Panes visibility.
	 * @param subPanesVisible
	 *            Sub-pane visibility if panesVisible is true.
	 */
	public void setPanes(boolean panesVisible, boolean subPanesVisible) {
		setPanesVisible(panesVisible);
		setLeftPanesVisible(subPanesVisible);
	}

	/***********************************************************************************************
	 * Shows/Hides the left pane.
	 * 
	 * @param panesVisible
	 *            Visibility of the left pane.
	 */
	public void setPanesVisible(boolean panesVisible) {
		// Showing brings back the side tool bar and the left split side but not the annotation
		// area; hiding also closes the annotation area and the left panes.
		if (panesVisible) {
			sideToolBar.setVisible(true);
			leftSplit.setLeftVisible(true);
		} else {
			sideToolBar.setVisible(false);
			annotationSplit.setRightVisible(false);
			setLeftPanesVisible(false);
		}
		revalidate();
		repaint();
	}

	public boolean isLeftPaneVisible() {
		return leftSplit.isLeftVisible();
	}

	/***********************************************************************************************
	 * Shows/Hides the left sub-pane.
	 * 
	 * @param visible
	 *            Visibility of the sub-pane.
	 */
	public void setLeftPanesVisible(boolean visible) {

		// Showing first shows the whole side area. If the divider sits at 0 or less, it is set to
		// the pages pane's saved location, or, when that is 0, to thumbnail width plus 50, so a
		// 120 px thumbnail gives 170. The side tool bar's previous selection is then restored.
		// Hiding clears that selection.
		if (visible) {
			setPanesVisible(true);
			leftSplit.setLeftVisible(true);
			if (leftSplit.getDividerLocation() <= 0) {
				int div = pagesPane.savedDividerLocation;
				if (div == 0) {
					div = pagesPane.thumbnailWidth + 50;
				}
				leftSplit.setDividerLocation(div);
			}
			sideToolBar.restoreSelection();
		} else {
			leftSplit.setLeftVisible(false);
			sideToolBar.clearSelection();
		}
	}

	public void setLeftDivider(int left) {
		leftSplit.setDividerLocation(left);
	}

	public void setRightDivider(int right) {
		annotationSplit.setDividerLocation(right);
	}

	/**
	 * Toggles the Layer stored on the checkbox and refreshes every page view's layers; events from
	 * other sources are ignored.
	 */
	private void onCheckboxChanged(ActionEvent ae) {
		if (ae.getSource() instanceof JCheckBox) {
			JCheckBox box = (JCheckBox) ae.getSource();
			Layer l = (Layer) box.getClientProperty(LAYER_PROPERTY);
			if (l != null) {
				l.setVisible(box.isSelected());
				refreshHighlights();
				contentRootPane.repaint();
			}
		}
	}

	private void refreshHighlights() {
		int count = contentRootPane.getContentPane().getComponentCount();
		for (int i = 0; i < count; i++) {
			Component comp = contentRootPane.getContentPane().getComponent(i);
			if (comp instanceof PageView) {
				((PageView) comp).refreshLayers();
			}
		}
	}

	/**
	 * Runs the actions in list order, each recording history like a user action; a null list does
	 * nothing.
	 */
	protected void handleActionList(Vector actions) {
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				handleAction((PdfAction) actions
						.get(i));
			}
		}
	}

	@Override
	public void onAnnotationPositioned(AnnotationHolder annotOverlay) {
		// Overlays that are not an AnnotationComponent are ignored. The annotation is focused now,
		// and scrolling waits for a later event. If its parent is a page view on another page,
		// that page is shown first; if the parent is not a page view and is out of view, the whole
		// parent is scrolled into view. Then the annotation's own bounds are scrolled into view.
		if (!(annotOverlay.getComponent() instanceof AnnotationComponent)) {
			return;
		}
		final AnnotationComponent annotComp = (AnnotationComponent) annotOverlay
				.getComponent();

		getAnnotationModel().focus(annotComp);

		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				JComponent ancestor = (JComponent) annotComp
						.getParent();
				if (ancestor != null) {
					int ancestorPage = -1;
					if (ancestor instanceof PageView) {
						ancestorPage = ((PageView) ancestor)
								.getPage().getPageIndex();
					}

					if (ancestorPage > -1) {
						if (getCurrentPage() - 1 != ancestorPage) {
							goToPage(ancestorPage + 1);
						}
					} else if (!ancestor.getVisibleRect()
							.intersects(getBounds())) {
						ancestor.scrollRectToVisible(new Rectangle(0, 0,
								ancestor.getWidth(), ancestor.getHeight()));
					}
					ancestor.scrollRectToVisible(annotComp.getBounds());
				}
			}
		});

	}

	/**
	 * Same scroll sequence as onAnnotationPositioned but without changing focus; the holder's
	 * component must be an AnnotationComponent.
	 */
	public void scrollToAnnotationLater(final AnnotationHolder annot) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				AnnotationComponent comp = (AnnotationComponent) annot.getComponent();
				JComponent ancestor = (JComponent) comp.getParent();

				if (ancestor != null) {
					int ancestorPage = -1;
					if (ancestor instanceof PageView) {
						ancestorPage = ((PageView) ancestor).getPage().getPageIndex();
					}

					if (ancestorPage > -1) {
						if (getCurrentPage() - 1 != ancestorPage) {
							goToPage(ancestorPage + 1);
						}
					} else if (!ancestor.getVisibleRect().intersects(getBounds())) {
						ancestor.scrollRectToVisible(new Rectangle(0, 0, ancestor.getWidth(), ancestor.getHeight()));
					}
					ancestor.scrollRectToVisible(comp.getBounds());
				}
			}
		});
	}

	@Override
	public void onAnnotationAdded(AnnotationHolder annotOverlay) {
		// An annotation that is already selected is left alone. Otherwise it joins the selection,
		// and the view scrolls to it only when it is the first selected one, so adding to an
		// existing selection doesn't move the view.
		if (!(annotOverlay.getComponent() instanceof AnnotationComponent)) {
			return;
		}
		final AnnotationComponent annotComp = (AnnotationComponent) annotOverlay
				.getComponent();

		if (getAnnotationModel()
				.isSelected(annotComp)) {
			return;
		}

		final boolean firstAnnot = getAnnotationModel().getSelection().size() == 0 ? true
				: false;

		getAnnotationModel().select(annotComp);

		if (firstAnnot) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					JComponent ancestor = (JComponent) annotComp
							.getParent();
					if (ancestor != null) {
						int ancestorPage = -1;
						if (ancestor instanceof PageView) {
							ancestorPage = ((PageView) ancestor)
									.getPage().getPageIndex();
						}

						if (ancestorPage > -1) {
							if (getCurrentPage() - 1 != ancestorPage) {
								goToPage(ancestorPage + 1);
							}
						} else if (!ancestor.getVisibleRect()
								.intersects(getBounds())) {
							ancestor.scrollRectToVisible(new Rectangle(0, 0,
									ancestor.getWidth(), ancestor.getHeight()));
						}
						ancestor.scrollRectToVisible(annotComp.getBounds());
					}
				}
			});

		}

	}

	@Override
	public void onAnnotationRemoved(AnnotationHolder annotOverlay) {
		// Drops a removed annotation from the selection so the model doesn't keep a component that
		// is no longer on a page.
		if (annotOverlay.getComponent() instanceof AnnotationComponent) {
			AnnotationComponent annotComp = (AnnotationComponent) annotOverlay
					.getComponent();

			if (getAnnotationModel()
					.isSelected(annotComp)) {
				getAnnotationModel().deselect(annotComp);
			}
		}

	}

	/***********************************************************************************************
	 * Scroll the view to a specified location on a page.
	 * 
	 * @param page
	 *            Page on which to scroll
	 * @param dx
	 *            Horizontal offset on page to scroll (in pixels)
	 * @param dy
	 *            Vertical offset on page to scroll (in pixels)
	 */
	public void scrollBy(int page, int dx, int dy) {
		scrollToLocation(page, dx, dy, false);
	}

	/***********************************************************************************************
	 * Scroll the view to a specified location on a page.
	 * 
	 * @param page
	 *            Page on which to scroll
	 * @param dx
	 *            Horizontal offset on page to scroll (in pixels)
	 * @param dy
	 *            Vertical offset on page to scroll (in pixels)
	 */
	public void scrollToLocation(int page, int dx, int dy, boolean locked) {
		// Scrolls to an offset on the clamped page with scroll sync off, passing locked to the
		// layout strategy, then takes the page field from the new position. History is recorded
		// only through the near-top rule in updateCurrentPageFromScroll.
		int p = clampPage(page);

		if (contentRootPane.getContentPane().getComponentCount() == 0) {
			return;
		}

		scrollSyncEnabled = false;
		pageLayout.scrollToLocation(this, p - 1, dx, dy, locked);

		scrollSyncEnabled = true;
		updateCurrentPageFromScroll();
	}

	@Override
	public void documentChanged(DocumentEvent de) {
		// Document events are handled on the event dispatch thread. A caller on another thread
		// waits until handling ends, and failures are printed only in debug mode.
		if (SwingUtilities.isEventDispatchThread()) {
			handleDocumentEvent(de);
		} else {
			final DocumentEvent ev = de;
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					@Override
					public void run() {
						handleDocumentEvent(ev);
					}
				});
			} catch (Throwable t) {
				if (LicenseValidator.isDebugEnabled()) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Updates views for a document event by its numeric type. Page-level types use the event's
	 * 0-based page index, which must match the content-pane index because page views are kept in
	 * page order; the insert and removal branches below keep that alignment.
	 */
	private void handleDocumentEvent(DocumentEvent de) {
		if (de.getEventType() == 2) {
			rebuildLayerList();
		} else if (de.getEventType() == 1 || de.getEventType() == 18) {
			Component comp = contentRootPane.getContentPane()
					.getComponent(de.getPageIndex());
			((PageView) comp).refreshLayers();
			comp.repaint();
			pagesPane.refreshPage(document.getPage(de
					.getPageIndex()), de.getPageIndex());
		} else if (de.getEventType() == 13) {

			// Type 13 reloads an in-range page, re-applies the viewer rotation and refreshes its
			// thumbnail. It then refits the fit modes, lays the pages out again and re-targets the
			// pan-zoom tool at that page.
			PageView component = null;
			if (de.getPageIndex() >= 0 && de
					.getPageIndex() < contentRootPane
							.getContentPane().getComponentCount()) {
				component = (PageView) contentRootPane
						.getContentPane().getComponent(de.getPageIndex());
				component.reload();
				component.setViewRotation(rotation);
				component.repaint();
				pagesPane.updatePage(de.getPageIndex());
			}
			if (zoomMode == ZOOM_FIT_WIDTH || zoomMode == ZOOM_FIT_PAGE) {
				setZoomMode(zoomMode);
			}
			contentRootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			contentRootPane.revalidate();
			if (component != null) {
				getPageTools().refreshPage(component);
			}
		} else if (de.getEventType() == 16) {
			// Type 16 rebuilds the outlines and re-activates the bookmarks pane if it is open;
			// type 11 only rebuilds them.
			updateOutlines();
			if (getBookmarksPane().isOpen()) {
				getBookmarksPane().setActive(true);
			}
		} else if (de.getEventType() == 11) {
			updateOutlines();
		} else if (de.getEventType() == 3) {
			// Type 3 inserts a new page view at the event index and scales it to the current zoom.
			// Its widget highlighting matches the viewer flag, it is hidden in single-page and
			// two-page layouts, and a matching thumbnail is inserted.
			updatePageCountLabel();

			PageComponent component = createPageView(document
					.getPage(de.getPageIndex()));
			component.setScale(getZoom() / 100d);
			try {
				Vector pa = document.getPage(de
						.getPageIndex()).getAnnotations();
				for (int i = 0; i < pa.size(); i++) {
					if (pa
							.get(i) instanceof WidgetAnnotation) {
						((WidgetAnnotation) pa.get(i))
								.setHighlighted(annotationsHighlighted);
					}
				}
			} catch (PDFException ex) {
				if (LicenseValidator.isDebugEnabled()) {
					ex.printStackTrace();
				}
			}

			component.addMouseListener(mouseListener);
			component.addMouseMotionListener(dragListener);

			contentRootPane.getContentPane().add(component,
					de.getPageIndex());

			if (pageLayout.getLayoutType() == LAYOUT_SINGLE_PAGE
					|| pageLayout.getLayoutType() == LAYOUT_TWO_PAGE_LEFT) {
				component.setVisible(false);
			}

			pagesPane.insertPage(document.getPage(de
					.getPageIndex()), de.getPageIndex());

			refreshAnnotations(null);

			contentRootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			contentRootPane.revalidate();
		} else if (de.getEventType() == 4) {
			// Type 4 removes the view and thumbnail at the index. If the page field showed the
			// removed page number, goToPage with that number clamps it again, so removing the last
			// of 12 pages while on page 12 moves to page 11.
			contentRootPane.getContentPane().remove(de.getPageIndex());
			pagesPane.removePage(de.getPageIndex());
			updatePageCountLabel();
			if (!PdfUtils
					.isEmpty(toolBar.getPageField().getText())) {

				if (Integer.parseInt(toolBar.getPageField().getText()) == de
						.getPageIndex() + 1) {
					goToPage(de.getPageIndex() + 1);
				}
			}
			refreshAnnotations(null);

			contentRootPane.getContentPane().doLayout();
			scrollPane.revalidate();
			contentRootPane.revalidate();

		} else if (de.getEventType() == 5) {
			// Type 5 carries a Hashtable from an Integer page index to a Vector of annotations.
			// Progress is done*100/size, so the third of four pages shows 75. Page views are only
			// updated for indexes below the page count.
			ProgressDialog progressDialog =
					ProgressDialog.create(
							SwingUtilities.windowForComponent(this));

			progressDialog.setCancelable(false, null);

			progressDialog.setLocationRelativeTo(this);
			progressDialog.setVisible(true);
			progressDialog.setStatus(0, "Adding annotations...");

			Hashtable pageAnnotationMap = (Hashtable) de.getObject();
			if (pageAnnotationMap != null) {
				int done = 0;
				Enumeration pageKeys = pageAnnotationMap.keys();

				while (pageKeys.hasMoreElements()) {
					done++;
					progressDialog.setProgress(done * 100 / pageAnnotationMap.size());

					Object pageKey = pageKeys.nextElement();
					Vector pageAnnotations = (Vector) pageAnnotationMap.get(pageKey);
					int pageIndex = ((Integer) pageKey).intValue();
					if (pageIndex < getPageCount()) {
						((PageView) getPageComponent(pageIndex + 1)).addAnnotations(pageAnnotations, this, renderComments);
					}
					pagesPane.refreshPage(getDocument().getPage(
							pageIndex), pageIndex);
				}
				refreshAnnotations(progressDialog);
				progressDialog.setProgress(100);
			}

			progressDialog.dispose();

		} else if (de.getEventType() == 8) {
			// Type 8 adds a single annotation to an in-range page. Signature widgets get the
			// viewer's highlight flag and go to the signatures pane; other annotations go to the
			// annotations pane, whose tab state is updated when it accepts one.
			if (de.getPageIndex() < this.getPageCount()) {
				PageView ac = (PageView) this.getPageComponent(de.getPageIndex() + 1);
				Vector alist = new Vector();
				alist.add(de.getObject());
				ac.addAnnotations(alist, this, renderComments);

				pagesPane.refreshPage(getDocument().getPage(
						de.getPageIndex()), de.getPageIndex());

				AnnotationImpl f = (AnnotationImpl) de
						.getObject();

				if (f instanceof SignatureWidget) {
					((SignatureWidget) f).setHighlighted(annotationsHighlighted);

					signaturesPane.addSignature(((SignatureWidget) f)
							.getSignatureField());
					updateSignatureToolState();

				} else {
					if (annotationsPane.addAnnotation(
							f, de.getPageIndex())) {
						updateAnnotationPane();
					}
				}
			}
		} else if (de.getEventType() == 6) {
			// Types 6 and 9 call the page view's annotationRemoved or annotationUpdated and
			// refresh the thumbnail; only type 9 also refreshes the annotations pane.
			if (de.getPageIndex() >= 0
					&& de.getPageIndex() < this
							.getPageCount()) {
				PageView component = (PageView) getPageComponent(de.getPageIndex() + 1);
				component.annotationRemoved();
				component.repaint();
				pagesPane.refreshPage(document.getPage(de
						.getPageIndex()), de.getPageIndex());
			}
		} else if (de.getEventType() == 9) {
			if (de.getPageIndex() >= 0
					&& de.getPageIndex() < this
							.getPageCount()) {
				PageView component = (PageView) getPageComponent(de.getPageIndex() + 1);
				component.annotationUpdated();
				component.repaint();
				pagesPane.refreshPage(getDocument().getPage(
						de.getPageIndex()), de.getPageIndex());
				this.annotationsPane.refreshPage(de.getPageIndex());
				updateAnnotationPane();
			}
		} else if (de.getEventType() == 10) {
			// Type 10 repaints the page and updates its entry in the annotations pane, and for
			// signature widgets also in the signatures pane.
			contentRootPane.getContentPane().getComponent(de.getPageIndex()).repaint();
			pagesPane.refreshPage(document.getPage(de
					.getPageIndex()), de.getPageIndex());
			this.annotationsPane.updateAnnotation(
					(AnnotationImpl) de.getObject(),
					de.getPageIndex());
			updateAnnotationPane();

			if (de.getObject() instanceof WidgetAnnotation) {
				if (de.getObject() instanceof SignatureWidget) {
					signaturesPane.updateSignature(((SignatureWidget) de.getObject())
					.getSignatureField());
				}

			}

		}

		else if (de.getEventType() == 14) {
			// Type 14 recomputes the attachments tab.
			updateAttachments();
		}

	}

	/***********************************************************************************************
	 * Return the component that contains the page view scroll pane.
	 * 
	 * @return JScrollPane of the page display.
	 */
	public JScrollPane getScroll() {
		return scrollPane;
	}

	/***********************************************************************************************
	 * Return the viewer's root pane.
	 * 
	 * @return Root pane of the viewer component.
	 */
	public JRootPane getRootPane() {
		// Overrides JComponent.getRootPane to return the inner root pane that holds the pages.
		// Every getRootPane call in this class therefore reaches the page content pane and the
		// tool glass pane, not the window's root pane; openDocumentDialog uses
		// SwingUtilities.getRootPane to reach the window's.
		return contentRootPane;
	}

	/***********************************************************************************************
	 * Get the current page layout mode.
	 * 
	 * @return MODE_SCROLL or MODE_FIXED
	 */
	public int getLayoutModeValue() {
		return pageLayoutMode;
	}

	/***********************************************************************************************
	 * Set the current page layout mode.
	 * 
	 * @param layout
	 *            MODE_SCROLL or MODE_FIXED
	 */
	public void setPageLayoutMode(int layout) {
		// A real change runs applyInitialView again with no reopen properties, so switching to
		// MODE_FIXED hides the panes at once.
		if (layout != pageLayoutMode) {
			pageLayoutMode = layout;
			applyInitialView((ReopenProperties) null);
		}
	}

	/***********************************************************************************************
	 * Create the left pane that contains the thumbnails of the document pages.
	 * 
	 * @return JPanel containing the page thumbnails.
	 */
	protected JPanel createPagesPane() {
		// Factory methods like this one are called from the constructor, so an override runs
		// before the subclass's field initializers and must not rely on them.
		return new PagesPane(this, sideToolBar,
				leftCardPanel);
	}

	/***********************************************************************************************
	 * Create a page view component.
	 * 
	 * @param page
	 *            Page to render.
	 * @return PageView component
	 */
	protected PageView createPageView(PageModel page) {
		// Every page view shares renderContext and takes the current comment-rendering flag;
		// loadDocument and the page-insert event create them.
		return new PageView(page, this, renderComments,
				renderContext);
	}

	/***********************************************************************************************
	 * Create the left pane that contains the document outline.
	 * 
	 * @return JPanel containing document outlines.
	 */
	protected BookmarksPane createBookmarksPane() {
		return new BookmarksPane(new BookmarkActions(), this,
				sideToolBar, leftCardPanel);
	}

	/***********************************************************************************************
	 * Creates a new toolbar. Override to customize the toolbar.
	 * 
	 * @return toolbar
	 */
	protected ViewerToolbar createToolbar() {
		return new ViewerToolbar();
	}

	/***********************************************************************************************
	 * Display an error dialog.
	 * 
	 * @param heading
	 *            Top-level message
	 * @param cause
	 *            Main cause of the error
	 */
	public void showErrorWithCause(String heading, Throwable cause) {
		// Permission errors show the cause's message followed by the localized password hint,
		// under a permission title. Out-of-memory errors show the heading and a fixed Out of
		// Memory line. Anything else shows the heading and the cause's message on two lines. A
		// null heading or message becomes empty text.
		if (cause instanceof PDFPermissionException) {
			JOptionPane.showMessageDialog(
					this,
					new StringBuffer(String.valueOf(PdfUtils
							.emptyIfNull(cause.getMessage()))).append(
									LocalizedStrings.INSTANCE
											.getString("PermissionWarningPassword")) //$NON-NLS-1$
											.toString(),
											LocalizedStrings.INSTANCE
													.getString("PermissionError"), //$NON-NLS-1$
													JOptionPane.ERROR_MESSAGE);
		} else if (cause instanceof OutOfMemoryError) {
			JOptionPane.showMessageDialog(
					this,
					new StringBuffer(
							String.valueOf(PdfUtils.emptyIfNull(heading))).append(
									"\n").append("Out of Memory") //$NON-NLS-1$ //$NON-NLS-2$
									.toString(),
									LocalizedStrings.INSTANCE.getString("Error"), //$NON-NLS-1$
									JOptionPane.ERROR_MESSAGE);
		}

		else {
			JOptionPane.showMessageDialog(this,
					new StringBuffer(String.valueOf(PdfUtils.emptyIfNull(heading))).append(
							"\n").append( //$NON-NLS-1$
									PdfUtils.emptyIfNull(cause.getMessage())).toString(),
									LocalizedStrings.INSTANCE.getString("Error"), //$NON-NLS-1$
									JOptionPane.ERROR_MESSAGE);
		}
	}

	/***********************************************************************************************
	 * Displays an error dialog
	 * 
	 * @param msg
	 *            Error message
	 */
	public void showError(String msg) {
		// An empty message falls back to the localized system-error text.
		if (PdfUtils.isEmpty(msg)) {
			JOptionPane.showMessageDialog(this, LocalizedStrings.INSTANCE
					.getString("SystemError")); //$NON-NLS-1$
		} else {
			JOptionPane.showMessageDialog(this, msg);
		}
	}

	// Returns the index of the visible page containing the given point, or -1
	public int getPageIndexAt(int x, int y) {
		// Coordinates are in the page content pane's space and the result is 0-based; hidden views
		// in single-page and two-page layouts are skipped.
		for (int i = 0; i < getRootPane().getContentPane()
				.getComponentCount(); i++) {
			PageComponent comp = (PageComponent) getRootPane()
					.getContentPane().getComponent(i);
			if (comp.isVisible() && comp.getBounds().contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sets the annotation components to be visible or not.
	 * 
	 * @param vis
	 *            True to display the annotations
	 */
	public void setAnnotationsVisible(boolean vis) {
		// The flag is stored even with no document, and loadDocument applies it to new page views.
		// With a document open, every page view, the thumbnails and an existing loupe tool are
		// updated.
		annotationsVisible = vis;
		if (document != null) {
			for (int i = 0; i < document.getPageCount(); i++) {
				((PageDisplay) getPageComponent(i + 1))
						.setAnnotationsVisible(vis);
			}

			((ThumbnailList) getPagesPane().getThumbnailList()).setAnnotationsVisible(vis);

			if (loupeViewTool != null) {
				getLoupeViewTool().setAnnotationsVisible(annotationsVisible);
			}
		}
	}

	/***********************************************************************************************
	 * Gets the zoom-mode of this viewer.
	 * 
	 * @return One of the three ZOOM_ACTUAL, ZOOM_FIT_PAGE or ZOOM_FIT_WIDTH values
	 **********************************************************************************************/
	public int getZoomMode() {
		return zoomMode;
	}

	/***********************************************************************************************
	 * Changes the zoom-mode of this viewer.
	 * 
	 * @param zoomMode
	 *            One of the three ZOOM_ACTUAL, ZOOM_FIT_PAGE or ZOOM_FIT_WIDTH values
	 **********************************************************************************************/
	public void setZoomMode(final int zoomMode) {
		// Runs setZoomModeInternal on the event dispatch thread and waits for it when called from
		// elsewhere; failures are only logged.
		if (SwingUtilities.isEventDispatchThread()) {
			setZoomModeInternal(zoomMode);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {

					@Override
					public void run() {
						setZoomModeInternal(zoomMode);
					}
				});
			} catch (Throwable t) {
				LicenseValidator.logDebugException(t);
			}
		}
	}

	/**
	 * Stores the mode even without a document. Actual mode allows the horizontal scroll bar again;
	 * fit modes hide it, compute the fit zoom for the current page and apply it. Fit width keeps
	 * the relative scroll position unless the view was at the top of the page: a value of 2000 out
	 * of a maximum of 8000 is 0.25, which becomes 3000 if the maximum grows to 12000. Fit page, or
	 * fit width from the top of a page, snaps to that page's top.
	 */
	private void setZoomModeInternal(int zoomMode) {
		this.zoomMode = zoomMode;
		if (document == null) {
			return;
		}

		if (zoomMode != ZOOM_FIT_WIDTH && zoomMode != ZOOM_FIT_PAGE) {
			scrollPane.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		} else {
			scrollPane.setHorizontalScrollBarPolicy(
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			int pg = clampPage(getCurrentPage()) - 1;
			if (pg >= 0) {
				if (!isValid()) {
					scrollPane.getViewport().validate();
				}

				double newZoom = pageLayout.getFitZoom(this,
						pg);

				double scroll = (scrollPane.getVerticalScrollBar().getValue() * 1d)
						/ (double) scrollPane.getVerticalScrollBar().getMaximum();

				boolean topOfPage = false;
				JComponent page = getPageComponent(pg + 1);
				if (scrollPane.getVerticalScrollBar().getValue() == (page
						.getY() - pageGapSize)) {
					topOfPage = true;
				}

				applyZoom(newZoom);
				if (zoomMode == ZOOM_FIT_WIDTH && !topOfPage) {
					scrollPane.getVerticalScrollBar().setValue(
							(int) (scroll * scrollPane.getVerticalScrollBar()
									.getMaximum()));
				} else {
					scrollPane.getVerticalScrollBar().setValue(
							page.getY() - pageGapSize);
				}
			}
		}
	}

	/***********************************************************************************************
	 * Sets the view to show a specific rectangle of the document.
	 * 
	 * @param rect
	 *            Rectangle to display.
	 **********************************************************************************************/
	public void zoomTo(Rectangle2D rect) {
		// Zooms so that the rectangle, given in content-pane pixels at the current zoom, fills the
		// viewport minus the border insets and 10 px, then centres it. The rectangle is converted
		// to its size at 100 percent and the smaller ratio wins. An 800 by 600 area and a 400 by
		// 200 rectangle at 100 percent give min(2, 3) = 2, so 200 percent; the result is truncated
		// and capped at 6400.
		removeScrollSync();
		getPageTools().setTracking(false);

		Insets ins = scrollPane.getBorder().getBorderInsets(
				scrollPane);
		int height = scrollPane.getViewport().getHeight() - ins.bottom - ins.top;
		height -= 10;
		int width = scrollPane.getViewport().getWidth() - ins.left - ins.right;
		width -= 10;

		double zoom = getZoom();
		double rw = 100d * rect.getWidth() / zoom;
		double rh = 100d * rect.getHeight() / zoom;

		double newZoom = Math
				.min(width / rw, height / rh);
		newZoom *= 100d;
		newZoom = (int) newZoom;
		newZoom = Math.min(6400, newZoom);

		newZoom = commitZoom(newZoom); // commit zoom
		setZoomMode(PdfViewer.ZOOM_ACTUAL);

		// The target page is the last visible page whose bounds contain the rectangle's top-left
		// corner, with the first page as fallback; every page view is rescaled in the same pass.
		int minX = Integer.MAX_VALUE;
		PageComponent targetPage = (PageComponent) contentRootPane
				.getContentPane().getComponent(0);
		for (int i = 0; i < contentRootPane.getContentPane()
				.getComponentCount(); i++) {
			PageComponent component = (PageComponent) contentRootPane
					.getContentPane().getComponent(i);

			minX = Math.min(minX, component.getX());

			if (component.isVisible() && component.getY() < rect.getY()
					&& component.getBounds().getMaxY() > rect.getY()
					&& component.getX() < rect.getX()
					&& component.getBounds().getMaxX() > rect.getX()) {
				targetPage = component;
			}
			component.setScale(newZoom / 100d);
		}

		// Offsets from the target page's origin are measured at the old zoom and scaled by newZoom
		// / zoom after validation, so the rectangle's centre lands in the centre of the viewport.
		double offsetY = rect.getCenterY() - targetPage.getY();
		double offsetX = rect.getCenterX() - targetPage.getX();

		scrollPane.validate();

		int vert = (int) (targetPage.getY() + offsetY
				* newZoom / zoom);
		int horiz = (int) (targetPage.getX() + offsetX
				* newZoom / zoom);

		scrollPane.getVerticalScrollBar().setValue(
				vert - scrollPane.getViewport().getHeight() / 2);
		scrollPane.getHorizontalScrollBar().setValue(
				horiz - scrollPane.getViewport().getWidth() / 2);

		contentRootPane.repaint();
		getPageTools().setTracking(true);
		updateCurrentPageFromScroll();

		if (PdfUtils.isTrue(getClientProperty("SyncScale"))) { //$NON-NLS-1$
			firePropertyChange(
					"viewerScale", zoom, getZoom()); //$NON-NLS-1$
		}
	}

	protected void onComponentEvent(ComponentEvent ce) {
		if (zoomMode == ZOOM_FIT_PAGE || zoomMode == ZOOM_FIT_WIDTH) {
			setZoomMode(zoomMode);
		}
	}

	/**
	 * Returns the first text selection found in page order, or null when no page has one.
	 */
	public TextSelection getSelectedText() {
		for (int i = 0; i < getPageCount(); i++) {
			TextSelection tsi = ((PageView) getPageComponent(i + 1))
					.getTextSelection();
			if (tsi != null) {
				return tsi;
			}
		}
		return null;
	}

	/***********************************************************************************************
	 * Activates the magnifier tool. If no document is open, the hand tool button is selected
	 * instead.
	 **********************************************************************************************/
	public void startMagnifier() {
		if (document != null) {
			getLoupeTool().start(this, (ToolGlassPane) getRootPane()
					.getGlassPane());
		} else {
			getSelectionTools().getHandButton().setSelected(true);
		}
	}

	/***********************************************************************************************
	 * Activates the loupe tool. If no document is open, the hand tool button is selected
	 * instead.
	 **********************************************************************************************/
	public void startLoupe() {
		if (document != null) {
			getLoupeViewTool().start(this, (ToolGlassPane) getRootPane()
					.getGlassPane());
		} else {
			getSelectionTools().getHandButton().setSelected(true);
		}
	}

	private void trackCurrentPage() {
		if (document != null) {
			getPageTools().open(
					(PageView) getPageComponent(getCurrentPage()));
		}
	}

	private void refreshLoupeTarget() {
		getPageTools().setCurrentPage(
				(PageView) getPageComponent(getCurrentPage()));
	}

	/***********************************************************************************************
	 * Activates the text selection tool. If no document is open, the hand tool button is
	 * selected instead.
	 **********************************************************************************************/
	public void startAnnotationMode() {
		// Also refreshes the copy item from the document's permissions before the tool starts.
		if (document != null) {
			startMagnifierInit();
			getPrintHandler().start(this, (ToolGlassPane) getRootPane()
					.getGlassPane());
		} else {
			getSelectionTools().getHandButton().setSelected(true);
		}
	}

	/**
	 * The copy item is enabled when the document has no permission object, when the owner password
	 * was entered, or when extraction of text and graphics is allowed; an open document is
	 * required.
	 */
	private void startMagnifierInit() {
		PDFPermissions permissions = document.getPermissions();
		boolean enabled = permissions == null || permissions.ownerPasswordEntered()
				|| permissions.isExtractTextGraphicsAllowed();
		getToolChest().getToolMenu().getCopyItem().setEnabled(enabled);
	}

	/*************************************************************************************
	 * Opens the search dialog for the current document.
	 ************************************************************************************/
	public void openSearch() {
		// The dialog is created once, owned by the window around the page root pane, and opened
		// again with the current document each time.
		if (searchDialog == null) {
			searchDialog = new SearchDialog(SwingUtilities
					.getWindowAncestor(contentRootPane), this);
		}
		searchDialog.open(document);
	}

	/*************************************************************************************
	 * Opens the search dialog and searches for the specified text.
	 * 
	 * @param txt
	 *            - text to be searched.
	 ************************************************************************************/
	public void searchText(String txt) {
		openSearch();
		searchDialog.search(txt);
	}

	/*************************************************************************************
	 * Closes the search dialog if it has been created.
	 ************************************************************************************/
	public void closeSearch() {
		if (searchDialog != null) {
			searchDialog.close();
		}
	}

	/**
	 * Cancels the tool that is currently active on the glass pane.
	 */
	public void cancelSelection() {
		ToolGlassPane glassPane = (ToolGlassPane) getRootPane()
				.getGlassPane();
		if (glassPane.getActiveTool() != null) {
			glassPane.getActiveTool().cancel();
		}
	}

	/**
	 * Static: changes PageView's shared colours, which affects every viewer.
	 */
	public static void setPageColors(Color borderColor, Color shadowColor) {
		PageView.borderColor = borderColor;
		PageView.shadowColor = shadowColor;
	}

	/**
	 * These tools are created on first use and reused afterwards.
	 */
	protected TextSelectionTool getPrintHandler() {
		if (printHandler == null) {
			printHandler = new TextSelectionTool(this);
		}
		return printHandler;
	}

	protected MagnifierTool getLoupeTool() {
		if (loupeTool == null) {
			loupeTool = new MagnifierTool();
		}

		return loupeTool;
	}

	/**
	 * Created once. When a SyncViewer client property points at another viewer and no pairing
	 * exists yet, each viewer stores the other's loupe tool under SyncLoupeTool. The other
	 * viewer's key is set before its getLoupeViewTool runs, so that call skips the pairing step
	 * instead of coming back here. The navigation and zoom commands listed below are stored under
	 * the LoupeNoCancel client property.
	 */
	private LoupeTool getLoupeViewTool() {
		if (loupeViewTool == null) {
			loupeViewTool = new LoupeTool(renderContext);

			if (getClientProperty("SyncViewer") != null && //$NON-NLS-1$
					getClientProperty("SyncLoupeTool") == null) { //$NON-NLS-1$
				PdfViewer sync = (PdfViewer) getClientProperty("SyncViewer"); //$NON-NLS-1$

				sync.putClientProperty("SyncLoupeTool", loupeViewTool); //$NON-NLS-1$
				putClientProperty("SyncLoupeTool", sync.getLoupeViewTool()); //$NON-NLS-1$
			}

			Vector v = new Vector();
			v.add(CMD_PAGE_FIRST);
			v.add(CMD_PAGE_LAST);

			v.add(CMD_PAGE_MORE);
			v.add(CMD_PAGE_LESS);

			v.add(CMD_MAG_MORE);
			v.add(CMD_MAG_LESS);

			v.add(CMD_ACTUAL_SIZE);
			v.add(CMD_FIT_PAGE);
			v.add(CMD_FIT_WIDTH);

			v.add(CMD_SET_PAGE);
			putClientProperty("LoupeNoCancel", v); //$NON-NLS-1$
		}

		return loupeViewTool;
	}

	private PanZoomTool getPageTools() {
		if (pageLayoutTool == null) {
			pageLayoutTool = new PanZoomTool(this, renderContext);
		}
		return pageLayoutTool;
	}

	/**
	 * Writes the zoom into the combo with the listener disabled and stores it in zoomScale. A
	 * positive value is selected as its formatted text, such as 133.3, while the return value and
	 * zoomScale keep full precision. Zero or a negative value selects the last item, 10, and
	 * returns that.
	 */
	private double commitZoom(double newZoom) {
		zoomListener.setEnabled(false);
		if (newZoom > 0) {
			getToolbar().getZoomCombo().setSelectedItem(PdfViewer.ZOOM_FORMAT.format(newZoom));
		} else {
			getToolbar().getZoomCombo().setSelectedIndex(getToolbar().getZoomCombo().getItemCount() - 1);
			newZoom = PdfUtils.toInt(getToolbar().getZoomCombo().getSelectedItem());
		}

		zoomScale = newZoom;
		zoomListener.setEnabled(true);
		return newZoom;
	}

	public PagesPanel getPagesPane() {
		return pagesPane;
	}

	public BookmarksPanel getBookmarksPane() {
		return bookmarksPane;
	}

	public AttachmentsPanel getAttachmentsPane() {
		return attachmentsPane;
	}

	public LayersPanel getLayersPane() {
		return layersPane;
	}

	public SignaturesPanel getSignaturesPane() {
		// Created lazily; the constructor's call makes sure it exists before configureHideActions
		// runs.
		if (signaturesPane == null) {
			createSignaturesPane();
		}
		return signaturesPane;
	}

	protected void createSignaturesPane() {
		signaturesPane = new SignaturesPane(this, sideToolBar,
				leftCardPanel);
	}

	public ToolChest getToolChest() {
		if (toolChest == null) {
			createToolChest();
		}
		return toolChest;
	}

	protected void createToolChest() {
		toolChest = new DefaultToolChest(this);
	}

	public AnnotationsPanel getAnnotationsPane() {
		if (annotationsPane == null) {
			createAnnotationsPane();
		}
		return annotationsPane;
	}

	protected void createAnnotationsPane() {
		annotationsPane = new AnnotationsPane(this,
				sideToolBar, leftCardPanel,
				annotationSplit);
	}

	/**
	 * Switches the layout strategy and layout manager while keeping the current page. Continuous
	 * and two-column layouts make every page view visible, while the single-page and two-page
	 * managers show the current page through showPage. The single-page branch sets the scroll
	 * value with scroll sync off. Afterwards the zoom mode is applied again and the content is
	 * laid out again.
	 */
	public void setLayoutType(int newLayoutType) {
		if (newLayoutType == pageLayout.getLayoutType()) {
			return;
		}

		int p = clampPage(getCurrentPage());
		int vscroll = scrollPane.getVerticalScrollBar().getValue();
		Container cp = contentRootPane.getContentPane();

		if (newLayoutType == LAYOUT_ONE_COLUMN) {
			pageLayout = new ContinuousLayout();
			cp.setLayout(new PageFlowLayout(
					0, pageGap, pageGapSize));
			for (int i = 0; i < cp.getComponentCount(); i++) {
				cp.getComponent(i).setVisible(true);
			}

			if (p > 0 && p <= cp.getComponentCount()) {
				PageView pageView = (PageView) getPageComponent(p);
				if (pageView != null) {
					scrollPane.getVerticalScrollBar().setValue(
							pageView.getY() - pageGapSize + vscroll);
				}
			}
		} else if (newLayoutType == LAYOUT_SINGLE_PAGE) {
			pageLayout = new SinglePageLayout();

			SinglePageLayoutManager layout = new SinglePageLayoutManager(
					pageGap, pageGapSize);
			cp.setLayout(layout);
			if (p > 0 && p <= cp.getComponentCount()) {
				layout.showPage(cp, p - 1, true);
			}

			if (p > 0 && p <= cp.getComponentCount()) {
				scrollSyncEnabled = false;
				int newY = getPageComponent(p).getY() - pageGapSize;
				if (newY < vscroll) {
					scrollPane.getVerticalScrollBar().setValue(
							vscroll - newY);
				} else {
					scrollPane.getVerticalScrollBar().setValue(0);
				}
				scrollSyncEnabled = true;
			}
		} else if (newLayoutType == LAYOUT_TWO_PAGE_LEFT) {
			pageLayout = new TwoPageLayout();
			TwoPageLayoutManager layout = new TwoPageLayoutManager(
					pageGap, pageGapSize);
			cp.setLayout(layout);
			if (p > 0 && p <= cp.getComponentCount()) {
				layout.showPage(cp, p - 1, true);
			}
		} else if (newLayoutType == LAYOUT_TWO_COLUMN_LEFT) {
			pageLayout = new TwoColumnLayout();
			cp.setLayout(new TwoColumnLayoutManager(pageGap, pageGapSize));
			for (int i = 0; i < cp.getComponentCount(); i++) {
				cp.getComponent(i).setVisible(true);
			}

			if (p > 0 && p <= cp.getComponentCount()) {
				PageView pageView = (PageView) getPageComponent(p);
				if (pageView != null) {
					scrollPane.getVerticalScrollBar().setValue(
							pageView.getY() - pageGapSize + vscroll);
				}
			}
		}

		setZoomMode(zoomMode);

		cp.doLayout();
		getScroll().getViewport().revalidate();
	}

	public int getLayoutMode() {
		return pageLayout.getLayoutType();
	}

	public SelectionMenu getPageSelectionState() {
		return getToolChest().getSelectionMenu();
	}

	public ToolMenu getSelectionState() {
		return getToolChest().getToolMenu();
	}

	public ButtonGroup getButtonGroup() {
		if (zoomButtonGroup == null) {
			zoomButtonGroup = new ButtonGroup();
		}
		return zoomButtonGroup;
	}

	/**
	 * The layout name comes from the document, or from the preferences when it is empty or
	 * overridden, with OneColumn as default. Matching is exact and case-sensitive, and an unknown
	 * name leaves the layout unchanged.
	 */
	private void applyInitialLayout(String layoutPref) {
		if (PdfUtils.isEmpty(layoutPref) || viewerPrefs.overridesDocumentView()) {
			layoutPref = viewerPrefs.getPageLayout();
			if (PdfUtils.isEmpty(layoutPref)) {
				layoutPref = "OneColumn"; //$NON-NLS-1$
			}
		}

		if (layoutPref.equals("OneColumn")) { //$NON-NLS-1$
			setLayoutType(PdfViewer.LAYOUT_ONE_COLUMN);
		} else if (layoutPref.equals("SinglePage")) { //$NON-NLS-1$
			setLayoutType(PdfViewer.LAYOUT_SINGLE_PAGE);
		} else if (layoutPref.equals("TwoColumnLeft")) { //$NON-NLS-1$
			setLayoutType(PdfViewer.LAYOUT_TWO_COLUMN_LEFT);
		} else if (layoutPref.equals("TwoPageLeft")) { //$NON-NLS-1$
			setLayoutType(PdfViewer.LAYOUT_TWO_PAGE_LEFT);
		}
	}

	/**
	 * The zoom source follows the same precedence, with FitH as default. A numeric string such as
	 * 150 sets actual mode at that percentage. Otherwise the exception path maps FitActual to 100
	 * percent, FitH to fit width and Fit to fit page, both computed from page index 0; anything
	 * else keeps the current zoom. The final loop scales every page view, so it must run after
	 * loadDocument has added them.
	 */
	private void applyInitialZoom() {
		double newZoom = 100;

		String initZoom = document.getInitialZoom();
		if (PdfUtils.isEmpty(initZoom)
				|| viewerPrefs.overridesDocumentZoom()) {
			initZoom = viewerPrefs.getZoom();
			if (PdfUtils.isEmpty(initZoom)) {
				initZoom = "FitH"; //$NON-NLS-1$
			}
		}

		try {
			newZoom = Double.valueOf(initZoom);
			zoomMode = ZOOM_ACTUAL;
			newZoom = commitZoom(newZoom);
			setZoomMode(zoomMode);
		} catch (Exception ex) {
			if (initZoom.equals("FitActual")) { //$NON-NLS-1$
				zoomMode = ZOOM_ACTUAL;
				newZoom = commitZoom(100d);
			} else if (initZoom
					.equals("FitH")) { //$NON-NLS-1$
				zoomMode = ZOOM_FIT_WIDTH;
				if (document.getPageCount() > 0) {
					newZoom = commitZoom(pageLayout
							.getFitZoom(this, 0));
				}
			} else if (initZoom.equals("Fit")) { //$NON-NLS-1$
				zoomMode = ZOOM_FIT_PAGE;
				if (document.getPageCount() > 0) {
					newZoom = commitZoom(pageLayout
							.getFitZoom(this, 0));
				}
			} else {
				zoomMode = ZOOM_ACTUAL;
				newZoom = commitZoom(getZoom());
			}
		}

		for (int i = 0; i < document.getPageCount(); i++) {
			PageComponent component = (PageComponent) contentRootPane
					.getContentPane().getComponent(i);
			component.setScale(newZoom / 100d);
		}
	}

	/**
	 * Navigate backwards to the previous recorded view stop.
	 */
	public void navigateBack() {
		// Does nothing with empty history or at the oldest stop. At the newest stop the current
		// location is recorded first so that navigateForward can return to it; the earlier stop is
		// then replayed without recording.
		if (navIndex > -1) {
			if (navIndex == 0) {
				return;
			}
			if (navIndex + 1 == getNavHistory().size()) {
				handleNavigation(null);
			}
			navIndex--;
			handleActionInternal(
					(GoToAction) getNavHistory()
							.get(navIndex), false);
		}
	}

	/**
	 * Navigate forwards to the next recorded view stop.
	 */
	public void navigateForward() {
		// Replays the next stop without recording; at the newest stop nothing happens.
		if (navIndex < navHistory.size() - 1) {
			navIndex++;
			handleActionInternal(
					(GoToAction) getNavHistory()
							.get(navIndex), false);
		}
	}

	/**
	 * In single-page and two-page layouts, Page Up and Page Down are always consumed and flip
	 * pages only from the top or bottom of the scroll range, landing at the far end of the new
	 * page. In fit-page mode they flip by the page step directly. Home shows the top of page 1.
	 * End goes to the last page, or scrolls to its bottom when already there.
	 */
	@Override
	public void keyPressed(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP
				|| ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
			if (pageLayout.getLayoutType() == LAYOUT_SINGLE_PAGE
					|| pageLayout.getLayoutType() == LAYOUT_TWO_PAGE_LEFT) {
				int p = clampPage(getCurrentPage());
				ke.consume(); // suppress default
				if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
					if (getScroll().getVerticalScrollBar().getValue() == 0
							&& (p - pageLayout.getPageStep()) > 0) {
						goToPage(p - pageLayout.getPageStep());
						scrollPane.getVerticalScrollBar().setValue(
								scrollPane.getVerticalScrollBar()
										.getMaximum());
					}
				} else {
					int v = getScroll().getVerticalScrollBar().getValue();
					int max = getScroll().getVerticalScrollBar().getMaximum();
					if ((v + getScroll().getVerticalScrollBar().getHeight()) >= max
							&& (p + pageLayout.getPageStep()) <= getPageCount()) {
						goToPage(p + pageLayout.getPageStep());
						scrollPane.getVerticalScrollBar().setValue(0);
					}
				}
			} else if (zoomMode == PdfViewer.ZOOM_FIT_PAGE) {
				ke.consume(); // suppress default
				if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
					goToPage(getCurrentPage() - pageLayout.getPageStep());
				} else {
					goToPage(getCurrentPage() + pageLayout.getPageStep());
				}
			}
		}

		else if (ke.getKeyCode() == KeyEvent.VK_HOME) {
			ke.consume(); // suppress default
			scrollBy(1, 0, -pageGapSize);
		} else if (ke.getKeyCode() == KeyEvent.VK_END) {
			ke.consume(); // suppress default
			int max = contentRootPane.getContentPane()
					.getComponentCount();
			if (max > 0) {
				if (pageLayout.getLayoutType() == LAYOUT_SINGLE_PAGE
						|| pageLayout.getLayoutType() == LAYOUT_TWO_PAGE_LEFT) {
					if (getCurrentPage() != max) {
						scrollBy(max, 0, -pageGapSize);
					} else {
						scrollBy(
								max,
								0,
								contentRootPane.getContentPane()
										.getComponent(max - 1).getHeight()
										+ pageGapSize);
					}
				} else {
					if (getCurrentPage() != max) {
						goToPage(max);
					} else {
						scrollBy(
								max,
								0,
								contentRootPane.getContentPane()
										.getComponent(max - 1).getHeight()
										+ pageGapSize);
					}
				}
			}
		}
	}

	/**
	 * Recreates the list if it is null.
	 */
	private List getNavHistory() {
		if (navHistory == null) {
			navHistory = new ArrayList();
		}
		return navHistory;
	}

	@Override
	public void keyReleased(KeyEvent ke) {

	}

	@Override
	public void keyTyped(KeyEvent ke) {

	}

	/**
	 * Gets the current view location as a destination.
	 * 
	 * @return Current navigation location
	 */
	public GoToAction computeCurrentLocation() {
		// Describes the current view as a GoToAction. top is in unscaled page units: with scroll
		// 1500, page y 1205, gap 5 and scale 1.5, top is (1500 - 1205 + 5) / 1.5 = 200. A negative
		// top away from the first page, or from the first pair in two-up layouts, means the view
		// starts in the previous page, one or two pages back, and that page's display-box height
		// is added. A top of exactly 0 becomes -pageGapSize. The zoom is stored as a factor,
		// matching the multiplication by 100 in handleActionInternal.
		int page = clampPage(getCurrentPage());
		int scroll = getScroll().getVerticalScrollBar().getValue();
		PageComponent comp = null;
		try {
			comp = (PageComponent) getRootPane().getContentPane()
					.getComponent(page - 1);
		} catch (ArrayIndexOutOfBoundsException ae) {
			return null;
		}

		if (page > 0 && page <= getPageCount() && comp != null) {
			int zoomMode = getZoomMode();
			int layoutMode = getLayoutMode();

			double scale = getZoom() / 100d;

			double top = (scroll
					- comp.getY() + pageGapSize)
					/ comp.getScale();

			boolean onPageZero = false;

			if (layoutMode == LAYOUT_TWO_PAGE_LEFT || layoutMode == LAYOUT_TWO_COLUMN_LEFT) {
				if (page == 1 || page == 2) {// 0 and 1
					onPageZero = true;
				}
			} else {
				if (page == 1) {
					onPageZero = true;
				}
			}

			if (top < 0 && !onPageZero) {
				// If we're not on a zero page (first page or first page of two-
				// page layouts), move to the previous page and include its height
				if (layoutMode != LAYOUT_TWO_PAGE_LEFT && layoutMode != LAYOUT_TWO_COLUMN_LEFT) {
					page--;
				} else {
					page -= 2;
				}

				top = document.getPage(
						page - 1).getDisplayBox().getHeight() + top;
			}

			PageComponent pageComp = (PageComponent) getRootPane()
					.getContentPane().getComponent(page - 1);

			// When the view's horizontal centre lies beyond the page width, left is measured after
			// subtracting the page width and adding 5; otherwise it is the scroll value divided by
			// the page scale.
			double left;
			if (getScroll().getHorizontalScrollBar().getValue() + (getScroll()
					.getHorizontalScrollBar().getSize().getWidth() / 2)
					> pageComp.getWidth()) {
				left = ((double) getScroll().getHorizontalScrollBar().getValue()
						- pageComp.getWidth() + 5.0) / pageComp.getScale();
			} else {
				left = getScroll().getHorizontalScrollBar().getValue() / pageComp.getScale();
			}

			int top2 = (int) top;
			int left2 = (int) left;

			if (top2 == 0) {
				top2 = -pageGapSize;
			}

			GoToAction nd = new GoToAction(
					document.getPage(page - 1));

			if (zoomMode == ZOOM_FIT_PAGE) {
				nd.setZoomType(GoToAction.ZOOM_FIT_PAGE);
				nd.setTop(top2);
			} else if (zoomMode == ZOOM_FIT_WIDTH) {
				nd.setZoomType(GoToAction.ZOOM_FIT_WIDTH);
				nd.setTop(top2);
			} else if (zoomMode == ZOOM_ACTUAL) {
				nd.setZoomType(GoToAction.ZOOM_XYZ);
				nd.setLeft(left2);
				nd.setTop(top2);
				nd.setZoom(scale);
			}
			return nd;
		}
		return null;
	}

	/**
	 * Appends a history stop unless recording is off, no page is current, or the new stop is on
	 * the same page as the current stop with tops less than 70 apart (for example 200 and 250).
	 * Stops after navIndex are dropped first, and beyond 50 entries the oldest one is removed.
	 */
	private void handleNavigation(GoToAction dest) {
		if (!navRecording) {
			return;
		}

		if (getCurrentPage() > 0) {
			if (dest == null) {
				dest = computeCurrentLocation();
				if (dest == null) {
					return; // Nothing to do
				}
			}

			if (navIndex >= 0) {
				int newTop = dest.getTop();
				int newPage = dest.getPage().getPageIndex() + 1;
				int oldTop = ((GoToAction) navHistory
						.get(navIndex)).getTop();
				int oldPage = ((GoToAction) navHistory
						.get(navIndex)).getPage().getPageIndex() + 1;

				int topDelta = Math.abs(oldTop - newTop);
				if (newPage == oldPage && topDelta < 70) {
					return; // Location has not changed enough
				}
			}

			if (navIndex + 1 < getNavHistory().size()) {
				navHistory = navHistory.subList(0, navIndex + 1);
			}
			getNavHistory().add(dest);
			navIndex++;
			if (navHistory.size() > 50) {
				navHistory.remove(0);
				navIndex--;
			}
		}
	}

	/***********************************************************************************************
	 * Sets or removes highlighting (annotation border) of the annotation components.
	 **********************************************************************************************/
	public void setAnnotationsHighlighted(boolean on) {
		// Sets the highlight on every widget of every AcroForm field. The flag is stored either
		// way and reused when a document loads and when a page is inserted.
		annotationsHighlighted = on;
		if (document != null) {
			AcroFormModel acroForm = document.getAcroForm();
			if (acroForm != null) {
				Vector field = acroForm.getFields();
				if (field != null) {
					for (int i = 0; i < field.size(); i++) {
						FormField f = (FormField) field
								.get(i);
						if (f.getWidgets() != null) {
							Vector wid = f.getWidgets();

							for (int ii = 0; ii < wid.size(); ii++) {
								((Widget) wid
										.get(ii)).setHighlighted(on);
							}
						}
					}
				}
			}
		}
	}

	/***********************************************************************************************
	 * Tells whether or not annotations are highlighting (annotation border).
	 **********************************************************************************************/
	public boolean isAnnotationsHighlighted() {
		return annotationsHighlighted;
	}

	/***********************************************************************************************
	 * Get the form field selection model of the viewer.
	 * 
	 * @return field selection model
	 */
	public FieldSelectionModel getAnnotationModel() {
		if (annotationModel == null) {
			annotationModel = new DefaultFieldSelectionModel(this);
		}
		return annotationModel;
	}

	/***********************************************************************************************
	 * Get the preferences used by the viewer when opening documents.
	 * 
	 * @return viewer preferences
	 */
	public ViewerPreferences getViewerPrefs() {
		return viewerPrefs;
	}

	/***********************************************************************************************
	 * Set watermark value to be used by viewer to stamp on the pages of the pdf file.
	 **********************************************************************************************/
	public void setWatermarkValue(IWatermark wmark) {
		watermark = wmark;
	}

	/**
	 * Get the watermark value which overlays on the pages.
	 * 
	 * @return watermark value
	 */
	public IWatermark getWatermark() {
		return watermark;
	}

	/**
	 * Lets commitZoom mute combo selection events while it sets the zoom itself.
	 */
	private class ZoomItemListener implements ItemListener {
		private boolean enabled = true;

		@Override
		public void itemStateChanged(ItemEvent ie) {
			if (enabled) {
				onZoomChanged(ie);
			}
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	/**
	 * Command-line entry that requests a key through KeyRequester, with this viewer's version
	 * string, a fixed byte and two file names.
	 */
	public static class KeyRequest extends KeyRequester {

		public static void main(String[] args) {
			new KeyRequest().requestKey(args, VERSION,
					(byte) 0x17, "jPDFViewer.keyreq", "jPDFViewer.jar"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Routes bookmark activations to handleActionList, so they run like any other PDF action and
	 * record history.
	 */
	private class BookmarkActions implements ActionListHandler {

		@Override
		public void handleActions(Vector actionList) {
			handleActionList(actionList);

		}

	}

	/**
	 * Attachment handling for the attachments pane. Opening goes to EmbeddedFileLauncher, saving
	 * uses a save chooser preset with the attachment's file name and reports failures, and
	 * deleting or adding always returns false.
	 */
	private class AttachmentActions implements AttachmentHandler {

		@Override
		public void openFile(IEmbeddedFile f) {
			EmbeddedFileLauncher.open(f, PdfViewer.this);
		}

		@Override
		public boolean saveFile(IEmbeddedFile f) {

			File fl = FileChooserUtil.showSaveDialog(
					PdfViewer.this, f.getFileName(), true, FileChooserUtil.SAVE_CONTEXT, null,
					null);
			if (fl != null) {

				try {
					f.saveFile(fl);
					return true;
				} catch (Throwable t) {
					showErrorWithCause("Error saving file", t);
					return false;
				}
			}
			return false;
		}

		@Override
		public boolean deleteFile(IEmbeddedFile f) {
			return false;
		}

		@Override
		public boolean canAddFiles() {
			return false;
		}

		@Override
		public boolean addFile(File f) {
			return false;
		}
	}
}
