package com.solvalio.pdf.store;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypt.ContentCipher;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfRef;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.parser.PdfParser;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * Reads a document held in memory for its store: the header version, the cross-reference
 * tables and streams along the Prev chain (the newest entry of an object wins, as incremental
 * updates require), the trailer, and the indirect objects on demand, from their offsets or from
 * object streams. A cross-reference that is missing or does not match the file is rebuilt by
 * scanning the file for "n g obj".
 */
public class ObjectReader {
	private static final int NONE = 0;
	private static final int FREE = 1;
	private static final int OFFSET = 2;
	private static final int COMPRESSED = 3;

	private final ObjectStore store;
	private final byte[] buf;

	/** Kind of each entry, and its offset or object stream number, and generation or index. */
	private int[] kind = new int[0];
	private int[] field2 = new int[0];
	private int[] field3 = new int[0];

	/** Object streams found by a scan, whose objects are listed when first needed. */
	private final Vector<Integer> unlistedStreams = new Vector<Integer>();
	private final BitSet claimed = new BitSet();
	private boolean rebuilt;
	private int size;
	private int majorVersion = 1;
	private int minorVersion = 4;

	private ContentCipher stringCipher;
	private ContentCipher streamCipher;
	private boolean decryptMetadata = true;
	private int plainObject = -1;

	ObjectReader(ObjectStore store, byte[] buf) {
		this.store = store;
		this.buf = buf;
	}

	int getMajorVersion() {
		return majorVersion;
	}

	int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * @return one more than the highest object number of the document
	 */
	int getSize() {
		return size;
	}

	/**
	 * Sets the ciphers of an encrypted document.
	 * 
	 * @param plainObject
	 *            number of the encryption dictionary, which is not encrypted, or -1
	 */
	void setCiphers(ContentCipher stringCipher, ContentCipher streamCipher, boolean decryptMetadata, int plainObject) {
		this.stringCipher = stringCipher;
		this.streamCipher = streamCipher;
		this.decryptMetadata = decryptMetadata;
		this.plainObject = plainObject;
	}

	/**
	 * Reads the header and the cross-reference of the document.
	 * 
	 * @return the trailer
	 */
	PdfDictionary open() throws PDFException {
		int h = PdfParser.indexOf(buf, "%PDF-", 0, Math.min(buf.length, 1024)); //$NON-NLS-1$
		if (h < 0) {
			h = PdfParser.indexOf(buf, "%FDF-", 0, Math.min(buf.length, 1024)); //$NON-NLS-1$
		}
		if (h >= 0 && h + 7 < buf.length && buf[h + 6] == '.') {
			majorVersion = Math.max(buf[h + 5] - '0', 1);
			minorVersion = Math.max(buf[h + 7] - '0', 0);
		}

		PdfDictionary trailer = null;
		int sx = PdfParser.lastIndexOf(buf, "startxref", Math.max(0, buf.length - 4096), buf.length); //$NON-NLS-1$
		if (sx >= 0) {
			PdfParser p = new PdfParser(buf, store);
			p.setPosition(sx + 9);
			int offset = p.readInt();
			try {
				trailer = offset >= 0 ? readChain(offset) : null;
			} catch (RuntimeException e) {
				trailer = null;
			} catch (PDFException e) {
				trailer = null;
			}
		}
		if (trailer == null || !(trailer.getRaw("Root") instanceof PdfReference) || !offsetsMatch()) { //$NON-NLS-1$
			PdfDictionary scanned = rebuild();
			if (trailer != null) {
				merge(scanned, trailer);
			}
			trailer = scanned;
		}
		if (trailer.getRaw("Root") == null) { //$NON-NLS-1$
			throw new PDFException("Not a PDF document, or a damaged one without a catalog."); //$NON-NLS-1$
		}
		trailer.remove("Prev"); //$NON-NLS-1$
		trailer.remove("XRefStm"); //$NON-NLS-1$
		trailer.put("Size", new PdfNumber(size)); //$NON-NLS-1$
		return trailer;
	}

