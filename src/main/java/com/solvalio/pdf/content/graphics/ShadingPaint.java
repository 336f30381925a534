/*
 * Turns a shading dictionary into a Java2D paint. create parses the dictionary once: axial and
 * radial shadings get a 1024-entry color table, mesh types read their stream into triangles (types
 * 4 and 5) or 16-point patches (types 6 and 7). withTransform copies that parsed state into a new
 * paint that also holds the shading-to-user transform, and createContext joins it with the device
 * transform into a Context. The Context either maps each device pixel centre back to shading space
 * and asks colorAt, or, for meshes, turns every mesh into device-space triangles once and fills
 * them by barycentric interpolation. Copies share the type 1 sample grid through a one-element
 * array, built on first use under its lock.
 */
package com.solvalio.pdf.content.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.font.loader.ResourceManager;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.ColorSpaces;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

/**
 * A shading as a Java2D paint: function-based (type 1), axial (2), radial (3) and the mesh
 * shadings (4 to 7, drawn as Gouraud-shaded triangles). The colors of a shading are computed in
 * shading space; the paint maps that space to user space through a transform.
 */
public class ShadingPaint implements Paint {
	/**
	 * Axial and radial parameters in 0 to 1 index this table as round(s * 1023), so s = 0.5 picks
	 * entry 512.
	 */
	private static final int LUT_SIZE = 1024;

	private int type;
	private ColorSpace colorSpace;
	private PdfFunction function;
	private Rectangle2D bbox;
	private int background;
	private float[] coords;
	private float[] domain;
	private boolean extendStart;
	private boolean extendEnd;
	private AffineTransform matrix;
	/**
	 * ARGB colors of the shading at evenly spaced parameters across Domain; shared by every copy
	 * made by withTransform.
	 */
	private int[] lut;
	/**
	 * A one-element holder, so every copy from withTransform sees the same lazily built 256 x 256
	 * type 1 grid and locks the same object.
	 */
	private int[][] grid = new int[1][];
	/**
	 * Each entry is either a Vertex[3] triangle or an Object[] of a double[16][] control point
	 * grid and a float[4][] of corner colors.
	 */
	private List meshes;
	/**
	 * Decode range of the single function input of a mesh; fillTriangles maps it onto a 256-entry
	 * color table.
	 */
	private float[] meshRange;

	/**
	 * Shading space to user space; the identity for a paint made by create.
	 */
	private AffineTransform transform = new AffineTransform();
	private boolean useBackground;

	private ShadingPaint() {
	}

