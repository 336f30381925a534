/*
 * Represents a PDF rubber-stamp annotation and renders it as a saved appearance, a bitmap image,
 * or a rounded box holding a text label whose wording and colour can come from a standard stamp
 * name. Geometry is held twice: rect is the placed bounding box on the page, while corners holds
 * the four corners of the unrotated box after rotation and rescaling. getTransform solves the
 * affine map from the plain box to those corners, and the image and label drawing paths both apply
 * it. Rotation has to be applied before the final bounds, as readFromDictionary does, because
 * setBounds rescales the already rotated corners to fill the new rect. Changes to the name,
 * rotation and bounds are written back to the PDF dictionary when one is attached.
 */
package com.solvalio.pdf.annotation;

import com.solvalio.pdf.PDFException;
import com.solvalio.pdf.annotation.ItemProvider;
import com.solvalio.pdf.ui.field.StampComponent;
import com.solvalio.pdf.font.loader.DocumentContext;
import com.solvalio.pdf.font.loader.ReadContext;
import com.solvalio.pdf.objects.PdfDictionary;
import com.solvalio.pdf.objects.PdfName;
import com.solvalio.pdf.objects.OperandArray;
import com.solvalio.pdf.objects.PdfNumber;
import com.solvalio.pdf.objects.PdfString;
import com.solvalio.pdf.util.LocalizedStrings;
import com.solvalio.pdf.util.PdfUtils;
import com.solvalio.pdf.util.PdfValues;
import com.solvalio.pdf.util.TextReplacer;
import com.solvalio.viewer.options.LoadOptions;
import com.solvalio.viewer.ui.ViewerPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * Acts as an ItemProvider through getItems, which hands every instance the same static, initially
 * empty items vector.
 */
public class StampAnnotation extends ContentAnnotation implements ItemProvider {
	
	
	private String stampName;
	private String text;
	/**
	 * Rotation in degrees; changing it turns corners by the difference from the old value, not by
	 * the absolute angle.
	 */
	private int rotation;
	/**
	 * Lookup table handed to TextReplacer before a label is drawn; copies made by createCopy get
	 * their own table with a fresh Calendar entry.
	 */
	private Hashtable properties;
	/**
	 * Label box height in unscaled units; also the reported height of any text or named stamp.
	 */
	private int boxHeight = 60;
	/**
	 * Horizontal gap on each side of the label text inside the rounded box.
	 */
	private int padding = 15;
	/**
	 * Only stored and carried over to copies here; no drawing code in this class reads it.
	 */
	private double scale = 1;
	private final static Font DEFAULT_FONT = new Font("Arial", Font.BOLD | Font.ITALIC, 32);
	private Font font = DEFAULT_FONT;
	
	/**
	 * Corners in the order (0,0), (0,h), (w,h), (w,0) before rotation; while null, bounds changes
	 * and rotations leave them alone and getTransform returns the identity.
	 */
	private Point2D [] corners;
	private final static Vector items = new Vector();
	
	public static final String STATUS_AS_IS_TEXT = LocalizedStrings.bundle.getString("ASIS");
	public static final String STATUS_APPROVED_TEXT = LocalizedStrings.bundle.getString("APPROVED");
	public static final String STATUS_CONFIDENTIAL_TEXT = LocalizedStrings.bundle.getString("CONFIDENTIAL");
	public static final String STATUS_DEPARTMENTAL_TEXT = LocalizedStrings.bundle.getString("DEPARTMENTAL");
	public static final String STATUS_DRAFT_TEXT = LocalizedStrings.bundle.getString("DRAFT");
	public static final String STATUS_EXPERIMENTAL_TEXT = LocalizedStrings.bundle.getString("EXPERIMENTAL");
	public static final String STATUS_EXPIRED_TEXT = LocalizedStrings.bundle.getString("EXPIRED");
	public static final String STATUS_FINAL_TEXT = LocalizedStrings.bundle.getString("FINAL");
	public static final String STATUS_FOR_COMMENT_TEXT = LocalizedStrings.bundle.getString("FORCOMMENT");
	public static final String STATUS_FOR_PUBLIC_RELEASE_TEXT = LocalizedStrings.bundle.getString("FORPUBLICRELEASE");
	public static final String STATUS_NOT_APPROVED_TEXT = LocalizedStrings.bundle.getString("NOTAPPROVED");
	public static final String STATUS_NOT_FOR_PUBLIC_RELEASE_TEXT = LocalizedStrings.bundle.getString("NOTFORPUBLICRELEASE");
	public static final String STATUS_SOLD_TEXT = LocalizedStrings.bundle.getString("SOLD");
	public static final String STATUS_TOP_SECRET_TEXT = LocalizedStrings.bundle.getString("TOPSECRET");
	
