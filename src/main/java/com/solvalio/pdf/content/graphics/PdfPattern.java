package com.solvalio.pdf.content.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.DeviceColor;
import com.solvalio.pdf.content.PageRenderer;
import com.solvalio.pdf.content.Paint2;
import com.solvalio.pdf.content.RenderContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A pattern of the Pattern color space: a shading pattern (PatternType 2) or a tiling pattern
 * (PatternType 1), whose cell is drawn by its own content. Its space is the default space of the
 * page or form that uses it, mapped by the pattern matrix.
 */
public abstract class PdfPattern {
	protected AffineTransform matrix;

	/**
	 * Read a pattern
	 * 
	 * @param dict
	 *            the pattern dictionary or stream
	 * @param parser
	 *            the parser of the content using the pattern, which parses the cell of a tiling
	 *            pattern
	 * @return the pattern
	 * @throws PDFException
	 *             if the pattern is malformed
	 */
	public static PdfPattern create(PdfDictionary dict, PageRenderer parser) throws PDFException {
		PdfPattern p;
		PdfObject type = dict.get("PatternType"); //$NON-NLS-1$
		if (type != null && type.intValue() == 2) {
			PdfObject shading = dict.get("Shading"); //$NON-NLS-1$
			if (!(shading instanceof PdfDictionary))
				throw new PDFException("Shading pattern without shading"); //$NON-NLS-1$
			p = new ShadingPattern(ShadingPaint.create((PdfDictionary) shading, parser.resourceManager()));
		} else {
			if (!(dict instanceof PdfStream))
				throw new PDFException("Tiling pattern without content"); //$NON-NLS-1$
			p = new TilingPattern(dict, parser.parseNested((PdfStream) dict));
		}
		float[] m = PdfFunction.floats(dict.get("Matrix"), null); //$NON-NLS-1$
		p.matrix = m != null && m.length >= 6 ? new AffineTransform(m) : new AffineTransform();
		return p;
	}

	/**
	 * Create the paint of this pattern
	 * 
	 * @param color
	 *            the color of an uncolored tiling pattern, or null
	 * @return the paint
	 */
	public abstract Paint2 createPaint(Color color);

	/**
	 * The transform from pattern space to the user space being drawn in
	 */
	protected AffineTransform patternToUser(RenderContext rc) {
		AffineTransform t;
		try {
			t = rc.graphics.getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			t = new AffineTransform();
		}
		t.concatenate(rc.getPatternBase());
		t.concatenate(matrix);
		return t;
	}

	private static class ShadingPattern extends PdfPattern {
		private final ShadingPaint shading;

		ShadingPattern(ShadingPaint shading) {
			this.shading = shading;
		}

		public Paint2 createPaint(Color color) {
			return new Paint2() {
				public Paint getPaint() {
					return shading.withTransform(matrix, true);
				}

				public Paint getPaint(RenderContext rc) {
					return shading.withTransform(patternToUser(rc), true);
				}
			};
		}
	}

	private static class TilingPattern extends PdfPattern {
		private final Vector operators;
		private final Rectangle2D bbox;
		private final double xStep;
		private final double yStep;
		private final boolean colored;
		private BufferedImage cell;
		private Color cellColor;

