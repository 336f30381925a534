package com.solvalio.writer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.PdfOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes a linearized file (PDF 1.7, Annex F): the linearization dictionary, the first-page
 * cross-reference section and trailer, the catalog with the objects needed to open the document,
 * the primary hint stream, the objects of the first page; then the other pages each with its own
 * objects, the objects several pages share, the other objects and the main cross-reference
 * section. Every object is serialised once, then the offsets are fixed up. Offsets in the hint
 * tables are given as if the hint stream were absent. A document without pages is written plain.
 */
public class LinearizedPdfWriter extends PdfFileWriter {
	private static final String[] INHERITED = { "MediaBox", "CropBox", "Resources", "Rotate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	private static final List<String> OPEN_KEYS = Arrays.asList("ViewerPreferences", "PageMode", "Threads", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			"OpenAction", "AcroForm"); //$NON-NLS-1$ //$NON-NLS-2$
	private static final int ROOT = 1, OUTLINES = 2, OPEN = 4, FIRST = 8, OTHER = 16;
	private static final int NONE = 0, PART4 = 4, PART6 = 6, PART7 = 7, PART8 = 8, PART9 = 9;
	private static final long WIDE = 9999999999L;

	private final List<PdfDictionary> pages = new ArrayList<PdfDictionary>();

	/**
	 * For each object written: the flags of its users and the number of pages after the first
	 * that use it.
	 */
	private final Map<PdfObject, int[]> uses = new IdentityHashMap<PdfObject, int[]>();

	public LinearizedPdfWriter(PdfDictionary trailer, StandardSecurityHandler securityHandler) {
		super(trailer, securityHandler);
	}

	/**
	 * Lists the pages, writing into each the attributes it inherits (the page tree nodes keep
	 * none), then collects the objects.
	 */
	public void collect(List extraRoots) throws PDFException {
		pages.clear();
		PdfObject root = resolve(trailer.getRaw("Root")); //$NON-NLS-1$
		if (root instanceof PdfDictionary) {
			listPages(((PdfDictionary) root).getRaw("Pages"), new PdfDictionary(), //$NON-NLS-1$
					Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>()));
		}
		super.collect(extraRoots);
	}

	private void listPages(PdfObject node, PdfDictionary inherited, Set<PdfObject> seen) {
		PdfObject n = resolve(node);
		if (!(n instanceof PdfDictionary) || !seen.add(n)) {
			return;
		}
		PdfDictionary d = (PdfDictionary) n;
		PdfObject kids = resolve(d.getRaw("Kids")); //$NON-NLS-1$
		if (kids instanceof PdfArray && !isType(d, "Page")) { //$NON-NLS-1$
			PdfDictionary here = new PdfDictionary();
			for (String k : INHERITED) {
				PdfObject v = d.getRaw(k) != null ? d.remove(k) : inherited.getRaw(k);
				if (v != null) {
					here.put(k, v);
				}
			}
			for (int i = 0; i < ((PdfArray) kids).size(); i++) {
				listPages(((PdfArray) kids).getRaw(i), here, seen);
			}
		} else {
			for (String k : INHERITED) {
				if (d.getRaw(k) == null && inherited.getRaw(k) != null) {
					d.put(k, inherited.getRaw(k));
				}
			}
			pages.add(d);
		}
	}

	static boolean isType(PdfObject o, String type) {
		return o instanceof PdfDictionary && new PdfName(type).equals(resolve(((PdfDictionary) o).getRaw("Type"))); //$NON-NLS-1$
	}


	private int[] use(PdfObject o) {
		int[] u = uses.get(o);
		if (u == null) {
			uses.put(o, u = new int[2]);
		}
		return u;
	}

