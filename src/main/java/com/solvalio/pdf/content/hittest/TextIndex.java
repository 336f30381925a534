package com.solvalio.pdf.content.hittest;

import com.solvalio.pdf.TextPosition;
import com.solvalio.pdf.TextPositionWithContext;
import com.solvalio.pdf.TextSelection;
import com.solvalio.pdf.hittest.BlockMerger;
import com.solvalio.pdf.hittest.BlockSplit;
import com.solvalio.pdf.hittest.Region;
import com.solvalio.pdf.hittest.TextBlock;
import com.solvalio.pdf.hittest.TextNode;
import com.solvalio.pdf.hittest.TextRun;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * The text of a page as placed on it: the text runs collected from the page content, grouped into
 * lines and blocks, for text extraction, search and selection. A selection is made by setting its
 * start and end points. Runs are collected in page space; the points given and the positions
 * returned are in the space of the transform (e.g. the top-down view of the page).
 * <p>
 * Runs that fit together become lines (TextBlock). Lines are then taken from the top down, and each
 * joins the region above it that it continues (a BlockMerger of stacked lines); lines left alone
 * that share a row become a row of blocks side by side (a BlockSplit). The reading order is region
 * by region, in the order the regions start.
 */
public class TextIndex {
	protected Vector entries;
	protected AffineTransform transform = new AffineTransform();
	protected Point2D start;
	protected Point2D end;
	private List lines;

	/**
	 * Runs further apart than this many of the last lines are not tried for one line
	 */
	private static final int LINE_WINDOW = 20;

	/**
	 * Constructor
	 * 
	 * @param entries
	 *            the entries collected from the page content (TextRuns in content order)
	 */
	public TextIndex(Vector entries) {
		this.entries = entries;
	}

	/**
	 * Set the transform from page space into the space that results are reported in
	 * 
	 * @param transform
	 *            the transform
	 */
	public void setTransform(AffineTransform transform) {
		this.transform = transform;
	}

	/**
	 * Set the start point of the selection
	 * 
	 * @param start
	 *            the point
	 */
	public void setStart(Point2D start) {
		this.start = start;
	}

	/**
	 * Set the end point of the selection
	 * 
	 * @param end
	 *            the point
	 */
	public void setEnd(Point2D end) {
		this.end = end;
	}

	/**
	 * Clear the selection
	 */
	public void reset() {
		start = null;
		end = null;
	}

	/**
	 * Get the text selected between the start and end points
	 * 
	 * @return the selection
	 */
	public TextSelection getSelection() {
		GeneralPath shape = new GeneralPath();
		StringBuffer text = new StringBuffer();
		if (start != null && end != null) {
			Rectangle2D area = new Rectangle2D.Double(Math.min(start.getX(), end.getX()), Math.min(start.getY(), end.getY()), Math.abs(end
					.getX()
					- start.getX()), Math.abs(end.getY() - start.getY()));
			try {
				area = transform.createInverse().createTransformedShape(area).getBounds2D();
			} catch (NoninvertibleTransformException e) {
				return new TextSelection("", shape); //$NON-NLS-1$
			}
			for (int i = 0; i < lines().size(); i++) {
				TextRun previous = null;
				for (int j = 0; j < ((TextBlock) lines.get(i)).children().size(); j++) {
					TextRun run = (TextRun) ((TextBlock) lines.get(i)).children().get(j);
					TextNode.TextIndex first = run.findFirstIndexIn(area);
					if (first == null)
						continue;
					TextNode.TextIndex after = new TextNode.TextIndex(run.findLastIndexIn(area).index + 1);
					if (previous != null)
						previous.appendSeparator(text, run);
					else if (text.length() > 0)
						text.append('\n');
					run.appendText(text, first, after);
					run.appendPath(shape, first, after);
					previous = run;
				}
			}
			shape.transform(transform);
		}
		return new TextSelection(text.toString(), shape);
	}

