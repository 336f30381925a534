/*
 * Evaluates PDF functions. create picks the subclass from FunctionType, joins an array into one
 * Combined function and turns a name into Identity; it then stores Domain and Range on the new
 * object. Callers use evaluate, which clips the inputs, calls the subclass compute and clips the
 * outputs. Because domain and range are set only after a constructor returns, the constructors
 * read any entries they need themselves. compute, however, may rely on domain.
 */
package com.solvalio.pdf.content.graphics;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;

import java.util.ArrayList;
import java.util.List;

/**
 * A PDF function (FunctionType 0 sampled, 2 exponential, 3 stitching, 4 PostScript calculator),
 * used by tint transforms, shadings and transfer functions.
 */
public abstract class PdfFunction {
	/**
	 * Min and max pairs, one per input. create sets the default 0 1; this stays null for names and
	 * arrays.
	 */
	protected float[] domain;
	/**
	 * Pairs per output. When null, the outputs are not clipped.
	 */
	protected float[] range;

	/**
	 * Create a function from a function dictionary or stream, an array of one-output functions, or
	 * the name Identity
	 * 
	 * @param obj
	 *            the function object
	 * @return the function
	 * @throws PDFException
	 *             if the function is malformed or of an unknown type
	 */
	public static PdfFunction create(PdfObject obj) throws PDFException {
		// Any name gives Identity, whichever name it is.
		if (obj instanceof PdfName)
			return new Identity();
		if (obj instanceof PdfArray) {
			PdfArray a = (PdfArray) obj;
			PdfFunction[] parts = new PdfFunction[a.size()];
			for (int i = 0; i < parts.length; i++)
				parts[i] = create(a.get(i));
			// The Combined object gets no domain or range, so the inputs reach each part
			// unclipped, and each part clips with its own domain and range.
			return new Combined(parts);
		}
		if (!(obj instanceof PdfDictionary))
			throw new PDFException("Not a function: " + obj); //$NON-NLS-1$
		PdfDictionary d = (PdfDictionary) obj;
		PdfFunction f;
		// A missing FunctionType becomes -1 and throws. Types 0 and 4 cast the dictionary to a
		// stream.
		switch (d.get("FunctionType") == null ? -1 : d.get("FunctionType").intValue()) { //$NON-NLS-1$ //$NON-NLS-2$
		case 0:
			f = new Sampled((PdfStream) d);
			break;
		case 2:
			f = new Exponential(d);
			break;
		case 3:
			f = new Stitching(d);
			break;
		case 4:
			f = new Calculator((PdfStream) d);
			break;
		default:
			throw new PDFException("Unknown function type in " + d); //$NON-NLS-1$
		}
		f.domain = floats(d.get("Domain"), new float[] { 0, 1 }); //$NON-NLS-1$
		f.range = floats(d.get("Range"), null); //$NON-NLS-1$
		return f;
	}

	/**
	 * Read an array of numbers
	 * 
	 * @param obj
	 *            the array, or null
	 * @param def
	 *            the value when obj is not an array
	 * @return the numbers
	 */
	public static float[] floats(PdfObject obj, float[] def) {
		if (!(obj instanceof PdfArray))
			return def;
		PdfArray a = (PdfArray) obj;
		float[] f = new float[a.size()];
		for (int i = 0; i < f.length; i++)
			f[i] = (float) a.get(i).getDouble();
		return f;
	}

	/**
	 * Evaluate the function: the inputs are clipped to the domain, the outputs to the range
	 * 
	 * @param in
	 *            the inputs
	 * @return the outputs
	 */
	public float[] evaluate(float[] in) {
		float[] x = new float[in.length];
		for (int i = 0; i < in.length; i++)
			x[i] = domain != null && 2 * i + 1 < domain.length ? clip(in[i], domain[2 * i], domain[2 * i + 1]) : in[i];
		float[] out = compute(x);
		if (range != null)
			for (int i = 0; i < out.length && 2 * i + 1 < range.length; i++)
				out[i] = clip(out[i], range[2 * i], range[2 * i + 1]);
		return out;
	}

	/**
	 * Compute the outputs for inputs within the domain
	 */
	protected abstract float[] compute(float[] in);

	static float clip(float v, float min, float max) {
		return v < min ? min : v > max ? max : v;
	}

