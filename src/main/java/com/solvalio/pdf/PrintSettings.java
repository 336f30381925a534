package com.solvalio.pdf;

/**
 * Settings that decide how a page is placed on the paper when a document is printed. The page
 * printing code reads the public fields directly.
 */
public class PrintSettings {
	/**
	 * Turns the page a quarter turn when its orientation does not match the imageable area of
	 * the paper.
	 */
	public boolean m_AutoRotate;

	/**
	 * Scales a page that does not fit down to the imageable area of the paper.
	 */
	public boolean m_ShrinkToMargins;

	/**
	 * Scales a page that is smaller than the imageable area up to fill it.
	 */
	public boolean m_ExpandToMargins;

	/**
	 * Centres the page on the paper.
	 */
	public boolean m_CenterInPage;

	/**
	 * Whether comments (annotations that are not form fields) are printed with the page.
	 */
	private boolean printAnnotations = true;

	/**
	 * Creates settings that auto-rotate, shrink oversized pages to the margins and centre them,
	 * without enlarging small pages.
	 */
	public PrintSettings() {
		this(true, true, false, true);
	}

	/**
	 * Creates settings with the given flags.
	 * 
	 * @param autoRotate
	 *            value of m_AutoRotate.
	 * @param shrinkToMargins
	 *            value of m_ShrinkToMargins.
	 * @param expandToMargins
	 *            value of m_ExpandToMargins.
	 * @param centerInPage
	 *            value of m_CenterInPage.
	 */
	public PrintSettings(boolean autoRotate, boolean shrinkToMargins, boolean expandToMargins, boolean centerInPage) {
		m_AutoRotate = autoRotate;
		m_ShrinkToMargins = shrinkToMargins;
		m_ExpandToMargins = expandToMargins;
		m_CenterInPage = centerInPage;
	}

	/**
	 * Creates a copy of the given settings; later changes to either object do not affect the
	 * other.
	 * 
	 * @param other
	 *            the settings to copy.
	 */
	public PrintSettings(PrintSettings other) {
		this(other.m_AutoRotate, other.m_ShrinkToMargins, other.m_ExpandToMargins, other.m_CenterInPage);
		printAnnotations = other.printAnnotations;
	}

	/**
	 * Returns whether comments are printed with the page.
	 * 
	 * @return true if comments are printed.
	 */
	public boolean isPrintAnnotations() {
		return printAnnotations;
	}
}
