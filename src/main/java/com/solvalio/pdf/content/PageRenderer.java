package com.solvalio.pdf.content;

import com.solvalio.font.content.FormContent;
import com.solvalio.font.layout.Font2;
import com.solvalio.license.LicenseValidator;
import com.solvalio.pdf.Layer;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.graphics.PdfPattern;
import com.solvalio.pdf.content.graphics.ShadingPaint;
import com.solvalio.pdf.content.operators.*;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.FontLoader;
import com.solvalio.pdf.font.loader.ResourceManager;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNull;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfReal;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.parser.PdfParser;
import com.solvalio.pdf.util.ContentSource;
import com.solvalio.viewer.color.ColorSpace;
import com.solvalio.viewer.color.ColorSpaces;
import com.solvalio.viewer.color.DeviceCMYK;
import com.solvalio.viewer.color.DeviceGray;
import com.solvalio.viewer.color.DeviceRGB;
import com.solvalio.viewer.font.FontFactory;
import com.solvalio.viewer.font.encoding.FontEncodings;
import com.solvalio.viewer.font.source.FontSources;
import com.solvalio.viewer.page.OptionalContent;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

/**
 * The content stream parser: reads the bytes of a content stream (a page, a form XObject, an
 * appearance or a Type 3 glyph procedure) and turns them into a list of PdfOperators, resolving the
 * named resources (fonts, XObjects, color spaces, patterns, ExtGStates) through its resources.
 */
public class PageRenderer {
	/**
	 * How deep forms and patterns may nest in one another
	 */
	private static final int MAX_NESTING = 16;

	protected FontLoader resources;
	protected DocumentContext documentContext;
	protected Vector operators = new Vector();

	/**
	 * The forms parsed by this parser and those it made for nested content, shared so that a form
	 * used many times is parsed once
	 */
	private Map forms = new IdentityHashMap();
	private List nesting = new ArrayList();

	private byte[] data;
	private int pos;
	private List operands = new ArrayList();
	private GeneralPath path = new GeneralPath();
	private String clip;
	private Stack marked = new Stack();
	private OptionalContent optionalContent;

	/**
	 * Constructor
	 * 
	 * @param resources
	 *            the resources the content refers to: a page's ResourceContext, or the FontLoader of a
	 *            Type 3 font's resources
	 * @param documentContext
	 *            the document
	 */
	public PageRenderer(FontLoader resources, DocumentContext documentContext) {
		this.resources = resources;
		this.documentContext = documentContext;
	}

	/**
	 * Parse content, appending its operators to the operator list
	 * 
	 * @param source
	 *            the content bytes
	 * @throws PDFException
	 *             if the content cannot be read
	 */
	public void parse(ContentSource source) throws PDFException {
		if (source == null)
			return;
		data = source.getBytes();
		pos = 0;
		while (true) {
			Object token = readObject();
			if (token == null)
				break;
			if (token instanceof PdfObject) {
				operands.add(token);
				continue;
			}
			String op = ((Keyword) token).name;
			try {
				operator(op);
			} catch (PDFException e) {
				LicenseValidator.logDebugException(e);
			} catch (RuntimeException e) {
				// A malformed operator is dropped; the rest of the content is still drawn.
				LicenseValidator.logDebugException(e);
			}
			operands.clear();
		}
	}

	/**
	 * Get the operators parsed so far
	 * 
	 * @return the operator list (the instance held by this parser)
	 */
	public Vector getOperators() {
		return operators;
	}

	/**
	 * Parse nested content (a form, a tiling pattern cell, an annotation appearance) with its own
	 * resources
	 * 
	 * @param stream
	 *            the content stream
	 * @return its operators
	 * @throws PDFException
	 *             if it nests too deep or in itself
	 */
	public Vector parseNested(PdfStream stream) throws PDFException {
		if (nesting.size() >= MAX_NESTING || nesting.contains(stream))
			throw new PDFException("Content nested in itself"); //$NON-NLS-1$
		PdfObject res = stream.get("Resources"); //$NON-NLS-1$
		FontLoader nested = res instanceof PdfDictionary && documentContext != null ? documentContext.withResources(resources,
				(PdfDictionary) res) : resources;
		PageRenderer parser = new PageRenderer(nested, documentContext);
		parser.forms = forms;
		parser.nesting = nesting;
		nesting.add(stream);
		try {
			parser.parse(new ContentSource(stream.getDecodedData()));
		} finally {
			nesting.remove(nesting.size() - 1);
		}
		return parser.getOperators();
	}

	// ------------------------------------------------------------------
	// Operators
	// ------------------------------------------------------------------

	private void add(PdfOperator op) {
		operators.add(op);
	}