	static float interpolate(float x, float xmin, float xmax, float ymin, float ymax) {
		// Maps x linearly from xmin..xmax onto ymin..ymax; an empty source interval gives ymin
		// instead of a division by zero. Example: 0.25 in 0..1 onto 0..4 gives 1.
		return xmax == xmin ? ymin : ymin + (x - xmin) * (ymax - ymin) / (xmax - xmin);
	}

	private static class Identity extends PdfFunction {
		protected float[] compute(float[] in) {
			return in.clone();
		}
	}

	/**
	 * An array of functions, each giving one output from the same inputs
	 */
	private static class Combined extends PdfFunction {
		private final PdfFunction[] parts;

		Combined(PdfFunction[] parts) {
			this.parts = parts;
		}

		protected float[] compute(float[] in) {
			float[] out = new float[parts.length];
			for (int i = 0; i < parts.length; i++)
				out[i] = parts[i].evaluate(in)[0];
			return out;
		}
	}

	/**
	 * Type 0: a table of samples, interpolated linearly in each input dimension
	 */
	private static class Sampled extends PdfFunction {
		/**
		 * The table holds outputs times the product of the sizes, as already decoded floats.
		 * Outputs are interleaved, and the first input dimension varies fastest.
		 */
		private final int[] size;
		private final float[] encode;
		private final float[] decode;
		private final int outputs;
		private final float[] samples;
		private final PdfDictionary dict;

		Sampled(PdfStream s) throws PDFException {
			dict = s;
			size = toInts(floats(s.get("Size"), new float[] { 1 })); //$NON-NLS-1$
			int bps = s.get("BitsPerSample") == null ? 8 : s.get("BitsPerSample").intValue(); //$NON-NLS-1$ //$NON-NLS-2$
			// Range is read here because this.range is not yet set. Its pair count fixes the
			// number of outputs, which is 1 when Range is absent.
			float[] r = floats(s.get("Range"), new float[] { 0, 1 }); //$NON-NLS-1$
			outputs = r.length / 2;
			// The default Encode maps each input's domain onto 0 .. size-1.
			float[] defEncode = new float[size.length * 2];
			int count = outputs;
			for (int i = 0; i < size.length; i++) {
				defEncode[2 * i + 1] = size[i] - 1;
				count *= size[i];
			}
			encode = floats(s.get("Encode"), defEncode); //$NON-NLS-1$
			decode = floats(s.get("Decode"), r); //$NON-NLS-1$
			byte[] data = s.getDecodedData();
			samples = new float[count];
			// Each sample is bps bits, most significant bit first, and may cross byte boundaries;
			// bits past the end of the data read as 0. Each sample is mapped onto the Decode pair
			// of its output, so with bps 8 and Decode 0 1, a byte of 255 becomes 1.
			long max = (1L << bps) - 1;
			long bitPos = 0;
			for (int i = 0; i < count; i++) {
				long v = 0;
				for (int b = 0; b < bps; b++, bitPos++) {
					int byteIndex = (int) (bitPos >> 3);
					int bit = byteIndex < data.length ? (data[byteIndex] >> (7 - (int) (bitPos & 7))) & 1 : 0;
					v = (v << 1) | bit;
				}
				int o = i % outputs;
				samples[i] = interpolate(v, 0, max, decode[2 * o], decode[2 * o + 1]);
			}
		}

		private static int[] toInts(float[] f) {
			int[] r = new int[f.length];
			for (int i = 0; i < f.length; i++)
				r[i] = Math.max(1, (int) f[i]);
			return r;
		}

		protected float[] compute(float[] in) {
			int m = Math.min(in.length, size.length);
			int[] lo = new int[m];
			float[] frac = new float[m];
			for (int i = 0; i < m; i++) {
				float e = interpolate(in[i], domain[2 * i], domain[2 * i + 1], encode[2 * i], encode[2 * i + 1]);
				e = clip(e, 0, size[i] - 1);
				// lo is capped at size-2 so that lo+1 stays in the table. With size 3, e = 1.5
				// gives lo 1 and frac 0.5, and e = 2 gives lo 1 and frac 1.
				lo[i] = Math.min((int) e, Math.max(0, size[i] - 2));
				frac[i] = e - lo[i];
				if (size[i] == 1) {
					lo[i] = 0;
					frac[i] = 0;
				}
			}
			float[] out = new float[outputs];
			// Sum the corners of the cell weighted by their distance.
			for (int corner = 0; corner < (1 << m); corner++) {
				float weight = 1;
				int index = 0;
				int stride = 1;
				// Each bit of corner picks the low or high sample in one dimension, with weight
				// frac or 1 - frac. With one input at lo 1 and frac 0.5, samples 1 and 2 each get
				// weight 0.5.
				for (int i = 0; i < m; i++) {
					boolean high = (corner & (1 << i)) != 0;
					weight *= high ? frac[i] : 1 - frac[i];
					index += (lo[i] + (high && size[i] > 1 ? 1 : 0)) * stride;
					stride *= size[i];
				}
				if (weight == 0)
					continue;
				for (int o = 0; o < outputs; o++)
					out[o] += weight * samples[index * outputs + o];
			}
			return out;
		}
	}