	public static final String SB_AS_IS_NAME = "SBAsIs";
	public static final String SB_APPROVED_NAME = "SBApproved";
	public static final String SB_CONFIDENTIAL_NAME = "SBConfidential";
	public static final String SB_DEPARTMENTAL_NAME = "SBDepartmental";
	public static final String SB_DRAFT_NAME = "SBDraft";
	public static final String SB_EXPERIMENTAL_NAME = "SBExperimental";
	public static final String SB_EXPIRED_NAME = "SBExpired";
	public static final String SB_FINAL_NAME = "SBFinal";
	public static final String SB_FOR_COMMENT_NAME = "SBForComment";
	public static final String SB_FOR_PUBLIC_RELEASE_NAME = "SBForPublicRelease";
	public static final String SB_NOT_APPROVED_NAME = "SBNotApproved";
	public static final String SB_NOT_FOR_PUBLIC_RELEASE_NAME = "SBNotForPublicRelease";
	public static final String SB_SOLD_NAME = "SBSold";
	public static final String SB_TOP_SECRET_NAME = "SBTopSecret";
	
	/**
	 * Only the green has partial alpha (128 of 255); drawLabel replaces every label colour's alpha
	 * with one derived from opacity anyway.
	 */
	private final static Color GREEN_COLOR = new Color (64, 174, 73, 128);
	private final static Color RED_COLOR = new Color (239, 63, 35);
	private final static Color BLUE_COLOR = new Color (0, 114, 188);
	private final static Color GRAY_COLOR = new Color (217,217,217);

	
	private final static Color AS_IS_COLOR = RED_COLOR;
	private final static Color CONFIDENTIAL_COLOR = RED_COLOR;
	private final static Color APPROVED_COLOR = GREEN_COLOR;
	private final static Color DEPARTMENTAL_COLOR = BLUE_COLOR;
	private final static Color DRAFT_COLOR = RED_COLOR;
	private final static Color EXPERIMENTAL_COLOR = BLUE_COLOR;
	private final static Color EXPIRED_COLOR = RED_COLOR;
	private final static Color FINAL_COLOR = RED_COLOR;
	private final static Color FOR_COMMENT_COLOR = GREEN_COLOR;
	private final static Color FOR_PUBLIC_RELEASE_COLOR = GREEN_COLOR;
	private final static Color NOT_APPROVED_COLOR = RED_COLOR;
	private final static Color NOT_FOR_PUBLIC_RELEASE_COLOR = RED_COLOR;
	private final static Color SOLD_COLOR = BLUE_COLOR;
	private final static Color TOP_SECRET_COLOR = RED_COLOR;

	/**
	 * Text of the Contents entry read from the dictionary, passed on to copies through
	 * setContents.
	 */
	private String contents2;
	
	private Image image;

	public void setProperties(Hashtable p){
		properties = p;
	}

	/**
	 * Base constructor that the text and image constructors chain to; it leaves corners null, so
	 * those constructors build the corners themselves once the size is known.
	 */
	public StampAnnotation(double aPageIndex, DocumentContext aDocContext){
		super(aPageIndex, aDocContext);
		setColor(Color.red);
		setKeepAspectRatio(true);
	}
	
	/**
	 * Starts on page index 0 and sizes rect to the name's label; corners are created afterwards
	 * because the setBounds call inside applyStandardName skips the corner update while corners is
	 * null.
	 */
	public StampAnnotation(String stampName, DocumentContext aDocContext){
		super(0, aDocContext);
		setStampName(stampName);
		
		applyStandardName(true);
		
		if (stampName != null){
			corners = createCorners(rect.getWidth(), rect.getHeight());
		}
	}