	/**
	 * Read a shading dictionary or stream
	 * 
	 * @param dict
	 *            the shading
	 * @param resources
	 *            the resources its color space name is looked up in, or null
	 * @return the shading
	 * @throws PDFException
	 *             if the shading is malformed
	 */
	public static ShadingPaint create(PdfDictionary dict, ResourceManager resources) throws PDFException {
		ShadingPaint s = new ShadingPaint();
		// A missing ShadingType gives 0, which reaches the default branch and throws.
		s.type = dict.get("ShadingType") != null ? dict.get("ShadingType").intValue() : 0; //$NON-NLS-1$ //$NON-NLS-2$
		s.colorSpace = ColorSpaces.create(dict.get("ColorSpace"), resources); //$NON-NLS-1$
		PdfObject f = dict.get("Function"); //$NON-NLS-1$
		s.function = f != null ? PdfFunction.create(f) : null;
		s.bbox = com.solvalio.pdf.content.PageRenderer.rectangle(dict.get("BBox")); //$NON-NLS-1$
		float[] bg = PdfFunction.floats(dict.get("Background"), null); //$NON-NLS-1$
		// Without Background the value is 0, which is fully transparent ARGB, so outside() paints
		// nothing.
		s.background = bg != null ? s.colorSpace.toRGB(bg) : 0;
		PdfArray extend = dict.get("Extend") instanceof PdfArray ? (PdfArray) dict.get("Extend") : null; //$NON-NLS-1$ //$NON-NLS-2$
		s.extendStart = extend != null && extend.size() > 0 && PdfFunction.isTrue(extend.get(0));
		s.extendEnd = extend != null && extend.size() > 1 && PdfFunction.isTrue(extend.get(1));
		s.coords = PdfFunction.floats(dict.get("Coords"), new float[6]); //$NON-NLS-1$
		float[] m = PdfFunction.floats(dict.get("Matrix"), null); //$NON-NLS-1$
		s.matrix = m != null && m.length >= 6 ? new AffineTransform(m) : new AffineTransform();
		switch (s.type) {
		case 1:
			s.domain = PdfFunction.floats(dict.get("Domain"), new float[] { 0, 1, 0, 1 }); //$NON-NLS-1$
			break;
		case 2:
		case 3:
			s.domain = PdfFunction.floats(dict.get("Domain"), new float[] { 0, 1 }); //$NON-NLS-1$
			s.lut = new int[LUT_SIZE];
			for (int i = 0; i < LUT_SIZE; i++)
				s.lut[i] = s.color(new float[] { s.domain[0] + (s.domain[1] - s.domain[0]) * i / (LUT_SIZE - 1f) });
			break;
		case 4:
		case 5:
		case 6:
		case 7:
			// Mesh shadings carry their vertices as stream data, so the dictionary is taken as a
			// stream here.
			s.readMesh((PdfStream) dict);
			break;
		default:
			throw new PDFException("Unknown shading type " + s.type); //$NON-NLS-1$
		}
		return s;
	}

	/**
	 * Convert the function inputs or the color components of a point to ARGB
	 */
	private int color(float[] in) {
		// With a function, in holds its inputs; without one, in holds the color components
		// directly.
		return colorSpace.toRGB(function != null ? function.evaluate(in) : in);
	}

	/**
	 * Get the bounding box of the shading in shading space
	 * 
	 * @return the box, or null
	 */
	public Rectangle2D getBBox() {
		return bbox;
	}

	/**
	 * Get the paint of this shading with shading space mapped to user space
	 * 
	 * @param shadingToUser
	 *            the transform from shading space to user space, or null for the identity
	 * @param useBackground
	 *            true to paint the Background color outside the shading, as shading patterns do
	 * @return the paint
	 */
	public ShadingPaint withTransform(AffineTransform shadingToUser, boolean useBackground) {
		ShadingPaint p = new ShadingPaint();
		p.type = type;
		p.colorSpace = colorSpace;
		p.function = function;
		p.bbox = bbox;
		p.background = background;
		p.coords = coords;
		p.domain = domain;
		p.extendStart = extendStart;
		p.extendEnd = extendEnd;
		p.matrix = matrix;
		p.lut = lut;
		p.meshes = meshes;
		p.meshRange = meshRange;
		p.grid = grid;
		// A null transform stands for the identity.
		p.transform = shadingToUser != null ? shadingToUser : new AffineTransform();
		p.useBackground = useBackground;
		return p;
	}

	public int getTransparency() {
		return Transparency.TRANSLUCENT;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		AffineTransform toDevice = new AffineTransform(xform);
		// toDevice = xform then transform, so a shading-space point lands in device space; its
		// inverse takes device pixels back.
		toDevice.concatenate(transform);
		try {
			return new Context(toDevice);
		} catch (NoninvertibleTransformException e) {
			// A singular transform gives a context with no mapping, whose rasters stay all
			// transparent.
			return new Context();
		}
	}

