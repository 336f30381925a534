/*
 * Drives a real PdfViewer inside a JFrame through its public methods and Swing events. One frame
 * and one viewer are shared by every test in the class. All Swing access goes through onEdt, which
 * runs on the event thread and rethrows on the caller. Rendering finishes later, so visual checks
 * poll with await. Pixel checks paint a PageView into an image and map top-down page points to
 * pixels with the view's scale plus a one-pixel offset. Tests that change rotation, layout or the
 * selection tool set them back, because later tests reuse the same viewer.
 */
package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.annotations.components.LinkComponent;
import com.solvalio.pdf.ui.bookmarks.PageThumbnail;
import com.solvalio.pdf.view.PageView;
import com.solvalio.pdf.view.SearchDialog;
import com.solvalio.viewer.panels.swing.AnnotationsPane;
import com.solvalio.viewer.panels.swing.BookmarksPane;
import com.solvalio.viewer.panels.swing.ThumbnailList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The viewer as the README example sets it up (a PdfViewer in a JFrame opening a file), on a three-page PDF made by
 * pdfbox: each page has "Page n hello world" at the top and a red box, the outline has one item per page, page 1
 * has a link to page 3 and a comment, page 2 a filled text field. Needs a display; skipped when headless.
 */
public class PdfViewerTest {
	/**
	 * Created on the event thread in setUp; stays null when the class is skipped headless.
	 */
	private static JFrame frame;
	private static PdfViewer viewer;
	private static File pdf;

	@BeforeClass
	public static void setUp() throws Exception {
		// An assumption failing in @BeforeClass skips every test in the class, and tearDown then
		// finds frame null.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		pdf = write(false);
		onEdt(() -> {
			frame = new JFrame("Viewer");
			viewer = new PdfViewer();
			frame.getContentPane().add(viewer);
			frame.setSize(1000, 800);
			frame.setVisible(true);
			return null;
		});
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (frame != null) {
			onEdt(() -> {
				frame.dispose();
				return null;
			});
		}
	}

