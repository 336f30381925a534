package com.solvalio.page.content;

import com.solvalio.page.store.ProcessStore;
import com.solvalio.pdf.DocumentInfo;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.PdfConverter;

import java.util.Date;

/**
 * The document information kept in the Info dictionary named by the trailer. The dictionary is
 * read on every call and created in the store when a value is first set.
 */
public class PdfDocumentInfo implements DocumentInfo {
	private PdfDictionary trailer;

	private ProcessStore store;

	/**
	 * Creates the information of a document.
	 * 
	 * @param pageCount
	 *            the number of pages of the document (not part of the Info dictionary).
	 * @param trailer
	 *            the trailer of the document.
	 * @param store
	 *            the store the Info dictionary is added to when it is created.
	 */
	public PdfDocumentInfo(int pageCount, PdfDictionary trailer, ProcessStore store) {
		this.trailer = trailer;
		this.store = store;
	}

	public String getTitle() {
		return getText("Title"); //$NON-NLS-1$
	}

	public String getAuthor() {
		return getText("Author"); //$NON-NLS-1$
	}

	public String getCreator() {
		return getText("Creator"); //$NON-NLS-1$
	}

	public String getProducer() {
		return getText("Producer"); //$NON-NLS-1$
	}

	/**
	 * Sets the application that produced the PDF.
	 * 
	 * @param producer
	 *            the producer, or null to remove it.
	 * @throws PDFException
	 */
	public void setProducer(String producer) throws PDFException {
		put("Producer", producer == null ? null : new PdfString(producer)); //$NON-NLS-1$
	}

	/**
	 * @return the creation date, or null if it is not set or cannot be read.
	 */
	public Date getCreationDate() {
		return PdfConverter.toDate(getText("CreationDate")); //$NON-NLS-1$
	}

	/**
	 * Sets the creation date.
	 * 
	 * @param date
	 *            the date, or null to remove it.
	 * @throws PDFException
	 */
	public void setCreationDate(Date date) throws PDFException {
		put("CreationDate", date == null ? null : PdfConverter.toPdfDate(date)); //$NON-NLS-1$
	}

	/**
	 * Sets the date of the last modification.
	 * 
	 * @param date
	 *            the date, or null to remove it.
	 * @throws PDFException
	 */
	public void setModifiedDate(Date date) throws PDFException {
		put("ModDate", date == null ? null : PdfConverter.toPdfDate(date)); //$NON-NLS-1$
	}

	private String getText(String key) {
		try {
			PdfDictionary info = getInfo(false);

			if (info != null) {
				PdfObject value = info.get(key);

				if (value instanceof PdfString) {
					return ((PdfString) value).getText();
				}
			}
		} catch (PDFException e) {
			// an unreadable Info dictionary gives no value
		}

		// an absent entry reads as empty text, which the preflight report draws as it is
		return ""; //$NON-NLS-1$
	}

	private void put(String key, PdfString value) throws PDFException {
		if (value == null) {
			PdfDictionary info = getInfo(false);

			if (info != null) {
				info.remove(key);
			}
		} else {
			getInfo(true).put(key, value);
		}
	}

	private PdfDictionary getInfo(boolean create) throws PDFException {
		PdfObject info = trailer.get("Info"); //$NON-NLS-1$

		if (info instanceof PdfDictionary) {
			return (PdfDictionary) info;
		}

		if (!create) {
			return null;
		}

		PdfDictionary newInfo = new PdfDictionary();
		trailer.put("Info", store.addObject(newInfo)); //$NON-NLS-1$

		return newInfo;
	}
}