	/**
	 * The color at a point of shading space, 0 where nothing is painted
	 */
	private int colorAt(double x, double y) {
		// Points outside BBox stay transparent even when Background is set.
		if (bbox != null && !bbox.contains(x, y))
			return 0;
		double s;
		switch (type) {
		case 1:
			return functionColor(x, y);
		case 2: {
			double dx = coords[2] - coords[0], dy = coords[3] - coords[1];
			double d = dx * dx + dy * dy;
			// Projection of the point onto the axis, as a fraction of its length: axis (0,0) to
			// (10,0) and point (5,3) give s = 0.5. A zero-length axis gives 0.
			s = d == 0 ? 0 : ((x - coords[0]) * dx + (y - coords[1]) * dy) / d;
			break;
		}
		default:
			s = radial(x, y);
		}
		if (Double.isNaN(s))
			return outside();
		// Below 0 or above 1 the end color is used only when that end is extended; otherwise the
		// Background or nothing.
		if (s < 0) {
			if (!extendStart)
				return outside();
			s = 0;
		} else if (s > 1) {
			if (!extendEnd)
				return outside();
			s = 1;
		}
		return lut[(int) Math.round(s * (LUT_SIZE - 1))];
	}

	private int outside() {
		return useBackground ? background : 0;
	}

	/**
	 * The parameter of the largest circle through a point, NaN if none
	 */
	private double radial(double x, double y) {
		// Solves a s^2 - 2 b s + c = 0 for the circle with centre c0 + s(c1 - c0) and radius r0 +
		// s dr through the point. With centres at the origin, radii 0 and 10, and point (5,0): a =
		// -100, b = 0, c = 25, roots -0.5 and 0.5, so s = 0.5.
		double x0 = coords[0], y0 = coords[1], r0 = coords[2];
		double cdx = coords[3] - x0, cdy = coords[4] - y0, dr = coords[5] - r0;
		double pdx = x - x0, pdy = y - y0;
		double a = cdx * cdx + cdy * cdy - dr * dr;
		double b = pdx * cdx + pdy * cdy + r0 * dr;
		double c = pdx * pdx + pdy * pdy - r0 * r0;
		double[] roots;
		// Equal radii growth and centre motion make the equation linear, with the single root c /
		// 2b.
		if (Math.abs(a) < 1e-9)
			roots = new double[] { b == 0 ? Double.NaN : c / (2 * b) };
		else {
			double disc = b * b - a * c;
			if (disc < 0)
				return Double.NaN;
			double sq = Math.sqrt(disc);
			double s1 = (b + sq) / a, s2 = (b - sq) / a;
			// The larger root comes first, so where two circles pass through the point the later,
			// larger one wins.
			roots = new double[] { Math.max(s1, s2), Math.min(s1, s2) };
		}
		for (int i = 0; i < roots.length; i++) {
			double s = roots[i];
			// Circles of negative radius are not drawn.
			if (Double.isNaN(s) || r0 + s * dr < 0)
				continue;
			// A root beyond 0 to 1 counts only on an extended side.
			if ((s >= 0 && s <= 1) || (s > 1 && extendEnd) || (s < 0 && extendStart))
				return s;
		}
		return Double.NaN;
	}

	/**
	 * Type 1: the function of the domain point the matrix maps to this point, read from a grid of
	 * samples of the domain
	 */
	private int functionColor(double x, double y) {
		double[] p = { x, y };
		try {
			// Matrix maps the domain to shading space, so its inverse recovers the domain point.
			matrix.inverseTransform(p, 0, p, 0, 1);
		} catch (NoninvertibleTransformException e) {
			return 0;
		}
		double u = (p[0] - domain[0]) / (domain[1] - domain[0]);
		double v = (p[1] - domain[2]) / (domain[3] - domain[2]);
		// The negated test also catches NaN and infinities from a zero-width domain.
		if (!(u >= 0 && u <= 1 && v >= 0 && v <= 1))
			return outside();
		int[] g = functionGrid();
		int n = 256;
		// Nearest grid sample: u = 0.5 gives column round(127.5) = 128.
		return g[(int) Math.round(v * (n - 1)) * n + (int) Math.round(u * (n - 1))];
	}