		TilingPattern(PdfDictionary dict, Vector operators) throws PDFException {
			this.operators = operators;
			Rectangle2D box = PageRenderer.rectangle(dict.get("BBox")); //$NON-NLS-1$
			this.bbox = box != null ? box : new Rectangle2D.Double(0, 0, 1, 1);
			double xs = dict.get("XStep") != null ? Math.abs(dict.get("XStep").getDouble()) : 0; //$NON-NLS-1$ //$NON-NLS-2$
			double ys = dict.get("YStep") != null ? Math.abs(dict.get("YStep").getDouble()) : 0; //$NON-NLS-1$ //$NON-NLS-2$
			this.xStep = xs > 0 ? xs : bbox.getWidth();
			this.yStep = ys > 0 ? ys : bbox.getHeight();
			this.colored = dict.get("PaintType") == null || dict.get("PaintType").intValue() != 2; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public Paint2 createPaint(final Color color) {
			final Color c = colored ? null : color != null ? color : Color.black;
			return new Paint2() {
				public Paint getPaint() {
					return new TilingPaint(matrix, c);
				}

				public Paint getPaint(RenderContext rc) {
					return new TilingPaint(patternToUser(rc), c);
				}
			};
		}

		/**
		 * Draw the cell: the pattern space from 0 to XStep and YStep, with the content repeated
		 * around it so that parts of the bounding box beyond a step wrap in
		 */
		synchronized BufferedImage renderCell(int w, int h, Color color) {
			// The last cell is kept: a pattern usually fills many shapes at one scale.
			if (this.cell != null && this.cell.getWidth() == w && this.cell.getHeight() == h && java.util.Objects.equals(color, cellColor))
				return this.cell;
			BufferedImage cell = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = cell.createGraphics();
			g.setRenderingHints(com.solvalio.pdf.PDFRenderHints.getRenderingHints());
			g.scale(w / xStep, -h / yStep);
			g.translate(0, -yStep);
			RenderContext rc = new RenderContext(g);
			for (int i = -1; i <= 1; i++)
				for (int j = -1; j <= 1; j++) {
					AffineTransform at = AffineTransform.getTranslateInstance(i * xStep, j * yStep);
					Rectangle2D tile = at.createTransformedShape(bbox).getBounds2D();
					if (!tile.intersects(0, 0, xStep, yStep))
						continue;
					rc.reset();
					if (color != null) {
						rc.getContentStream().setFillPaint(new DeviceColor(color));
						rc.getContentStream().setStrokePaint(new DeviceColor(color));
					}
					rc.drawForm(operators, at, bbox);
				}
			g.dispose();
			this.cell = cell;
			this.cellColor = color;
			return cell;
		}

		/**
		 * Repeats the cell over the device
		 */
		private class TilingPaint implements Paint {
			private final AffineTransform patternToUser;
			private final Color color;

			TilingPaint(AffineTransform patternToUser, Color color) {
				this.patternToUser = patternToUser;
				this.color = color;
			}

			public int getTransparency() {
				return Transparency.TRANSLUCENT;
			}

			public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
					RenderingHints hints) {
				AffineTransform toDevice = new AffineTransform(xform);
				toDevice.concatenate(patternToUser);
				AffineTransform inverse;
				try {
					inverse = toDevice.createInverse();
				} catch (NoninvertibleTransformException e) {
					inverse = null;
				}
				// The cell is drawn at about the device resolution.
				double sx = Math.hypot(toDevice.getScaleX(), toDevice.getShearY()) * xStep;
				double sy = Math.hypot(toDevice.getShearX(), toDevice.getScaleY()) * yStep;
				int w = (int) Math.max(1, Math.min(2048, Math.ceil(sx)));
				int h = (int) Math.max(1, Math.min(2048, Math.ceil(sy)));
				final AffineTransform toPattern = inverse;
				final int cw = w, ch = h;
				final int[] cell = new int[w * h];
				if (inverse != null)
					renderCell(w, h, color).getRGB(0, 0, w, h, cell, 0, w);
				return new PaintContext() {
					public void dispose() {
					}

					public ColorModel getColorModel() {
						return ColorModel.getRGBdefault();
					}

					public Raster getRaster(int x, int y, int rw, int rh) {
						WritableRaster raster = getColorModel().createCompatibleWritableRaster(rw, rh);
						int[] px = new int[rw * rh];
						double[] pt = new double[2];
						for (int j = 0; toPattern != null && j < rh; j++)
							for (int i = 0; i < rw; i++) {
								pt[0] = x + i + 0.5;
								pt[1] = y + j + 0.5;
								toPattern.transform(pt, 0, pt, 0, 1);
								double u = pt[0] - Math.floor(pt[0] / xStep) * xStep;
								double v = pt[1] - Math.floor(pt[1] / yStep) * yStep;
								int cx = Math.min(cw - 1, (int) (u / xStep * cw));
								int cy = Math.min(ch - 1, (int) ((yStep - v) / yStep * ch));
								px[j * rw + i] = cell[cy * cw + cx];
							}
						raster.setDataElements(0, 0, rw, rh, px);
						return raster;
					}
				};
			}
		}
	}
}