	/**
	 * Type 2: C0 + x^N * (C1 - C0)
	 */
	private static class Exponential extends PdfFunction {
		private final float[] c0;
		private final float[] c1;
		private final float n;

		Exponential(PdfDictionary d) throws PDFException {
			c0 = floats(d.get("C0"), new float[] { 0 }); //$NON-NLS-1$
			c1 = floats(d.get("C1"), new float[] { 1 }); //$NON-NLS-1$
			n = d.get("N") == null ? 1 : (float) d.get("N").getDouble(); //$NON-NLS-1$ //$NON-NLS-2$
		}

		protected float[] compute(float[] in) {
			// Only the first input is used. The output count is the shorter of C0 and C1, so the
			// defaults give x^N.
			double p = n == 1 ? in[0] : Math.pow(in[0], n);
			float[] out = new float[Math.min(c0.length, c1.length)];
			for (int i = 0; i < out.length; i++)
				out[i] = (float) (c0[i] + p * (c1[i] - c0[i]));
			return out;
		}
	}

	/**
	 * Type 3: one-input functions, each over a part of the domain
	 */
	private static class Stitching extends PdfFunction {
		private final PdfFunction[] functions;
		private final float[] bounds;
		private final float[] encode;

		Stitching(PdfDictionary d) throws PDFException {
			PdfArray fs = (PdfArray) d.get("Functions"); //$NON-NLS-1$
			functions = new PdfFunction[fs.size()];
			for (int i = 0; i < functions.length; i++)
				functions[i] = create(fs.get(i));
			bounds = floats(d.get("Bounds"), new float[0]); //$NON-NLS-1$
			encode = floats(d.get("Encode"), new float[functions.length * 2]); //$NON-NLS-1$
		}

		protected float[] compute(float[] in) {
			float x = in[0];
			int k = 0;
			// x equal to a bound goes to the upper function. Example: domain 0 1, bounds 0.5 and x
			// 0.7 give k 1 and the interval 0.5..1, so Encode 0 1 passes 0.4.
			while (k < bounds.length && x >= bounds[k])
				k++;
			k = Math.min(k, functions.length - 1);
			float lo = k == 0 ? domain[0] : bounds[k - 1];
			float hi = k == bounds.length ? domain[1] : bounds[k];
			float e = interpolate(x, lo, hi, encode[2 * k], encode[2 * k + 1]);
			return functions[k].evaluate(new float[] { e });
		}
	}

	/**
	 * Type 4: a program in the PostScript calculator language
	 */
	private static class Calculator extends PdfFunction {
		private final List program;

		Calculator(PdfStream s) throws PDFException {
			String text = new String(s.getDecodedData(), java.nio.charset.StandardCharsets.ISO_8859_1);
			// pos is a one-element array so that nested parse calls advance a shared position.
			// Parsing starts after the first brace; without one, indexOf gives -1 and parsing
			// starts at 0.
			int[] pos = new int[] { text.indexOf('{') + 1 };
			program = parse(text, pos);
		}

		/**
		 * Parse a procedure up to its closing brace into numbers, operator names and nested
		 * procedures
		 */
		private static List parse(String text, int[] pos) {
			List proc = new ArrayList();
			while (pos[0] < text.length()) {
				char c = text.charAt(pos[0]);
				if (c == '}') {
					pos[0]++;
					break;
				}
				if (c == '{') {
					pos[0]++;
					proc.add(parse(text, pos));
					continue;
				}
				if (Character.isWhitespace(c)) {
					pos[0]++;
					continue;
				}
				int start = pos[0];
				// A token runs up to a brace or a whitespace character. Tokens that parse as
				// numbers become Doubles; the rest, true and false included, stay Strings for run.
				while (pos[0] < text.length() && "{} \t\r\n\f".indexOf(text.charAt(pos[0])) < 0) //$NON-NLS-1$
					pos[0]++;
				String token = text.substring(start, pos[0]);
				try {
					proc.add(Double.valueOf(token));
				} catch (NumberFormatException e) {
					proc.add(token);
				}
			}
			return proc;
		}

