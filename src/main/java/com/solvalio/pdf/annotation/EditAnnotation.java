package com.solvalio.pdf.annotation;

/**
 * An annotation that records a text edit, such as a strike-out that replaces text.
 */
public interface EditAnnotation {
	/**
	 * @return the kind of edit, e.g. "StrikeOutTextEdit"
	 */
	public String getId();
}
