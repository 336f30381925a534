package com.solvalio.pdf.util;

import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfNumber;

/**
 * Rectangle helpers
 */
public class RectUtils {
	private RectUtils() {
	}

	/**
	 * Make a PDF rectangle array
	 * 
	 * @param llx
	 *            x of the lower left corner
	 * @param lly
	 *            y of the lower left corner
	 * @param urx
	 *            x of the upper right corner
	 * @param ury
	 *            y of the upper right corner
	 * @return the array [llx lly urx ury]
	 */
	public static OperandArray toArray(double llx, double lly, double urx, double ury) {
		OperandArray array = new OperandArray();
		array.add(new PdfNumber(llx));
		array.add(new PdfNumber(lly));
		array.add(new PdfNumber(urx));
		array.add(new PdfNumber(ury));
		return array;
	}
}
