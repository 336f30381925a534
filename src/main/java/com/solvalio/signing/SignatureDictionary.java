package com.solvalio.signing;

import com.solvalio.license.LicenseValidator;
import com.solvalio.page.FontRegistry;
import com.solvalio.page.PdfDocument;
import com.solvalio.page.PdfPage;
import com.solvalio.page.content.AppearanceCanvas;
import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.SignatureAppearance;
import com.solvalio.pdf.SigningInformation;
import com.solvalio.pdf.crypt.StandardSecurityHandler;
import com.solvalio.pdf.form.choice.PdfAnnotation;
import com.solvalio.pdf.io.RandomAccessBuffer;
import com.solvalio.pdf.objects.PdfArray;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfObject;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.Messages;
import com.solvalio.pdf.util.PdfConverter;
import com.solvalio.pdf.util.PdfOutputStream;
import com.solvalio.pdf.util.StringUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.AttributedString;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.SwingConstants;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PrincipalUtil;
import org.bouncycastle.jce.X509Principal;

/**
 * This class represents an adobe.pkcs7.detached signature dictionary. The class is capable of creating the signature's
 * form field appearance. It also fills in the signature dictionary's entries.
 * 
 */
public class SignatureDictionary extends PdfDictionary {

	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd k:m:s z"); //$NON-NLS-1$

	private SigningInformation signingInfo;
	/**
	 * The byte offset to the beginning of the contents tag.
	 */
	private long contentsOffset = 0;
	/**
	 * The byte offset to the beginning of the byte range tag.
	 */
	private long byteRangeOffset = 0;
	/**
	 * Hint for how much space is required to hold the signature.
	 */
	private final int DEFAULT_CONTENTS_SIZE = 1248;

	private int contentsSize = DEFAULT_CONTENTS_SIZE;
	/**
	 * Extra space to give the contents tag
	 */
	private final int PADDING = 64;

	private String signerName;
	private String commonName;
	private String orgUnit;
	private String orgName;
	private String localityName;
	private String stateName;
	private String countryName;
	private String emailAddress;
	
