package com.solvalio.page.content;

import com.solvalio.pdf.objects.PdfDictionary;

import java.awt.GradientPaint;

/**
 * An axial shading pattern made from a Java2D gradient paint, as a page resource.
 */
public class GradientPattern extends PdfDictionary {
	protected String name;
	protected GradientPaint paint;
	protected double pageTop;

	/**
	 * Constructor: build the pattern dictionary (an axial shading between the two points and colors
	 * of the paint, with the pattern matrix flipping page space at the page top)
	 * 
	 * @param name
	 *            the name of the pattern
	 * @param paint
	 *            the gradient paint
	 * @param pageTop
	 *            the top of the page
	 */
	public GradientPattern(String name, GradientPaint paint, double pageTop) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	/**
	 * Check whether a gradient paint is the same as another one: same points, colors and cycling
	 * 
	 * @param paint
	 *            the gradient paint
	 * @param other
	 *            the other paint
	 * @return true if the same
	 */
	public static boolean matches(GradientPaint paint, Object other) {
		if (!(other instanceof GradientPaint))
			return false;
		GradientPaint o = (GradientPaint) other;
		return paint.getPoint1().equals(o.getPoint1()) && paint.getPoint2().equals(o.getPoint2()) && paint.getColor1().equals(o.getColor1())
				&& paint.getColor2().equals(o.getColor2()) && paint.isCyclic() == o.isCyclic();
	}

	/**
	 * Get the gradient paint of this pattern
	 * 
	 * @return the paint
	 */
	public GradientPaint getPaint() {
		return paint;
	}

	/**
	 * Get the resource name of this pattern
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the resource name of this pattern
	 * 
	 * @param name
	 *            the name
	 */
	public void setName(String name) {
		this.name = name;
	}
}
