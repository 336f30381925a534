package com.solvalio.page.content;

import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;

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
		this.name = name;
		this.paint = paint;
		this.pageTop = pageTop;
		put("Type", new PdfName("Pattern")); //$NON-NLS-1$ //$NON-NLS-2$
		put("PatternType", new PdfNumber(2)); //$NON-NLS-1$
		PdfDictionary function = new PdfDictionary();
		function.put("FunctionType", new PdfNumber(2)); //$NON-NLS-1$
		function.put("Domain", numbers(new double[] { 0, 1 })); //$NON-NLS-1$
		function.put("C0", numbers(paint.getColor1().getRGBColorComponents(null))); //$NON-NLS-1$
		function.put("C1", numbers(paint.getColor2().getRGBColorComponents(null))); //$NON-NLS-1$
		function.put("N", new PdfNumber(1)); //$NON-NLS-1$
		PdfDictionary shading = new PdfDictionary();
		shading.put("ShadingType", new PdfNumber(2)); //$NON-NLS-1$
		shading.put("ColorSpace", new PdfName("DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$
		shading.put("Coords", numbers(new double[] { paint.getPoint1().getX(), paint.getPoint1().getY(), //$NON-NLS-1$
				paint.getPoint2().getX(), paint.getPoint2().getY() }));
		shading.put("Function", function); //$NON-NLS-1$
		OperandArray extend = new OperandArray();
		extend.add(new PdfBoolean(true));
		extend.add(new PdfBoolean(true));
		shading.put("Extend", extend); //$NON-NLS-1$
		put("Shading", shading); //$NON-NLS-1$
		put("Matrix", numbers(new double[] { 1, 0, 0, -1, 0, pageTop })); //$NON-NLS-1$
	}

	private static OperandArray numbers(double[] values) {
		OperandArray a = new OperandArray();
		for (int i = 0; i < values.length; i++) {
			a.add(new PdfNumber(values[i]));
		}
		return a;
	}

	private static OperandArray numbers(float[] values) {
		double[] d = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			d[i] = values[i];
		}
		return numbers(d);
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