	private int[] functionGrid() {
		// Concurrent contexts of copies build the grid once and then read the same array.
		synchronized (grid) {
			if (grid[0] == null)
				grid[0] = sampleFunction();
			return grid[0];
		}
	}

	private int[] sampleFunction() {
		int n = 256;
		int[] g = new int[n * n];
		float[] in = new float[2];
		for (int j = 0; j < n; j++)
			for (int i = 0; i < n; i++) {
				// Columns step the first input and rows the second, matching the lookup in
				// functionColor.
				in[0] = domain[0] + (domain[1] - domain[0]) * i / (n - 1f);
				in[1] = domain[2] + (domain[3] - domain[2]) * j / (n - 1f);
				g[j * n + i] = color(in);
			}
		return g;
	}

	// ------------------------------------------------------------------
	// Mesh shadings
	// ------------------------------------------------------------------

	/**
	 * Reads the bits of mesh data
	 */
	private static class BitReader {
		private final byte[] data;
		private long bit;

		BitReader(byte[] data) {
			this.data = data;
		}

		boolean hasMore(int bits) {
			return bit + bits <= (long) data.length * 8;
		}

		long read(int bits) {
			long v = 0;
			for (int i = 0; i < bits; i++, bit++) {
				int b = (int) (bit >> 3);
				// Bits are read most significant first; bits past the end read as 0.
				v = (v << 1) | (b < data.length ? (data[b] >> (7 - (int) (bit & 7))) & 1 : 0);
			}
			return v;
		}

		double read(int bits, float min, float max) {
			long v = read(bits);
			// The largest value of the field maps to max: 8 bits reading 255 with range 0 to 1
			// gives 1.0. Widths of 63 and up use pow, since the long shift would overflow.
			double range = bits >= 63 ? Math.pow(2, bits) - 1 : (double) ((1L << bits) - 1);
			return min + v * (max - min) / range;
		}

		void align() {
			// Rounds up to the next byte boundary, for example bit 13 to 16.
			bit = (bit + 7) & ~7L;
		}
	}

	/**
	 * A vertex of a mesh: its position in shading space and its color (its components, or the
	 * function input)
	 */
	private static class Vertex {
		double x, y;
		float[] c;

		Vertex(double x, double y, float[] c) {
			this.x = x;
			this.y = y;
			this.c = c;
		}
	}

