package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.form.choice.FormField;
import com.solvalio.pdf.form.RadioButtonFormField;
import com.solvalio.pdf.objects.ContentWriter;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.util.PdfValues;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;

/**
 * Widget of a button field whose appearance follows its state or its image: check boxes, radio
 * buttons and image buttons.
 */
public abstract class FormWidget extends ButtonWidget {

	public FormWidget(double scale, FormField field, DocumentContext context) {
		super(scale, field, context);
	}

	/**
	 * @return the appearance stream shown now: the normal appearance, or its entry for the current
	 *         state when it is a dictionary of states; null when there is none
	 */
	public Object getAppearanceStream() {
		Object n = getAppearance();
		if (n instanceof PdfStream) {
			return n;
		}
		if (n instanceof PdfDictionary && getState() != null) {
			return readEntry((PdfDictionary) n, getState());
		}
		return null;
	}

	/**
	 * Rebuilds the appearance of the widget from its current state or image.
	 */
	public void updateAppearance() {
		PdfObject r = readEntry(dictionary, "Rect"); //$NON-NLS-1$
		if (!(r instanceof PdfArray) || ((PdfArray) r).size() != 4) {
			return;
		}
		Rectangle2D rect = PdfValues.toRectangle((PdfArray) r);
		double w = rect.getWidth();
		double h = rect.getHeight();
		StringBuffer base = new StringBuffer();
		PdfObject mk = readEntry(dictionary, "MK"); //$NON-NLS-1$
		float[] bg = mk instanceof PdfDictionary ? rgb(readEntry((PdfDictionary) mk, "BG")) : null; //$NON-NLS-1$
		float[] bc = mk instanceof PdfDictionary ? rgb(readEntry((PdfDictionary) mk, "BC")) : null; //$NON-NLS-1$
		if (bg != null) {
			base.append(color(bg)).append(" rg 0 0 ").append(n(w)).append(' ').append(n(h)).append(" re f\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		int border = base.length();
		if (bc != null) {
			base.append(color(bc)).append(" RG 1 w 0.5 0.5 ").append(n(w - 1)).append(' ').append(n(h - 1)).append(" re S\n"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		PdfDictionary ap = new PdfDictionary();
		if (this instanceof ImageWidget) {
			dictionary.remove("AP"); //$NON-NLS-1$
			PdfStream normal = stream(w, h, base.toString());
			if (((ImageWidget) this).hasImage()) {
				BufferedImage img = new BufferedImage(Math.max(1, (int) Math.ceil(w)), Math.max(1, (int) Math.ceil(h)), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(bg != null ? new Color(bg[0], bg[1], bg[2]) : Color.white);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				paint(g);
				g.dispose();
				PdfStream image = new PdfStream();
				image.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
				image.put("Subtype", new PdfName("Image")); //$NON-NLS-1$ //$NON-NLS-2$
				image.put("Width", new PdfNumber(img.getWidth())); //$NON-NLS-1$
				image.put("Height", new PdfNumber(img.getHeight())); //$NON-NLS-1$
				image.put("ColorSpace", new PdfName("DeviceRGB")); //$NON-NLS-1$ //$NON-NLS-2$
				image.put("BitsPerComponent", new PdfNumber(8)); //$NON-NLS-1$
				byte[] data = new byte[img.getWidth() * img.getHeight() * 3];
				for (int y = 0, i = 0; y < img.getHeight(); y++) {
					for (int x = 0; x < img.getWidth(); x++) {
						int p = img.getRGB(x, y);
						data[i++] = (byte) (p >> 16);
						data[i++] = (byte) (p >> 8);
						data[i++] = (byte) p;
					}
				}
				image.setData(data);
				PdfDictionary xobjects = new PdfDictionary();
				xobjects.put("Im0", image); //$NON-NLS-1$
				PdfDictionary res = new PdfDictionary();
				res.put("XObject", xobjects); //$NON-NLS-1$
				normal.put("Resources", res); //$NON-NLS-1$
				normal.setData(("q " + n(w) + " 0 0 " + n(h) + " 0 0 cm /Im0 Do Q\n" + base.substring(border)).getBytes(StandardCharsets.ISO_8859_1)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			ap.put("N", normal); //$NON-NLS-1$
		} else {
			String on = getExportValue() != null ? getExportValue() : field != null && field.getDictionary() != null && getState() != null && !"Off".equals(getState()) ? getState() : "Yes"; //$NON-NLS-1$ //$NON-NLS-2$
			float[] tc = field != null ? field.getDefaultAppearance().getColorComponents() : null;
			String mark = tc != null && tc.length == 3 ? color(tc) + " rg " + color(tc) + " RG\n" : tc != null && tc.length == 1 ? n(tc[0]) + " g " + n(tc[0]) + " G\n" : "0 g 0 G\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			if (field instanceof RadioButtonFormField) {
				double c = Math.min(w, h) / 4, k = c * 0.5523, cx = w / 2, cy = h / 2;
				mark += n(cx + c) + " " + n(cy) + " m " + n(cx + c) + " " + n(cy + k) + " " + n(cx + k) + " " + n(cy + c) + " " + n(cx) + " " + n(cy + c) + " c " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
						+ n(cx - k) + " " + n(cy + c) + " " + n(cx - c) + " " + n(cy + k) + " " + n(cx - c) + " " + n(cy) + " c " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						+ n(cx - c) + " " + n(cy - k) + " " + n(cx - k) + " " + n(cy - c) + " " + n(cx) + " " + n(cy - c) + " c " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						+ n(cx + k) + " " + n(cy - c) + " " + n(cx + c) + " " + n(cy - k) + " " + n(cx + c) + " " + n(cy) + " c f\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			} else {
				mark += n(Math.max(1, Math.min(w, h) / 10)) + " w 1 J 1 j " + n(w * 0.2) + " " + n(h * 0.5) + " m " + n(w * 0.42) + " " + n(h * 0.25) + " l " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
						+ n(w * 0.8) + " " + n(h * 0.78) + " l S\n"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			PdfDictionary states = new PdfDictionary();
			states.put(on, stream(w, h, base + "q\n" + mark + "Q\n")); //$NON-NLS-1$ //$NON-NLS-2$
			states.put("Off", stream(w, h, base.toString())); //$NON-NLS-1$
			ap.put("N", states); //$NON-NLS-1$
			if (getState() == null) {
				setState("Off"); //$NON-NLS-1$
			}
		}
		dictionary.put("AP", ap); //$NON-NLS-1$
		setAutoGenerated(true);
	}

	private static PdfStream stream(double w, double h, String content) {
		PdfStream s = new PdfStream();
		s.put("Type", new PdfName("XObject")); //$NON-NLS-1$ //$NON-NLS-2$
		s.put("Subtype", new PdfName("Form")); //$NON-NLS-1$ //$NON-NLS-2$
		s.put("BBox", PdfValues.toArray(new Rectangle2D.Double(0, 0, w, h))); //$NON-NLS-1$
		s.setData(content.getBytes(StandardCharsets.ISO_8859_1));
		return s;
	}

	private static float[] rgb(PdfObject o) {
		if (o instanceof PdfArray && ((PdfArray) o).size() == 3) {
			PdfArray a = (PdfArray) o;
			return new float[] { (float) a.get(0).getDouble(), (float) a.get(1).getDouble(), (float) a.get(2).getDouble() };
		}
		if (o instanceof PdfArray && ((PdfArray) o).size() == 1) {
			float g = (float) ((PdfArray) o).get(0).getDouble();
			return new float[] { g, g, g };
		}
		return null;
	}

	private static String color(float[] c) {
		return n(c[0]) + " " + n(c[1]) + " " + n(c[2]); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String n(double v) {
		return ContentWriter.number(v);
	}
}
