package com.solvalio.pdf;

/**
 * The information of a document (its Info dictionary). A value that is not set is returned as
 * an empty string.
 */
public interface DocumentInfo {
	/**
	 * @return the title of the document.
	 */
	public String getTitle();

	/**
	 * @return the author of the document.
	 */
	public String getAuthor();

	/**
	 * @return the application that created the original document.
	 */
	public String getCreator();

	/**
	 * @return the application that produced the PDF.
	 */
	public String getProducer();
}
