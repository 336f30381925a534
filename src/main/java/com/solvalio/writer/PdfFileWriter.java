package com.solvalio.writer;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.io.ObjectTable;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReference;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.PdfOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the objects reachable from a trailer as a PDF file: with a cross-reference table, with
 * object streams and a cross-reference stream, or as an incremental update appended to the
 * bytes of the original file. Strings and streams are encrypted with the ciphers of the security
 * handler, except in the encryption dictionary and the cross-reference stream.
 */
public class PdfFileWriter {
	static final byte[] BINARY_MARK = { '%', (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n' };

	final PdfDictionary trailer;
	final StandardSecurityHandler securityHandler;

	/**
	 * The objects to write, in order; objects[i] is numbered numbers[i].
	 */
	final List<PdfObject> objects = new ArrayList<PdfObject>();
	final Map<PdfObject, int[]> numbers = new IdentityHashMap<PdfObject, int[]>();

	/**
	 * The table whose numbers are kept, or null to number the objects from 1 in order.
	 */
	private ObjectTable keepNumbers;
	private int nextNumber = 1;
	private PdfObject encryptDict;
	private final List<PdfReference> references = new ArrayList<PdfReference>();
	private final List<PdfObject> referenced = new ArrayList<PdfObject>();
	private final ArrayDeque<PdfObject> queue = new ArrayDeque<PdfObject>();
	private final Set<PdfObject> scanned = Collections.newSetFromMap(new IdentityHashMap<PdfObject, Boolean>());

	/**
	 * @param trailer
	 *            the trailer: Root, Info, ID and Encrypt are written
	 * @param securityHandler
	 *            the handler that encrypts the document, or null
	 */
	public PdfFileWriter(PdfDictionary trailer, StandardSecurityHandler securityHandler) {
		this.trailer = trailer;
		this.securityHandler = securityHandler;
	}

	/**
	 * Keeps the object numbers of a table (for an incremental update); objects not stored there
	 * are numbered after its last one.
	 */
	public void keepNumbers(ObjectTable table, int firstFree) {
		keepNumbers = table;
		nextNumber = Math.max(nextNumber, firstFree);
	}

	static PdfObject resolve(PdfObject o) {
		for (int depth = 0; o instanceof PdfReference && depth < 32; depth++) {
			o = ((PdfReference) o).getObject();
		}
		return o instanceof PdfReference ? null : o;
	}

	/**
	 * Collects the objects reachable from the trailer and the extra roots, numbering them in the
	 * order they are found.
	 */
	public void collect(List extraRoots) throws PDFException {
		visit(trailer.getRaw("Root"), true, null); //$NON-NLS-1$
		visit(trailer.getRaw("Info"), true, null); //$NON-NLS-1$
		PdfObject enc = trailer.getRaw("Encrypt"); //$NON-NLS-1$
		encryptDict = resolve(enc);
		if (enc instanceof PdfReference) {
			visit(enc, true, null);
		}
		for (int i = 0; extraRoots != null && i < extraRoots.size(); i++) {
			visit((PdfObject) extraRoots.get(i), true, null);
		}
		drain();
	}

	void drain() throws PDFException {
		while (!queue.isEmpty()) {
			scan(queue.poll());
		}
	}

	/**
	 * Numbers an object as an indirect object unless it has a number already.
	 */
	int[] number(PdfObject obj, PdfReference via) {
		int[] id = numbers.get(obj);
		if (id != null) {
			return id;
		}
		if (keepNumbers != null) {
			PdfReference ref = via != null ? via : obj.getRef();
			if (ref != null && ref.getObjectNumber() > 0
					&& keepNumbers.getObject(ref.getObjectNumber(), ref.getGeneration()) == obj) {
				id = new int[] { ref.getObjectNumber(), ref.getGeneration() };
			}
		}
		if (id == null) {
			id = new int[] { nextNumber++, 0 };
		}
		numbers.put(obj, id);
		objects.add(obj);
		queue.add(obj);
		return id;
	}

	void visit(PdfObject value, boolean indirect, PdfObject container) throws PDFException {
		PdfReference via = null;
		if (value instanceof PdfReference) {
			via = (PdfReference) value;
			value = resolve(value);
			references.add(via);
			referenced.add(value);
			indirect = true;
		}
		if (value == null) {
			return;
		}
		if (indirect || value instanceof PdfStream) {
			number(value, via);
		} else if (value instanceof PdfDictionary || value instanceof PdfArray) {
			scan(value);
		}
	}

	void scan(PdfObject obj) throws PDFException {
		if (!scanned.add(obj)) {
			return;
		}
		if (obj instanceof PdfDictionary) {
			PdfDictionary dict = (PdfDictionary) obj;
			for (Enumeration<String> e = dict.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				if (!(obj instanceof PdfStream && "Length".equals(key))) { //$NON-NLS-1$
					visit(dict.getRaw(key), false, obj);
				}
			}
		} else if (obj instanceof PdfArray) {
			PdfArray arr = (PdfArray) obj;
			for (int i = 0; i < arr.size(); i++) {
				visit(arr.getRaw(i), false, obj);
			}
		}
	}

	/**
	 * @return the collected objects, in the order they are numbered
	 */
	public java.util.Vector<PdfObject> getObjects() {
		return new java.util.Vector<PdfObject>(objects);
	}

	/**
	 * Picks the references met while collecting that lead to their object through the given
	 * table (or hold it unnumbered), with the numbers their objects were given: references of
	 * other documents are left to them.
	 * 
	 * @return the references and, at the same index, the new numbers
	 */
	public Object[] ownReferences(ObjectTable table) {
		List<PdfReference> refs = new ArrayList<PdfReference>();
		List<Integer> nums = new ArrayList<Integer>();
		for (int i = 0; i < references.size(); i++) {
			PdfReference ref = references.get(i);
			int[] id = referenced.get(i) != null ? numbers.get(referenced.get(i)) : null;
			if (id != null && !(ref instanceof com.solvalio.pdf.objects.PdfObjectHolder) && (ref.getObjectNumber() == 0
					|| table.getObject(ref.getObjectNumber(), ref.getGeneration()) == referenced.get(i))) {
				refs.add(ref);
				nums.add(Integer.valueOf(id[0]));
			}
		}
		return new Object[] { refs, nums };
	}

	/**
	 * Registers the numbers of the collected objects with the output stream.
	 */
	void register(PdfOutputStream out) {
		for (int i = 0; i < objects.size(); i++) {
			int[] id = numbers.get(objects.get(i));
			out.setObjectNumber(objects.get(i), id[0], id[1]);
		}
	}

	/**
	 * Writes one indirect object.
	 */
	void writeIndirect(PdfOutputStream out, PdfObject obj) throws IOException, PDFException {
		int[] id = numbers.get(obj);
		out.writeString(id[0] + " " + id[1] + " obj\n"); //$NON-NLS-1$ //$NON-NLS-2$
		obj.writeObject(out, obj == encryptDict ? null : securityHandler, id[0], id[1]);
		out.writeString("\nendobj\n"); //$NON-NLS-1$
	}

	static void header(PdfOutputStream out, String version) throws IOException {
		out.writeString("%PDF-" + version + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		out.write(BINARY_MARK);
	}

	/**
	 * The trailer entries written: Size, Root, Info, ID, Encrypt.
	 */
	PdfDictionary trailerEntries(int size) throws PDFException {
		PdfDictionary t = new PdfDictionary();
		t.put("Size", new PdfNumber(size)); //$NON-NLS-1$
		putRef(t, "Root"); //$NON-NLS-1$
		putRef(t, "Info"); //$NON-NLS-1$
		PdfObject id = resolve(trailer.getRaw("ID")); //$NON-NLS-1$
		if (id instanceof PdfArray) {
			t.put("ID", id); //$NON-NLS-1$
		}
		PdfObject enc = trailer.getRaw("Encrypt"); //$NON-NLS-1$
		if (encryptDict != null) {
			t.put("Encrypt", enc instanceof PdfReference ? new PdfReference(encryptDict) : encryptDict); //$NON-NLS-1$
		}
		return t;
	}

	private void putRef(PdfDictionary t, String key) {
		PdfObject target = resolve(trailer.getRaw(key));
		if (target != null && numbers.containsKey(target)) {
			t.put(key, new PdfReference(target));
		}
	}

	int maxNumber() {
		int max = 0;
		for (int i = 0; i < objects.size(); i++) {
			max = Math.max(max, numbers.get(objects.get(i))[0]);
		}
		return max;
	}

	/**
	 * Writes a complete file with a cross-reference table.
	 */
	public void write(OutputStream os, String version) throws IOException, PDFException {
		PdfOutputStream out = new PdfOutputStream(os);
		register(out);
		header(out, version);
		long[] offsets = new long[objects.size()];
		for (int i = 0; i < objects.size(); i++) {
			offsets[i] = out.position();
			writeIndirect(out, objects.get(i));
		}
		long xref = out.position();
		int size = objects.size() + 1;
		StringBuffer sb = new StringBuffer("xref\n0 ").append(size).append("\n0000000000 65535 f\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < offsets.length; i++) {
			sb.append(xrefEntry(offsets[i], 0));
		}
		out.writeString(sb.append("trailer\n").toString()); //$NON-NLS-1$
		trailerEntries(size).writeObject(out, null, 0, 0);
		out.writeString("\nstartxref\n" + xref + "\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
	}

	static String xrefEntry(long offset, int generation) {
		String o = "000000000" + offset; //$NON-NLS-1$
		String g = "0000" + generation; //$NON-NLS-1$
		return o.substring(o.length() - 10) + " " + g.substring(g.length() - 5) + " n\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes a complete file whose objects other than streams are packed into object streams,
	 * with a cross-reference stream.
	 */
	public void writeCompressed(OutputStream os, String version) throws IOException, PDFException {
		PdfOutputStream out = new PdfOutputStream(os);
		register(out);
		header(out, version);
		int count = objects.size();
		long[] offsets = new long[count + 1];
		int[] inStream = new int[count + 1];
		int[] indexInStream = new int[count + 1];
		List<PdfObject> packed = new ArrayList<PdfObject>();
		for (int i = 0; i < count; i++) {
			PdfObject obj = objects.get(i);
			if (obj instanceof PdfStream || obj == encryptDict) {
				offsets[i + 1] = out.position();
				writeIndirect(out, obj);
			} else {
				packed.add(obj);
			}
		}
		List<Long> streamOffsets = new ArrayList<Long>();
		int streamNumber = count;
		for (int first = 0; first < packed.size(); first += 100) {
			streamNumber++;
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			PdfOutputStream bodyOut = new PdfOutputStream(body, out);
			int n = Math.min(100, packed.size() - first);
			for (int k = 0; k < n; k++) {
				PdfObject obj = packed.get(first + k);
				int num = numbers.get(obj)[0];
				head.write((num + " " + bodyOut.position() + " ").getBytes("ISO-8859-1")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				obj.writeObject(bodyOut, null, num, 0);
				bodyOut.write('\n');
				inStream[num] = streamNumber;
				indexInStream[num] = k;
			}
			head.write('\n');
			PdfStream objStm = new PdfStream();
			objStm.put("Type", new PdfName("ObjStm")); //$NON-NLS-1$ //$NON-NLS-2$
			objStm.put("N", new PdfNumber(n)); //$NON-NLS-1$
			objStm.put("First", new PdfNumber(head.size())); //$NON-NLS-1$
			head.write(body.toByteArray());
			objStm.setData(head.toByteArray());
			streamOffsets.add(Long.valueOf(out.position()));
			out.writeString(streamNumber + " 0 obj\n"); //$NON-NLS-1$
			objStm.writeObject(out, securityHandler, streamNumber, 0);
			out.writeString("\nendobj\n"); //$NON-NLS-1$
		}
		int xrefNumber = streamNumber + 1;
		long xrefOffset = out.position();
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		row(rows, 0, 0, 65535);
		for (int num = 1; num <= count; num++) {
			if (inStream[num] > 0) {
				row(rows, 2, inStream[num], indexInStream[num]);
			} else {
				row(rows, 1, offsets[num], 0);
			}
		}
		for (int k = 0; k < streamOffsets.size(); k++) {
			row(rows, 1, streamOffsets.get(k).longValue(), 0);
		}
		row(rows, 1, xrefOffset, 0);
		PdfStream xrefStream = new PdfStream();
		PdfDictionary t = trailerEntries(xrefNumber + 1);
		for (Enumeration<String> e = t.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			xrefStream.put(k, t.getRaw(k));
		}
		xrefStream.put("Type", new PdfName("XRef")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfArray w = new PdfArray();
		w.add(new PdfNumber(1));
		w.add(new PdfNumber(4));
		w.add(new PdfNumber(2));
		xrefStream.put("W", w); //$NON-NLS-1$
		xrefStream.setData(rows.toByteArray());
		out.writeString(xrefNumber + " 0 obj\n"); //$NON-NLS-1$
		xrefStream.writeObject(out, null, xrefNumber, 0);
		out.writeString("\nendobj\nstartxref\n" + xrefOffset + "\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
	}

	static void row(ByteArrayOutputStream rows, int type, long field2, int field3) {
		rows.write(type);
		for (int shift = 24; shift >= 0; shift -= 8) {
			rows.write((int) (field2 >> shift) & 0xff);
		}
		rows.write((field3 >> 8) & 0xff);
		rows.write(field3 & 0xff);
	}

	/**
	 * Appends the collected objects, with their own numbers, to the original file as an
	 * incremental update.
	 * 
	 * @param original
	 *            the bytes of the original file
	 */
	public void writeUpdate(OutputStream os, byte[] original) throws IOException, PDFException {
		PdfOutputStream out = new PdfOutputStream(os);
		register(out);
		out.write(original);
		if (original.length > 0 && original[original.length - 1] != '\n' && original[original.length - 1] != '\r') {
			out.write('\n');
		}
		int max = maxNumber();
		long[] offsets = new long[max + 1];
		int[] gens = new int[max + 1];
		boolean[] present = new boolean[max + 1];
		for (int i = 0; i < objects.size(); i++) {
			int[] id = numbers.get(objects.get(i));
			offsets[id[0]] = out.position();
			gens[id[0]] = id[1];
			present[id[0]] = true;
			writeIndirect(out, objects.get(i));
		}
		long xref = out.position();
		StringBuffer sb = new StringBuffer("xref\n"); //$NON-NLS-1$
		for (int num = 1; num <= max; num++) {
			if (!present[num]) {
				continue;
			}
			int end = num;
			while (end + 1 <= max && present[end + 1]) {
				end++;
			}
			sb.append(num).append(' ').append(end - num + 1).append('\n');
			for (int k = num; k <= end; k++) {
				sb.append(xrefEntry(offsets[k], gens[k]));
			}
			num = end;
		}
		out.writeString(sb.append("trailer\n").toString()); //$NON-NLS-1$
		PdfDictionary t = trailerEntries(Math.max(max + 1, originalSize(original)));
		long prev = lastStartXref(original);
		if (prev >= 0) {
			t.put("Prev", new PdfNumber((double) prev)); //$NON-NLS-1$
		}
		t.writeObject(out, null, 0, 0);
		out.writeString("\nstartxref\n" + xref + "\n%%EOF\n"); //$NON-NLS-1$ //$NON-NLS-2$
		out.flush();
	}

	private int originalSize(byte[] original) {
		PdfObject size = trailer.getRaw("Size"); //$NON-NLS-1$
		return size instanceof PdfNumber ? size.intValue() : 0;
	}

	/**
	 * @return the offset given after the last startxref keyword of a file, or -1
	 */
	static long lastStartXref(byte[] file) {
		String tail = new String(file, Math.max(0, file.length - 1024), Math.min(1024, file.length),
				java.nio.charset.StandardCharsets.ISO_8859_1);
		int at = tail.lastIndexOf("startxref"); //$NON-NLS-1$
		if (at < 0) {
			return -1;
		}
		String digits = tail.substring(at + 9).trim();
		int end = 0;
		while (end < digits.length() && Character.isDigit(digits.charAt(end))) {
			end++;
		}
		return end > 0 ? Long.parseLong(digits.substring(0, end)) : -1;
	}
}
