package com.solvalio.pdf.annotation;

import com.solvalio.page.Xml;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfBoolean;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.objects.ContentWriter;

import java.util.StringTokenizer;

/**
 * Annotations in XFDF: an annotation dictionary becomes an element named after its subtype
 * (text, square, highlight...) with the common entries as attributes (page, rect, name, color,
 * flags, date, title, subject, opacity...) and its text, popup and geometry as child elements;
 * an element becomes an annotation dictionary again.
 */
public class XfdfAnnotations {
	private static final String[] SUBTYPES = { "Text", "Link", "FreeText", "Line", "Square", "Circle", "Polygon", "PolyLine", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			"Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "FileAttachment", "Sound" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	private static final String[] FLAGS = { "invisible", "hidden", "print", "nozoom", "norotate", "noview", "readonly", "locked", "togglenoview" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
	/** Attributes kept as text entries: attribute name, then key. */
	private static final String[] TEXTS = { "name", "NM", "title", "T", "subject", "Subj", "date", "M", "creationdate", "CreationDate" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$
	/** Attributes kept as name entries. */
	private static final String[] NAMES = { "icon", "Name", "statemodel", "StateModel", "state", "State" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	/** Attributes kept as lists of numbers. */
	private static final String[] NUMBERS = { "rect", "Rect", "coords", "QuadPoints", "fringe", "RD" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

	private XfdfAnnotations() {
	}

	/**
	 * @return the XFDF element of an annotation dictionary placed on the given page, or null for a
	 *         dictionary without a subtype
	 */
	public static Xml.Element toElement(PdfDictionary dict, int pageIndex) throws PDFException {
		PdfObject st = dict.get("Subtype"); //$NON-NLS-1$
		if (st == null) {
			return null;
		}
		Xml.Element e = new Xml.Element(st.getStringValue().toLowerCase());
		e.setAttribute("page", Integer.toString(pageIndex)); //$NON-NLS-1$
		for (int i = 0; i < NUMBERS.length; i += 2) {
			PdfObject a = dict.get(NUMBERS[i + 1]);
			if (a instanceof PdfArray) {
				e.setAttribute(NUMBERS[i], numbers((PdfArray) a, ",")); //$NON-NLS-1$
			}
		}
		for (int i = 0; i < TEXTS.length; i += 2) {
			putText(e, TEXTS[i], dict.get(TEXTS[i + 1]));
		}
		for (int i = 0; i < NAMES.length; i += 2) {
			putText(e, NAMES[i], dict.get(NAMES[i + 1]));
		}
		putColor(e, "color", dict.get("C")); //$NON-NLS-1$ //$NON-NLS-2$
		putColor(e, "interior-color", dict.get("IC")); //$NON-NLS-1$ //$NON-NLS-2$
		PdfObject f = dict.get("F"); //$NON-NLS-1$
		if (f != null && f.intValue() != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < FLAGS.length; i++) {
				if ((f.intValue() & (1 << i)) != 0) {
					sb.append(sb.length() > 0 ? "," : "").append(FLAGS[i]); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			e.setAttribute("flags", sb.toString()); //$NON-NLS-1$
		}
		PdfObject ca = dict.get("CA"); //$NON-NLS-1$
		if (ca != null) {
			e.setAttribute("opacity", ContentWriter.number(ca.getDouble())); //$NON-NLS-1$
		}
		PdfObject bs = dict.get("BS"); //$NON-NLS-1$
		if (bs instanceof PdfDictionary && ((PdfDictionary) bs).get("W") != null) { //$NON-NLS-1$
			e.setAttribute("width", ContentWriter.number(((PdfDictionary) bs).get("W").getDouble())); //$NON-NLS-1$ //$NON-NLS-2$
		}
		PdfObject open = dict.get("Open"); //$NON-NLS-1$
		if (open instanceof PdfBoolean) {
			e.setAttribute("open", ((PdfBoolean) open).booleanValue() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		PdfObject irt = dict.get("IRT"); //$NON-NLS-1$
		if (irt instanceof PdfDictionary) {
			irt = ((PdfDictionary) irt).get("NM"); //$NON-NLS-1$
		}
		putText(e, "inreplyto", irt); //$NON-NLS-1$
		PdfObject rt = dict.get("RT"); //$NON-NLS-1$
		if (rt != null) {
			e.setAttribute("replyType", rt.equalsName("Group") ? "group" : "reply"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		PdfObject l = dict.get("L"); //$NON-NLS-1$
		if (l instanceof PdfArray && ((PdfArray) l).size() == 4) {
			PdfArray a = (PdfArray) l;
			e.setAttribute("start", num(a.get(0)) + "," + num(a.get(1))); //$NON-NLS-1$ //$NON-NLS-2$
			e.setAttribute("end", num(a.get(2)) + "," + num(a.get(3))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String contents = text(dict.get("Contents")); //$NON-NLS-1$
		if (contents != null) {
			Xml.Element c = new Xml.Element("contents"); //$NON-NLS-1$
			c.setText(contents);
			e.addChild(c);
		}
		putText(e, "defaultappearance", dict.get("DA"), true); //$NON-NLS-1$ //$NON-NLS-2$
		PdfObject v = dict.get("Vertices"); //$NON-NLS-1$
		if (v instanceof PdfArray) {
			Xml.Element c = new Xml.Element("vertices"); //$NON-NLS-1$
			c.setText(points((PdfArray) v));
			e.addChild(c);
		}
		PdfObject ink = dict.get("InkList"); //$NON-NLS-1$
		if (ink instanceof PdfArray) {
			Xml.Element list = new Xml.Element("inklist"); //$NON-NLS-1$
			for (int i = 0; i < ((PdfArray) ink).size(); i++) {
				if (((PdfArray) ink).get(i) instanceof PdfArray) {
					Xml.Element g = new Xml.Element("gesture"); //$NON-NLS-1$
					g.setText(points((PdfArray) ((PdfArray) ink).get(i)));
					list.addChild(g);
				}
			}
			e.addChild(list);
		}
		PdfObject popup = dict.get("Popup"); //$NON-NLS-1$
		if (popup instanceof PdfDictionary) {
			Xml.Element p = new Xml.Element("popup"); //$NON-NLS-1$
			p.setAttribute("page", Integer.toString(pageIndex)); //$NON-NLS-1$
			PdfObject r = ((PdfDictionary) popup).get("Rect"); //$NON-NLS-1$
			if (r instanceof PdfArray) {
				p.setAttribute("rect", numbers((PdfArray) r, ",")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			PdfObject po = ((PdfDictionary) popup).get("Open"); //$NON-NLS-1$
			p.setAttribute("open", po instanceof PdfBoolean && ((PdfBoolean) po).booleanValue() ? "yes" : "no"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			e.addChild(p);
		}
		return e;
	}

	/**
	 * @return the annotation dictionary of an XFDF element, or null when the element names no
	 *         annotation subtype
	 */
	public static PdfDictionary toDictionary(Xml.Element e) {
		String subtype = null;
		for (int i = 0; i < SUBTYPES.length && subtype == null; i++) {
			if (SUBTYPES[i].equalsIgnoreCase(e.getName())) {
				subtype = SUBTYPES[i];
			}
		}
		if (subtype == null) {
			return null;
		}
		PdfDictionary d = new PdfDictionary();
		d.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
		d.put("Subtype", new PdfName(subtype)); //$NON-NLS-1$
		for (int i = 0; i < NUMBERS.length; i += 2) {
			if (e.getAttribute(NUMBERS[i]) != null) {
				d.put(NUMBERS[i + 1], toNumbers(e.getAttribute(NUMBERS[i])));
			}
		}
		for (int i = 0; i < TEXTS.length; i += 2) {
			if (e.getAttribute(TEXTS[i]) != null) {
				d.put(TEXTS[i + 1], new PdfString(e.getAttribute(TEXTS[i])));
			}
		}
		for (int i = 0; i < NAMES.length; i += 2) {
			if (e.getAttribute(NAMES[i]) != null) {
				d.put(NAMES[i + 1], "icon".equals(NAMES[i]) ? (PdfObject) new PdfName(e.getAttribute(NAMES[i])) : new PdfString(e.getAttribute(NAMES[i]))); //$NON-NLS-1$
			}
		}
		putColor(d, "C", e.getAttribute("color")); //$NON-NLS-1$ //$NON-NLS-2$
		putColor(d, "IC", e.getAttribute("interior-color")); //$NON-NLS-1$ //$NON-NLS-2$
		String flags = e.getAttribute("flags"); //$NON-NLS-1$
		if (flags != null) {
			int f = 0;
			for (int i = 0; i < FLAGS.length; i++) {
				if (("," + flags.replace(" ", "").toLowerCase() + ",").indexOf("," + FLAGS[i] + ",") >= 0) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
					f |= 1 << i;
				}
			}
			d.put("F", new PdfNumber(f)); //$NON-NLS-1$
		}
		if (e.getAttribute("opacity") != null) { //$NON-NLS-1$
			d.put("CA", new PdfNumber(toDouble(e.getAttribute("opacity")))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (e.getAttribute("width") != null) { //$NON-NLS-1$
			PdfDictionary bs = new PdfDictionary();
			bs.put("W", new PdfNumber(toDouble(e.getAttribute("width")))); //$NON-NLS-1$ //$NON-NLS-2$
			d.put("BS", bs); //$NON-NLS-1$
		}
		if (e.getAttribute("open") != null) { //$NON-NLS-1$
			d.put("Open", new PdfBoolean("yes".equals(e.getAttribute("open")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		if (e.getAttribute("inreplyto") != null) { //$NON-NLS-1$
			d.put("IRT", new PdfString(e.getAttribute("inreplyto"))); //$NON-NLS-1$ //$NON-NLS-2$
			d.put("RT", new PdfName("group".equalsIgnoreCase(e.getAttribute("replyType")) ? "Group" : "R")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		}
		if (e.getAttribute("start") != null && e.getAttribute("end") != null) { //$NON-NLS-1$ //$NON-NLS-2$
			d.put("L", toNumbers(e.getAttribute("start") + "," + e.getAttribute("end"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		for (int i = 0; i < e.getChildren().size(); i++) {
			Xml.Element c = (Xml.Element) e.getChildren().get(i);
			String n = c.getName();
			if ("contents".equals(n)) { //$NON-NLS-1$
				d.put("Contents", new PdfString(c.getText() != null ? c.getText() : "")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if ("defaultappearance".equals(n) && c.getText() != null) { //$NON-NLS-1$
				d.put("DA", new PdfString(c.getText().trim())); //$NON-NLS-1$
			} else if ("vertices".equals(n) && c.getText() != null) { //$NON-NLS-1$
				d.put("Vertices", toNumbers(c.getText())); //$NON-NLS-1$
			} else if ("inklist".equals(n)) { //$NON-NLS-1$
				OperandArray ink = new OperandArray();
				for (int j = 0; j < c.getChildren().size(); j++) {
					String g = ((Xml.Element) c.getChildren().get(j)).getText();
					if (g != null) {
						ink.add(toNumbers(g));
					}
				}
				d.put("InkList", ink); //$NON-NLS-1$
			} else if ("popup".equals(n)) { //$NON-NLS-1$
				PdfDictionary p = new PdfDictionary();
				p.put("Type", new PdfName("Annot")); //$NON-NLS-1$ //$NON-NLS-2$
				p.put("Subtype", new PdfName("Popup")); //$NON-NLS-1$ //$NON-NLS-2$
				if (c.getAttribute("rect") != null) { //$NON-NLS-1$
					p.put("Rect", toNumbers(c.getAttribute("rect"))); //$NON-NLS-1$ //$NON-NLS-2$
				}
				p.put("Open", new PdfBoolean("yes".equals(c.getAttribute("open")))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				d.put("Popup", p); //$NON-NLS-1$
			}
		}
		return d;
	}

	private static void putText(Xml.Element e, String att, PdfObject o) {
		putText(e, att, o, false);
	}

	private static void putText(Xml.Element e, String att, PdfObject o, boolean child) {
		String t = text(o);
		if (t == null) {
			return;
		}
		if (child) {
			Xml.Element c = new Xml.Element(att);
			c.setText(t);
			e.addChild(c);
		} else {
			e.setAttribute(att, t);
		}
	}

	private static String text(PdfObject o) {
		if (o instanceof PdfString) {
			return ((PdfString) o).getText();
		}
		return o != null ? o.getStringValue() : null;
	}

	private static String num(PdfObject o) {
		return ContentWriter.number(o.getDouble());
	}

	private static String numbers(PdfArray a, String sep) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.size(); i++) {
			sb.append(i > 0 ? sep : "").append(num(a.get(i))); //$NON-NLS-1$
		}
		return sb.toString();
	}

	private static String points(PdfArray a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i + 1 < a.size(); i += 2) {
			sb.append(i > 0 ? ";" : "").append(num(a.get(i))).append(',').append(num(a.get(i + 1))); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}

	private static OperandArray toNumbers(String s) {
		OperandArray a = new OperandArray();
		StringTokenizer t = new StringTokenizer(s, ",; \t\r\n"); //$NON-NLS-1$
		while (t.hasMoreTokens()) {
			a.add(new PdfNumber(toDouble(t.nextToken())));
		}
		return a;
	}

	private static double toDouble(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void putColor(Xml.Element e, String att, PdfObject c) {
		if (c instanceof PdfArray && ((PdfArray) c).size() == 3) {
			PdfArray a = (PdfArray) c;
			int rgb = 0;
			for (int i = 0; i < 3; i++) {
				rgb = (rgb << 8) | (int) Math.round(Math.max(0, Math.min(1, a.get(i).getDouble())) * 255);
			}
			e.setAttribute(att, String.format("#%06X", Integer.valueOf(rgb))); //$NON-NLS-1$
		}
	}

	private static void putColor(PdfDictionary d, String key, String color) {
		if (color == null || !color.startsWith("#") || color.length() != 7) { //$NON-NLS-1$
			return;
		}
		int rgb = Integer.parseInt(color.substring(1), 16);
		OperandArray a = new OperandArray();
		for (int i = 2; i >= 0; i--) {
			a.add(new PdfNumber(((rgb >> (8 * i)) & 0xff) / 255.0));
		}
		d.put(key, a);
	}
}