	private boolean need(int count) {
		return operands.size() >= count;
	}

	private float num(int i) {
		Object o = operands.get(i);
		return o instanceof PdfNumber ? (float) ((PdfNumber) o).getDouble() : 0f;
	}

	private float[] nums(int from, int count) {
		float[] f = new float[count];
		for (int i = 0; i < count; i++)
			f[i] = num(from + i);
		return f;
	}

	private String name(int i) {
		Object o = operands.get(i);
		return o instanceof PdfName ? ((PdfName) o).getName() : null;
	}

	private void operator(String op) throws PDFException {
		int n = operands.size();
		switch (op) {
		// path construction
		case "m": //$NON-NLS-1$
			if (need(2))
				path.moveTo(num(n - 2), num(n - 1));
			return;
		case "l": //$NON-NLS-1$
			if (need(2)) {
				if (path.getCurrentPoint() == null)
					path.moveTo(num(n - 2), num(n - 1));
				else
					path.lineTo(num(n - 2), num(n - 1));
			}
			return;
		case "c": //$NON-NLS-1$
			if (need(6) && path.getCurrentPoint() != null)
				path.curveTo(num(n - 6), num(n - 5), num(n - 4), num(n - 3), num(n - 2), num(n - 1));
			return;
		case "v": //$NON-NLS-1$
			if (need(4) && path.getCurrentPoint() != null) {
				Point2D p = path.getCurrentPoint();
				path.curveTo((float) p.getX(), (float) p.getY(), num(n - 4), num(n - 3), num(n - 2), num(n - 1));
			}
			return;
		case "y": //$NON-NLS-1$
			if (need(4) && path.getCurrentPoint() != null)
				path.curveTo(num(n - 4), num(n - 3), num(n - 2), num(n - 1), num(n - 2), num(n - 1));
			return;
		case "h": //$NON-NLS-1$
			if (path.getCurrentPoint() != null)
				path.closePath();
			return;
		case "re": //$NON-NLS-1$
			if (need(4)) {
				float x = num(n - 4), y = num(n - 3), w = num(n - 2), h = num(n - 1);
				path.moveTo(x, y);
				path.lineTo(x + w, y);
				path.lineTo(x + w, y + h);
				path.lineTo(x, y + h);
				path.closePath();
			}
			return;
			// clipping and painting
		case "W": //$NON-NLS-1$
		case "W*": //$NON-NLS-1$
			clip = op;
			return;
		case "s": //$NON-NLS-1$
		case "b": //$NON-NLS-1$
		case "b*": //$NON-NLS-1$
			if (path.getCurrentPoint() != null)
				path.closePath();
			paint(op);
			return;
		case "S": //$NON-NLS-1$
		case "f": //$NON-NLS-1$
		case "F": //$NON-NLS-1$
		case "f*": //$NON-NLS-1$
		case "B": //$NON-NLS-1$
		case "B*": //$NON-NLS-1$
		case "n": //$NON-NLS-1$
			paint(op);
			return;
			// graphics state
		case "q": //$NON-NLS-1$
			add(new SaveStateOperator());
			return;
		case "Q": //$NON-NLS-1$
			add(new RestoreStateOperator());
			return;
		case "cm": //$NON-NLS-1$
			if (need(6))
				add(new TransformOperator(matrix(n - 6)));
			return;
		case "w": //$NON-NLS-1$
			if (need(1))
				add(new LineWidthOperator(num(n - 1)));
			return;
		case "J": //$NON-NLS-1$
			if (need(1))
				add(new LineCapOperator((int) num(n - 1)));
			return;
		case "j": //$NON-NLS-1$
			if (need(1))
				add(new LineJoinOperator((int) num(n - 1)));
			return;
		case "M": //$NON-NLS-1$
		case "i": //$NON-NLS-1$
			if (need(1))
				add(new GraphicsParameterOperator(op, Float.valueOf(num(n - 1))));
			return;
		case "ri": //$NON-NLS-1$
			if (need(1) && name(n - 1) != null)
				add(new GraphicsParameterOperator(op, name(n - 1)));
			return;
		case "d": //$NON-NLS-1$
			if (need(2) && operands.get(n - 2) instanceof PdfArray)
				add(new DashOperator(floats((PdfArray) operands.get(n - 2)), num(n - 1)));
			return;
		case "gs": //$NON-NLS-1$
			if (need(1) && name(n - 1) != null)
				extGState(name(n - 1));
			return;
			// color
		case "CS": //$NON-NLS-1$
		case "cs": //$NON-NLS-1$
			if (need(1) && operands.get(n - 1) instanceof PdfName)
				add(new SetColorSpaceOperator(name(n - 1), ColorSpaces.create((PdfName) operands.get(n - 1), resourceManager()), op
						.equals("CS"))); //$NON-NLS-1$
			return;
		case "SC": //$NON-NLS-1$
		case "sc": //$NON-NLS-1$
		case "SCN": //$NON-NLS-1$
		case "scn": //$NON-NLS-1$
			setColor(op);
			return;
		case "G": //$NON-NLS-1$
		case "g": //$NON-NLS-1$
			if (need(1))
				add(new SetColorOperator(nums(n - 1, 1), DeviceGray.getInstance(), op.equals("G"))); //$NON-NLS-1$
			return;
		case "RG": //$NON-NLS-1$
		case "rg": //$NON-NLS-1$
			if (need(3))
				add(new SetColorOperator(nums(n - 3, 3), DeviceRGB.getInstance(), op.equals("RG"))); //$NON-NLS-1$
			return;
		case "K": //$NON-NLS-1$
		case "k": //$NON-NLS-1$
			if (need(4))
				add(new SetColorOperator(nums(n - 4, 4), DeviceCMYK.getInstance(), op.equals("K"))); //$NON-NLS-1$
			return;
		case "sh": //$NON-NLS-1$
			if (need(1) && name(n - 1) != null) {
				PdfObject shading = resource("Shading", name(n - 1)); //$NON-NLS-1$
				if (shading instanceof PdfDictionary)
					add(new ShadingOperator(name(n - 1), ShadingPaint.create((PdfDictionary) shading, resourceManager()), optionalContent));
			}
			return;
			// XObjects and inline images
		case "Do": //$NON-NLS-1$
			if (need(1) && name(n - 1) != null)
				xObject(name(n - 1));
			return;
		case "BI": //$NON-NLS-1$
			inlineImage();
			return;
			// text
		case "BT": //$NON-NLS-1$
			add(new BeginTextOperator());
			return;
		case "ET": //$NON-NLS-1$
			add(new EndTextOperator());
			return;
		case "Tc": //$NON-NLS-1$
		case "Tw": //$NON-NLS-1$
		case "Ts": //$NON-NLS-1$
		case "Tr": //$NON-NLS-1$
			if (need(1))
				add(new TextStateOperator(op, num(n - 1)));
			return;
		case "Tz": //$NON-NLS-1$
			if (need(1))
				add(new TextScaleOperator(num(n - 1) / 100.0));
			return;
		case "TL": //$NON-NLS-1$
			if (need(1))
				add(new SetLeadingOperator(num(n - 1)));
			return;
		case "Tf": //$NON-NLS-1$
			if (need(2) && name(n - 2) != null)
				add(new SelectFontOperator(font(name(n - 2), num(n - 1)), name(n - 2), num(n - 1)));
			return;
		case "Td": //$NON-NLS-1$
			if (need(2))
				add(new MoveTextOperator(num(n - 2), num(n - 1)));
			return;
		case "TD": //$NON-NLS-1$
			if (need(2)) {
				add(new SetLeadingOperator(-num(n - 1)));
				add(new MoveTextOperator(num(n - 2), num(n - 1)));
			}
			return;
		case "Tm": //$NON-NLS-1$
			if (need(6))
				add(new SetTextMatrixOperator(matrix(n - 6)));
			return;
		case "T*": //$NON-NLS-1$
			add(new NextLineOperator());
			return;
		case "Tj": //$NON-NLS-1$
			if (need(1) && operands.get(n - 1) instanceof PdfString)
				showText((PdfString) operands.get(n - 1));
			return;
		case "'": //$NON-NLS-1$
			if (need(1) && operands.get(n - 1) instanceof PdfString) {
				add(new NextLineOperator());
				showText((PdfString) operands.get(n - 1));
			}
			return;
		case "\"": //$NON-NLS-1$
			if (need(3) && operands.get(n - 1) instanceof PdfString) {
				add(new TextStateOperator("Tw", num(n - 3))); //$NON-NLS-1$
				add(new TextStateOperator("Tc", num(n - 2))); //$NON-NLS-1$
				add(new NextLineOperator());
				showText((PdfString) operands.get(n - 1));
			}
			return;
		case "TJ": //$NON-NLS-1$
			if (need(1) && operands.get(n - 1) instanceof OperandArray)
				add(new ShowTextArrayOperator((OperandArray) operands.get(n - 1), optionalContent));
			return;
			// Type 3 glyphs
		case "d0": //$NON-NLS-1$
			if (need(2))
				add(new WidthOperator(num(n - 2), null));
			return;
		case "d1": //$NON-NLS-1$
			if (need(6))
				add(new WidthOperator(num(n - 6), new Rectangle2D.Double(num(n - 4), num(n - 3), num(n - 2) - num(n - 4), num(n - 1)
						- num(n - 3))));
			return;
			// marked content and compatibility
		case "BMC": //$NON-NLS-1$
			if (need(1) && name(n - 1) != null) {
				marked.push(optionalContent);
				add(new BeginMarkedContentOperator(name(n - 1)));
			}
			return;
		case "BDC": //$NON-NLS-1$
			if (need(2) && name(n - 2) != null) {
				marked.push(optionalContent);
				PdfObject props = (PdfObject) operands.get(n - 1);
				if ("OC".equals(name(n - 2))) { //$NON-NLS-1$
					PdfObject group = props instanceof PdfName ? resource("Properties", ((PdfName) props).getName()) : props; //$NON-NLS-1$
					Layer layer = layer(group);
					if (layer != null)
						optionalContent = new OptionalContent(layer, optionalContent);
				}
				add(new MarkedContentOperator(name(n - 2), props));
			}
			return;
		case "EMC": //$NON-NLS-1$
			if (!marked.isEmpty())
				optionalContent = (OptionalContent) marked.pop();
			add(new EndMarkedContentOperator());
			return;
		case "MP": //$NON-NLS-1$
			if (need(1) && name(n - 1) != null)
				add(new MarkedPointOperator(name(n - 1), null));
			return;
		case "DP": //$NON-NLS-1$
			if (need(2) && name(n - 2) != null)
				add(new MarkedPointOperator(name(n - 2), (PdfObject) operands.get(n - 1)));
			return;
		case "BX": //$NON-NLS-1$
		case "EX": //$NON-NLS-1$
			add(new CompatibilityOperator(op));
			return;
		default:
			// Unknown operators are skipped.
		}
	}