		protected float[] compute(float[] in) {
			ArrayList stack = new ArrayList();
			for (int i = 0; i < in.length; i++)
				stack.add(Double.valueOf(in[i]));
			run(program, stack);
			// Without a Range, the whole stack is output. With one, the top range.length/2 values
			// are output, deepest first, and missing values are 0.
			int n = range != null ? range.length / 2 : stack.size();
			float[] out = new float[n];
			for (int i = 0; i < n; i++) {
				int at = stack.size() - n + i;
				out[i] = at >= 0 ? (float) num(stack.get(at)) : 0;
			}
			return out;
		}

		private static double num(Object o) {
			return o instanceof Boolean ? (((Boolean) o).booleanValue() ? 1 : 0) : ((Double) o).doubleValue();
		}

		private static Object pop(ArrayList stack) {
			// An empty stack yields 0, so short programs keep running.
			return stack.isEmpty() ? Double.valueOf(0) : stack.remove(stack.size() - 1);
		}

		private static double popNum(ArrayList stack) {
			return num(pop(stack));
		}

		/**
		 * Anything other than a String is pushed, including nested procedures. if and ifelse pop
		 * their procedures before the condition, and a non-boolean condition counts as false.
		 */
		private static void run(List proc, ArrayList stack) {
			for (int i = 0; i < proc.size(); i++) {
				Object t = proc.get(i);
				if (!(t instanceof String)) {
					stack.add(t);
					continue;
				}
				String op = (String) t;
				double a, b;
				switch (op) {
				case "if": { //$NON-NLS-1$
					List p = (List) pop(stack);
					if (Boolean.TRUE.equals(pop(stack)))
						run(p, stack);
					break;
				}
				case "ifelse": { //$NON-NLS-1$
					List p2 = (List) pop(stack);
					List p1 = (List) pop(stack);
					run(Boolean.TRUE.equals(pop(stack)) ? p1 : p2, stack);
					break;
				}
				case "true": //$NON-NLS-1$
				case "false": //$NON-NLS-1$
					stack.add(Boolean.valueOf(op.equals("true"))); //$NON-NLS-1$
					break;
				case "dup": //$NON-NLS-1$
					if (!stack.isEmpty())
						stack.add(stack.get(stack.size() - 1));
					break;
				case "pop": //$NON-NLS-1$
					pop(stack);
					break;
				case "exch": { //$NON-NLS-1$
					Object y = pop(stack), x = pop(stack);
					stack.add(y);
					stack.add(x);
					break;
				}
				case "copy": { //$NON-NLS-1$
					int n = (int) popNum(stack);
					int from = stack.size() - n;
					for (int k = 0; k < n && from >= 0; k++)
						stack.add(stack.get(from + k));
					break;
				}
				case "index": { //$NON-NLS-1$
					int n = (int) popNum(stack);
					int at = stack.size() - 1 - n;
					stack.add(at >= 0 ? stack.get(at) : Double.valueOf(0));
					break;
				}
				case "roll": { //$NON-NLS-1$
					int j = (int) popNum(stack);
					int n = (int) popNum(stack);
					if (n > 0 && n <= stack.size()) {
						// Stack a b c with 3 1 roll becomes c a b, since floorMod takes each item
						// from index k - j.
						List part = new ArrayList(stack.subList(stack.size() - n, stack.size()));
						for (int k = 0; k < n; k++)
							stack.set(stack.size() - n + k, part.get(Math.floorMod(k - j, n)));
					}
					break;
				}
				case "not": { //$NON-NLS-1$
					Object x = pop(stack);
					stack.add(x instanceof Boolean ? (Object) Boolean.valueOf(!((Boolean) x).booleanValue()) : (Object) Double.valueOf(~(long) num(x)));
					break;
				}
				case "and": //$NON-NLS-1$
				case "or": //$NON-NLS-1$
				case "xor": { //$NON-NLS-1$
					Object y = pop(stack), x = pop(stack);
					// The deeper operand decides between logical and bitwise; a non-boolean y
					// counts as false.
					if (x instanceof Boolean) {
						boolean p = ((Boolean) x).booleanValue(), q = Boolean.TRUE.equals(y);
						stack.add(Boolean.valueOf(op.equals("and") ? p && q : op.equals("or") ? p || q : p ^ q)); //$NON-NLS-1$ //$NON-NLS-2$
					} else {
						long p = (long) num(x), q = (long) num(y);
						stack.add(Double.valueOf(op.equals("and") ? p & q : op.equals("or") ? p | q : p ^ q)); //$NON-NLS-1$ //$NON-NLS-2$
					}
					break;
				}
				case "eq": //$NON-NLS-1$
				case "ne": //$NON-NLS-1$
				case "gt": //$NON-NLS-1$
				case "ge": //$NON-NLS-1$
				case "lt": //$NON-NLS-1$
				case "le": { //$NON-NLS-1$
					b = popNum(stack);
					a = popNum(stack);
					boolean r = op.equals("eq") ? a == b : op.equals("ne") ? a != b : op.equals("gt") ? a > b : op.equals("ge") ? a >= b //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
							: op.equals("lt") ? a < b : a <= b; //$NON-NLS-1$
					stack.add(Boolean.valueOf(r));
					break;
				}
				default:
					stack.add(Double.valueOf(arithmetic(op, stack)));
				}
			}
		}