	private static File write(boolean encrypt) throws Exception {
		// The temporary file is deleted when the JVM exits. encrypt decides whether the saved copy
		// needs a password.
		File f = File.createTempFile("viewer", ".pdf");
		f.deleteOnExit();
		try (PDDocument doc = new PDDocument()) {
			PDDocumentOutline outline = new PDDocumentOutline();
			doc.getDocumentCatalog().setDocumentOutline(outline);
			// Each LETTER page (612 by 792) gets a red box from (72,500) to (272,600) in PDF
			// space, which is rows 192 to 292 top-down, and text on a baseline at 700 (92
			// top-down).
			for (int i = 1; i <= 3; i++) {
				PDPage p = new PDPage(PDRectangle.LETTER);
				doc.addPage(p);
				try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
					cs.setNonStrokingColor(Color.red);
					cs.addRect(72, 500, 200, 100);
					cs.fill();
					cs.beginText();
					cs.setNonStrokingColor(Color.black);
					cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
					cs.newLineAtOffset(72, 700);
					cs.showText("Page " + i + " hello world");
					cs.endText();
				}
				// One outline item per page, titled Chapter i, with a fit destination to that
				// page.
				PDOutlineItem item = new PDOutlineItem();
				item.setTitle("Chapter " + i);
				item.setDestination(fit(p));
				outline.addLast(item);
			}
			PDAnnotationLink link = new PDAnnotationLink();
			// The link covers the heading area from 690 to 730 and jumps to page index 2, the
			// third page.
			link.setRectangle(new PDRectangle(72, 690, 200, 40));
			PDActionGoTo goTo = new PDActionGoTo();
			goTo.setDestination(fit(doc.getPage(2)));
			link.setAction(goTo);
			doc.getPage(0).getAnnotations().add(link);
			PDAnnotationText note = new PDAnnotationText();
			note.setRectangle(new PDRectangle(500, 100, 20, 20));
			note.setContents("Check this");
			doc.getPage(0).getAnnotations().add(note);
			PDAcroForm form = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(form);
			// Helv is registered in the default resources so that the default appearance "/Helv 12
			// Tf 0 g" names a font the form can resolve.
			PDResources dr = new PDResources();
			dr.put(COSName.getPDFName("Helv"), new PDType1Font(Standard14Fonts.FontName.HELVETICA));
			form.setDefaultResources(dr);
			PDTextField field = new PDTextField(form);
			field.setPartialName("name");
			field.setDefaultAppearance("/Helv 12 Tf 0 g");
			form.getFields().add(field);
			PDAnnotationWidget widget = field.getWidgets().get(0);
			widget.setRectangle(new PDRectangle(72, 300, 200, 30));
			widget.setPage(doc.getPage(1));
			doc.getPage(1).getAnnotations().add(widget);
			// The value is set last, after the appearance string, resources, rectangle and page
			// are in place, because pdfbox builds the widget's appearance stream from them when
			// the value is set.
			field.setValue("Filled in");
			if (encrypt) {
				// The second argument of StandardProtectionPolicy is the user password, which
				// protectedFileAsksForItsPassword types into the dialog.
				doc.protect(new StandardProtectionPolicy("owner", "secret", new AccessPermission()));
			}
			doc.save(f);
		}
		return f;
	}

	private static PDPageFitDestination fit(PDPage p) {
		PDPageFitDestination d = new PDPageFitDestination();
		d.setPage(p);
		return d;
	}

	private static <T> T onEdt(Callable<T> c) throws Exception {
		// The result or exception is carried out of the invokeAndWait lambda, and the exception is
		// rethrown on the calling thread. Callers must not be on the event thread.
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Waits up to 10 s for the condition, checked on the event thread. */
	private static void await(String what, Callable<Boolean> c) throws Exception {
		// The condition is evaluated on the event thread each time, while the sleep happens off it
		// so that painting can proceed between tries.
		for (int i = 0; i < 100; i++) {
			if (onEdt(c)) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out: " + what);
	}

	private static void open(File f) throws Exception {
		onEdt(() -> {
			viewer.openFile(f.getPath());
			return null;
		});
	}

	private static PageView page(int n) {
		// n counts pages from 1 here: page(1) through page(3) cover the three pages.
		return (PageView) viewer.getPageComponent(n);
	}

	private static boolean isRed(int rgb) {
		Color c = new Color(rgb);
		// The thresholds accept the red box despite smoothing at its edges and scaling.
		return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
	}

	/** The view painted into an image. */
	private static BufferedImage shot(PageView v) {
		// The image has the view's size and receives a direct paint, so it holds what the view
		// draws, border included.
		BufferedImage img = new BufferedImage(v.getWidth(), v.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		v.paint(g);
		g.dispose();
		return img;
	}

	/** The pixel of the view at a point of the page (top-down, as shown) is red. */
	private static boolean redAt(PageView v, BufferedImage img, double x, double y) {
		// The preferred width at 200% is 612*2+2, a one-pixel edge on each side, so the page point
		// (x, y) maps to pixel 1 + x·scale. Example: at 200%, (172, 242) gives pixel (345, 485).
		return isRed(img.getRGB(1 + (int) (x * v.getScale()), 1 + (int) (y * v.getScale())));
	}

	/** The view of page 1 painted into an image has the red box where the page has it. */
	private static boolean redBoxShown() {
		BufferedImage img = shot(page(1));
		// (172,242) is the centre of the box (72..272, 192..292 top-down). (400,242) is on the
		// same row to the right of the box and must not be red, which checks the placement and not
		// just that red is present.
		return redAt(page(1), img, 172, 242) && !redAt(page(1), img, 400, 242);
	}

	/** The share of dark pixels of the view in a rectangle of the page (top-down, as shown). */
	private static double darkShare(PageView v, Rectangle2D r) {
		BufferedImage img = shot(v);
		double s = v.getScale();
		int dark = 0, n = 0;
		// The loops cover the pixels of r mapped like redAt. Any pixel with green below 100 counts
		// as dark, which includes black text, red fill and inverted white.
		for (int x = 1 + (int) (r.getX() * s); x < 1 + r.getMaxX() * s; x++) {
			for (int y = 1 + (int) (r.getY() * s); y < 1 + r.getMaxY() * s; y++, n++) {
				dark += new Color(img.getRGB(x, y)).getGreen() < 100 ? 1 : 0;
			}
		}
		return (double) dark / n;
	}

	@Test
	public void showsPagesThumbnailsAndBookmarks() throws Exception {
		open(pdf);
		assertEquals(Integer.valueOf(3), onEdt(() -> viewer.getPageCount()));
		// The content pane must hold three page views before any pixels are checked.
		assertTrue(onEdt(() -> viewer.getRootPane().getContentPane().getComponentCount() == 3 && page(3) != null));
		await("page tiles rendered", () -> redBoxShown());

		ThumbnailList thumbs = onEdt(() -> (ThumbnailList) viewer.getPagesPane().getThumbnailList());
		assertEquals(Integer.valueOf(3), onEdt(() -> thumbs.getModel().getSize()));
		PageThumbnail first = onEdt(() -> (PageThumbnail) thumbs.getModel().getElementAt(0));
		await("thumbnail rendered", () -> first.getImage() != null);
		Image thumb = first.getImage();
		BufferedImage img = new BufferedImage(first.getWidth(), first.getHeight(), BufferedImage.TYPE_INT_RGB);
		img.getGraphics().drawImage(thumb, 0, 0, null);
		// The sample point is scaled by the page's 612 by 792 size into the thumbnail, so it lands
		// on the box centre at any thumbnail size.
		assertTrue(isRed(img.getRGB((int) (first.getWidth() * 172 / 612.0), (int) (first.getHeight() * 242 / 792.0))));

		BookmarksPane bookmarks = onEdt(() -> (BookmarksPane) viewer.getBookmarksPane());
		// Row 1 holds the second outline item.
		assertEquals("Chapter 2", onEdt(() -> bookmarks.getTree().getPathForRow(1).getLastPathComponent().toString()));
		// A lower-case query must find "Chapter 3" and move the viewer to page 3.
		assertTrue(onEdt(() -> bookmarks.findNext("chapter 3")));
		assertEquals(Integer.valueOf(3), onEdt(() -> viewer.getCurrentPage()));
	}

	@Test
	public void zoomsRotatesAndPages() throws Exception {
		open(pdf);
		onEdt(() -> {
			viewer.setZoomMode(PdfViewer.ZOOM_ACTUAL);
			viewer.setZoom(200);
			return null;
		});
		// 612 × 2 + 2 = 1226: the page width at 200% plus the one-pixel edge on each side.
		assertEquals(612 * 2 + 2, (int) onEdt(() -> page(1).getPreferredSize().width));
		await("tiles at 200%", () -> redBoxShown());

		onEdt(() -> {
			viewer.rotateClockwise();
			return null;
		});
		assertEquals(Integer.valueOf(90), onEdt(() -> viewer.getRotation()));
		// A 90° turn makes the LETTER page wider than it is tall.
		assertTrue(onEdt(() -> page(1).getPreferredSize().width > page(1).getPreferredSize().height));

		onEdt(() -> {
			// From page 2 the toolbar's Next button must land on page 3.
			viewer.goToPage(2);
			viewer.getToolbar().getNextPageButton().doClick();
			return null;
		});
		assertEquals(Integer.valueOf(3), onEdt(() -> viewer.getCurrentPage()));
		onEdt(() -> {
			viewer.setLayoutType(PdfViewer.LAYOUT_SINGLE_PAGE);
			viewer.goToPage(2);
			return null;
		});
		// In single-page layout only the current page's view is visible.
		assertTrue(onEdt(() -> page(2).isVisible() && !page(1).isVisible() && !page(3).isVisible()));
		onEdt(() -> {
			// Rotation and layout go back to defaults because later tests share this viewer.
			viewer.setLayoutType(PdfViewer.LAYOUT_ONE_COLUMN);
			viewer.setRotation(0);
			return null;
		});
	}

	@Test
	public void searchesAndSelectsText() throws Exception {
		open(pdf);
		SearchDialog search = onEdt(() -> {
			viewer.searchText("hello");
			return SearchDialog.of(viewer);
		});
		// "hello" occurs once on each page.
		assertEquals(Integer.valueOf(3), onEdt(() -> search.getResultCount()));
		onEdt(() -> {
			// Index 2 is the third hit, on page 3, and showing it selects the word there.
			search.showResult(2);
			return null;
		});
		assertEquals(Integer.valueOf(3), onEdt(() -> viewer.getCurrentPage()));
		assertEquals("hello", onEdt(() -> page(3).getTextSelection().getText()));
		onEdt(() -> {
			search.close();
			viewer.goToPage(1);
			return null;
		});

		// drag over the first line of page 1 with the text selection tool, at 200%: the selection stays in page
		// space and its highlight (the page inverted) is painted over the text
		onEdt(() -> {
			viewer.setZoomMode(PdfViewer.ZOOM_ACTUAL);
			viewer.setZoom(200);
			return null;
		});
		double[] highlight = new double[1];
		TextSelection sel = onEdt(() -> {
			viewer.getSelectionTools().getSelectTextButton().doClick();
			Component glass = viewer.getRootPane().getGlassPane();
			PageView v = page(1);
			double s = v.getScale();
			// The drag runs from page point (60,70) to (400,100) top-down, around the heading
			// whose baseline is at 92. The points are placed in the glass pane by the view's
			// origin and scale.
			int x0 = v.getX() + (int) (60 * s), y0 = v.getY() + (int) (70 * s);
			int x1 = v.getX() + (int) (400 * s), y1 = v.getY() + (int) (100 * s);
			glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
			glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
			glass.dispatchEvent(new MouseEvent(glass, MouseEvent.MOUSE_RELEASED, 0, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
			TextSelection t = viewer.getSelectedText();
			// The highlight is measured while the selection is still shown, before the hand tool
			// is chosen again.
			highlight[0] = darkShare(v, t.getSelectionShape().getBounds2D());
			viewer.getSelectionTools().getHandButton().doClick();
			return t;
		});
		assertNotNull(sel);
		assertEquals("Page 1 hello world", sel.getText().trim());
		Rectangle2D b = sel.getSelectionShape().getBounds2D();
		// The bounds are in page units even at 200%, so they must lie within 60..400 by 60..110;
		// values in zoomed pixels would be about twice as large.
		assertTrue(b.toString(), b.getX() > 60 && b.getMaxX() < 400 && b.getY() > 60 && b.getMaxY() < 110);
		// The highlight inverts the page, so the white background in the selection turns dark and
		// more than half of the area should count as dark.
		assertTrue("highlight " + highlight[0], highlight[0] > 0.5);
	}

	@Test
	public void pageTurnedByItsOwnRotateTurnsWithTheViewer() throws Exception {
		File f = File.createTempFile("rotated", ".pdf");
		f.deleteOnExit();
		try (PDDocument doc = new PDDocument()) {
			PDPage p = new PDPage(PDRectangle.LETTER);
			// The page carries its own /Rotate of 90, separate from the viewer's rotation.
			p.setRotation(90);
			doc.addPage(p);
			try (PDPageContentStream cs = new PDPageContentStream(doc, p)) {
				cs.setNonStrokingColor(Color.red);
				cs.addRect(72, 500, 200, 100);
				cs.fill();
			}
			doc.save(f);
		}
		open(f);
		onEdt(() -> {
			// 90 from the page plus 90 from the viewer makes 180, which maps x to 612 - x and
			// top-down y to 792 - y, giving the ranges below.
			viewer.setRotation(90);
			return null;
		});
		// turned 180 in all, the box (72,500)-(272,600) is shown at x 340..540, y 500..600
		try {
			await("turned page drawn in place", () -> {
				BufferedImage img = shot(page(1));
				// (440,550) is the centre of the turned box, and (440,450) lies above it on the
				// page.
				return redAt(page(1), img, 440, 550) && !redAt(page(1), img, 440, 450);
			});
		} finally {
			// Rotation is reset even if the wait times out, so later tests start unrotated.
			onEdt(() -> {
				viewer.setRotation(0);
				return null;
			});
		}
	}

	@Test
	public void commentsPaneSelectsAndDeselectsAComment() throws Exception {
		open(pdf);
		JTree tree = onEdt(() -> ((AnnotationsPane) viewer.getAnnotationsPane()).getPanel().getTree());
		// Only page 1 has a comment, so the root gets exactly one page node once listing is done;
		// that node's first child is taken as the comment.
		await("comment listed", () -> tree.getModel().getChildCount(tree.getModel().getRoot()) == 1);
		assertEquals(Integer.valueOf(1), onEdt(() -> {
			DefaultMutableTreeNode pageNode = (DefaultMutableTreeNode) tree.getModel().getChild(tree.getModel().getRoot(), 0);
			tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) pageNode.getChildAt(0)).getPath()));
			// Selecting the tree node must select one annotation in the viewer's annotation model.
			return viewer.getAnnotationModel().getSelection().size();
		}));
		onEdt(() -> {
			// Clearing the tree selection must empty the model's selection as well.
			tree.clearSelection();
			return null;
		});
		assertTrue(onEdt(() -> viewer.getAnnotationModel().getSelection().isEmpty()));

		// the pane's search finds the comment by its text (a miss would open a message box, hence invokeLater)
		JTextField find = onEdt(() -> ((AnnotationsPane) viewer.getAnnotationsPane()).getPanel().getSearchField());
		SwingUtilities.invokeLater(() -> {
			find.setText("check");
			find.postActionEvent();
		});
		await("comment found", () -> tree.getSelectionCount() == 1);
	}

	@Test
	public void filledTextFieldIsPainted() throws Exception {
		open(pdf);
		// The widget rectangle (72,300) with height 30 in PDF space has its top at 792 - 330 = 462
		// in top-down units.
		await("field text painted", () -> darkShare(page(2), new Rectangle2D.Double(72, 462, 200, 30)) > 0.01);
	}

	@Test
	public void linkJumpsToItsTargetPage() throws Exception {
		open(pdf);
		onEdt(() -> {
			viewer.goToPage(1);
			for (Component c : page(1).getComponents()) {
				if (c instanceof LinkComponent) {
					// The click is at (5,5) in the link component's own coordinates and must take
					// the viewer to page 3.
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
				}
			}
			return null;
		});
		assertEquals(Integer.valueOf(3), onEdt(() -> viewer.getCurrentPage()));
	}

	@Test
	public void protectedFileAsksForItsPassword() throws Exception {
		File protectedPdf = write(true);
		// openFile waits on a modal password dialog, so it is posted with invokeLater; going
		// through onEdt would block this thread until the dialog closed.
		SwingUtilities.invokeLater(() -> {
			try {
				viewer.openFile(protectedPdf.getPath());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		await("password dialog", () -> {
			for (Window w : Window.getWindows()) {
				// The password dialog is recognised as a showing JDialog that contains a
				// JPasswordField.
				if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JPasswordField.class) != null) {
					dialog.set((JDialog) w);
				}
			}
			return dialog.get() != null;
		});
		onEdt(() -> {
			// The user password from write(true) is typed in and the dialog is confirmed.
			find(dialog.get(), JPasswordField.class).setText("secret");
			findButton(dialog.get(), "OK").doClick();
			return null;
		});
		// The file path tells the protected file apart from the one opened earlier by another
		// test.
		await("protected file opened", () -> viewer.getDocument() != null
				&& protectedPdf.getPath().equals(viewer.getDocument().getFilePath()));
		assertEquals(Integer.valueOf(3), onEdt(() -> viewer.getPageCount()));
	}

	/**
	 * Depth-first search in component order, returning the first component of the requested type.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x)) {
				return type.cast(x);
			}
			if (x instanceof Container) {
				T t = find((Container) x, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Depth-first search for a button whose text equals the given text exactly.
	 */
	private static JButton findButton(Container c, String text) {
		for (Component x : c.getComponents()) {
			if (x instanceof JButton && text.equals(((JButton) x).getText())) {
				return (JButton) x;
			}
			if (x instanceof Container && findButton((Container) x, text) != null) {
				return findButton((Container) x, text);
			}
		}
		return null;
	}
}
