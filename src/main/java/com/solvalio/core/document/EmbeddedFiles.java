package com.solvalio.core.document;

import com.solvalio.page.store.ProcessStore;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.TrackedList;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.util.PdfConverter;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The files embedded in a document, read from the EmbeddedFiles name tree of the catalog.
 */
public class EmbeddedFiles {
	/**
	 * The embedded files, in name tree order.
	 */
	private TrackedList files = new TrackedList(false);

	/**
	 * Reads the embedded files of a document.
	 * 
	 * @param catalog
	 *            the document catalog.
	 * @throws PDFException
	 */
	@SuppressWarnings("unchecked")
	public EmbeddedFiles(PdfDictionary catalog) throws PDFException {
		PdfObject names = catalog.get("Names"); //$NON-NLS-1$

		if (names instanceof PdfDictionary) {
			PdfObject tree = ((PdfDictionary) names).get("EmbeddedFiles"); //$NON-NLS-1$

			if (tree instanceof PdfDictionary) {
				readNode((PdfDictionary) tree, new HashSet());
			}
		}

		files.setModified(false);
	}

	/**
	 * @return the embedded files; the list is the document's own.
	 */
	public TrackedList getFiles() {
		return files;
	}

	/**
	 * Embeds a file: stores its data and file specification and adds it to the name tree. The
	 * caller adds the returned file to getFiles().
	 * 
	 * @param store
	 *            the store of the document.
	 * @param file
	 *            the file to embed.
	 * @param catalog
	 *            the document catalog.
	 * @return the embedded file, or null if it was not added.
	 * @throws IOException
	 * @throws PDFException
	 */
	public IEmbeddedFile addFile(ProcessStore store, File file, PdfDictionary catalog) throws IOException,
			PDFException {
		byte[] data = java.nio.file.Files.readAllBytes(file.toPath());
		PdfStream stream = new PdfStream();
		stream.put("Type", new PdfName("EmbeddedFile")); //$NON-NLS-1$ //$NON-NLS-2$
		stream.setData(data);
		PdfDictionary params = new PdfDictionary();
		params.put("Size", new PdfNumber(data.length)); //$NON-NLS-1$
		params.put("ModDate", PdfConverter.toPdfDate(new java.util.Date(file.lastModified()))); //$NON-NLS-1$
		stream.put("Params", params); //$NON-NLS-1$

		PdfDictionary spec = new PdfDictionary();
		spec.put("Type", new PdfName("Filespec")); //$NON-NLS-1$ //$NON-NLS-2$
		spec.put("F", new PdfString(file.getName())); //$NON-NLS-1$
		spec.put("UF", new PdfString(file.getName())); //$NON-NLS-1$
		PdfDictionary ef = new PdfDictionary();
		ef.put("F", store.addObject(stream)); //$NON-NLS-1$
		spec.put("EF", ef); //$NON-NLS-1$

		PdfObject names = catalog.get("Names"); //$NON-NLS-1$
		if (!(names instanceof PdfDictionary)) {
			names = new PdfDictionary();
			catalog.put("Names", names); //$NON-NLS-1$
		}
		PdfObject tree = ((PdfDictionary) names).get("EmbeddedFiles"); //$NON-NLS-1$
		if (!(tree instanceof PdfDictionary)) {
			tree = new PdfDictionary();
			((PdfDictionary) names).put("EmbeddedFiles", store.addObject(tree)); //$NON-NLS-1$
		}
		PdfDictionary node = (PdfDictionary) tree;
		String key = file.getName();
		for (int n = 2; treeHasKey(node, key, new HashSet()); n++) {
			key = file.getName() + " (" + n + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		// in a tree of several nodes the new name goes into the leaf whose range takes it
		List<PdfDictionary> path = new ArrayList<PdfDictionary>();
		Set<PdfDictionary> visited = new HashSet<PdfDictionary>();
		PdfObject pairs = node.get("Names"); //$NON-NLS-1$
		while (!(pairs instanceof OperandArray) && node.get("Kids") != null && visited.add(node)) { //$NON-NLS-1$
			OperandArray kids = (OperandArray) node.get("Kids"); //$NON-NLS-1$
			PdfDictionary next = null;
			for (int k = 0; k < kids.size(); k++) {
				PdfObject kid = kids.get(k);
				PdfObject limits = kid instanceof PdfDictionary ? ((PdfDictionary) kid).get("Limits") : null; //$NON-NLS-1$
				if (kid instanceof PdfDictionary && (next == null || limits instanceof OperandArray && ((OperandArray) limits).size() == 2
						&& ((OperandArray) limits).get(0).getStringValue().compareTo(key) <= 0)) {
					next = (PdfDictionary) kid;
				}
			}
			if (next == null) {
				next = new PdfDictionary();
				kids.add(store.addObject(next));
			}
			node = next;
			path.add(node);
			pairs = node.get("Names"); //$NON-NLS-1$
		}
		if (!(pairs instanceof OperandArray)) {
			pairs = new OperandArray();
			node.put("Names", pairs); //$NON-NLS-1$
		}
		// the keys of a name tree are kept in order
		OperandArray array = (OperandArray) pairs;
		int at = 0;
		while (at + 1 < array.size() && array.get(at).getStringValue().compareTo(key) < 0) {
			at += 2;
		}
		array.insert(store.addObject(spec), at);
		array.insert(new PdfString(key), at);
		for (int p = 0; p < path.size(); p++) {
			PdfDictionary d = path.get(p);
			PdfObject old = d.get("Limits"); //$NON-NLS-1$
			String lo = key;
			String hi = key;
			if (old instanceof OperandArray && ((OperandArray) old).size() == 2) {
				String a = ((OperandArray) old).get(0).getStringValue();
				String b = ((OperandArray) old).get(1).getStringValue();
				lo = a.compareTo(key) < 0 ? a : key;
				hi = b.compareTo(key) > 0 ? b : key;
			}
			OperandArray limits = new OperandArray();
			limits.add(new PdfString(lo));
			limits.add(new PdfString(hi));
			d.put("Limits", limits); //$NON-NLS-1$
		}
		if (path.isEmpty()) {
			node.remove("Limits"); //$NON-NLS-1$
		}
		files.setModified(true);
		return new FileSpec(key, spec);
	}

	/**
	 * Removes an embedded file from the name tree. The caller removes it from getFiles().
	 * 
	 * @param file
	 *            the embedded file.
	 * @param catalog
	 *            the document catalog.
	 * @return true if the name tree changed.
	 * @throws PDFException
	 */
	public boolean removeFile(IEmbeddedFile file, PdfDictionary catalog) throws PDFException {
		if (!(file instanceof FileSpec)) {
			return false;
		}
		PdfObject names = catalog.get("Names"); //$NON-NLS-1$
		PdfObject tree = names instanceof PdfDictionary ? ((PdfDictionary) names).get("EmbeddedFiles") : null; //$NON-NLS-1$
		if (tree instanceof PdfDictionary && remove((PdfDictionary) tree, ((FileSpec) file).spec, new HashSet())) {
			files.setModified(true);
			return true;
		}
		return false;
	}

	private static boolean hasKey(OperandArray pairs, String key) {
		for (int i = 0; i + 1 < pairs.size(); i += 2) {
			if (key.equals(pairs.get(i).getStringValue())) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private static boolean treeHasKey(PdfDictionary node, String key, Set seen) throws PDFException {
		if (!seen.add(node)) {
			return false;
		}
		PdfObject names = node.get("Names"); //$NON-NLS-1$
		if (names instanceof OperandArray && hasKey((OperandArray) names, key)) {
			return true;
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids instanceof OperandArray && i < ((OperandArray) kids).size(); i++) {
			PdfObject kid = ((OperandArray) kids).get(i);
			if (kid instanceof PdfDictionary && treeHasKey((PdfDictionary) kid, key, seen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the pair whose value is the given file specification from a node of the name
	 * tree or the nodes under it.
	 */
	@SuppressWarnings("unchecked")
	private static boolean remove(PdfDictionary node, PdfDictionary spec, Set seen) throws PDFException {
		if (!seen.add(node)) {
			return false;
		}
		PdfObject names = node.get("Names"); //$NON-NLS-1$
		if (names instanceof OperandArray) {
			OperandArray pairs = (OperandArray) names;
			for (int i = 0; i + 1 < pairs.size(); i += 2) {
				if (pairs.get(i + 1) == spec) {
					pairs.remove(i + 1);
					pairs.remove(i);
					return true;
				}
			}
		}
		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		for (int i = 0; kids instanceof OperandArray && i < ((OperandArray) kids).size(); i++) {
			PdfObject kid = ((OperandArray) kids).get(i);
			if (kid instanceof PdfDictionary && remove((PdfDictionary) kid, spec, seen)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a node of the name tree: its Names pairs, then its Kids. A node reached twice is
	 * skipped.
	 */
	@SuppressWarnings("unchecked")
	private void readNode(PdfDictionary node, Set seen) throws PDFException {
		if (!seen.add(node)) {
			return;
		}

		PdfObject names = node.get("Names"); //$NON-NLS-1$
		if (names instanceof OperandArray) {
			OperandArray pairs = (OperandArray) names;

			for (int i = 0; i + 1 < pairs.size(); i += 2) {
				PdfObject key = pairs.get(i);
				PdfObject spec = pairs.get(i + 1);

				if (spec instanceof PdfDictionary) {
					String name = key instanceof PdfString ? ((PdfString) key).getText() : null;
					files.add(new FileSpec(name, (PdfDictionary) spec));
				}
			}
		}

		PdfObject kids = node.get("Kids"); //$NON-NLS-1$
		if (kids instanceof OperandArray) {
			OperandArray kidArray = (OperandArray) kids;

			for (int i = 0; i < kidArray.size(); i++) {
				PdfObject kid = kidArray.get(i);

				if (kid instanceof PdfDictionary) {
					readNode((PdfDictionary) kid, seen);
				}
			}
		}
	}

	/**
	 * An embedded file read from its file specification dictionary.
	 */
	private static class FileSpec implements IEmbeddedFile {
		/**
		 * The key of the file in the name tree.
		 */
		private String treeName;

		private PdfDictionary spec;

		FileSpec(String treeName, PdfDictionary spec) {
			this.treeName = treeName;
			this.spec = spec;
		}

		/**
		 * Returns the UF (Unicode) file name, else the F file name, else the name tree key.
		 */
		public String getFileName() {
			PdfObject name = null;
			try {
				name = spec.get("UF"); //$NON-NLS-1$
				if (!(name instanceof PdfString)) {
					name = spec.get("F"); //$NON-NLS-1$
				}
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
			}

			return name instanceof PdfString ? ((PdfString) name).getText() : treeName;
		}

		/**
		 * Writes the decoded data of the F entry of the EF dictionary.
		 */
		public void saveFile(File file) throws IOException, PDFException {
			PdfObject ef = spec.get("EF"); //$NON-NLS-1$
			PdfObject data = ef instanceof PdfDictionary ? ((PdfDictionary) ef).get("F") : null; //$NON-NLS-1$

			if (!(data instanceof PdfStream)) {
				throw new PDFException("No embedded data for " + getFileName()); //$NON-NLS-1$
			}

			byte[] bytes = ((PdfStream) data).getDecodedBytes();

			OutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		}
	}
}