	private void readMesh(PdfStream s) throws PDFException {
		int bpcoord = s.get("BitsPerCoordinate") != null ? s.get("BitsPerCoordinate").intValue() : 8; //$NON-NLS-1$ //$NON-NLS-2$
		int bpc = s.get("BitsPerComponent") != null ? s.get("BitsPerComponent").intValue() : 8; //$NON-NLS-1$ //$NON-NLS-2$
		int bpf = s.get("BitsPerFlag") != null ? s.get("BitsPerFlag").intValue() : 8; //$NON-NLS-1$ //$NON-NLS-2$
		// A function takes one input value per vertex; otherwise each vertex carries every color
		// component.
		int n = function != null ? 1 : colorSpace.getNumComponents();
		float[] decode = PdfFunction.floats(s.get("Decode"), new float[4 + 2 * n]); //$NON-NLS-1$
		// The first color range, or 0 to 1 when Decode is too short to hold it.
		meshRange = new float[] { decode.length > 4 ? decode[4] : 0, decode.length > 5 ? decode[5] : 1 };
		BitReader r = new BitReader(s.getDecodedData());
		meshes = new ArrayList();
		// Bits of one vertex without its flag.
		int vertexBits = bpcoord * 2 + bpc * n;
		if (type == 4) {
			Vertex a = null, b = null, c = null;
			while (r.hasMore(bpf + vertexBits)) {
				int flag = (int) r.read(bpf);
				Vertex v = vertex(r, bpcoord, bpc, n, decode);
				// Each vertex record is padded to a whole byte.
				r.align();
				// The first vertex always starts a triangle, whatever its flag.
				if (flag == 0 || a == null) {
					// A new triangle needs two more full records; a short tail ends the mesh.
					if (!r.hasMore(2 * (bpf + vertexBits)))
						break;
					// The flags of the second and third vertices are read and ignored.
					r.read(bpf);
					Vertex v2 = vertex(r, bpcoord, bpc, n, decode);
					r.align();
					r.read(bpf);
					Vertex v3 = vertex(r, bpcoord, bpc, n, decode);
					r.align();
					a = v;
					b = v2;
					c = v3;
				} else if (flag == 1) {
					// Flag 1 keeps the edge b-c and adds v.
					a = b;
					b = c;
					c = v;
				} else {
					// Other flags keep the edge a-c and add v.
					b = c;
					c = v;
				}
				meshes.add(new Vertex[] { a, b, c });
			}
		} else if (type == 5) {
			// At least two vertices per row, so each row pair forms quads.
			int perRow = Math.max(2, s.get("VerticesPerRow") != null ? s.get("VerticesPerRow").intValue() : 2); //$NON-NLS-1$ //$NON-NLS-2$
			List rows = new ArrayList();
			// Only whole rows are read; a partial last row is dropped.
			while (r.hasMore(vertexBits * perRow)) {
				Vertex[] row = new Vertex[perRow];
				for (int i = 0; i < perRow; i++) {
					row[i] = vertex(r, bpcoord, bpc, n, decode);
					r.align();
				}
				rows.add(row);
			}
			// Each quad between neighbouring rows becomes two triangles: 2 rows of 3 vertices give
			// 4 triangles.
			for (int j = 1; j < rows.size(); j++) {
				Vertex[] p = (Vertex[]) rows.get(j - 1), q = (Vertex[]) rows.get(j);
				for (int i = 1; i < perRow; i++) {
					meshes.add(new Vertex[] { p[i - 1], p[i], q[i - 1] });
					meshes.add(new Vertex[] { p[i], q[i], q[i - 1] });
				}
			}
		} else
			readPatches(r, bpcoord, bpc, bpf, n, decode);
	}

	private Vertex vertex(BitReader r, int bpcoord, int bpc, int n, float[] decode) {
		double x = r.read(bpcoord, decode[0], decode[1]);
		double y = r.read(bpcoord, decode[2], decode[3]);
		return new Vertex(x, y, components(r, bpc, n, decode));
	}

	private static float[] components(BitReader r, int bpc, int n, float[] decode) {
		float[] c = new float[n];
		for (int i = 0; i < n; i++)
			c[i] = (float) r.read(bpc, decode.length > 5 + 2 * i ? decode[4 + 2 * i] : 0, decode.length > 5 + 2 * i ? decode[5 + 2 * i] : 1);
		return c;
	}

	/**
	 * Order of the control points of a patch in the data, as indices i * 4 + j of a 4 x 4 grid
	 */
	private static final int[] PATCH_ORDER = { 0, 1, 2, 3, 7, 11, 15, 14, 13, 12, 8, 4, 5, 6, 10, 9 };