	/**
	 * Reads the cross-reference sections from the newest one back along the Prev chain.
	 */
	private PdfDictionary readChain(int offset) throws PDFException {
		PdfDictionary trailer = null;
		Set<Integer> seen = new HashSet<Integer>();
		while (offset >= 0 && offset < buf.length && seen.add(offset)) {
			PdfDictionary t = readSection(offset);
			if (trailer == null) {
				trailer = t;
			} else {
				merge(trailer, t);
			}
			PdfObject prev = t.get("Prev"); //$NON-NLS-1$
			offset = prev instanceof PdfNumber ? prev.intValue() : -1;
		}
		return trailer;
	}

	/**
	 * Adds the entries of the older trailer that the newer one does not have.
	 */
	private static void merge(PdfDictionary newer, PdfDictionary older) {
		for (Enumeration<String> e = older.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			if (newer.getRaw(k) == null && !isStreamKey(k)) {
				newer.put(k, older.getRaw(k));
			}
		}
	}

	private static boolean isStreamKey(String k) {
		return k.equals("Length") || k.equals("Filter") || k.equals("DecodeParms") || k.equals("W") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				|| k.equals("Index") || k.equals("Type") || k.equals("Prev") || k.equals("XRefStm"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Reads one cross-reference table with its trailer, or one cross-reference stream.
	 */
	private PdfDictionary readSection(int offset) throws PDFException {
		PdfParser p = new PdfParser(buf, store);
		p.setPosition(offset);
		p.skipSpace();
		if (!p.isKeywordAhead("xref")) { //$NON-NLS-1$
			return readXrefStream(offset);
		}
		p.readKeyword();
		Vector<int[]> rows = new Vector<int[]>();
		while (true) {
			int save = p.getPosition();
			int start = p.readInt();
			int count = start >= 0 ? p.readInt() : -1;
			if (count < 0) {
				p.setPosition(save);
				break;
			}
			for (int i = 0; i < count; i++) {
				int off = p.readInt();
				int gen = p.readInt();
				String k = p.readKeyword();
				if (off < 0 || gen < 0 || !(k.equals("n") || k.equals("f"))) { //$NON-NLS-1$ //$NON-NLS-2$
					throw new PDFException("Damaged cross-reference table"); //$NON-NLS-1$
				}
				rows.add(new int[] { start + i, k.equals("n") ? OFFSET : FREE, off, gen }); //$NON-NLS-1$
			}
		}
		if (!"trailer".equals(p.readKeyword())) { //$NON-NLS-1$
			throw new PDFException("No trailer after the cross-reference table"); //$NON-NLS-1$
		}
		PdfObject t = p.readObject();
		if (!(t instanceof PdfDictionary)) {
			throw new PDFException("Damaged trailer"); //$NON-NLS-1$
		}
		PdfDictionary trailer = (PdfDictionary) t;
		// in a hybrid file the stream lists the objects the table leaves out
		PdfObject stm = trailer.get("XRefStm"); //$NON-NLS-1$
		if (stm instanceof PdfNumber) {
			readXrefStream(stm.intValue());
		}
		for (int i = 0; i < rows.size(); i++) {
			int[] r = rows.get(i);
			set(r[0], r[1], r[2], r[3]);
		}
		noteSize(trailer);
		return trailer;
	}

	private PdfDictionary readXrefStream(int offset) throws PDFException {
		PdfParser p = new PdfParser(buf, store);
		p.setPosition(offset);
		PdfObject o = p.readIndirect(-1);
		if (!(o instanceof PdfStream)) {
			throw new PDFException("No cross-reference at offset " + offset); //$NON-NLS-1$
		}
		PdfStream xs = (PdfStream) o;
		PdfObject w = xs.get("W"); //$NON-NLS-1$
		if (!(w instanceof PdfArray) || ((PdfArray) w).size() < 3) {
			throw new PDFException("Damaged cross-reference stream"); //$NON-NLS-1$
		}
		int[] widths = new int[3];
		for (int i = 0; i < 3; i++) {
			widths[i] = ((PdfArray) w).get(i).intValue();
		}
		noteSize(xs);
		PdfObject sizeObj = xs.get("Size"); //$NON-NLS-1$
		PdfObject index = xs.get("Index"); //$NON-NLS-1$
		int[] ranges;
		if (index instanceof PdfArray) {
			ranges = new int[((PdfArray) index).size() / 2 * 2];
			for (int i = 0; i < ranges.length; i++) {
				ranges[i] = ((PdfArray) index).get(i).intValue();
			}
		} else {
			ranges = new int[] { 0, sizeObj != null ? sizeObj.intValue() : 0 };
		}
		byte[] data = xs.getDecodedData();
		int rowLen = widths[0] + widths[1] + widths[2];
		int at = 0;
		for (int r = 0; r < ranges.length; r += 2) {
			for (int i = 0; i < ranges[r + 1] && at + rowLen <= data.length; i++) {
				int type = widths[0] == 0 ? 1 : (int) field(data, at, widths[0]);
				long f2 = field(data, at + widths[0], widths[1]);
				long f3 = field(data, at + widths[0] + widths[1], widths[2]);
				at += rowLen;
				if (type == 0) {
					set(ranges[r] + i, FREE, 0, 0);
				} else if (type == 1) {
					set(ranges[r] + i, OFFSET, (int) f2, (int) f3);
				} else if (type == 2) {
					set(ranges[r] + i, COMPRESSED, (int) f2, (int) f3);
				}
			}
		}
		PdfDictionary trailer = new PdfDictionary();
		for (Enumeration<String> e = xs.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			if (!isStreamKey(k) || k.equals("Prev")) { //$NON-NLS-1$
				trailer.put(k, xs.getRaw(k).copy());
			}
		}
		return trailer;
	}

	private static long field(byte[] data, int at, int width) {
		long v = 0;
		for (int i = 0; i < width; i++) {
			v = (v << 8) | (data[at + i] & 0xff);
		}
		return v;
	}

	private void noteSize(PdfDictionary dict) throws PDFException {
		PdfObject s = dict.get("Size"); //$NON-NLS-1$
		if (s instanceof PdfNumber) {
			size = Math.max(size, s.intValue());
		}
	}

	/**
	 * Sets an entry unless a newer section set it already.
	 */
	private void set(int num, int k, int f2, int f3) {
		if (num < 0 || num > 10000000) {
			return;
		}
		if (num >= kind.length) {
			int n = Math.max(num + 1, kind.length * 2);
			kind = Arrays.copyOf(kind, n);
			field2 = Arrays.copyOf(field2, n);
			field3 = Arrays.copyOf(field3, n);
		}
		if (kind[num] == NONE) {
			kind[num] = k;
			field2[num] = f2;
			field3[num] = f3;
			size = Math.max(size, num + 1);
		}
	}

	/**
	 * @return true when every object at an offset starts there with its own number
	 */
	private boolean offsetsMatch() {
		for (int i = 1; i < kind.length; i++) {
			if (kind[i] == OFFSET && !headerAt(field2[i], i)) {
				return false;
			}
		}
		return true;
	}

	private boolean headerAt(int offset, int num) {
		if (offset < 0 || offset >= buf.length) {
			return false;
		}
		PdfParser p = new PdfParser(buf, null);
		p.setPosition(offset);
		return p.readInt() == num && p.readInt() >= 0 && "obj".equals(p.readKeyword()); //$NON-NLS-1$
	}

	/**
	 * Rebuilds the entries by scanning the file for "n g obj"; a later object of a number
	 * replaces an earlier one.
	 * 
	 * @return the trailer found: the merged trailer dictionaries, or the entries of a
	 *         cross-reference stream, or a Root entry naming the catalog found
	 */
	private PdfDictionary rebuild() throws PDFException {
		rebuilt = true;
		kind = new int[0];
		field2 = new int[0];
		field3 = new int[0];
		unlistedStreams.clear();
		Vector<int[]> found = new Vector<int[]>();
		for (int i = PdfParser.indexOf(buf, "obj", 0, buf.length); i >= 0; i = PdfParser.indexOf(buf, "obj", i + 3, buf.length)) { //$NON-NLS-1$ //$NON-NLS-2$
			if (i + 3 < buf.length && !PdfParser.isDelimiterOrSpace(buf[i + 3])) {
				continue;
			}
			int j = i - 1;
			int genEnd = skipBack(j, true);
			int genStart = skipBack(genEnd, false);
			int numEnd = skipBack(genStart, true);
			int numStart = skipBack(numEnd, false);
			if (genEnd == j || genStart == genEnd || numEnd == genStart || numStart == numEnd
					|| (numStart >= 0 && !PdfParser.isDelimiterOrSpace(buf[numStart]))) {
				continue;
			}
			PdfParser p = new PdfParser(buf, null);
			p.setPosition(numStart + 1);
			int num = p.readInt();
			int gen = p.readInt();
			if (num > 0 && gen >= 0) {
				found.add(new int[] { num, numStart + 1, gen });
			}
		}
		for (int i = found.size() - 1; i >= 0; i--) {
			int[] f = found.get(i);
			set(f[0], OFFSET, f[1], f[2]);
		}

		PdfDictionary trailer = new PdfDictionary();
		for (int i = PdfParser.indexOf(buf, "trailer", 0, buf.length); i >= 0; i = PdfParser.indexOf(buf, "trailer", i + 7, buf.length)) { //$NON-NLS-1$ //$NON-NLS-2$
			PdfParser p = new PdfParser(buf, store);
			p.setPosition(i + 7);
			PdfObject t = p.readObject();
			if (t instanceof PdfDictionary) {
				PdfDictionary older = trailer;
				trailer = (PdfDictionary) t;
				merge(trailer, older);
			}
		}
		PdfReference catalog = null;
		for (int num = 1; num < kind.length; num++) {
			if (kind[num] != OFFSET) {
				continue;
			}
			PdfParser p = new PdfParser(buf, store);
			p.setPosition(field2[num]);
			PdfObject o;
			try {
				o = p.readIndirect(num);
			} catch (RuntimeException e) {
				continue;
			}
			if (!(o instanceof PdfDictionary)) {
				continue;
			}
			PdfObject type = ((PdfDictionary) o).getRaw("Type"); //$NON-NLS-1$
			if (type == null) {
				continue;
			}
			if (type.equalsName("ObjStm")) { //$NON-NLS-1$
				unlistedStreams.add(Integer.valueOf(num));
			} else if (type.equalsName("XRef") && trailer.getRaw("Root") == null) { //$NON-NLS-1$ //$NON-NLS-2$
				for (Enumeration<String> e = ((PdfDictionary) o).keys(); e.hasMoreElements();) {
					String k = e.nextElement();
					if (!isStreamKey(k) && trailer.getRaw(k) == null) {
						trailer.put(k, ((PdfDictionary) o).getRaw(k));
					}
				}
			} else if (type.equalsName("Catalog") && catalog == null) { //$NON-NLS-1$
				catalog = new PdfRef(num, field3[num], store);
			}
		}
		if (trailer.getRaw("Root") == null && catalog != null) { //$NON-NLS-1$
			trailer.put("Root", catalog); //$NON-NLS-1$
		}
		return trailer;
	}

	/**
	 * Moves back from a position over white space (or over digits), returning the position
	 * before the run.
	 */
	private int skipBack(int j, boolean space) {
		while (j >= 0 && (space ? PdfParser.isSpace(buf[j]) : (buf[j] >= '0' && buf[j] <= '9'))) {
			j--;
		}
		return j;
	}

	/**
	 * Marks an object as being loaded.
	 * 
	 * @return false when it was marked before
	 */
	boolean claim(int num) {
		if (claimed.get(num)) {
			return false;
		}
		claimed.set(num);
		return true;
	}

	/**
	 * Loads an object and puts it into the store; the other objects of its object stream come
	 * with it.
	 * 
	 * @return the object, or null when the document has none of that number
	 */
	PdfObject load(int num) throws PDFException {
		if ((num >= kind.length || kind[num] == NONE) && !unlistedStreams.isEmpty()) {
			listObjectStreams();
		}
		if (num >= kind.length) {
			return null;
		}
		if (kind[num] == OFFSET) {
			if (!headerAt(field2[num], num)) {
				if (rebuilt) {
					return null;
				}
				rebuild();
				return load(num);
			}
			PdfParser p = new PdfParser(buf, store);
			p.setPosition(field2[num]);
			if (num != plainObject) {
				p.setCiphers(stringCipher, streamCipher, decryptMetadata);
			}
			PdfObject o = p.readIndirect(num);
			if (o != null) {
				store.putLoaded(num, p.getGeneration(), o);
			}
			return o;
		}
		if (kind[num] == COMPRESSED) {
			return loadFromStream(field2[num], num);
		}
		return null;
	}

	private PdfObject loadFromStream(int streamNum, int wanted) throws PDFException {
		PdfObject s = store.getObject(streamNum, 0);
		if (!(s instanceof PdfStream)) {
			return null;
		}
		PdfStream os = (PdfStream) s;
		byte[] data = os.getDecodedData();
		PdfObject n = os.get("N"); //$NON-NLS-1$
		PdfObject first = os.get("First"); //$NON-NLS-1$
		if (n == null || first == null) {
			return null;
		}
		PdfParser header = new PdfParser(data, store);
		int count = Math.max(0, Math.min(n.intValue(), data.length / 4));
		int[] nums = new int[count];
		int[] offs = new int[count];
		for (int i = 0; i < count; i++) {
			nums[i] = header.readInt();
			offs[i] = first.intValue() + header.readInt();
			if (nums[i] < 0 || offs[i] < first.intValue()) {
				count = i;
				break;
			}
		}
		PdfObject result = null;
		for (int i = 0; i < count; i++) {
			int num = nums[i];
			boolean listed = num < kind.length && kind[num] == COMPRESSED && field2[num] == streamNum;
			if (listed && (num == wanted || claim(num))) {
				// an object ends where the next one starts
				int end = i + 1 < count && offs[i + 1] > offs[i] ? offs[i + 1] : data.length;
				PdfParser p = new PdfParser(data, offs[i], end, store);
				PdfObject o = p.readObject();
				if (o != null) {
					store.putLoaded(num, 0, o);
				}
				if (num == wanted) {
					result = o;
				}
			}
		}
		return result;
	}

	/**
	 * Adds the objects of the object streams found by a scan that have no entry yet.
	 */
	private void listObjectStreams() throws PDFException {
		Vector<Integer> streams = new Vector<Integer>(unlistedStreams);
		unlistedStreams.clear();
		for (int i = 0; i < streams.size(); i++) {
			int sn = streams.get(i).intValue();
			PdfObject s = store.getObject(sn, 0);
			if (!(s instanceof PdfStream)) {
				continue;
			}
			PdfObject n = ((PdfStream) s).get("N"); //$NON-NLS-1$
			PdfParser header = new PdfParser(((PdfStream) s).getDecodedData(), null);
			for (int k = 0; n != null && k < n.intValue(); k++) {
				int num = header.readInt();
				if (header.readInt() < 0 || num < 0) {
					break;
				}
				set(num, COMPRESSED, sn, k);
			}
		}
	}
}