		private static double arithmetic(String op, ArrayList stack) {
			// The unary operators return after one pop; the binary ones then pop the deeper
			// operand a.
			double b = popNum(stack);
			switch (op) {
			case "abs": return Math.abs(b); //$NON-NLS-1$
			case "neg": return -b; //$NON-NLS-1$
			case "ceiling": return Math.ceil(b); //$NON-NLS-1$
			case "floor": return Math.floor(b); //$NON-NLS-1$
			// Example: -2.5 gives -2.
			case "round": return Math.floor(b + 0.5); //$NON-NLS-1$
			case "truncate": //$NON-NLS-1$
			// Rounds toward zero, so -2.7 gives -2.
			case "cvi": return b < 0 ? Math.ceil(b) : Math.floor(b); //$NON-NLS-1$
			case "cvr": return b; //$NON-NLS-1$
			case "sqrt": return Math.sqrt(b); //$NON-NLS-1$
			case "sin": return Math.sin(Math.toRadians(b)); //$NON-NLS-1$
			case "cos": return Math.cos(Math.toRadians(b)); //$NON-NLS-1$
			case "ln": return Math.log(b); //$NON-NLS-1$
			case "log": return Math.log10(b); //$NON-NLS-1$
			}
			double a = popNum(stack);
			switch (op) {
			case "add": return a + b; //$NON-NLS-1$
			case "sub": return a - b; //$NON-NLS-1$
			case "mul": return a * b; //$NON-NLS-1$
			// Division by zero gives 0. idiv and mod work on truncated integers, so 7 3 mod gives
			// 1 and -7 3 mod gives -1.
			case "div": return b == 0 ? 0 : a / b; //$NON-NLS-1$
			case "idiv": return b == 0 ? 0 : (long) a / (long) b; //$NON-NLS-1$
			case "mod": return b == 0 ? 0 : (long) a % (long) b; //$NON-NLS-1$
			case "exp": return Math.pow(a, b); //$NON-NLS-1$
			case "atan": { //$NON-NLS-1$
				// Degrees from 0 to 360: 1 0 atan gives 90, and -1 0 atan gives 270 instead of
				// -90.
				double d = Math.toDegrees(Math.atan2(a, b));
				return d < 0 ? d + 360 : d;
			}
			case "bitshift": return b >= 0 ? (long) a << (long) b : (long) a >> (long) -b; //$NON-NLS-1$
			}
			// An unknown operator pushes a back and returns b, which run pushes, so the stack is
			// left unchanged.
			stack.add(Double.valueOf(a));
			return b;
		}
	}

	/**
	 * Check a boolean entry
	 * 
	 * @param obj
	 *            the entry, or null
	 * @return true only for a true boolean
	 */
	static boolean isTrue(PdfObject obj) {
		// A missing entry or any non-boolean gives false.
		return obj instanceof PdfBoolean && ((PdfBoolean) obj).booleanValue();
	}
}
