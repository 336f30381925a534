/*
 * An in-place editor for a multi-line form text widget on a page view. It wraps a Swing text area
 * in a scroll pane, and hands line wrapping, caret and selection geometry and text drawing to the
 * widget's own measuring and drawing methods, so the text being edited lines up with the rendered
 * field. loadText copies the form field value into the area. When focus leaves the editor for
 * good, focusLost writes the text back and notifies the field. The custom document filters input
 * and can refuse text that is too long or would not fit. The scroll offset of the viewport is
 * undone by hand in painting and in caret drawing.
 */
package com.solvalio.pdf.ui.field;

import com.solvalio.font.layout.Font2;
import com.solvalio.pdf.view.PageView;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.form.choice.TextField;
import com.solvalio.pdf.annotation.BarcodeWidget;
import com.solvalio.pdf.annotation.FieldWidget;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.view.BaseTextArea;
import com.solvalio.pdf.view.TextHighlighter;
import com.sun.java.swing.plaf.windows.WindowsBorders;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.plaf.basic.BasicTextAreaUI;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.PlainDocument;
import javax.swing.text.PlainView;
import javax.swing.text.Position;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class MultilineTextEditor extends FieldEditor {
	/**
	 * Assigned only in createComponent, so getText, loadText and the inner views expect the
	 * component to exist already; setActive and focusLost check it for null.
	 */
	private EditorTextArea textArea;

	private int getViewportY() {
		// Assumes the editor component is the JScrollPane built by createComponent; calling
		// getEditorComponent here also creates it on first use or resets its bounds.
		return ((JScrollPane) getEditorComponent()).getViewport().getViewPosition().y;
	}

	public MultilineTextEditor(FieldWidget barcodeWidget, Point2D p, PageView cp) {
		super(barcodeWidget, p, cp);

		// The text cursor is shown only for editable widgets; other widgets keep the inherited
		// cursor.
		if (getWidget().isEditable()) {
			setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		}
	}

	@Override
	public JComponent getEditorComponent() {
		// First call builds and attaches the component; later calls re-apply getEditorBounds,
		// which grows when the vertical scroll bar is visible.
		if (editorComponent == null) {
			JComponent c = createComponent();
			attachComponent(c);
			editorComponent = c;
		} else {
			editorComponent.setBounds(getEditorBounds());
		}

		return editorComponent;
	}

	@Override
	public JComponent createComponent() {
		// Max length goes to LimitedDocument, where 0 or any negative value means no limit.
		int maxLen = ((BarcodeWidget) getWidget()).getMaxLength();
		EditorTextArea etxarea = new EditorTextArea(maxLen);
		etxarea.addKeyListener(this);
		// Tab traversal is switched off so that Tab and Shift+Tab arrive at keyPressed, which
		// moves focus itself.
		etxarea.setFocusTraversalKeysEnabled(false);
		etxarea.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
		etxarea.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);
		etxarea.addFocusListener(this);
		// Replaces the setOpaque(true) from the EditorTextArea constructor, so the page shows
		// through and WrappedTextView.paint draws the widget content itself.
		etxarea.setOpaque(false);
		// Replaces the zero margin set in the EditorTextArea constructor with 3 pixels on the left
		// and right.
		etxarea.setMargin(new Insets(0, 3, 0, 3));

		JScrollPane pane = new JScrollPane();
		pane.setViewportView(etxarea);
		pane.getViewport().setOpaque(false);
		// The viewport cannot take focus, so focus passes only between the pane and the text area,
		// which is the pair focusLost tests for.
		pane.getViewport().setFocusable(false);

		textArea = etxarea;
		// Removes the dashed border the EditorTextArea constructor installed.
		textArea.setBorder(null);
		pane.setBorder(null);
		// The pane inherits the text cursor set in the constructor, so the scroll bar gets the
		// default arrow back.
		pane.getVerticalScrollBar().setCursor(Cursor.getDefaultCursor());

		return pane;
	}

	@Override
	public void attachComponent(JComponent c) {
		super.attachComponent(c);
		// Runs after createComponent in getEditorComponent, so textArea already refers to the new
		// area here.
		textArea.setBounds(getEditorBounds());
	}

	@Override
	public void saveText() throws PDFException {
		((TextField) getWidget().getFormField()).setValue((String) getText());
		getParent().repaint();
	}

	public Object getText() {
		return textArea.getText();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Makes sure textArea exists before the event is copied for it.
		getEditorComponent();
		super.mousePressed(e);

		// clone the mouse event for the text area and send it through asynchronously
		final MouseEvent meCopy = new MouseEvent(textArea, e.getID(), e.getWhen(), e.getModifiers(), e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
		// The copy keeps the original x, y and modifiers and names textArea as its source;
		// invokeLater hands it to the area only after the current event, and super.mousePressed's
		// work, is done.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// send over through the textarea
				textArea.processMouseEvent(meCopy);
			}
		});
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// Shift+Tab is tested first because the plain Tab branch would also match it.
		if (e.getKeyCode() == KeyEvent.VK_TAB && e.isShiftDown()) {
			e.consume();
			getEditorComponent().transferFocusBackward();
		} else if (e.getKeyCode() == KeyEvent.VK_TAB) {
			// consume the tab and move focus to the next component
			e.consume();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
	}

	public void loadText() throws PDFException {
		// The stored value is converted with PdfUtils.asString and reduced to '\n' endings, which
		// is what the wrapping code counts as line breaks.
		String value = normalizeLineEndings(PdfUtils.asString(((TextField) getWidget().getFormField()).getValue()));
		textArea.setText(value);
	}

	/**
	 * Normalize the line endings of the text to '\n'.
	 * 
	 * @param text that would need normalizing
	 * @return transformed text
	 */
	private String normalizeLineEndings(String text) {
		// Nothing is done unless a '\r' is present. "\r\n" must be replaced before lone '\r', or
		// "a\r\nb" would become "a\n\nb" instead of "a\nb".
		if (text != null && text.length() != 0 && text.indexOf('\r') != -1) {
			text = text.replaceAll("\r\n", "\n"); //windows to unix
			text = text.replaceAll("\r", "\n"); //old mac to unix
		}
		return text;
	}

	@Override
	public void setActive(boolean active) {
		super.setActive(active);

		// Focus is requested on every call once the area exists, whether the editor is being
		// activated or deactivated.
		if (textArea != null) {
			textArea.requestFocus();
		}
	}

	@Override
	public Rectangle getEditorBounds() {
		Rectangle editBounds = super.getEditorBounds();

		// While the vertical bar shows, the pane is widened by the bar's width, so the viewport
		// keeps the field's width. For example, a 200-wide field with a 15-wide bar gives a
		// 215-wide pane and a 200-wide text area.
		if (editorComponent != null && ((JScrollPane) editorComponent).getVerticalScrollBar().isVisible()) {
			editBounds.setSize(editBounds.width + ((JScrollPane) editorComponent).getVerticalScrollBar().getWidth(), editBounds.height);
		}

		return editBounds;
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Saves in two cases: a permanent focus loss by the text area (or before it exists) to
		// anything but the scroll pane, or any focus loss by the pane to anything but the text
		// area. Moving focus between the pane and the area never saves.
		if ((!e.isTemporary() && (textArea == null || e.getSource() == textArea) && e.getOppositeComponent() != getEditorComponent())
				|| (e.getSource() == getEditorComponent() && e.getOppositeComponent() != textArea)) {
			// Formatting is cleared before the save and restored after it. A failed save only
			// prints its stack trace, and the restore and notification still run.
			clearFormatting();

			// save the text to the model
			try {
				saveText();
			} catch (PDFException ex) {
				ex.printStackTrace();
			}

			resetFormatting();

			// notify changed
			if (getWidget().getFormField() != null) {
				// The notification is sent only when the widget has a form field.
				getWidget().getFormField().notifyChanged(1);
			}
		}
	}

	/**
	 * Lays out the whole document with the widget's wrapping instead of PlainView's line elements.
	 * Positions are worked out in unscaled widget coordinates and mapped to the component with
	 * getViewTransform, or back with getInverseTransform.
	 */
	private class WrappedTextView extends PlainView {

		public WrappedTextView(Element elem) {
			super(elem);
		}

		@Override
		public float getPreferredSpan(int axis) {
			switch (axis) {
			case View.X_AXIS:
				// No horizontal preferred width is reported; the width comes from the field and
				// wrapping happens inside it.
				return 0f;
			case View.Y_AXIS: {
				BarcodeWidget field = (BarcodeWidget) getWidget();

				String content = getText().toString();
				if (content == null || content.length() < 1) {
					return 0f;
				}

				double wid = field.getRectangle().getWidth();
				// At a rotation of 90 or 270 the text runs along the rectangle's height, so that
				// becomes the wrap width.
				if (field.getRotation() % 180 != 0) {
					wid = field.getRectangle().getHeight();
				}

				// The margin is taken off both sides, so a width of 100 with a margin of 2 wraps
				// at 96.
				Vector<String> lineStrs = field.wrapText(content, wid - (field.getTextMargin() * 2));
				int numLines = lineStrs.size();
				// A trailing newline leaves an empty last line that wrapText does not return but
				// the caret can sit on.
				if (content.endsWith("\n")) { //if "\n" is at the end add a line
					numLines++;
				}
				double h = 2 * field.getField().getOffset(2) + field.getLayoutFont().getInset();
				// Height is twice the offset plus the inset, plus one line height per line, times
				// the scale. With offset 2, inset 1, line height 12, three lines and scale 1.5: (4
				// + 1 + 36) × 1.5 = 61.5.
				return (float) ((h + numLines * getWidget().getLayoutFont().getLineHeight()) * getScale());
			}

			default:
				throw new IllegalArgumentException("Invalid axis: " + axis);
			}
		}

		@Override
		protected void updateDamage(DocumentEvent changes, Shape a, ViewFactory f) {
			// Any edit asks for a new preferred size on both axes, so the scroll pane recomputes
			// the wrapped height instead of relying on PlainView's per-line damage.
			preferenceChanged(null, true, true);
		}

		@Override
		public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
			BarcodeWidget field = (BarcodeWidget) getWidget();
			String content = getText().toString();
			if (content == null || content.length() < 1) {
				return 0;
			}

			Vector<Integer> splitValues = new Vector<Integer>();
			// For each line, splitValues gets a count that is added to that line's length when
			// offsets are summed, because those characters are not in the line strings.
			Vector<String> lines = field.splitWord(content, field.getRectangle().getWidth() - (field.getTextMargin() * 2), splitValues);

			// get line# off of the point location
			double startDrawingLoc = field.getField().getOffset(2) + field.getLayoutFont().getInset();
			// x is made relative to the allocation's left edge before both coordinates are mapped
			// into widget space by the inverse view transform.
			Point2D.Double pss = new Point2D.Double(x - a.getBounds2D().getX(), y);
			getInverseTransform().transform(pss, pss);

			double offset = pss.y - startDrawingLoc;
			double xOff = originX + getOrigin().getOffset();
			Font2 font = getWidget().getLayoutFont();

			int linenum = (int) (offset / font.getLineHeight());

			if (linenum >= lines.size()) {
				return content.length(); // past last line.
			} else if (linenum < 0) {
				return 0; // before first line
			}

			int dist = 0;
			for (int i = 0; i < linenum; i++) {
				dist += PdfUtils.asDisplayString(lines.get(i)).length() + PdfUtils.asInt(splitValues.get(i));
			}

			String lineStr = PdfUtils.asDisplayString(lines.get(linenum));
			// adjust the xOffset based on the justification
			if (getWidget().getTextAlignment() == SwingConstants.CENTER) {
				// CENTER centres the line and RIGHT right-aligns it, matching how modelToView
				// places lines. Any other value keeps the default xOff.
				xOff = (getInverseTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getWidth() - field.measureString(lineStr)) / 2;
			} else if (getWidget().getTextAlignment() == SwingConstants.RIGHT) {
				xOff = getInverseTransform().createTransformedShape(a.getBounds2D()).getBounds2D().getWidth() - field.measureString(lineStr) - field.getTextMargin();
			}

			// figure out what character is on the line
			double totalLenSoFar = 0;
			// Each prefix is measured, and the boundary is the middle of character i. With prefix
			// widths 6 and 12 and a point at 8, the first test is 8 < 3 and fails, the second is 8
			// < 9 and returns dist + 1.
			for (int i = 1; i <= lineStr.length(); i++) {
				String sVal = lineStr.substring(0, i);
				double currLen = field.measureString(sVal);

				if ((pss.getX() - xOff) < currLen - ((currLen - totalLenSoFar) / 2)) {
					return dist + (i - 1);
				}
				totalLenSoFar = currLen;
			}

			// A point past the last character gives the end of the line. If that line ends with a
			// space, the result is one less, so the caret lands before the trailing space.
			int rval = dist + lineStr.length();
			if (lineStr.endsWith(" ")) { // distribute pos at end.
				rval--;
			}
			return rval;
		}

		/**
		 * Provides a mapping, for the given character in the model, to a location in the view associated with the portion of the view that contains that
		 * character. Return the allocation rectangle (inside of a) of x,y
		 */
		@Override
		public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
			BarcodeWidget field = (BarcodeWidget) getWidget();
			String content = getText().toString();
			// The empty case starts at 0, so the condition always holds and one device pixel
			// (1/scale in widget units) is added, e.g. 0.5 at scale 2.
			double xOff = 0;
			double startDrawingLoc = field.getField().getOffset(2) + field.getLayoutFont().getInset();
			double linespace = getWidget().getLayoutFont().getLineHeight();
			if (content == null || content.length() < 1) {
				if (xOff == 0) {
					xOff += 1.0 / getScale();
				}

				if (getWidget().getTextAlignment() == SwingConstants.RIGHT) {
					xOff += field.getRectangle().getWidth() - field.getTextMargin();
				} else if (getWidget().getTextAlignment() == SwingConstants.CENTER) {
					xOff += field.getRectangle().getWidth() / 2;
				} else {
					xOff += field.getTextMargin();
				}

				// With no text, a zero-width caret rectangle one line high is placed on the first
				// line at the aligned position.
				return getViewTransform().createTransformedShape(new Rectangle2D.Double(xOff, startDrawingLoc, 0, linespace));
			}

			Vector<Integer> splitVal = new Vector<Integer>();
			Vector<String> lines = field.splitWord(content, field.getRectangle().getWidth() - (field.getTextMargin() * 2), splitVal);

			// An empty line with a count of 1 is appended so that the offset just after a final
			// newline maps to a line of its own.
			if (content.endsWith("\n")) { //if "\n" is at the end add a line
				lines.add(new String());
				splitVal.add(new Integer(1));
			}

			String textToDraw = null;
			int linenum = 0;
			int currpos = 0;
			int remainder = 0;
			// get the character offset
			for (linenum = 0; linenum < lines.size(); linenum++) {
				String line = lines.get(linenum);
				textToDraw = PdfUtils.asString(line);

				int displace = textToDraw.length() + splitVal.get(linenum).intValue();

				if ((currpos + displace) > pos || (((currpos + displace) == pos) && content.length() == pos && textToDraw.length() != 0 && !content.endsWith("\n"))) {
					remainder = pos - currpos;
					break;
				}
				currpos += displace;
			}

			String toPos = textToDraw.substring(0, remainder);
			// The caret's x starts at the measured width of the line's text before pos.
			xOff += field.measureString(toPos);

			double startLength = 0;
			double currCharLength = 0;
			// The rectangle is as wide as the character at pos; at the end of a line it has zero
			// width.
			if (remainder < textToDraw.length()) {
				char badAssChaar = textToDraw.charAt(remainder);
				currCharLength = field.getLayoutFont().getCharWidth(badAssChaar);
			}

			xOff += startLength;
			// The alignment shift is added: RIGHT gives width minus line width minus margin,
			// CENTER gives half the free width, anything else the margin. Width 100 with a 40-wide
			// centred line adds 30.
			if (getWidget().getTextAlignment() == SwingConstants.RIGHT) {
				xOff += field.getRectangle().getWidth() - field.measureString(textToDraw) - field.getTextMargin();
			} else if (getWidget().getTextAlignment() == SwingConstants.CENTER) {
				xOff += (field.getRectangle().getWidth() - field.measureString(textToDraw)) / 2;
			} else {
				xOff += field.getTextMargin();
			}

			Rectangle2D res = new Rectangle2D.Double(xOff, startDrawingLoc + linenum * linespace, currCharLength, linespace);
			return getViewTransform().createTransformedShape(res);
		}

		/**
		 * 
		 * @param startOffset
		 *            the starting offset in the Document. >= 0.
		 * @param endOffset
		 *            the ending offset in the Document. >= startOffset.
		 * 
		 * @return the shape
		 * @throws javax.swing.text.BadLocationException
		 */
		@Override
		public Shape modelToView(int startOffset, Position.Bias startBias, int endOffset, Position.Bias endBias, Shape bounds) throws BadLocationException {
			// Builds the shape for a range as a GeneralPath of rectangles: the start character,
			// the rest of the start line, every full middle line and the start of the end line.
			// All are mapped together at the end.
			BarcodeWidget field = (BarcodeWidget) getWidget();
			String content = getText().toString();
			double xOff = field.getTextMargin();
			double startDrawingLoc = field.getField().getOffset(2) + field.getLayoutFont().getInset();
			double linespace = getWidget().getLayoutFont().getLineHeight();

			// Unlike the single-position version, the empty case here adds no pixel nudge and no
			// alignment and sits at the margin.
			if (content == null || content.length() < 1) {
				return getViewTransform().createTransformedShape(new Rectangle2D.Double(xOff, startDrawingLoc, 0, linespace));
			}

			Vector<Integer> splitVal = new Vector<Integer>();
			Vector<String> lines = field.splitWord(content, field.getRectangle().getWidth() - (field.getTextMargin() * 2), splitVal);

			if (content.endsWith("\n")) { //if "\n" is at the end add a line
				lines.add(new String());
				splitVal.add(new Integer(1));
			}

			String textToDraw = null;
			int linenum = 0;
			int currpos = 0;
			int remainder = 0;
			// get the character offset
			for (linenum = 0; linenum < lines.size(); linenum++) {
				String line = lines.get(linenum);
				textToDraw = PdfUtils.asString(line);

				int displace = textToDraw.length() + splitVal.get(linenum).intValue();

				if ((currpos + displace) > startOffset || (((currpos + displace) == startOffset) && content.length() == startOffset && textToDraw.length() != 0 && !content.endsWith("\n"))) {
					remainder = startOffset - currpos;
					break;
				}
				currpos += displace;
			}

			String toPos = textToDraw.substring(0, remainder);
			double startLength = field.measureString(toPos);

			double startX = field.getTextMargin();
			if (getWidget().getTextAlignment() == SwingConstants.RIGHT) {
				startX = field.getRectangle().getWidth() - field.measureString(textToDraw) - field.getTextMargin();
			} else if (getWidget().getTextAlignment() == SwingConstants.CENTER) {
				startX = (field.getRectangle().getWidth() - field.measureString(textToDraw)) / 2;
			}

			double currCharLength = 0;
			if (remainder < textToDraw.length()) {
				char badAssChaar = textToDraw.charAt(remainder);
				currCharLength = field.getLayoutFont().getCharWidth(badAssChaar);
			}

			double remlen = 0;
			int x = -1, remlinenum = -1;
			// An empty range gives just the rectangle of the character at the start.
			if (startOffset == endOffset) {
				// just return the line segment
				GeneralPath gp2 = new GeneralPath();
				gp2.append(new Rectangle2D.Double(startLength + startX, startDrawingLoc + linenum * linespace, currCharLength, linespace), false);
				return getViewTransform().createTransformedShape(gp2);
			}

			// figure out the area through the end
			currpos = 0;
			x = 0;
			remlinenum = 0;
			// get the character offset
			String text2Draw = null;
			for (remlinenum = 0; remlinenum < lines.size(); remlinenum++) {
				String line = lines.get(remlinenum);
				text2Draw = PdfUtils.asString(line);

				int displace = text2Draw.length() + splitVal.get(remlinenum).intValue();

				if ((currpos + displace) > endOffset || ((currpos + displace) == endOffset && content.length() == endOffset && text2Draw.length() != 0 && !content.endsWith("\n"))) {
					x = endOffset - currpos;
					break;
				}
				currpos += displace;
			}

			GeneralPath gp = new GeneralPath();
			gp.append(new Rectangle2D.Double(startLength + startX, startDrawingLoc + linenum * linespace, currCharLength, linespace), false);

			//special case when start and end line are the same
			if (linenum == remlinenum) {
				// On a single line, the rectangle runs from just after the start character up to
				// column x. For start column 2 and end column 5 it covers columns 3 and 4, and
				// with the start rectangle the whole range 2 to 4.
				String sub = text2Draw.substring(remainder + 1, x); // get substring and remainder+1 because the endpoint is exclusive
				remlen = field.measureString(sub);
				gp.append(new Rectangle2D.Double(startLength + startX + currCharLength, startDrawingLoc + linenum * linespace, remlen, linespace), false);
			} else {
				for (int i = linenum; i <= remlinenum; i++) {
					// draw the string up to the next carrage return
					if (i == linenum) {
						String subrem = PdfUtils.asString(lines.get(i));
						remlen = 0;
						// When the start is at or beyond the line's end, the rest of that line
						// counts as zero width.
						if (remainder + 1 <= subrem.length()) {
							String rem2End = subrem.substring(remainder + 1, subrem.length());
							remlen = field.measureString(rem2End);
						}
						gp.append(new Rectangle2D.Double(startLength + startX + currCharLength, startDrawingLoc + i * linespace, remlen, linespace), false);
					} else if (i < remlinenum) {
						String strToRect = PdfUtils.asString(lines.get(i));
						double rem = field.measureString(strToRect);

						// Each middle line is highlighted in full, with its own alignment offset
						// computed from its own width.
						startX = field.getTextMargin();
						if (getWidget().getTextAlignment() == SwingConstants.RIGHT) {
							startX = field.getRectangle().getWidth() - rem - field.getTextMargin();
						} else if (getWidget().getTextAlignment() == SwingConstants.CENTER) {
							startX = (field.getRectangle().getWidth() - rem) / 2;
						}

						Rectangle2D rem2 = new Rectangle2D.Double(startX, startDrawingLoc + linenum * linespace + (i - linenum) * linespace, rem, linespace);

						gp.append(rem2, false);
					} else {
						String str2Rect = PdfUtils.asString(lines.get(i)).substring(0, x); // if removed, cursor wont show at end of field
						double xend = field.measureString(str2Rect);

						// The end line's left edge is aligned using the whole line's width, while
						// the rectangle covers only the text up to column x.
						startX = field.getTextMargin();
						if (getWidget().getTextAlignment() == SwingConstants.RIGHT) {
							startX = field.getRectangle().getWidth() - field.measureString(PdfUtils.asString(lines.get(i))) - field.getTextMargin();
						} else if (getWidget().getTextAlignment() == SwingConstants.CENTER) {
							startX = (field.getRectangle().getWidth() - field.measureString(PdfUtils.asString(lines.get(i)))) / 2;
						}

						Rectangle2D rend = new Rectangle2D.Double(startX, startDrawingLoc + linenum * linespace + (i - linenum) * linespace, xend, linespace);
						gp.append(rend, false);
					}
				}
			}

			// transform
			return getViewTransform().createTransformedShape(gp);
		}

		/**
		 * Renders the widget content, the selection highlights and the text on the given rendering surface.
		 */
		@Override
		public void paint(Graphics g, Shape a) {
			Rectangle alloc = (Rectangle) a;
			// Assumes the allocation is a Rectangle and limits all painting to it.
			g.clipRect(alloc.x, alloc.y, alloc.width, alloc.height);

			// set the rendering hints
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);

			// offset for the scrollviewport
			int y = getViewportY();
			// The widget's content is drawn moved down by the scroll offset, so the field
			// background stays still in the viewport while the text scrolls.
			g2d.translate(0, y);
			AffineTransform af = g2d.getTransform();

			// draw the contents of the field
			g2d.transform(getViewTransform());
			((BarcodeWidget) widget).paintContent(g2d);
			// Going back to the untranslated coordinates lets highlights and text be drawn at
			// their scrolled text-area positions.
			g2d.setTransform(af);
			g2d.translate(0, -y);

			if (textArea.getHighlighter() != null) {
				textArea.getHighlighter().paint(g2d);
			}

			double xOffset = ((BarcodeWidget) getWidget()).getTextMargin();
			// The clip keeps the text margin on the left and right, starts at the visible top plus
			// the inset, and is the editor height minus the inset top and bottom.
			Rectangle2D.Double clip = new Rectangle2D.Double(alloc.x + xOffset, getViewportY() + getWidget().getLayoutFont().getInset(), alloc.width - (2 * xOffset), getEditorBounds().getHeight() - (2 * getWidget().getLayoutFont().getInset()));
			// don't paint text outside of the margins since we are drawing text directly and not using the textarea
			g2d.clip(clip);
			g2d.transform(getViewTransform());
			((BarcodeWidget) widget).drawText(g2d, getText().toString());
			g2d.setTransform(af);
		}
	}

	/**
	 * Text area used to edit the field contents.
	 */
	private class EditorTextArea extends BaseTextArea {

		public EditorTextArea(int maxLen) {
			// EditorTextUI makes WrappedTextView lay out the document. createComponent later
			// replaces the border, margin and opacity set here.
			setUI(new EditorTextUI());
			setBorder(new WindowsBorders.DashedBorder(HIGHLIGHT_COLOR));
			setSelectionColor(HIGHLIGHT_COLOR);
			setMargin(new Insets(0, 0, 0, 0));
			setOpaque(true);
			// The fit-to-bounds check is used only when the widget does not auto-scroll.
			setDocument(new LimitedDocument(maxLen, !((BarcodeWidget) getWidget()).isAutoScroll()));
		}

		/**
		 * Made public so that the editor can forward mouse events to the text area.
		 */
		@Override
		public void processMouseEvent(MouseEvent e) {
			super.processMouseEvent(e);
		}
	}

	/**
	 * Text UI using the wrapped text view, a clipped highlighter and a caret adjusted for the scroll viewport.
	 */
	private class EditorTextUI extends BasicTextAreaUI {

		@Override
		public View create(Element e) {
			// The whole document is served by a single WrappedTextView.
			return new WrappedTextView(e);
		}

		@Override
		public View create(Element e, int p0, int p1) {
			// No views are offered for parts of an element; layout is done by WrappedTextView as a
			// whole.
			return null;
		}

		@Override
		protected Highlighter createHighlighter() {
			return new TextHighlighter() {
				@Override
				public void paint(Graphics g) {
					// The incoming clip is saved and put back afterwards, so the narrower clip
					// applies only to the highlights.
					Shape clipShape = g.getClip();

					// make sure we don't paint outside of the editor bounds
					if (editorComponent != null) {
						double xOffset = ((BarcodeWidget) getWidget()).getTextMargin();
						// Same area as the text clip in WrappedTextView.paint, but it starts at x
						// 0 and uses the editor component's size.
						Rectangle2D.Double clip = new Rectangle2D.Double(xOffset, getViewportY() + getWidget().getLayoutFont().getInset(), editorComponent.getWidth() - (2 * xOffset), editorComponent.getHeight() - (2 * getWidget().getLayoutFont().getInset()));
						((Graphics2D) g).clip(clip);
					}

					super.paint(g);
					g.setClip(clipShape);
				}
			};
		}

		@Override
		protected Caret createCaret() {
			return new javax.swing.plaf.basic.BasicTextUI.BasicCaret() {
				@Override
				protected Highlighter.HighlightPainter getSelectionPainter() {
					// Selections use TextHighlighter's default painter instead of BasicCaret's
					// own.
					return TextHighlighter.DefaultPainter;
				}

				@Override
				public void paint(Graphics g) {
					// offset for the scroll viewport
					g.translate(0, -getViewportY());
					super.paint(g);
				}
			};
		}
	}

	/**
	 * Document implementation limiting the length of the field to the MaxLen parameter. If size is 0, unlimited.
	 */
	private class LimitedDocument extends PlainDocument {
		/**
		 * 0 or any negative value disables the length check in insertString.
		 */
		private int maxLength;
		/**
		 * When true, an insertion that would not fit the field's height is refused.
		 */
		private boolean fitToBounds = false;

		public LimitedDocument(int maxLen, boolean fitText) {
			maxLength = maxLen;
			fitToBounds = fitText;
		}

		@Override
		public void insertString(int offs, String inString, AttributeSet a) throws BadLocationException {
			// A null insert is ignored silently.
			if (inString == null) {
				return;
			}

			// Filter out invalid characters
			char[] ins = inString.toCharArray();
			StringBuffer str = new StringBuffer();
			for (int i = 0; i < ins.length; i++) {
				// Control characters below 32 are dropped, except CR and LF, which are kept, and
				// tab (9), which becomes a space; "a\tb" followed by a bell character becomes "a
				// b".
				if (ins[i] < 32 && ins[i] != '\r' && ins[i] != '\n') {
					if (ins[i] == 9) {
						str.append(' ');
					}
				} else {
					str.append(ins[i]);
				}
			}
			inString = str.toString();

			// The insertion is simulated on a copy and rejected with a beep if the wrapped lines
			// would exceed the field height. For example, with an offset plus inset of 4, a font
			// height of 12 and a height of 40, three lines (40) fit and four (52) do not. This
			// runs only when the widget's isAutoScroll() is false.
			if (fitToBounds) {
				// The fit check wraps a copy of the current text with the new string inserted at
				// offs, so the document itself is untouched until the check passes.
				StringBuffer content = new StringBuffer(getText(0, getLength()));
				content.insert(offs, inString);
				BarcodeWidget field = (BarcodeWidget) getWidget();
				double wid = field.getRectangle().getWidth();
				double hi = field.getRectangle().getHeight();
				// At 90 or 270 degrees width and height swap, matching the rotated layout.
				if (field.getRotation() % 180 != 0) {
					wid = field.getRectangle().getHeight();
					hi = field.getRectangle().getWidth();
				}

				Vector<String> lineStrs = field.wrapText(content.toString(), wid - (field.getTextMargin() * 2));
				int numLines = lineStrs.size();
				if (content.toString().endsWith("\n")) { //if "\n" is at the end add a line
					numLines++;
				}
				double h = field.getField().getOffset(2) + field.getLayoutFont().getInset();
				if (h + numLines * field.getFontHeight() > hi) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
			}

			// The check uses the filtered length and refuses the whole insert rather than cutting
			// it short: with a limit of 10 and 8 characters present, inserting 3 gives 11 and
			// beeps.
			if (maxLength > 0 && getLength() + inString.length() > maxLength) {
				Toolkit.getDefaultToolkit().beep();
				return;
			}

			// processInput runs after both checks, so the fit and length checks see the string
			// before it is processed.
			inString = processInput(inString, getText(0, getLength()), offs);

			super.insertString(offs, inString, a);

			// The parent is repainted after every insert and remove, because the view paints the
			// text itself.
			getParent().repaint();
		}

		@Override
		public void remove(int offs, int len) throws BadLocationException {
			super.remove(offs, len);

			getParent().repaint();
		}

	}
}
