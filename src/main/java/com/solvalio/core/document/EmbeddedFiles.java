package com.solvalio.core.document;

import com.solvalio.page.store.ProcessStore;
import com.solvalio.pdf.IEmbeddedFile;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.TrackedList;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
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
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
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
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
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