	/**
	 * Types 6 and 7: each patch is kept as its 16 control points and 4 corner colors
	 */
	private void readPatches(BitReader r, int bpcoord, int bpc, int bpf, int n, float[] decode) {
		// Coons patches give 12 boundary points; tensor patches add the 4 interior ones.
		int points = type == 6 ? 12 : 16;
		double[][] prev = null;
		float[][] prevColors = null;
		while (r.hasMore(bpf)) {
			int flag = (int) r.read(bpf);
			// A nonzero flag reuses 4 points and 2 colors from the previous patch, so fewer are
			// read.
			int given = flag == 0 ? points : points - 4;
			int colors = flag == 0 ? 4 : 2;
			// Stop when a full patch no longer fits, or when the first patch claims a shared edge.
			if (!r.hasMore(given * 2 * bpcoord + colors * n * bpc) || (flag != 0 && prev == null))
				break;
			double[][] p = new double[16][];
			float[][] c = new float[4][];
			int first = 0;
			if (flag != 0) {
				// The first edge and its two colors are those of an edge of the previous patch.
				int[] edge = flag == 1 ? new int[] { 3, 7, 11, 15 } : flag == 2 ? new int[] { 15, 14, 13, 12 } : new int[] { 12, 8, 4, 0 };
				// The shared edge fills the first four positions in data order.
				for (int k = 0; k < 4; k++)
					p[PATCH_ORDER[k]] = prev[edge[k]];
				// Flag 1 reuses previous corners 1 and 2, flag 2 corners 2 and 3, others corners 3
				// and 0.
				int[] corner = flag == 1 ? new int[] { 1, 2 } : flag == 2 ? new int[] { 2, 3 } : new int[] { 3, 0 };
				c[0] = prevColors[corner[0]];
				c[1] = prevColors[corner[1]];
				first = 4;
			}
			for (int k = first; k < points; k++)
				p[PATCH_ORDER[k]] = new double[] { r.read(bpcoord, decode[0], decode[1]), r.read(bpcoord, decode[2], decode[3]) };
			// New colors fill the last slots: with flag 1 only c[2] and c[3] are read.
			for (int k = 4 - colors; k < 4; k++)
				c[k] = components(r, bpc, n, decode);
			// Each patch record is padded to a whole byte.
			r.align();
			if (type == 6)
				coonsInterior(p);
			// Corner colors in the grid: c00 = c[0], c03 = c[1], c33 = c[2], c30 = c[3]
			meshes.add(new Object[] { p, c });
			prev = p;
			prevColors = c;
		}
	}

	/**
	 * The four interior control points of a Coons patch, from its boundary
	 */
	private static void coonsInterior(double[][] p) {
		// Each rule is a target index then eight boundary indices weighted -4, 6, 6, -2, -2, 3, 3,
		// -1 over 9. The weights sum to 9, so a patch whose points coincide keeps that point
		// inside.
		int[][] rules = { { 5, 0, 1, 4, 3, 12, 13, 7, 15 }, { 6, 3, 2, 7, 0, 15, 14, 4, 12 }, { 9, 12, 13, 8, 15, 0, 1, 11, 3 },
				{ 10, 15, 14, 11, 12, 3, 2, 8, 0 } };
		for (int k = 0; k < 4; k++) {
			int[] q = rules[k];
			double[] v = new double[2];
			for (int d = 0; d < 2; d++)
				v[d] = (-4 * p[q[1]][d] + 6 * (p[q[2]][d] + p[q[3]][d]) - 2 * (p[q[4]][d] + p[q[5]][d]) + 3 * (p[q[6]][d] + p[q[7]][d]) - p[q[8]][d]) / 9;
			p[q[0]] = v;
		}
	}

	/**
	 * Cubic Bernstein basis function i at t.
	 */
	private static double bernstein(int i, double t) {
		double s = 1 - t;
		switch (i) {
		case 0:
			return s * s * s;
		case 1:
			return 3 * t * s * s;
		case 2:
			return 3 * t * t * s;
		default:
			return t * t * t;
		}
	}