	/**
	 * Set the text and colours according to the stamp name;
	 */
	private void applyStandardName(boolean bResize) {
		String stampLabel = null;
		Color stampColor = Color.RED;
		
		// Each standard name is matched both in its plain form and with the SB prefix; any other
		// name becomes the label itself, drawn in red.
		if (PdfUtils.isEqual(getStampName(), "Approved") || PdfUtils.isEqual(getStampName(), SB_APPROVED_NAME)){
			stampLabel = STATUS_APPROVED_TEXT;
			stampColor = APPROVED_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "AsIs") || PdfUtils.isEqual(getStampName(), SB_AS_IS_NAME)){
			stampLabel = STATUS_AS_IS_TEXT;
			stampColor = AS_IS_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "Confidential") || PdfUtils.isEqual(getStampName(), SB_CONFIDENTIAL_NAME)){
			stampLabel = STATUS_CONFIDENTIAL_TEXT;
			stampColor = CONFIDENTIAL_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "Departmental") || PdfUtils.isEqual(getStampName(), SB_DEPARTMENTAL_NAME)){
			stampLabel = STATUS_DEPARTMENTAL_TEXT;
			stampColor = DEPARTMENTAL_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "Draft") || PdfUtils.isEqual(getStampName(), SB_DRAFT_NAME)){
			stampLabel = STATUS_DRAFT_TEXT;
			stampColor = DRAFT_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "Experimental") || PdfUtils.isEqual(getStampName(), SB_EXPERIMENTAL_NAME)){
			stampLabel = STATUS_EXPERIMENTAL_TEXT;
			stampColor = EXPERIMENTAL_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "Expired") || PdfUtils.isEqual(getStampName(), SB_EXPIRED_NAME)){
			stampLabel = STATUS_EXPIRED_TEXT;
			stampColor = EXPIRED_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "Final") || PdfUtils.isEqual(getStampName(), SB_FINAL_NAME)){
			stampLabel = STATUS_FINAL_TEXT;
			stampColor = FINAL_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "ForComment") || PdfUtils.isEqual(getStampName(), SB_FOR_COMMENT_NAME)){
			stampLabel = STATUS_FOR_COMMENT_TEXT;
			stampColor = FOR_COMMENT_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "ForPublicRelease") || PdfUtils.isEqual(getStampName(), SB_FOR_PUBLIC_RELEASE_NAME)){
			stampLabel = STATUS_FOR_PUBLIC_RELEASE_TEXT;
			stampColor = FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "NotApproved") || PdfUtils.isEqual(getStampName(), SB_NOT_APPROVED_NAME)){
			stampLabel = STATUS_NOT_APPROVED_TEXT;
			stampColor = NOT_APPROVED_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "NotForPublicRelease") || PdfUtils.isEqual(getStampName(), SB_NOT_FOR_PUBLIC_RELEASE_NAME)){
			stampLabel = STATUS_NOT_FOR_PUBLIC_RELEASE_TEXT;
			stampColor = NOT_FOR_PUBLIC_RELEASE_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "Sold") || PdfUtils.isEqual(getStampName(), SB_SOLD_NAME)){
			stampLabel = STATUS_SOLD_TEXT;
			stampColor = SOLD_COLOR;
		} else if (PdfUtils.isEqual(getStampName(), "TopSecret") || PdfUtils.isEqual(getStampName(), SB_TOP_SECRET_NAME)){
			stampLabel = STATUS_TOP_SECRET_TEXT;
			stampColor = TOP_SECRET_COLOR;
		} else {
			stampLabel = getStampName();
			stampColor = RED_COLOR;
		}
		
		applyText(stampLabel, stampColor, bResize);
	}
	
	public StampAnnotation(String text, Color color, DocumentContext aDocContext){
		this(0, aDocContext);
		
		applyText(text, color, true);
		
		// A null text leaves corners null, so getTransform gives the identity for this stamp.
		if (text != null){
			corners = createCorners(rect.getWidth(), rect.getHeight());
		}
	}

	/**
	 * Set the text and colour for the stamp, resizing the stamp to the text if requested.
	 */
	private void applyText(String text, Color color, boolean bResize) {
		this.text = text;
		// Overwrites the annotation colour, so a named stamp replaces any colour set earlier
		// whenever its name is applied.
		this.color = color;
		
		if (bResize){
			resizeToText(text);
		}
	}
	
	/**
	 * Sets the bounds at the origin, 1.2 times the text's width in the current font and boxHeight
	 * tall; text 200 units wide gives 240 by 60, while drawLabel's padded box for the same text is
	 * 230 wide.
	 */
	public void resizeToText(String text){
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		Rectangle2D bounds = font.getStringBounds(text, frc);
		
		setBounds(0,  0, (int)(bounds.getWidth()*1.2), boxHeight);
	}
	

	/**
	 * Builds a fresh stamp through whichever constructor fits, preferring the stamp name, then the
	 * image, then the text, and returns null when none is set; copyTo then carries over the shared
	 * settings and the scale.
	 */
	public Annotation createCopy(){
		StampAnnotation copy = null;
		
		if (getStampName() != null){
			copy = new StampAnnotation(getStampName(), docContext);
			copyPropertiesTo(copy);
		} else if (getImage() != null){
			copy = new StampAnnotation(getImage(), docContext);
			copyPropertiesTo(copy);
		} else if (getText() != null){
			copy = new StampAnnotation(getText(), getColor(), docContext);
			copyPropertiesTo(copy);
			// Resized here because the constructor sized the box to the raw text, while the drawn
			// label uses the text after replacement with the copy's properties.
			copy.resizeToText(TextReplacer.replace(copy.text, copy.properties));
		}
		
		if (copy != null){
			copyTo(copy);
		}
		
		return copy;
	}

	private void copyPropertiesTo(StampAnnotation copy) {
		if (this.properties != null){
			Hashtable ht = new Hashtable(this.properties);
			// The copy gets a new calendar holding the current time, so its Calendar entry
			// reflects when the copy was made rather than the source's value.
			ht.put("Calendar", new GregorianCalendar());
			copy.setProperties(ht);
		}
	}

	/**
	 * make a copy of this stamp.
	 */
	public Annotation copy() {
		// Unlike createCopy, duplicates the exact state, including rotation and corners, without
		// refitting the size to the text.
		StampAnnotation copy = (StampAnnotation)super.copy();
		copy.setContents(contents2);
		copy.setScale(scale);
		copy.setStampName(stampName);
		copy.setImage(image);
		copy.setRotation(rotation);
		// False keeps the copy's bounds instead of refitting them to the text.
		copy.applyText(text, color, false);
		// Assigned last, so it replaces whatever setRotation did to the copy's own corners; each
		// point is cloned so that in-place changes to one stamp's corners don't reach the other.
		copy.corners = corners == null ? null : new Point2D [] {(Point2D)corners[0].clone(), (Point2D)corners[1].clone(), (Point2D)corners[2].clone(), (Point2D)corners[3].clone()};
		return copy;
	}
	
	public void copyTo(Annotation annotation) {
		super.copyTo(annotation);
		((StampAnnotation)annotation).setScale(getScale());
	}

	public String getText() {
		return text;
	}
	
	public StampAnnotation(Image image, DocumentContext aDocContext){
		this(0, aDocContext);
		this.image = image;
		// Bounds start at the image's pixel size, so the corners built next describe an unscaled
		// box.
		setBounds(0, 0, image.getWidth(null), image.getHeight(null));
		corners = createCorners(rect.getWidth(), rect.getHeight());
	}

	public String getSubtype() {
		return "Stamp";
	}

	public JComponent createComponent(Point2D pt, ViewerPanel viewerPanel) {
		return new StampComponent(this, pt, viewerPanel);
	}

	/**
	 * Renders to a transparent ARGB image of the bounds times zoom, then shrinks it to fit
	 * maxWidth by maxHeight while keeping the ratio: bounds of 100 by 60 at zoom 1.5 give 150 by
	 * 90, and limits of 120 by 80 give a width of min(120, 150*80/90=133)=120 and a height of
	 * min(80, 120*90/150=72)=72.
	 */
	public Image createImage(double zoom, int maxWidth, int maxHeight) {
		// The width is truncated to a whole number before zooming, so 100.7 at zoom 2 gives 200,
		// not 201.
		int iWidth = (int) ((int) rect.width * zoom);
		int iHeight = (int) ((int) rect.height * zoom);
		
		// A zero-sized box or a non-positive zoom yields no image.
		if(iWidth <= 0 || iHeight <= 0){
			return null;
		}
		Image imgElement = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = ((BufferedImage)imgElement).createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		
		// Scaling the graphics instead of the geometry lets draw work in unzoomed units.
		g2.scale(zoom, zoom);
		
		draw(g2);
		if (iWidth > maxWidth || iHeight > maxHeight){
			// When both limits are zero or negative, no shrinking is done.
			if (maxWidth > 0 || maxHeight > 0){
				int scaledWidth = Math.min(maxWidth, (iWidth*maxHeight)/iHeight);
				int scaledHeight = Math.min(maxHeight, (scaledWidth*iHeight)/iWidth);
				imgElement = imgElement.getScaledInstance(scaledWidth, scaledHeight, Image.SCALE_SMOOTH);
			}
		}
		return imgElement;
	}

	public void draw(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		
		// Uses one source in priority order: a stored appearance, then the image, then the text
		// label, then the standard name.
		if (getAppearance() != null){
			drawAppearance(g2);
		} else if (image != null){
			// The image path applies opacity as a composite, while the label path bakes it into
			// the colour alpha instead.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
			if (rect.width > 0 && rect.height > 0){
				g2.drawImage(image, getTransform(), null);
			}
		} else if (text != null){
			drawLabel(g2, text, color);
		} else if (stampName != null){
			// Fills the text and colour from the name without resizing, then recurses once into
			// the text branch; the text check stops the recursion when no label was set.
			applyStandardName(false);
			if (text != null){
				draw(g);
			}
		}
	}

	private void drawLabel(Graphics2D g2, String text, Color aColor) {
		double width = rect.width;
		double height = rect.height;
		
		// Nothing is drawn for an empty or inverted box.
		if(width <= 0 || height <= 0){
			return;
		}
		
		if (properties != null){
			text = TextReplacer.replace(text, properties);
		}
		
		// An opacity of 0.5 gives an alpha of (int)127.5 = 127 on both the label colour and the
		// light gray shadow.
		Color color = new Color(aColor.getRed(), aColor.getGreen(), aColor.getBlue(), (int) (opacity*255));
		Color darkColor = new Color(GRAY_COLOR.getRed(), GRAY_COLOR.getGreen(), GRAY_COLOR.getBlue(), (int) (opacity*255));
		// The caller's transform is saved so it can be restored at the end; the stamp's corner
		// transform is applied on top of it.
		AffineTransform transform = g2.getTransform();
		
		g2.transform(getTransform());
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
		Rectangle2D bounds = font.getStringBounds(text, frc);

		// Box width is the text width plus padding on both sides, for example 200 + 2*15 = 230.
		int w = padding*2 + (int)bounds.getWidth();
		int h = boxHeight;
		g2.setFont(font);
		
	    g2.setStroke(new BasicStroke(4));
		
		g2.setColor(darkColor);
		
		double tx = padding;
		// Baseline at eleven fifteenths of the box height, which is 44 for the default 60.
		double ty = h*11/15.0;	

		// The gray copy, offset 3 right and 1 down, is drawn first so that the coloured text
		// covers it as a shadow.
		g2.drawString(text, (int)tx + 3, (int)ty + 1);
		
		g2.setColor(color);
		g2.drawString(text, (int)tx, (int)ty);
		
		// Inset by 2 with a stroke 4 wide, so the outline's outer edge stays within the box.
		g2.drawRoundRect(2, 2, w - 4, h - 4, 25, 25);
		

		g2.setTransform(transform);
	}

	public void reset() {
	}

	public String getStampName() {
		return stampName;
	}

	public void setStampName(String name) {
		// Keeps the dictionary's Name entry in step, and a null name removes it; text and colour
		// follow from the name only when applyStandardName runs.
		stampName = name;
	
		if (dictionary != null){
			if (stampName != null){
				dictionary.put("Name", new PdfName(stampName));
			} else {
				dictionary.remove("Name");
			}
		}
	}

	public Image getImage() {
		return image;
	}
	
	public void setImage(Image image) {
		this.image = image;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		applyRotation(rotation, true);
	}
	
	public void applyRotation(int rotation, boolean bUpdateBounds){
		// Does nothing when the angle is unchanged or a rotation lock is set; otherwise going from
		// 90 to 180, for example, rotates the corners by 90 more.
		if (this.rotation == rotation || rotationLock != null){
			return;
		}
		
		int diff = rotation - this.rotation;
		rotateCorners(diff, bUpdateBounds);
		
		this.rotation = rotation;
		
		if (dictionary != null){
			// A zero angle removes Rotate from the dictionary rather than writing 0.
			if (this.rotation != 0){
				dictionary.put("Rotate", new PdfNumber(this.rotation));
			} else {
				dictionary.remove("Rotate");
			}
		}
	}

	private double minX(Point2D [] points){
		// Expects at least one point and returns the smallest x; minY does the same for y.
		double min = points[0].getX();
		
		for (int i = 1; i < points.length; i++){
			if (points[i].getX() < min){
				min = points[i].getX();
			}
		}
		
		return min;
	}
	
	private double minY(Point2D [] points){
		double min = points[0].getY();
		
		for (int i = 1; i < points.length; i++){
			if (points[i].getY() < min){
				min = points[i].getY();
			}
		}
		
		return min;
	}

	/**
	 * Compute the affine transform from the stamp's
	 * original values to the given corners.
	 */
	private AffineTransform computeTransform(Point2D [] corners){
		// Source box is the unrotated size from computeWidth and computeHeight, with corners
		// (0,0), (0,H), (W,H), (W,0).
		Point2D [] scaledCorners = createCorners(computeWidth(), computeHeight());
		double minX = minX(corners);
		double minY = minY(corners);
		
		// Shifts the given points in place so that their smallest x and y become zero, which puts
		// the transformed stamp at the origin of its bounds.
		for (int i = 0; i < corners.length; i++){
			corners[i].setLocation(corners[i].getX() - minX, corners[i].getY() - minY);
		}
		
		double x0 = corners[0].getX();
		double y0 = corners[0].getY();

		double p1x0 = scaledCorners[1].getX();
		double p1y0 = scaledCorners[1].getY();
		
		double p2x0 = scaledCorners[2].getX();
		double p2y0 = scaledCorners[2].getY();
		
		// With the source corners fixed as above, this is 0*H - W*H = -W*H.
		double t23 = p1x0*p2y0 - p2x0*p1y0;
		
		double x1 = corners[1].getX();
		double y1 = corners[1].getY();
		double x2 = corners[2].getX();
		double y2 = corners[2].getY();
		
		// Mapping (0,0), (0,H) and (W,H) onto target corners 0, 1 and 2 reduces to m01=(x1-x0)/H,
		// m11=(y1-y0)/H, m00=(x2-x1)/W and m10=(y2-y1)/W; target corners equal to the source box
		// give the identity.
		double m01 = (p1x0*x2 - p1x0*x0 - p2x0*x1 + p2x0*x0)/t23;
		double m11 = (p1x0*y2 - p1x0*y0 - p2x0*y1 + p2x0*y0)/t23;
		double m00 = (x2 - x0 - m01*p2y0)/p2x0;
		double m10 = (y2 - y0 - m11*p2y0)/p2x0;


		AffineTransform t = new AffineTransform();
		
		// The arguments are m00, m10, m01, m11 and then the translation, so (x0, y0) is where the
		// source origin lands.
		t.setTransform(m00, m10, m01, m11, x0, y0);
		
		return t;
	}
	
	private Point2D [] createCorners(double width, double height){
		// computeTransform relies on this order, matching indices 1 and 2 here against the same
		// indices in the target corners.
		return new Point2D [] {new Point2D.Double(0, 0), new Point2D.Double(0, height), new Point2D.Double(width, height), new Point2D.Double(width, 0)};
	}

	@Override
	public void setBounds(Rectangle2D r) {
		// Only a real change rewrites the dictionary Rect, converted using the page height, and
		// rescales the corners.
		if (!rect.equals(r)){
			rect.setRect(r);
			
			if (dictionary != null){
				dictionary.put("Rect", PdfValues.toRectArray(rect, pageHeight));
			}
			
			updateCorners();
		}
	}

	@Override
	public void setBounds(double x, double y, double w, double h) {
		if (x != rect.x || y != rect.y || w != rect.width || h != rect.height){
			rect.setFrame(x, y, w, h);
			
			if (dictionary != null){
				dictionary.put("Rect", PdfValues.toRectArray(rect, pageHeight));
			}
			
			updateCorners();
		}
	}
	
	private void updateCorners(){
		if (corners == null){
			return;
		}
		
		// Scales the corners about the origin so that their extent equals the new bounds: a 100 by
		// 60 corner set given new bounds of 200 by 60 scales x by 2 and y by 1.
		double scaleX = rect.getWidth()/getCornerSize().getX();
		double scaleY = rect.getHeight()/getCornerSize().getY();
		
		//The bounds have changed so scale the corners accordingly
		AffineTransform inverseTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
		
		for (int i = 0; i < 4; i++){
			inverseTransform.transform(corners[i], corners[i]);
		}
	}
	
	private void rotateCorners(int diff, boolean bUpdateBounds){
		if (corners == null|| diff == 0){
			return;
		}
		
		// Turns the corners about the origin by the negated angle; for 90 on a 100 by 60 box,
		// (x,y) maps to (y,-x), giving (0,0), (60,0), (60,-100), (0,-100), and computeTransform
		// later shifts away the negative values.
		AffineTransform t = AffineTransform.getRotateInstance(-Math.toRadians(diff));
		
		for (int i = 0; i < 4; i++){
			t.transform(corners[i], corners[i]);
		}
		
		if (bUpdateBounds){
			// Keeps the old centre with the rotated extent, so the 100 by 60 box becomes 60 by 100
			// with x grown by 20 and y reduced by 20; updateCorners then finds a scale of 1.
			setBounds(rect.getX() + (rect.getWidth() - getCornerSize().getX())/2, rect.getY() + (rect.getHeight() - getCornerSize().getY())/2, getCornerSize().getX(), getCornerSize().getY());
		}
	}

	/**
	 * 
	 * @return the width and height of the stamp, after transformation of the corners;
	 */
	private Point2D getCornerSize(){
		// The larger x and y spans of the two diagonals equal the bounding box of the rotated
		// rectangle at any angle; the 90-degree example above gives 60 by 100.
		double w = Math.max(Math.abs(corners[3].getX() - corners[1].getX()), Math.abs(corners[2].getX() - corners[0].getX()));
		double h = Math.max(Math.abs(corners[2].getY() - corners[0].getY()), Math.abs(corners[1].getY() - corners[3].getY()));
		
		return new Point2D.Double(w, h);
	}
		

	/**
	 * Load the annotation from the PDF dictionary.
	 */
	protected void readFromDictionary(PdfDictionary dict, ReadContext context,
			LoadOptions options, double inPageHeight) throws PDFException {
		// Reset first so that a dictionary without Contents doesn't keep an earlier value.
		contents2 = null;
		
		if (dict.get("Contents") != null){
			contents2 = ((PdfString)dict.get("Contents")).getText();
		}
		
		if (dict.get("Name") != null){
			// Stores the raw name without calling setStampName, so reading doesn't rewrite the
			// dictionary's Name.
			stampName = ((PdfName)dict.get("Name")).getName();
		}
		
		// Starts from an empty rect and corners of the unrotated size, then rotates before
		// applying the file's Rect, so that setBounds scales the already rotated corners to the
		// stored box.
		rect = new Rectangle2D.Double();
		corners = createCorners(computeWidth(), computeHeight());

		int rotation = PdfUtils.getInt(dict.get("Rotate"));

		Rectangle2D bounds = PdfValues.toRectangle((OperandArray)dict.get("Rect"), inPageHeight);
		
		setRotation(rotation);
		setBounds(bounds);
	}

	protected AnnotationStyle getStyleKey() throws PDFException {
		return new AnnotationStyle("stamp");
	}

	protected static void writeToDictionary(AnnotationStyle style, PdfDictionary dict) throws PDFException {
		dict.put("Subtype", new PdfName("Stamp"));
		
		String iconName = style.getProperty("icon");
		
		// The icon name replaces Name only when the dictionary already has a Name entry.
		if (dict.get("Name") != null){
			dict.put("Name", new PdfName(iconName));
		}			
		
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	
	public String getIconName() {
		return LocalizedStrings.bundle.getString("RubberStamp");
	}

	@Override
	public Vector getItems() {
		return items;
	}

	public AffineTransform getTransform() {
		// Recomputed on every call, and computeTransform shifts the stored corners in place.
		if (corners == null){
			return new AffineTransform();
		}
		
		return computeTransform(corners);
	}

	private double computeWidth(){
		// Width of the unrotated stamp: the image's pixels, the padded text width, or for a bare
		// name the padded width of its label, and 0 when nothing is set; text 200 wide gives 230.
		if (image != null){
			return image.getWidth(null);
		} else if (text != null){
			FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
			Rectangle2D bounds = font.getStringBounds(text, frc);
			
			return padding*2 + (int)bounds.getWidth();
		} else if (stampName != null){
			// Side effect: sets the text and colour from the name so that the label can be
			// measured.
			applyStandardName(false);
			if (text != null){
				return padding*2 + (int)font.getStringBounds(text, new FontRenderContext(new AffineTransform(), true, true)).getWidth();
			}
		} 
		
		return 0;
	}
	
	private double computeHeight(){
		if (image != null){
			return image.getHeight(null);
		} else if (stampName != null || text != null){
			return boxHeight;
		} 
		
		return 0;
	}
}