	/**
	 * Marks the objects written as indirect objects that are reached from a start, as used with
	 * the given flag, or by a page after the first when the flag is 0. Other pages,
	 * the Parent of the page and the Length of streams are not followed; its Thumb is marked as
	 * used by another part.
	 * 
	 * @return the objects marked, in the order they were reached
	 */
	private List<PdfObject> mark(PdfObject start, int flag) {
		List<PdfObject> marked = new ArrayList<PdfObject>();
		Set<PdfObject> seen = Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>());
		ArrayDeque<PdfObject> todo = new ArrayDeque<PdfObject>();
		PdfObject first = resolve(start);
		if (first != null) {
			todo.add(first);
		}
		while (!todo.isEmpty()) {
			PdfObject o = resolve(todo.poll());
			boolean isPage = isType(o, "Page"); //$NON-NLS-1$
			if (o == null || !seen.add(o) || isPage && o != first) {
				continue;
			}
			if (numbers.containsKey(o)) {
				int[] u = use(o);
				u[0] |= flag;
				u[1] += flag == 0 ? 1 : 0;
				marked.add(o);
			}
			if (o instanceof PdfDictionary) {
				PdfDictionary d = (PdfDictionary) o;
				for (Enumeration<String> e = d.keys(); e.hasMoreElements();) {
					String k = e.nextElement();
					if (isPage && "Thumb".equals(k)) { //$NON-NLS-1$
						mark(d.getRaw(k), OTHER);
					} else if (!(isPage && "Parent".equals(k)) && !(o instanceof PdfStream && "Length".equals(k))) { //$NON-NLS-1$ //$NON-NLS-2$
						todo.add(d.getRaw(k));
					}
				}
			} else if (o instanceof PdfArray) {
				for (int i = 0; i < ((PdfArray) o).size(); i++) {
					todo.add(((PdfArray) o).getRaw(i));
				}
			}
		}
		return marked;
	}

	/**
	 * @return the part of the file an object goes to: 4 (opening the document), 6 (first page), 7
	 *         (one other page), 8 (shared by other pages), 9 (other), or NONE for the outlines
	 */
	private int part(PdfObject o) {
		int[] u = uses.get(o);
		int f = u != null ? u[0] : OTHER;
		if ((f & ROOT) != 0) {
			return PART4;
		} else if ((f & OUTLINES) != 0) {
			return NONE;
		} else if ((f & OPEN) != 0) {
			return PART4;
		} else if ((f & FIRST) != 0) {
			return PART6;
		}
		return u == null ? PART9 : u[1] == 1 && (f & OTHER) == 0 ? PART7 : u[1] > 1 ? PART8 : PART9;
	}

	private void place(List<PdfObject> into, int part, List<PdfObject> candidates, Set<PdfObject> placed) {
		for (PdfObject o : candidates) {
			if (part(o) == part && placed.add(o)) {
				into.add(o);
			}
		}
	}

	private static List<PdfObject> contents(PdfDictionary page) {
		List<PdfObject> list = new ArrayList<PdfObject>();
		PdfObject c = resolve(page.getRaw("Contents")); //$NON-NLS-1$
		for (int i = 0; c instanceof PdfArray && i < ((PdfArray) c).size(); i++) {
			list.add(resolve(((PdfArray) c).getRaw(i)));
		}
		if (c instanceof PdfStream) {
			list.add(c);
		}
		return list;
	}

	public void write(OutputStream os, String version) throws IOException, PDFException {
		if (pages.isEmpty()) {
			super.write(os, version);
			return;
		}
		// who uses what, as the users of Annex F: the catalog, its entries, the pages, the trailer
		PdfDictionary root = (PdfDictionary) resolve(trailer.getRaw("Root")); //$NON-NLS-1$
		List<List<PdfObject>> used = new ArrayList<List<PdfObject>>();
		for (int p = 0; p < pages.size(); p++) {
			used.add(mark(pages.get(p), p == 0 ? FIRST : 0));
		}
		use(root)[0] |= ROOT;
		List<PdfObject> outline = new ArrayList<PdfObject>();
		for (Enumeration<String> e = root.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			boolean isOutline = "Outlines".equals(k); //$NON-NLS-1$
			List<PdfObject> m = mark(root.getRaw(k), OPEN_KEYS.contains(k) ? OPEN : isOutline ? OUTLINES : OTHER);
			outline = isOutline ? m : outline;
		}
		mark(trailer.getRaw("Info"), OTHER); //$NON-NLS-1$
		mark(trailer.getRaw("Encrypt"), OPEN); //$NON-NLS-1$

		// the parts: each page is its page object, its content streams, then its other objects
		Set<PdfObject> placed = Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>());
		List<PdfObject> part4 = new ArrayList<PdfObject>(), part6 = new ArrayList<PdfObject>();
		List<PdfObject> part8 = new ArrayList<PdfObject>(), rest = new ArrayList<PdfObject>();
		List<PdfObject> outlineGroup = new ArrayList<PdfObject>();
		List<List<PdfObject>> pageObjects = new ArrayList<List<PdfObject>>();
		place(part4, PART4, objects, placed);
		place(outlineGroup, NONE, outline, placed);
		for (int p = 0; p < pages.size(); p++) {
			List<PdfObject> candidates = contents(pages.get(p));
			candidates.add(0, pages.get(p));
			candidates.addAll(used.get(p));
			List<PdfObject> own = p == 0 ? part6 : new ArrayList<PdfObject>();
			place(own, p == 0 ? PART6 : PART7, candidates, placed);
			pageObjects.add(own);
			if (p > 0) {
				rest.addAll(own);
			}
		}
		place(part8, PART8, objects, placed);
		rest.addAll(part8);
		boolean outlinesFirst = new PdfName("UseOutlines").equals(resolve(root.getRaw("PageMode"))); //$NON-NLS-1$ //$NON-NLS-2$
		(outlinesFirst ? part6 : rest).addAll(outlineGroup);
		for (PdfObject o : objects) {
			if (placed.add(o)) {
				rest.add(o);
			}
		}

		// numbers: 1... for the main section, then the linearization dictionary, part 4, the hint
		// stream and part 6
		PdfStream hint = new PdfStream();
		numbers.put(hint, new int[2]);
		List<PdfObject> first = new ArrayList<PdfObject>(part4);
		first.add(hint);
		first.addAll(part6);
		int linNumber = rest.size() + 1;
		int size = linNumber + 1 + first.size();
		for (int i = 0; i < rest.size() + first.size(); i++) {
			int[] id = numbers.get(i < rest.size() ? rest.get(i) : first.get(i - rest.size()));
			id[0] = i < rest.size() ? i + 1 : i + 2;
			id[1] = 0;
		}
		PdfOutputStream out = new PdfOutputStream(os);
		register(out);
		Map<PdfObject, byte[]> bytes = new IdentityHashMap<PdfObject, byte[]>();
		for (PdfObject o : objects) {
			bytes.put(o, bytes(out, o, true));
		}

		// offsets as if the hint stream were absent: the values of the hint tables
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		header(new PdfOutputStream(head), version);
		String linHead = linNumber + " 0 obj\n"; //$NON-NLS-1$
		int linWidth = linDict(WIDE, WIDE, WIDE, WIDE, WIDE, WIDE, WIDE).length();
		String xrefHead = "xref\n" + linNumber + " " + (size - linNumber) + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		PdfDictionary fpTrailer = trailerEntries(size);
		fpTrailer.put("Prev", new PdfNumber((double) WIDE)); //$NON-NLS-1$
		int trailerWidth = bytes(out, fpTrailer, false).length;
		String endobj = "\nendobj\n", trailerHead = "trailer\n", startxref0 = "\nstartxref\n0\n%%EOF\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		long fpXref = head.size() + linHead.length() + linWidth + endobj.length();
		long pos = fpXref + xrefHead.length() + 20L * (size - linNumber) + trailerHead.length() + trailerWidth + startxref0.length();
		Map<PdfObject, Long> at = new IdentityHashMap<PdfObject, Long>();
		for (PdfObject o : part4) {
			at.put(o, Long.valueOf(pos));
			pos += bytes.get(o).length;
		}
		long hintOffset = pos;
		for (List<PdfObject> part : Arrays.asList(part6, rest)) {
			for (PdfObject o : part) {
				at.put(o, Long.valueOf(pos));
				pos += bytes.get(o).length;
			}
		}
		hint(hint, root, pageObjects, used, part6, part8, outlineGroup, at, bytes);
		byte[] hintBytes = bytes(out, hint, true);
		long h = hintBytes.length;

		// the real offsets, then the file
		long[] offsets = new long[size];
		offsets[linNumber] = head.size();
		offsets[numbers.get(hint)[0]] = hintOffset;
		for (PdfObject o : objects) {
			offsets[numbers.get(o)[0]] = at.get(o).longValue() + (at.get(o).longValue() >= hintOffset ? h : 0);
		}
		PdfObject last = part6.get(part6.size() - 1);
		long endFirst = offsets[numbers.get(last)[0]] + bytes.get(last).length;
		long mainXref = pos + h;
		StringBuffer main = new StringBuffer("xref\n0 ").append(linNumber); //$NON-NLS-1$
		long t = mainXref + main.length();
		main.append("\n0000000000 65535 f\r\n"); //$NON-NLS-1$
		for (int i = 1; i < linNumber; i++) {
			main.append(xrefEntry(offsets[i], 0));
		}
		main.append("trailer\n<</Size ").append(linNumber).append(">>\nstartxref\n").append(fpXref).append("\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		out.write(head.toByteArray());
		out.writeString(linHead + pad(linDict(mainXref + main.length(), hintOffset, h, numbers.get(pages.get(0))[0],
				endFirst, pages.size(), t), linWidth) + endobj);
		StringBuffer fp = new StringBuffer(xrefHead);
		for (int i = linNumber; i < size; i++) {
			fp.append(xrefEntry(offsets[i], 0));
		}
		out.writeString(fp.append(trailerHead).toString());
		fpTrailer.put("Prev", new PdfNumber((double) mainXref)); //$NON-NLS-1$
		out.writeString(pad(new String(bytes(out, fpTrailer, false), "ISO-8859-1"), trailerWidth) + startxref0); //$NON-NLS-1$
		for (List<PdfObject> part : Arrays.asList(part4, Collections.<PdfObject> singletonList(hint), part6, rest)) {
			for (PdfObject o : part) {
				out.write(o == hint ? hintBytes : bytes.get(o));
			}
		}
		out.writeString(main.toString());
		out.flush();
	}

	/**
	 * Fills the primary hint stream: the page offset hint table, the shared object hint table
	 * (one group per object: every object of the first page, then the objects shared by other
	 * pages) and, when the outlines are written together, the outline hint table.
	 */
	private void hint(PdfStream hint, PdfDictionary root, List<List<PdfObject>> pageObjects, List<List<PdfObject>> used,
			List<PdfObject> part6, List<PdfObject> part8, List<PdfObject> outlineGroup, Map<PdfObject, Long> at,
			Map<PdfObject, byte[]> bytes) throws PDFException {
		int n = pages.size();
		long[] count = new long[n], length = new long[n], csOffset = new long[n], csLength = new long[n];
		long[] sharedCount = new long[n];
		List<Long> ids = new ArrayList<Long>();
		Map<PdfObject, Integer> index = new IdentityHashMap<PdfObject, Integer>();
		List<PdfObject> groups = new ArrayList<PdfObject>(part6);
		groups.addAll(part8);
		for (PdfObject o : groups) {
			index.put(o, Integer.valueOf(index.size()));
		}
		for (int p = 0; p < n; p++) {
			List<PdfObject> own = pageObjects.get(p);
			count[p] = own.size();
			for (PdfObject o : own) {
				length[p] += bytes.get(o).length;
			}
			// the content streams lie right after the page object when the page has them alone
			List<PdfObject> cs = contents(pages.get(p));
			boolean after = !cs.isEmpty() && cs.size() < own.size();
			for (int i = 0; after && i < cs.size(); i++) {
				after = own.get(i + 1) == cs.get(i);
				csLength[p] += bytes.get(cs.get(i)).length;
			}
			csOffset[p] = after ? bytes.get(own.get(0)).length : 0;
			csLength[p] = after ? csLength[p] : length[p];
			for (PdfObject o : p == 0 ? Collections.<PdfObject> emptyList() : used.get(p)) {
				if (index.containsKey(o)) {
					ids.add(Long.valueOf(index.get(o).intValue()));
					sharedCount[p]++;
				}
			}
		}
		long[] id = new long[ids.size()];
		for (int i = 0; i < id.length; i++) {
			id[i] = ids.get(i).longValue();
		}
		Bits b = new Bits();
		b.write(min(count), 32);
		b.write(at.get(part6.get(0)).longValue(), 32);
		b.write(span(count), 16);
		b.write(min(length), 32);
		b.write(span(length), 16);
		b.write(min(csOffset), 32);
		b.write(span(csOffset), 16);
		b.write(min(csLength), 32);
		b.write(span(csLength), 16);
		b.write(nbits(max(sharedCount)), 16);
		b.write(nbits(max(id)), 16);
		b.write(0, 16);
		b.write(1, 16);
		b.row(count, min(count), span(count));
		b.row(length, min(length), span(length));
		b.row(sharedCount, 0, nbits(max(sharedCount)));
		b.row(id, 0, nbits(max(id)));
		b.row(csOffset, min(csOffset), span(csOffset));
		b.row(csLength, min(csLength), span(csLength));

		hint.put("S", new PdfNumber(b.out.size())); //$NON-NLS-1$
		long[] groupLength = new long[groups.size()];
		for (int i = 0; i < groupLength.length; i++) {
			groupLength[i] = bytes.get(groups.get(i)).length;
		}
		b.write(part8.isEmpty() ? 0 : numbers.get(part8.get(0))[0], 32);
		b.write(part8.isEmpty() ? 0 : at.get(part8.get(0)).longValue(), 32);
		b.write(part6.size(), 32);
		b.write(groups.size(), 32);
		b.write(0, 16);
		b.write(min(groupLength), 32);
		b.write(span(groupLength), 16);
		b.row(groupLength, min(groupLength), span(groupLength));
		b.row(new long[groups.size()], 0, 1);

		if (!outlineGroup.isEmpty() && outlineGroup.get(0) == resolve(root.getRaw("Outlines"))) { //$NON-NLS-1$
			hint.put("O", new PdfNumber(b.out.size())); //$NON-NLS-1$
			long outlineLength = 0;
			for (PdfObject o : outlineGroup) {
				outlineLength += bytes.get(o).length;
			}
			b.write(numbers.get(outlineGroup.get(0))[0], 32);
			b.write(at.get(outlineGroup.get(0)).longValue(), 32);
			b.write(outlineGroup.size(), 32);
			b.write(outlineLength, 32);
		}
		hint.setData(b.out.toByteArray());
	}

	/**
	 * @return an indirect object as written, or a dictionary written directly and unencrypted
	 */
	private byte[] bytes(PdfOutputStream numbering, PdfObject o, boolean indirect) throws IOException, PDFException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PdfOutputStream out = new PdfOutputStream(buf, numbering);
		if (indirect) {
			writeIndirect(out, o);
		} else {
			o.writeObject(out, null, 0, 0);
		}
		return buf.toByteArray();
	}

	private static String linDict(long length, long hintOffset, long hintLength, long firstPage, long endFirst,
			long pageCount, long mainXrefFirst) {
		return "<</Linearized 1/L " + length + "/H[" + hintOffset + " " + hintLength + "]/O " + firstPage + "/E " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				+ endFirst + "/N " + pageCount + "/T " + mainXrefFirst + ">>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static String pad(String s, int width) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < width) {
			sb.append(' ');
		}
		return sb.toString();
	}

	private static long min(long[] v) {
		long m = v.length > 0 ? Long.MAX_VALUE : 0;
		for (long x : v) {
			m = Math.min(m, x);
		}
		return m;
	}

	private static long max(long[] v) {
		long m = 0;
		for (long x : v) {
			m = Math.max(m, x);
		}
		return m;
	}

	/**
	 * @return the bits needed for the differences between the values and the least of them
	 */
	private static int span(long[] v) {
		return nbits(max(v) - min(v));
	}

	private static int nbits(long v) {
		return 64 - Long.numberOfLeadingZeros(v);
	}

	/**
	 * Bits written most significant first; each row of entries ends on a byte boundary.
	 */
	private static final class Bits {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int acc;
		private int count;

		void write(long value, int bits) {
			for (int i = bits - 1; i >= 0; i--) {
				acc = acc << 1 | (int) (value >>> i) & 1;
				if (++count == 8) {
					out.write(acc);
					acc = 0;
					count = 0;
				}
			}
		}

		void row(long[] values, long least, int bits) {
			for (long v : values) {
				write(v - least, bits);
			}
			if (count > 0) {
				write(0, 8 - count);
			}
		}
	}
}