	private AffineTransform matrix(int from) {
		return new AffineTransform(num(from), num(from + 1), num(from + 2), num(from + 3), num(from + 4), num(from + 5));
	}

	private static float[] floats(PdfArray a) {
		float[] f = new float[a.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = (float) a.get(i).getDouble();
		return f;
	}

	/**
	 * A painting operator ends the path: it fills, strokes or only ends it, and applies a clip set
	 * by W or W*
	 */
	private void paint(String op) throws PDFException {
		GeneralPath p = path;
		path = new GeneralPath();
		if (op.startsWith("f") && p.getCurrentPoint() == null && clip == null) //$NON-NLS-1$
			return;
		if (clip != null) {
			String w = clip;
			clip = null;
			if ("n".equals(op)) //$NON-NLS-1$
				add(new ClipPathOperator(p, w));
			else
				add(new PathOperator(p, w + " " + op, optionalContent)); //$NON-NLS-1$
		} else if ("n".equals(op)) //$NON-NLS-1$
			add(new EndPathOperator());
		else if (op.equals("f") || op.equals("F") || op.equals("f*")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			add(new FillPathOperator(p, op, optionalContent));
		else
			add(new PathOperator(p, op, optionalContent));
	}

	private void setColor(String op) throws PDFException {
		int n = operands.size();
		boolean stroke = Character.isUpperCase(op.charAt(0));
		int count = n;
		String patternName = null;
		if (n > 0 && operands.get(n - 1) instanceof PdfName) {
			patternName = name(n - 1);
			count = n - 1;
		}
		float[] components = nums(0, count);
		if (patternName == null) {
			add(new SetColorComponentsOperator(components, stroke, op));
			return;
		}
		PdfObject pattern = resource("Pattern", patternName); //$NON-NLS-1$
		if (pattern instanceof PdfDictionary)
			add(new PatternColorOperator(patternName, PdfPattern.create((PdfDictionary) pattern, this), components, stroke, op));
	}

	private void extGState(String name) throws PDFException {
		PdfObject obj = resource("ExtGState", name); //$NON-NLS-1$
		if (!(obj instanceof PdfDictionary))
			return;
		PdfDictionary gs = (PdfDictionary) obj;
		Vector entries = new Vector();
		for (java.util.Enumeration e = gs.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			PdfObject v = gs.get(key);
			try {
				PdfOperator entry = extGStateEntry(key, v);
				if (entry != null)
					entries.add(entry);
			} catch (RuntimeException x) {
				LicenseValidator.logDebugException(x);
			}
		}
		add(new ExtGStateOperator(name, entries));
	}

	private PdfOperator extGStateEntry(String key, PdfObject v) throws PDFException {
		switch (key) {
		case "LW": //$NON-NLS-1$
			return new LineWidthOperator((float) v.getDouble());
		case "LC": //$NON-NLS-1$
			return new LineCapOperator(v.intValue());
		case "LJ": //$NON-NLS-1$
			return new LineJoinOperator(v.intValue());
		case "ML": //$NON-NLS-1$
			return new GraphicsParameterOperator("M", Float.valueOf((float) v.getDouble())); //$NON-NLS-1$
		case "FL": //$NON-NLS-1$
			return new GraphicsParameterOperator("i", Float.valueOf((float) v.getDouble())); //$NON-NLS-1$
		case "RI": //$NON-NLS-1$
			return v instanceof PdfName ? new GraphicsParameterOperator("ri", ((PdfName) v).getName()) : null; //$NON-NLS-1$
		case "CA": //$NON-NLS-1$
		case "ca": //$NON-NLS-1$
			return new GraphicsParameterOperator(key, Float.valueOf((float) v.getDouble()));
		case "D": //$NON-NLS-1$
			if (v instanceof PdfArray && ((PdfArray) v).size() >= 2 && ((PdfArray) v).get(0) instanceof PdfArray)
				return new DashOperator(floats((PdfArray) ((PdfArray) v).get(0)), (float) ((PdfArray) v).get(1).getDouble());
			return null;
		case "BM": //$NON-NLS-1$
			if (v instanceof PdfArray && ((PdfArray) v).size() > 0)
				v = ((PdfArray) v).get(0);
			return v instanceof PdfName ? new BlendModeOperator(((PdfName) v).getName()) : null;
		case "TR": //$NON-NLS-1$
		case "TR2": //$NON-NLS-1$
			return new TransferOperator(!(v instanceof PdfName), key);
		case "SMask": //$NON-NLS-1$
			return new GraphicsParameterOperator(key, v instanceof PdfDictionary ? com.solvalio.pdf.content.graphics.SoftMask.create(
					(PdfDictionary) v, this) : null);
		case "Font": //$NON-NLS-1$
			if (v instanceof PdfArray && ((PdfArray) v).size() >= 2 && ((PdfArray) v).get(0) instanceof PdfDictionary) {
				float size = (float) ((PdfArray) v).get(1).getDouble();
				Font2 font = resources.getFont((PdfDictionary) ((PdfArray) v).get(0), size,
						resources instanceof com.solvalio.pdf.font.loader.ResourceContext ? (com.solvalio.pdf.font.loader.ResourceContext) resources : null);
				return new SelectFontOperator(font, null, size);
			}
			return null;
		default:
			return null;
		}
	}

	private void showText(PdfString text) {
		OperandArray a = new OperandArray();
		a.add(text);
		add(new ShowTextArrayOperator(a, optionalContent));
	}

	private void xObject(String name) throws PDFException {
		PdfObject obj = resource("XObject", name); //$NON-NLS-1$
		if (!(obj instanceof PdfStream))
			return;
		PdfStream x = (PdfStream) obj;
		OptionalContent oc = optionalContent;
		Layer layer = layer(x.get("OC")); //$NON-NLS-1$
		if (layer != null)
			oc = new OptionalContent(layer, oc);
		PdfObject subtype = x.get("Subtype"); //$NON-NLS-1$
		if (subtype != null && subtype.equalsName("Image")) //$NON-NLS-1$
			add(new ImageOperator(name, x, null, oc));
		else if (subtype != null && subtype.equalsName("Form")) { //$NON-NLS-1$
			PdfObject group = x.get("Group"); //$NON-NLS-1$
			boolean transparency = group instanceof PdfDictionary && ((PdfDictionary) group).get("S") != null //$NON-NLS-1$
					&& ((PdfDictionary) group).get("S").equalsName("Transparency"); //$NON-NLS-1$
			add(new GroupOperator(name, form(x), oc, transparency));
		}
	}

	/**
	 * Get the parsed content of a form XObject
	 * 
	 * @param form
	 *            the form stream
	 * @return the form content
	 * @throws PDFException
	 *             if the form nests in itself
	 */
	public FormContent form(PdfStream form) throws PDFException {
		FormContent content = (FormContent) forms.get(form);
		if (content == null) {
			Rectangle2D bbox = rectangle(form.get("BBox")); //$NON-NLS-1$
			PdfObject m = form.get("Matrix"); //$NON-NLS-1$
			float[] f = m instanceof PdfArray ? floats((PdfArray) m) : null;
			AffineTransform matrix = f != null && f.length >= 6 ? new AffineTransform(f) : new AffineTransform();
			content = new FormContent(parseNested(form), bbox, matrix);
			forms.put(form, content);
		}
		return content;
	}

	/**
	 * Read a rectangle array
	 * 
	 * @param obj
	 *            the array
	 * @return the rectangle, or null when obj is not an array of 4 numbers
	 */
	public static Rectangle2D rectangle(PdfObject obj) {
		if (!(obj instanceof PdfArray) || ((PdfArray) obj).size() < 4)
			return null;
		float[] f = floats((PdfArray) obj);
		return new Rectangle2D.Double(Math.min(f[0], f[2]), Math.min(f[1], f[3]), Math.abs(f[2] - f[0]), Math.abs(f[3] - f[1]));
	}

	/**
	 * Get the resources the content refers to, as a ResourceManager
	 * 
	 * @return the resources, or null when names cannot be looked up
	 */
	public ResourceManager resourceManager() {
		return resources instanceof ResourceManager ? (ResourceManager) resources : null;
	}

	/**
	 * Get the document the content belongs to
	 * 
	 * @return the DocumentContext
	 */
	public DocumentContext getDocumentContext() {
		return documentContext;
	}

	private PdfObject resource(String category, String name) throws PDFException {
		ResourceManager r = resourceManager();
		return r != null ? r.getResource(category, name) : null;
	}

	private Font2 font(String name, float size) throws PDFException {
		Font2 font = null;
		ResourceManager r = resourceManager();
		try {
			if (r != null)
				font = r.getFont(name, size);
		} catch (PDFException e) {
			LicenseValidator.logDebugException(e);
		}
		if (font == null)
			font = FontFactory.create("Helvetica", size, FontEncodings.get("StandardEncoding"), FontSources.getFallback()); //$NON-NLS-1$ //$NON-NLS-2$
		return font;
	}

	/**
	 * The layer of an optional content group or membership dictionary
	 */
	private Layer layer(PdfObject obj) throws PDFException {
		if (!(obj instanceof PdfDictionary) || documentContext == null)
			return null;
		PdfDictionary d = (PdfDictionary) obj;
		PdfObject type = d.get("Type"); //$NON-NLS-1$
		if (type != null && type.equalsName("OCMD")) { //$NON-NLS-1$
			PdfObject groups = d.get("OCGs"); //$NON-NLS-1$
			List layers = new ArrayList();
			if (groups instanceof PdfDictionary)
				layers.add(documentContext.getOptionalContent().getGroup((PdfDictionary) groups));
			else if (groups instanceof PdfArray)
				for (int i = 0; i < ((PdfArray) groups).size(); i++)
					if (((PdfArray) groups).get(i) instanceof PdfDictionary)
						layers.add(documentContext.getOptionalContent().getGroup((PdfDictionary) ((PdfArray) groups).get(i)));
			PdfObject policy = d.get("P"); //$NON-NLS-1$
			return layers.isEmpty() ? null : new MembershipLayer(layers, policy instanceof PdfName ? ((PdfName) policy).getName() : "AnyOn"); //$NON-NLS-1$
		}
		return d.get("Name") != null ? documentContext.getOptionalContent().getGroup(d) : null; //$NON-NLS-1$
	}

	/**
	 * The visibility of an optional content membership dictionary: its groups combined by its
	 * policy (AllOn, AnyOn, AnyOff, AllOff)
	 */
	private static class MembershipLayer extends Layer {
		private final List layers;
		private final String policy;

		MembershipLayer(List layers, String policy) {
			super("OCMD", true); //$NON-NLS-1$
			this.layers = layers;
			this.policy = policy;
		}

		public boolean isVisible() {
			int on = 0;
			for (int i = 0; i < layers.size(); i++)
				if (((Layer) layers.get(i)).isVisible())
					on++;
			if ("AllOn".equals(policy)) //$NON-NLS-1$
				return on == layers.size();
			if ("AnyOff".equals(policy)) //$NON-NLS-1$
				return on < layers.size();
			if ("AllOff".equals(policy)) //$NON-NLS-1$
				return on == 0;
			return on > 0;
		}
	}

	// ------------------------------------------------------------------
	// Inline images
	// ------------------------------------------------------------------

	private static final String[][] KEY_ABBREVIATIONS = { { "BPC", "BitsPerComponent" }, { "CS", "ColorSpace" }, { "D", "Decode" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			{ "DP", "DecodeParms" }, { "F", "Filter" }, { "H", "Height" }, { "W", "Width" }, { "IM", "ImageMask" }, { "I", "Interpolate" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$
			{ "L", "Length" } }; //$NON-NLS-1$ //$NON-NLS-2$

	private static final String[][] FILTER_ABBREVIATIONS = { { "AHx", "ASCIIHexDecode" }, { "A85", "ASCII85Decode" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			{ "LZW", "LZWDecode" }, { "Fl", "FlateDecode" }, { "RL", "RunLengthDecode" }, { "CCF", "CCITTFaxDecode" }, { "DCT", "DCTDecode" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$

	private static String expand(String name, String[][] table) {
		for (int i = 0; i < table.length; i++)
			if (table[i][0].equals(name))
				return table[i][1];
		return name;
	}

	private static PdfObject expandFilter(PdfObject v) {
		if (v instanceof PdfName)
			return new PdfName(expand(((PdfName) v).getName(), FILTER_ABBREVIATIONS));
		if (v instanceof PdfArray) {
			OperandArray a = new OperandArray();
			for (int i = 0; i < ((PdfArray) v).size(); i++)
				a.add(expandFilter(((PdfArray) v).get(i)));
			return a;
		}
		return v;
	}

	/**
	 * BI: read the image dictionary up to ID, then the data up to EI
	 */
	private void inlineImage() throws PDFException {
		PdfStream image = new PdfStream();
		PdfObject filter = null;
		while (true) {
			Object key = readObject();
			if (key == null)
				return;
			if (key instanceof Keyword) {
				if (((Keyword) key).name.equals("ID")) //$NON-NLS-1$
					break;
				continue;
			}
			Object value = readObject();
			if (!(key instanceof PdfName) || !(value instanceof PdfObject))
				continue;
			String k = expand(((PdfName) key).getName(), KEY_ABBREVIATIONS);
			if (k.equals("Filter")) //$NON-NLS-1$
				filter = expandFilter((PdfObject) value);
			else
				image.put(k, (PdfObject) value);
		}
		// A single white-space character separates ID from the data.
		if (pos < data.length && PdfParser.isSpace(data[pos]))
			pos++;
		int start = pos;
		int end = findImageEnd(image, filter != null);
		byte[] bytes = new byte[Math.max(0, end - start)];
		System.arraycopy(data, start, bytes, 0, bytes.length);
		// Setting the data drops the filter entries, which describe it here: they are put back.
		PdfObject parms = image.getRaw("DecodeParms"); //$NON-NLS-1$
		image.setData(bytes);
		if (filter != null)
			image.put("Filter", filter); //$NON-NLS-1$
		if (parms != null)
			image.put("DecodeParms", parms); //$NON-NLS-1$
		PdfObject cs = image.get("ColorSpace"); //$NON-NLS-1$
		ColorSpace space = null;
		if (cs != null && !(image.get("ImageMask") instanceof PdfBoolean && ((PdfBoolean) image.get("ImageMask")).booleanValue())) //$NON-NLS-1$ //$NON-NLS-2$
			space = ColorSpaces.create(cs instanceof PdfName ? new PdfName(expand(((PdfName) cs).getName(), new String[][] { { "I", "Indexed" } })) : cs, //$NON-NLS-1$ //$NON-NLS-2$
					resourceManager());
		add(new ImageOperator(null, image, space, optionalContent));
	}

	/**
	 * Find the end of inline image data: after the length computed from the image size when the
	 * data is not filtered, else at the first EI between white space
	 */
	private int findImageEnd(PdfStream image, boolean filtered) throws PDFException {
		int start = pos;
		if (!filtered) {
			int w = image.get("Width") != null ? image.get("Width").intValue() : 0; //$NON-NLS-1$ //$NON-NLS-2$
			int h = image.get("Height") != null ? image.get("Height").intValue() : 0; //$NON-NLS-1$ //$NON-NLS-2$
			int bpc = image.get("BitsPerComponent") != null ? image.get("BitsPerComponent").intValue() : 1; //$NON-NLS-1$ //$NON-NLS-2$
			PdfObject cs = image.get("ColorSpace"); //$NON-NLS-1$
			int comps = 1;
			if (cs instanceof PdfName) {
				String n = ((PdfName) cs).getName();
				comps = n.equals("RGB") || n.equals("DeviceRGB") ? 3 : n.equals("CMYK") || n.equals("DeviceCMYK") ? 4 : 1; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			long length = (long) h * ((w * comps * bpc + 7) / 8);
			int at = (int) Math.min(data.length, start + length);
			int end = endAt(at);
			if (end >= 0 && end - at < 4)
				return at;
		}
		for (int i = start; i + 1 < data.length; i++)
			if (data[i] == 'E' && data[i + 1] == 'I' && (i == start || PdfParser.isSpace(data[i - 1])) && (i + 2 >= data.length
					|| PdfParser.isDelimiterOrSpace(data[i + 2]))) {
				pos = i + 2;
				int end = i;
				if (end > start && PdfParser.isSpace(data[end - 1]))
					end--;
				return end;
			}
		pos = data.length;
		return data.length;
	}

	/**
	 * Find EI after white space from a position; moves past it
	 */
	private int endAt(int at) {
		int i = at;
		while (i < data.length && PdfParser.isSpace(data[i]))
			i++;
		if (i + 1 < data.length && data[i] == 'E' && data[i + 1] == 'I') {
			pos = i + 2;
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------
	// Tokenizer
	// ------------------------------------------------------------------

	/**
	 * An operator or other bare keyword
	 */
	private static class Keyword {
		final String name;

		Keyword(String name) {
			this.name = name;
		}
	}

	private static final Object ARRAY_END = new Keyword("]"); //$NON-NLS-1$
	private static final Object DICT_END = new Keyword(">>"); //$NON-NLS-1$

	/**
	 * Read the next object or keyword
	 * 
	 * @return a PdfObject, a Keyword, or null at the end of the data
	 */
	private Object readObject() {
		while (pos < data.length) {
			int c = data[pos] & 0xff;
			if (PdfParser.isSpace(data[pos])) {
				pos++;
				continue;
			}
			if (c == '%') {
				while (pos < data.length && data[pos] != '\n' && data[pos] != '\r')
					pos++;
				continue;
			}
			break;
		}
		if (pos >= data.length)
			return null;
		int c = data[pos] & 0xff;
		switch (c) {
		case '(':
			pos++;
			return new PdfString(literalString(), PdfString.LITERAL);
		case '<':
			if (pos + 1 < data.length && data[pos + 1] == '<') {
				pos += 2;
				return dictionary();
			}
			pos++;
			return new PdfString(hexString(), PdfString.HEX);
		case '>':
			pos++;
			if (pos < data.length && data[pos] == '>')
				pos++;
			return DICT_END;
		case '[': {
			pos++;
			OperandArray a = new OperandArray();
			while (true) {
				Object o = readObject();
				if (o == null || o == ARRAY_END)
					return a;
				if (o instanceof PdfObject)
					a.add((PdfObject) o);
			}
		}
		case ']':
			pos++;
			return ARRAY_END;
		case '{':
		case '}':
			pos++;
			return readObject();
		case '/':
			pos++;
			return new PdfName(name());
		default:
			break;
		}
		int start = pos;
		while (pos < data.length && !PdfParser.isDelimiterOrSpace(data[pos]))
			pos++;
		if (pos == start) {
			pos++;
			return readObject();
		}
		String word = new String(data, start, pos - start, java.nio.charset.StandardCharsets.ISO_8859_1);
		char first = word.charAt(0);
		if ((first >= '0' && first <= '9') || first == '-' || first == '+' || first == '.')
			return number(word);
		if (word.equals("true") || word.equals("false")) //$NON-NLS-1$ //$NON-NLS-2$
			return new PdfBoolean(word.equals("true")); //$NON-NLS-1$
		if (word.equals("null")) //$NON-NLS-1$
			return new PdfNull();
		return new Keyword(word);
	}

	/**
	 * Read a number leniently: the longest valid prefix, with repeated signs and extra points
	 * ignored
	 */
	private static PdfObject number(String word) {
		StringBuffer sb = new StringBuffer();
		boolean point = false;
		boolean negative = false;
		for (int i = 0; i < word.length(); i++) {
			char ch = word.charAt(i);
			if ((ch == '-' || ch == '+') && sb.length() == 0)
				negative |= ch == '-';
			else if (ch == '.' && !point) {
				point = true;
				sb.append(ch);
			} else if (ch >= '0' && ch <= '9')
				sb.append(ch);
			else if (ch != '-')
				break;
		}
		String digits = sb.toString();
		if (digits.length() == 0 || digits.equals(".")) //$NON-NLS-1$
			return new PdfNumber(0);
		if (!point && digits.length() < 10)
			return new PdfNumber(negative ? -Integer.parseInt(digits) : Integer.parseInt(digits));
		double v = Double.parseDouble(digits);
		return new PdfReal(negative ? -v : v);
	}

	private String name() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pos = PdfParser.readName(data, pos, data.length, out);
		try {
			return new String(out.toByteArray(), "UTF-8"); //$NON-NLS-1$
		} catch (java.io.UnsupportedEncodingException e) {
			return new String(out.toByteArray());
		}
	}

	private byte[] hexString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pos = PdfParser.readHex(data, pos, data.length, out);
		return out.toByteArray();
	}

	/**
	 * An unescaped end of line in a content stream's string keeps its bytes
	 */
	private byte[] literalString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pos = PdfParser.readLiteral(data, pos, data.length, out);
		return out.toByteArray();
	}

	private PdfDictionary dictionary() {
		PdfDictionary d = new PdfDictionary();
		while (true) {
			Object key = readObject();
			if (key == null || key == DICT_END)
				return d;
			if (!(key instanceof PdfName))
				continue;
			Object value = readObject();
			if (value == null || value == DICT_END)
				return d;
			if (value instanceof PdfObject)
				d.put(((PdfName) key).getName(), (PdfObject) value);
		}
	}
}
