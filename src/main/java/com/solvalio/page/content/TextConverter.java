/*
 * Lays out plain text on new pages of a document, drawing it with the graphics of each page it
 * adds. The convert method normalises line breaks, splits each line at form feeds, wraps each
 * piece to the imageable width with a LineBreakMeasurer, and starts a new page whenever the next
 * line would pass the bottom margin.
 */
package com.solvalio.page.content;

import com.solvalio.page.PdfDocument;
import com.solvalio.pdf.PDFException;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedString;

/**
 * Converts plain text into pages of a document, laid out on a page format.
 */
public class TextConverter {
	protected PdfDocument document;
	protected String text;
	protected PageFormat pageFormat;

	/**
	 * Constructor
	 * 
	 * @param document
	 *            the document the pages are added to
	 * @param text
	 *            the text
	 * @param pageFormat
	 *            the page size and margins
	 */
	public TextConverter(PdfDocument document, String text, PageFormat pageFormat) {
		this.document = document;
		this.text = text;
		this.pageFormat = pageFormat;
	}

	/**
	 * Lay out the text and add the pages
	 */
	public void convert() {
		String content = text != null ? text : ""; //$NON-NLS-1$
		// A text shorter than 4096 characters that names an existing file is replaced by that
		// file's content, decoded as UTF-8.
		File file = new File(content);
		if (content.length() < 4096 && file.isFile()) {
			try {
				content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		// A null page format falls back to a default PageFormat.
		PageFormat format = pageFormat != null ? pageFormat : new PageFormat();
		double left = format.getImageableX();
		double top = format.getImageableY();
		float width = (float) format.getImageableWidth();
		double bottom = top + format.getImageableHeight();
		try {
			Graphics2D g = null;
			FontMetrics metrics = null;
			double y = 0;
			// CRLF and lone CR become LF; the limit of -1 keeps trailing empty strings, so
			// trailing blank lines still advance the position.
			String[] lines = content.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (int i = 0; i < lines.length; i++) {
				// A tab becomes eight spaces, and each form feed splits the line so that every
				// part after the first starts a new page.
				String[] parts = lines[i].replace("\t", "        ").split("\f", -1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				for (int p = 0; p < parts.length; p++) {
					if (g == null || p > 0) {
						g = newPage(format);
						metrics = g.getFontMetrics();
						y = top + metrics.getAscent();
					}
					String line = parts[p];
					int pos = 0;
					LineBreakMeasurer measurer = null;
					// A blank or whitespace-only part gets no measurer, so the loop below runs
					// once and only moves down one line height.
					if (line.trim().length() > 0) {
						AttributedString as = new AttributedString(line);
						as.addAttribute(TextAttribute.FONT, FONT);
						measurer = new LineBreakMeasurer(as.getIterator(), g.getFontRenderContext());
					}
					do {
						// A line whose descent would pass the bottom margin goes to a new page;
						// the metrics are kept, as the font is the same.
						if (y + metrics.getDescent() > bottom) {
							g = newPage(format);
							y = top + metrics.getAscent();
						}
						if (measurer != null) {
							int next = measurer.nextOffset(width);
							g.drawString(line.substring(pos, next), (float) left, (float) y);
							measurer.setPosition(next);
							pos = next;
						}
						y += metrics.getHeight();
					} while (measurer != null && pos < line.length());
				}
			}
			if (g == null) {
				newPage(format);
			}
		} catch (PDFException e) {
			// Wrapped because convert declares no checked exceptions.
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * The font of the text: 10 point Courier.
	 */
	private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);

	private Graphics2D newPage(PageFormat format) throws PDFException {
		Graphics2D g = document.addPage(format.getWidth(), format.getHeight()).createGraphics();
		g.setFont(FONT);
		g.setColor(Color.black);
		return g;
	}
}