	/**
	 * Get the text of the page in reading order, lines separated by line breaks
	 * 
	 * @return the text
	 */
	public String getPlainText() {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < lines().size(); i++) {
			if (i > 0)
				((TextBlock) lines.get(i - 1)).appendSeparator(text, (TextBlock) lines.get(i));
			((TextBlock) lines.get(i)).appendAllText(text);
		}
		return text.toString();
	}

	/**
	 * Get the lines of text of the page
	 * 
	 * @return the lines
	 */
	public Vector getRuns() {
		Vector result = new Vector();
		for (int i = 0; i < lines().size(); i++)
			((TextBlock) lines.get(i)).collectTransformed(result, transform);
		return result;
	}

	/**
	 * Search the text for a string
	 * 
	 * @param text
	 *            the string
	 * @param pageNumber
	 *            the 1-based page number reported with each match
	 * @param matchCase
	 *            true to match case
	 * @param wholeWords
	 *            true to match whole words only
	 * @return the matches, with their context
	 */
	public Vector search(String text, int pageNumber, boolean matchCase, boolean wholeWords) {
		if (text == null || text.length() == 0)
			return new Vector();
		return search(pattern(text, matchCase, wholeWords), pageNumber);
	}

	/**
	 * Search the text for a regular expression
	 * 
	 * @param pattern
	 *            the pattern
	 * @param pageNumber
	 *            the 1-based page number reported with each match
	 * @return the matches, with their context
	 */
	public Vector search(Pattern pattern, int pageNumber) {
		Vector found = new Vector();
		for (int i = 0; i < lines().size(); i++)
			((TextBlock) lines.get(i)).collectMatches(found, pattern, pageNumber);
		return toReportSpace(found);
	}

	/**
	 * Find all places of a string
	 * 
	 * @param text
	 *            the string
	 * @param matchCase
	 *            true to match case
	 * @param wholeWords
	 *            true to match whole words only
	 * @return the positions found
	 */
	public Vector find(String text, boolean matchCase, boolean wholeWords) {
		Vector found = new Vector();
		if (text == null || text.length() == 0)
			return found;
		Pattern pattern = pattern(text, matchCase, wholeWords);
		for (int i = 0; i < lines().size(); i++)
			((TextBlock) lines.get(i)).collectMatchesAll(found, pattern);
		return toReportSpace(found);
	}

	/**
	 * Find the first place of a string
	 * 
	 * @param text
	 *            the string
	 * @return the position found, in a list that is empty when there is none
	 */
	public Vector findFirst(String text) {
		Vector found = find(text, true, false);
		if (found.size() > 1)
			found.setSize(1);
		return found;
	}

	/**
	 * The pattern of a plain string: case folded unless matchCase, and whole words bounded by
	 * characters that are not letters, digits or underscores.
	 */
	private static Pattern pattern(String text, boolean matchCase, boolean wholeWords) {
		String regex = Pattern.quote(text);
		if (wholeWords)
			regex = "(?<![\\p{L}\\p{N}_])" + regex + "(?![\\p{L}\\p{N}_])"; //$NON-NLS-1$ //$NON-NLS-2$
		return Pattern.compile(regex, matchCase ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/**
	 * Map positions found in page space through the transform
	 */
	private Vector toReportSpace(Vector found) {
		Vector result = new Vector(found.size());
		for (int i = 0; i < found.size(); i++) {
			TextPosition p = (TextPosition) found.get(i);
			GeneralPath path = new GeneralPath(p.getSelectionShape());
			path.transform(transform);
			Point2D.Double[] quad = new Point2D.Double[4];
			for (int c = 0; c < 4; c++)
				quad[c] = (Point2D.Double) transform.transform(p.getQuadrilateral()[c], new Point2D.Double());
			double angle = Math.atan2(quad[3].y - quad[2].y, quad[3].x - quad[2].x);
			if (p instanceof TextPositionWithContext) {
				TextPositionWithContext c = (TextPositionWithContext) p;
				result.add(new TextPositionWithContext(c.getPageNumber(), c.getContextBefore(), c.getText(), c.getContextAfter(), path, quad,
						angle));
			} else
				result.add(new TextPosition(p.getText(), path, quad, angle));
		}
		return result;
	}

	/**
	 * The lines of the page in reading order, laid out on first use
	 */
	private synchronized List lines() {
		if (lines == null)
			lines = layout();
		return lines;
	}

	private List layout() {
		List rows = new ArrayList();
		for (int i = 0; i < entries.size(); i++) {
			if (!(entries.get(i) instanceof TextRun) || ((TextRun) entries.get(i)).isEmpty())
				continue;
			TextBlock block = new TextBlock((TextRun) entries.get(i));
			boolean joined = false;
			for (int r = rows.size() - 1; r >= 0 && r >= rows.size() - LINE_WINDOW && !joined; r--) {
				TextBlock row = (TextBlock) rows.get(r);
				if (Math.abs(row.getBlockAngle() - block.getBlockAngle()) > 0.01)
					continue;
				Region line = row.matchWithBounds(block, null);
				if (line instanceof TextBlock) {
					rows.set(r, line);
					joined = true;
				}
			}
			if (!joined)
				rows.add(block);
		}
		// Top down, then left to right (page space grows upward)
		Collections.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				Rectangle2D ra = ((TextBlock) a).getBounds(), rb = ((TextBlock) b).getBounds();
				int c = Double.compare(rb.getMaxY(), ra.getMaxY());
				return c != 0 ? c : Double.compare(ra.getMinX(), rb.getMinX());
			}
		});
		// Stack lines into regions first, so a paragraph keeps together beside a note
		List regions = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			TextBlock block = (TextBlock) rows.get(i);
			boolean placed = false;
			for (int r = regions.size() - 1; r >= 0 && !placed; r--) {
				Region joined = ((Region) regions.get(r)).mergeWith(block);
				if (joined != null) {
					regions.set(r, joined);
					placed = true;
				}
			}
			if (!placed)
				regions.add(block);
		}
		// then single lines on one row make a row of blocks side by side
		for (int i = 1; i < regions.size(); i++) {
			if (!(regions.get(i) instanceof TextBlock))
				continue;
			TextBlock block = (TextBlock) regions.get(i);
			for (int r = i - 1; r >= 0; r--) {
				Object region = regions.get(r);
				Region joined = region instanceof TextBlock ? ((TextBlock) region).getSplit().joinBlock(block) : region instanceof BlockSplit
						? ((BlockSplit) region).joinBlock(block) : null;
				if (joined != null) {
					regions.set(r, joined);
					regions.remove(i--);
					break;
				}
			}
		}
		List ordered = new ArrayList();
		for (int i = 0; i < regions.size(); i++) {
			Object region = regions.get(i);
			if (region instanceof BlockMerger)
				ordered.addAll(((BlockMerger) region).getBlocks());
			else if (region instanceof BlockSplit)
				ordered.addAll(((BlockSplit) region).getBlocks());
			else
				ordered.add(region);
		}
		return ordered;
	}
}