	/**
	 * Turn the meshes into triangles in device space, each vertex with its ARGB color or its
	 * function input
	 */
	private List deviceTriangles(AffineTransform toDevice) {
		List out = new ArrayList();
		for (int m = 0; m < meshes.size(); m++) {
			Object mesh = meshes.get(m);
			// Triangles only need their corners moved to the device; patches are cut into
			// triangles below.
			if (mesh instanceof Vertex[]) {
				Vertex[] t = (Vertex[]) mesh;
				out.add(new double[][] { device(toDevice, t[0].x, t[0].y, t[0].c), device(toDevice, t[1].x, t[1].y, t[1].c),
						device(toDevice, t[2].x, t[2].y, t[2].c) });
				continue;
			}
			double[][] p = (double[][]) ((Object[]) mesh)[0];
			float[][] c = (float[][]) ((Object[]) mesh)[1];
			Rectangle2D box = new Rectangle2D.Double(p[0][0], p[0][1], 0, 0);
			for (int k = 1; k < 16; k++)
				box.add(p[k][0], p[k][1]);
			Rectangle2D db = toDevice.createTransformedShape(box).getBounds2D();
			// About one step per 8 device pixels of the patch's larger side, between 2 and 32: 100
			// pixels give 13 steps.
			int steps = (int) Math.max(2, Math.min(32, Math.ceil(Math.max(db.getWidth(), db.getHeight()) / 8)));
			double[][][] grid = new double[steps + 1][steps + 1][];
			for (int a = 0; a <= steps; a++)
				for (int b = 0; b <= steps; b++) {
					double u = a / (double) steps, v = b / (double) steps;
					double x = 0, y = 0;
					for (int i = 0; i < 4; i++)
						for (int j = 0; j < 4; j++) {
							// Tensor-product Bezier surface: u weights the first grid index and v
							// the second.
							double w = bernstein(i, u) * bernstein(j, v);
							x += w * p[i * 4 + j][0];
							y += w * p[i * 4 + j][1];
						}
					float[] col = new float[c[0].length];
					for (int k = 0; k < col.length; k++)
						col[k] = (float) ((1 - u) * (1 - v) * c[0][k] + (1 - u) * v * c[1][k] + u * v * c[2][k] + u * (1 - v) * c[3][k]);
					grid[a][b] = device(toDevice, x, y, col);
				}
			for (int a = 0; a < steps; a++)
				for (int b = 0; b < steps; b++) {
					// Each grid cell is split into two triangles.
					out.add(new double[][] { grid[a][b], grid[a + 1][b], grid[a][b + 1] });
					out.add(new double[][] { grid[a + 1][b], grid[a + 1][b + 1], grid[a][b + 1] });
				}
		}
		return out;
	}