	private static String BYTE_RANGE_PLACEHOLDER = "[0 00000000 00000000 00000000]"; //$NON-NLS-1$
	private static final byte[] ZERO_PAIR = new byte[] { (byte) '0', (byte) '0' };
	private static final byte[] HEX_DIGITS = new byte[] { (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4', (byte) '5',
			(byte) '6', (byte) '7', (byte) '8', (byte) '9', (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f' };

	/**
	 * Creates a new signature dictionary from the specified signing information
	 * 
	 * @param signingInfo
	 *            Specifies signing information
	 */
	@SuppressWarnings("unchecked")
	public SignatureDictionary(SigningInformation signingInfo) {
		this.signingInfo = signingInfo;

		Map customProperties = signingInfo.getCustomProperties();
		if (customProperties != null) {
			for (String key : (Set<String>) customProperties.keySet())
				put(key, new PdfString((String) customProperties.get(key)));
		}

		// SIGNATURE VALUE DICTIONARY ENTRIES
		put("Type", new PdfName("Sig")); //$NON-NLS-1$ //$NON-NLS-2$
		put("Filter", new PdfName("Adobe.PPKLite")); //$NON-NLS-1$ //$NON-NLS-2$
		put("SubFilter", new PdfName("adbe.pkcs7.detached")); //$NON-NLS-1$ //$NON-NLS-2$

		loadSubjectFields();
		put("Name", new PdfString(signerName)); //$NON-NLS-1$
		put("M", PdfConverter.toPdfDate(new Date())); //$NON-NLS-1$

		if (!StringUtil.isEmpty(signingInfo.getLocation()))
			put("Location", new PdfString(signingInfo.getLocation())); //$NON-NLS-1$

		if (!StringUtil.isEmpty(signingInfo.getReason()))
			put("Reason", new PdfString(signingInfo.getReason())); //$NON-NLS-1$

		if (!StringUtil.isEmpty(signingInfo.getContactInformation()))
			put("ContactInfo", new PdfString(signingInfo.getContactInformation())); //$NON-NLS-1$

		put("Prop_AuthType", new PdfName("Password")); //$NON-NLS-1$ //$NON-NLS-2$

		PdfDictionary buildDic = new PdfDictionary();
		buildDic.put("Name", new PdfName("Solvalio.PPK")); //$NON-NLS-1$ //$NON-NLS-2$
		buildDic.put("Date", new PdfString("July 10th, 2007")); //$NON-NLS-1$//$NON-NLS-2$
		buildDic.put("R", new PdfNumber(1)); //$NON-NLS-1$
		buildDic.put("OS", new PdfString(System.getProperty("os.name"))); //$NON-NLS-1$ //$NON-NLS-2$

		PdfDictionary prop_bd = new PdfDictionary();
		prop_bd.put("Filter", buildDic); //$NON-NLS-1$
		put("Prop_Build", prop_bd); //$NON-NLS-1$
	}

	private void loadSubjectFields() {
		X509Certificate x509 = (X509Certificate) signingInfo.getSignerCertificate();
		try {
			X509Principal p = PrincipalUtil.getSubjectX509Principal(x509);
			@SuppressWarnings("unchecked")
			Vector<Object> v = p.getValues(X509Name.CN);
			if (v.size() > 0) {
				signerName = StringUtil.asString(v.get(0));
				commonName = signerName;
			}
			v = p.getValues(X509Name.OU);
			if (v.size() > 0)
				orgUnit = StringUtil.asString(v.get(0));
			v = p.getValues(X509Name.O);
			if (v.size() > 0)
				orgName = StringUtil.asString(v.get(0));
			v = p.getValues(X509Name.L);
			if (v.size() > 0)
				localityName = StringUtil.asString(v.get(0));
			v = p.getValues(X509Name.ST);
			if (v.size() > 0)
				stateName = StringUtil.asString(v.get(0));
			v = p.getValues(X509Name.C);
			if (v.size() > 0)
				countryName = StringUtil.asString(v.get(0));
			v = p.getValues(X509Name.E);
			if (v.size() > 0)
				emailAddress = StringUtil.asString(v.get(0));
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		}
	}

	// Overrides
	@SuppressWarnings("unchecked")
	public void writeObject(PdfOutputStream out, StandardSecurityHandler securityHandler, int objectIndex, int generation)
			throws IOException, PDFException {
		out.writeString("<<\n"); //$NON-NLS-1$

		// write all the other entries
		for (Enumeration<String> enu = this.entries.keys(); enu.hasMoreElements();) {
			String key = enu.nextElement();
			if ("Contents".equalsIgnoreCase(key) || "ByteRange".equalsIgnoreCase(key)) { //$NON-NLS-1$//$NON-NLS-2$
				continue;
			}
			PdfObject objVal = this.entries.get(key);
			PdfName.writeName(out, key);
			out.write(' ');
			objVal.writeObject(out, securityHandler, objectIndex, generation);
			out.writeString("\n"); //$NON-NLS-1$
		}

		// Reserve 2 bytes per byte of our signature. The signature is in
		// hex form which is 2 byte sequences. Additionally, we add PADDING in case of
		// any discrepancy betweeen our estimate of the signature size & what
		// it would be actually.
		try {
			contentsSize = Math.max(DEFAULT_CONTENTS_SIZE, (new SignatureDigest(signingInfo, null, "SHA-256", false)).getDigest().length) + PADDING;
		} catch (GeneralSecurityException e) {
			throw new PDFException("Error writing signature: " + e.getMessage()); //$NON-NLS-1$
		}

		// Save the position and write a blank value.
		PdfName.writeName(out, "Contents"); //$NON-NLS-1$
		out.write(' ');
		contentsOffset = out.position();
		out.write('<');
		for (int i = 0; i < contentsSize; i++) {
			// fill in two bytes for each byte
			out.write(ZERO_PAIR);
		}
		out.write('>');
		out.write('\n');

		// Reserve space for the byterange
		PdfName.writeName(out, "ByteRange"); //$NON-NLS-1$
		byteRangeOffset = out.position();
		out.writeString(BYTE_RANGE_PLACEHOLDER);
		out.writeString("\n>>"); //$NON-NLS-1$

	}

	/**
	 * Creates the signature's form field appearance
	 * 
	 * @param doc
	 *            The PDF document that should be signed
	 * @param annot
	 *            The PDF field
	 * @param signatureAppearance
	 *            The appearance to apply
	 * @param context
	 *            The context to draw on, or null to create an appearance canvas
	 * @return The signature appearance stream dictionary
	 * @throws PDFException
	 */
	public PdfDictionary createAppearance(PdfDocument doc, PdfAnnotation annot, SignatureAppearance signatureAppearance, PdfPage context)
			throws PDFException {
		// Calculate width and height of rectangle of signature
		int w = 0, h = 0;
		Rectangle2D appearanceRect = PdfConverter.toRectangle((PdfArray) annot.getDictionary().get("Rect")); //$NON-NLS-1$
		if (appearanceRect != null) {
			w = appearanceRect.getBounds().width;
			h = appearanceRect.getBounds().height;
		}

		if (w == 0 || h == 0) {
			return null;
		}

		Rectangle2D.Double bndRect = new Rectangle2D.Double(0, 0, w, h);

		// If the context is not provided, then create a simple one
		if (context == null) {
			context = new AppearanceCanvas(doc, null, bndRect);
		}

		// Apply the rotation if applicable
		PdfDictionary mk = (PdfDictionary) annot.getDictionary().getObject("MK"); //$NON-NLS-1$
		if (mk != null) {
			PdfNumber r = (PdfNumber) mk.get("R"); //$NON-NLS-1$
			if (r != null) {
				if (r.intValue() % 180 != 0) {
					int t = w;
					w = h;
					h = t;

					double tmp = bndRect.width;
					bndRect.width = bndRect.height;
					bndRect.height = tmp;
				}

				context.setRotation(r.intValue());
			}
		}

		Rectangle leftRect, rightRect;
		if (w > h) { // landscape
			leftRect = new Rectangle((int) bndRect.width / 2, (int) bndRect.height);
			rightRect = new Rectangle((int) bndRect.width / 2, 0, (int) bndRect.width / 2, (int) bndRect.height);
		} else { // portrait
			leftRect = new Rectangle((int) bndRect.width, (int) bndRect.height / 2);
			rightRect = new Rectangle(0, (int) bndRect.height / 2, (int) bndRect.width, (int) bndRect.height / 2);
		}

		// Draw the image
		Rectangle imgRect = new Rectangle(0, 0, w, h);
		if ((signatureAppearance.getImagePosition() == SwingConstants.LEFT || signatureAppearance.getImagePosition() == SwingConstants.LEADING))
			imgRect = leftRect;
		else if ((signatureAppearance.getImagePosition() == SwingConstants.RIGHT || signatureAppearance.getImagePosition() == SwingConstants.TRAILING))
			imgRect = rightRect;

		try {
			BufferedImage image = signatureAppearance.getImage();
			if (image != null)
				drawImageFit(context, image, imgRect, signatureAppearance.getImageTransparency());
		} catch (IOException e) {
			throw new PDFException("Error reading the SignatureAppearance image from the file.", e); //$NON-NLS-1$
		}

		// Draw the text
		String leftText[] = new String[] { signatureAppearance.getTextLeft() };
		if (StringUtil.isEmpty(leftText[0])) {
			if (signatureAppearance.isVisibleName())
				leftText[0] = signerName;
			else
				leftText = null;
		}

		String rightText[] = new String[] { signatureAppearance.getTextRight() };
		if (StringUtil.isEmpty(rightText[0])) {
			ArrayList<String> lines = new ArrayList<String>();
			if (signatureAppearance.isVisibleDigitallySigned())
				lines.add(Messages.strings.getString("DigitallySignedBy") + " " + signerName);//$NON-NLS-1$ //$NON-NLS-2$
			String dn = buildDistinguishedName(signatureAppearance);
			if (!StringUtil.isEmpty(dn))
				lines.add(dn);
			if (signatureAppearance.isVisibleDate())
				lines.add(Messages.strings.getString("Date") + ": " + ((DateFormat) dateFormat.clone()).format(new Date(System.currentTimeMillis()))); //$NON-NLS-1$ //$NON-NLS-2$

			if (lines.size() > 0) {
				rightText = new String[lines.size()];
				for (int i = 0; i < lines.size(); i++)
					rightText[i] = lines.get(i);
			} else {
				rightText = null;
			}
		}

		// Rotate the labels position
		if (signatureAppearance.getTextOrientation() == SwingConstants.RIGHT
				|| signatureAppearance.getTextOrientation() == SwingConstants.TRAILING) {
			String tmp[] = rightText;
			rightText = leftText;
			leftText = tmp;
		}
		if (leftText != null)
			drawTextLines(leftText, context, leftRect, 20, 0);
		if (rightText != null)
			drawTextLines(rightText, context, rightRect, 8, 0);
		if (context instanceof AppearanceCanvas)
			return ((AppearanceCanvas) context).getAppearanceStream();

		return null;

	}

	/**
	 * Draw the specified image to fit within the specified area on the specified context.
	 * @param context
	 *            The PDF context
	 * @param image
	 *            The image to draw
	 * @param bndRect
	 *            The rectangle bounding the image
	 * @param transparency
	 *            Alpha value from zero to one used when drawing the image
	 * @throws PDFException
	 */
	private void drawImageFit(PdfPage context, BufferedImage image, Rectangle bndRect, float transparency) throws PDFException {
		// Draw the image to a bufferedImage
		BufferedImage res = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D gtmp = res.createGraphics();
		gtmp.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
		gtmp.drawImage(image, 0, 0, null, null);

		// Draw the bufferedImage to a pdf too to insure that the image will fit the rectangle
		int tmpW = bndRect.width;
		int tmpH = bndRect.height;
		if ((image.getWidth() * 1.0f / image.getHeight()) > (bndRect.width * 1.0f / bndRect.height))
			tmpH = (int) (image.getHeight() * tmpW * 1.0 / image.getWidth());
		else
			tmpW = (int) (image.getWidth() * tmpH * 1.0 / image.getHeight());

		context.drawImageScaled(res, (bndRect.width - tmpW) / 2 + bndRect.x, (bndRect.height - tmpH) / 2 + bndRect.y, tmpW, tmpH,
				null, null, null);
	}

	/**
	 * Builds a distinguished name string using the data from the certificate and the specified appearance settings
	 * 
	 * @param ap
	 *            The signature appearance settings
	 * @return the partial distinguished name string
	 */
	private String buildDistinguishedName(SignatureAppearance ap) {
		StringBuffer sb = new StringBuffer();
		if (ap.isVisibleCommonName() && !StringUtil.isEmpty(commonName))
			sb.append("cn=" + commonName + ", "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ap.isVisibleOrgUnit() && !StringUtil.isEmpty(orgUnit))
			sb.append("ou= " + orgUnit + ", "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ap.isVisibleOrgName() && !StringUtil.isEmpty(orgName))
			sb.append("o= " + orgName + ", "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ap.isVisibleLocal() && !StringUtil.isEmpty(localityName))
			sb.append("l= " + localityName + ", "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ap.isVisibleState() && !StringUtil.isEmpty(stateName))
			sb.append("st= " + stateName + ", "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ap.isVisibleCountry() && !StringUtil.isEmpty(countryName))
			sb.append("c= " + countryName + ", "); //$NON-NLS-1$ //$NON-NLS-2$
		if (ap.isVisibleEmail() && !StringUtil.isEmpty(emailAddress))
			sb.append("email= " + emailAddress + ", "); //$NON-NLS-1$ //$NON-NLS-2$
		if (sb.length() > 2)
			sb.delete(sb.length() - 2, sb.length());
		return sb.toString();
	}

	/**
	 * Draws the specified lines within the specified area on the specified context
	 * 
	 * @param lines
	 *            The lines to draw
	 * @param context
	 *            The PDF context
	 * @param bndRect
	 *            The area that the lines should fit inside
	 * @param maxFS
	 *            The starting font size
	 * @param indent
	 *            Passed on when the first line is split; not used for the layout
	 * @throws PDFException
	 */
	private void drawTextLines(String lines[], PdfPage context, Rectangle bndRect, float maxFS, int indent)
			throws PDFException {
		float fs = maxFS, y, ascent, lineLength, height;
		int indentW;
		boolean contentFit = false;

		FontRenderContext frc = new FontRenderContext(null, true, true);
		Font boldFont = FontRegistry.baseFont.deriveFont(fs);

		Vector<LineBreakMeasurer> measurers = new Vector<LineBreakMeasurer>();
		fillLineMeasurers(measurers, lines, frc, boldFont);
		int totalLines = 0;
		while (true) {
			height = boldFont.getLineMetrics(lines[0], frc).getHeight();
			ascent = boldFont.getLineMetrics(lines[0], frc).getAscent();
			lineLength = bndRect.width;
			indentW = boldFont.getStringBounds("1", frc).getBounds().width / 2;//$NON-NLS-1$
			y = 0;
			totalLines = 0;
			for (int l = 0; l < measurers.size(); l++) {
				LineBreakMeasurer lineMeasurer = measurers.get(l);
				int start = lineMeasurer.getPosition(), end = lines[l].length(), limit;

				while (start < end) {
					try {
						limit = lineMeasurer.nextOffset(lineLength - indentW * 2);
					} catch (Exception e) {
						y = bndRect.height + 1;
						contentFit = true;
						break;
					}
					y += height;
					lineMeasurer.setPosition(limit);
					if (l == 0 && lines[0].indexOf(Messages.strings.getString("DigitallySignedBy")) >= 0 && limit > Messages.strings.getString("DigitallySignedBy").length()) //$NON-NLS-1$ //$NON-NLS-2$
						totalLines++;

					start = limit;
				}
			}

			// Grow the font while the text fits; once it does not, shrink it until it fits
			if (y < bndRect.height) {
				if (!contentFit) {
					boldFont = boldFont.deriveFont(++fs);
					fillLineMeasurers(measurers, lines, frc, boldFont);
					continue;
				}
			} else {
				contentFit = true;
				fs--;
				if (!(fs <= 0)) {
					boldFont = boldFont.deriveFont(fs);
					fillLineMeasurers(measurers, lines, frc, boldFont);
					continue;
				}
			}
			break;
		}

		if (totalLines > 1) // Split the first line into two lines
		{
			String newLines[] = new String[lines.length + 1];
			String firstLine = lines[0];
			newLines[0] = Messages.strings.getString("DigitallySignedBy");//$NON-NLS-1$ 
			newLines[1] = firstLine.substring(newLines[0].length() + 1);
			for (int i = 1; i < lines.length; i++)
				newLines[i + 1] = lines[i];

			drawTextLines(newLines, context, bndRect, fs, indent);
			return;
		}

		for (int l = 0; l < measurers.size(); l++)
			measurers.get(l).setPosition(0);

		lineLength = bndRect.width;
		y = (bndRect.height - y) / 2 + ascent;
		for (int l = 0; l < measurers.size(); l++) {
			LineBreakMeasurer lineMeasurer = measurers.get(l);
			int start = 0, end = lines[l].length(), limit;

			while (start < end) {
				limit = lineMeasurer.nextOffset(lineLength - indentW * 2);
				context.drawText(lines[l].substring(start, limit), boldFont, Color.black, bndRect.x + indentW, bndRect.y
						+ y, null);

				y += height;
				start = limit;
				lineMeasurer.setPosition(start);
			}
		}

	}

	/**
	 * Fill a vector with LineBreakMeasurer that correspond to the specified lines array
	 * 
	 * @param measurers
	 *            The vector to fill
	 * @param lines
	 *            The string lines to create LineBreakMeasurer for in the measurers vector
	 * @param frc
	 *            The font rendering context
	 * @param boldFont
	 *            The font to use
	 */
	private void fillLineMeasurers(Vector<LineBreakMeasurer> measurers, String lines[], FontRenderContext frc,
			Font boldFont) {
		measurers.clear();
		for (int l = 0; l < lines.length; l++) {
			AttributedString tmp = new AttributedString(lines[l]);
			tmp.addAttribute(TextAttribute.FONT, boldFont);
			measurers.add(new LineBreakMeasurer(tmp.getIterator(), frc));
		}
	}

	/**
	 * Fills in the byte range and the hex encoded signature of the document written at the specified offset.
	 */
	public void signDocument(long startingByteOffset, RandomAccessBuffer documentStream) throws PDFException {
		try {
			// Calculate the absolute byte offsets for the byterange and the
			// contents.
			long cOff = contentsOffset + startingByteOffset;
			long eOff = cOff + contentsSize * 2 + 2;
			long aOff = byteRangeOffset + startingByteOffset;

			// Insert the byteranges to the beginning of the file.
			StringBuffer br = new StringBuffer("["); //$NON-NLS-1$
			br.append(0);
			br.append(' ');
			br.append(cOff);
			br.append(' ');
			br.append(eOff);
			br.append(' ');
			br.append(documentStream.size() - eOff);
			br.append(" ]"); //$NON-NLS-1$

			// Fill with extra spaces so that this doesn't change the
			// length of the file.
			for (int i = 0, pad = BYTE_RANGE_PLACEHOLDER.length() - br.length(); i < pad; i++) {
				// Add one space for each additional character
				br.append(' ');
			}

			// Replace the value in the array.
			documentStream.writeBytes(br.toString().getBytes(), aOff);

			SignatureDigest sigDigest = new SignatureDigest(signingInfo, null, "SHA-256", false); //$NON-NLS-1$

			// Calculate Prefix bytes
			documentStream.hashRange(sigDigest, 0, cOff);

			// Calculate suffix bytes
			documentStream.hashRange(sigDigest, eOff, documentStream.size() - eOff);

			byte[] rawSignatureBytes = sigDigest.getDigest();
			byte[] sigBytes = new byte[rawSignatureBytes.length * 2];
			for (int i = 0; i < rawSignatureBytes.length; i++) {
				int b = rawSignatureBytes[i];
				b = b & 0xff;

				if (b < 16)
					sigBytes[2 * i] = (byte) '0';
				else {
					sigBytes[2 * i] = HEX_DIGITS[b >> 4];
					// Reduce b to the lower 4 bits
					b = b & 0x0f;

				}
				sigBytes[2 * i + 1] = HEX_DIGITS[b];

			}
			documentStream.writeBytes(sigBytes, cOff + 1);
		} catch (GeneralSecurityException gse) {
			LicenseValidator.logDebugException(gse);
			throw new PDFException(gse.getMessage());
		} catch (IOException ioe) {
			LicenseValidator.logDebugException(ioe);
			throw new PDFException(ioe.getMessage());
		}
	}


}
