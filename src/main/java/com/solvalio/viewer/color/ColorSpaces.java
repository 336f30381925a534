package com.solvalio.viewer.color;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.content.graphics.PdfFunction;
import com.solvalio.pdf.font.loader.ResourceManager;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfStream;
import com.solvalio.pdf.objects.PdfString;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Creates the color space named or described by a PDF object. Spaces described by arrays are
 * cached by the array, so an ICC profile is read once.
 */
public class ColorSpaces {
	private static final Map cache = new WeakHashMap();

	private ColorSpaces() {
	}

	/**
	 * Create a color space
	 * 
	 * @param obj
	 *            a name (a device space, Pattern, or a ColorSpace resource) or an array
	 * @param resources
	 *            the resources names are looked up in, or null
	 * @return the color space
	 * @throws PDFException
	 *             if the space is unknown or malformed
	 */
	public static ColorSpace create(PdfObject obj, ResourceManager resources) throws PDFException {
		return create(obj, resources, 0);
	}

	private static ColorSpace create(PdfObject obj, ResourceManager resources, int depth) throws PDFException {
		if (depth > 8)
			throw new PDFException("Color space nested too deep"); //$NON-NLS-1$
		if (obj instanceof PdfName) {
			String name = ((PdfName) obj).getName();
			ColorSpace device = device(name);
			PdfObject named = resources != null ? resources.getResource("ColorSpace", device != null ? defaultName(device) : name) : null; //$NON-NLS-1$
			if (device != null)
				return named != null && depth == 0 ? create(named, null, depth + 1) : device;
			if ("Pattern".equals(name)) //$NON-NLS-1$
				return new PatternColorSpace(null);
			if (named == null)
				throw new PDFException("Unknown color space " + name); //$NON-NLS-1$
			return create(named, resources, depth + 1);
		}
		if (!(obj instanceof PdfArray) || ((PdfArray) obj).size() == 0)
			throw new PDFException("Bad color space " + obj); //$NON-NLS-1$
		synchronized (cache) {
			ColorSpace cs = (ColorSpace) cache.get(obj);
			if (cs != null)
				return cs;
		}
		ColorSpace cs = createFromArray((PdfArray) obj, resources, depth);
		synchronized (cache) {
			cache.put(obj, cs);
		}
		return cs;
	}

	private static ColorSpace device(String name) {
		if ("DeviceGray".equals(name) || "G".equals(name) || "CalGray".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return DeviceGray.getInstance();
		if ("DeviceRGB".equals(name) || "RGB".equals(name) || "CalRGB".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return DeviceRGB.getInstance();
		if ("DeviceCMYK".equals(name) || "CMYK".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
			return DeviceCMYK.getInstance();
		return null;
	}

	/**
	 * The resource name that replaces a device space (DefaultGray, DefaultRGB, DefaultCMYK)
	 */
	private static String defaultName(ColorSpace device) {
		return device == DeviceGray.getInstance() ? "DefaultGray" : device == DeviceRGB.getInstance() ? "DefaultRGB" : "DefaultCMYK"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private static ColorSpace createFromArray(PdfArray a, ResourceManager resources, int depth) throws PDFException {
		String family = a.get(0) instanceof PdfName ? ((PdfName) a.get(0)).getName() : ""; //$NON-NLS-1$
		PdfObject p1 = a.size() > 1 ? a.get(1) : null;
		ColorSpace device = device(family);
		if (device != null)
			return device;
		if ("ICCBased".equals(family)) { //$NON-NLS-1$
			PdfStream s = (PdfStream) p1;
			int n = s.get("N") != null ? s.get("N").intValue() : 3; //$NON-NLS-1$ //$NON-NLS-2$
			ColorSpace alternate = s.get("Alternate") != null ? create(s.get("Alternate"), null, depth + 1) //$NON-NLS-1$ //$NON-NLS-2$
					: n == 1 ? DeviceGray.getInstance() : n == 4 ? DeviceCMYK.getInstance() : DeviceRGB.getInstance();
			byte[] profile;
			try {
				profile = s.getDecodedData();
			} catch (RuntimeException e) {
				return alternate;
			}
			return new ICCBasedColorSpace(profile, n, alternate, PdfFunction.floats(s.get("Range"), null)); //$NON-NLS-1$
		}
		if ("Indexed".equals(family) || "I".equals(family)) { //$NON-NLS-1$ //$NON-NLS-2$
			ColorSpace base = create(p1, resources, depth + 1);
			int hival = a.get(2).intValue();
			PdfObject lookup = a.get(3);
			byte[] table = lookup instanceof PdfString ? ((PdfString) lookup).getBytes() : ((PdfStream) lookup).getDecodedData();
			return new IndexedColorSpace(base, hival, table);
		}
		if ("Separation".equals(family) || "DeviceN".equals(family)) { //$NON-NLS-1$ //$NON-NLS-2$
			String[] names;
			if (p1 instanceof PdfArray) {
				PdfArray n = (PdfArray) p1;
				names = new String[n.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = n.get(i).getStringValue();
			} else
				names = new String[] { p1.getStringValue() };
			return new SeparationColorSpace(names, create(a.get(2), resources, depth + 1), PdfFunction.create(a.get(3)));
		}
		if ("Lab".equals(family)) //$NON-NLS-1$
			return new LabColorSpace(p1 instanceof PdfDictionary ? PdfFunction.floats(((PdfDictionary) p1).get("Range"), null) : null); //$NON-NLS-1$
		if ("Pattern".equals(family)) //$NON-NLS-1$
			return new PatternColorSpace(p1 != null ? create(p1, resources, depth + 1) : null);
		throw new PDFException("Unknown color space " + family); //$NON-NLS-1$
	}
}