	/**
	 * A vertex in device space: x, y, then either the function input or the red, green and blue
	 * of its color
	 */
	private double[] device(AffineTransform toDevice, double x, double y, float[] c) {
		double[] pt = { x, y };
		toDevice.transform(pt, 0, pt, 0, 1);
		// The function input is kept so the function runs after interpolation; plain colors are
		// converted first and interpolated as RGB.
		if (function != null)
			return new double[] { pt[0], pt[1], c[0] };
		int rgb = colorSpace.toRGB(c);
		return new double[] { pt[0], pt[1], (rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff };
	}

	private int meshColor(double[] v) {
		if (function == null)
			return 0xff000000 | ((int) Math.round(v[0]) << 16) | ((int) Math.round(v[1]) << 8) | (int) Math.round(v[2]);
		return color(new float[] { (float) v[0] });
	}

	/**
	 * Draw the triangles into a tile of the device, Gouraud shaded
	 */
	private void fillTriangles(List triangles, int[] px, int x0, int y0, int w, int h) {
		int lutSize = 256;
		int[] table = null;
		if (function != null) {
			table = new int[lutSize];
			for (int i = 0; i < lutSize; i++)
				table[i] = color(new float[] { meshRange[0] + (meshRange[1] - meshRange[0]) * i / (lutSize - 1f) });
		}
		for (int t = 0; t < triangles.size(); t++) {
			double[][] v = (double[][]) triangles.get(t);
			double minX = Math.min(v[0][0], Math.min(v[1][0], v[2][0])), maxX = Math.max(v[0][0], Math.max(v[1][0], v[2][0]));
			double minY = Math.min(v[0][1], Math.min(v[1][1], v[2][1])), maxY = Math.max(v[0][1], Math.max(v[1][1], v[2][1]));
			// The triangle's box is clipped to the tile; a triangle outside it is skipped.
			int ix0 = Math.max(x0, (int) Math.floor(minX)), ix1 = Math.min(x0 + w - 1, (int) Math.ceil(maxX));
			int iy0 = Math.max(y0, (int) Math.floor(minY)), iy1 = Math.min(y0 + h - 1, (int) Math.ceil(maxY));
			if (ix0 > ix1 || iy0 > iy1)
				continue;
			// Twice the signed area; degenerate triangles are skipped so the weights below never
			// divide by zero.
			double area = (v[1][0] - v[0][0]) * (v[2][1] - v[0][1]) - (v[2][0] - v[0][0]) * (v[1][1] - v[0][1]);
			if (area == 0)
				continue;
			int values = v[0].length - 2;
			double[] val = new double[values];
			for (int y = iy0; y <= iy1; y++)
				for (int x = ix0; x <= ix1; x++) {
					double cx = x + 0.5, cy = y + 0.5;
					// Barycentric weights of the pixel centre: l1 belongs to v[0], l2 to v[1].
					double l1 = ((v[1][0] - cx) * (v[2][1] - cy) - (v[2][0] - cx) * (v[1][1] - cy)) / area;
					double l2 = ((v[2][0] - cx) * (v[0][1] - cy) - (v[0][0] - cx) * (v[2][1] - cy)) / area;
					double l3 = 1 - l1 - l2;
					// A small tolerance keeps pixels on an edge shared by two triangles from being
					// dropped.
					double e = -1e-4;
					if (l1 < e || l2 < e || l3 < e)
						continue;
					for (int k = 0; k < values; k++)
						val[k] = l1 * v[0][2 + k] + l2 * v[1][2 + k] + l3 * v[2][2 + k];
					int argb;
					if (table != null) {
						// The input is placed within meshRange: range 0 to 2 and value 1 give s =
						// 0.5, entry 128.
						double s = meshRange[1] == meshRange[0] ? 0 : (val[0] - meshRange[0]) / (meshRange[1] - meshRange[0]);
						argb = table[(int) Math.round(Math.max(0, Math.min(1, s)) * (lutSize - 1))];
					} else
						argb = meshColor(val);
					// Later triangles overwrite earlier ones where they overlap.
					px[(y - y0) * w + (x - x0)] = argb;
				}
		}
	}

	/**
	 * Computes the pixels of a device area
	 */
	private class Context implements PaintContext {
		/**
		 * Null when the device transform is singular; such a context paints nothing.
		 */
		private final AffineTransform toShading;
		private final List triangles;

		Context(AffineTransform toDevice) throws NoninvertibleTransformException {
			toShading = toDevice.createInverse();
			// Mesh triangles are built once per context and reused by each getRaster call on it.
			triangles = meshes != null ? deviceTriangles(toDevice) : null;
		}

		Context() {
			toShading = null;
			triangles = null;
		}

		public void dispose() {
		}

		public ColorModel getColorModel() {
			return ColorModel.getRGBdefault();
		}

		public Raster getRaster(int x, int y, int w, int h) {
			WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
			int[] px = new int[w * h];
			if (toShading != null) {
				if (triangles != null) {
					// The Background goes down first so the triangles paint over it.
					if (useBackground && background != 0)
						java.util.Arrays.fill(px, background);
					fillTriangles(triangles, px, x, y, w, h);
				} else {
					double[] pt = new double[2];
					for (int j = 0; j < h; j++)
						for (int i = 0; i < w; i++) {
							// Pixel centres are mapped, not corners.
							pt[0] = x + i + 0.5;
							pt[1] = y + j + 0.5;
							toShading.transform(pt, 0, pt, 0, 1);
							px[j * w + i] = colorAt(pt[0], pt[1]);
						}
				}
			}
			raster.setDataElements(0, 0, w, h, px);
			return raster;
		}
	}
}
