package com.solvalio.page;

import com.solvalio.page.content.ContentStream;

import java.awt.Font;

/**
 * A Graphics2D that draws into the content stream of a page: shapes, images and text become PDF
 * operators, and the fonts drawn with are registered (and embedded) in the page resources.
 */
public class FontRegistry extends java.awt.Graphics2D {
	/**
	 * The font text is drawn with until another is set.
	 */
	public static Font baseFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);

	/**
	 * A Graphics2D for the content stream of a page.
	 * 
	 * @param page
	 *            the page
	 * @param contentStream
	 *            the content stream drawn into
	 */
	public FontRegistry(PdfPage page, ContentStream contentStream) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void addRenderingHints(java.util.Map arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void clearRect(int arg0, int arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void clip(java.awt.Shape arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void clipRect(int arg0, int arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void copyArea(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Graphics create() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void dispose() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void draw(java.awt.Shape arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawArc(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawGlyphVector(java.awt.font.GlyphVector arg0, float arg1, float arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean drawImage(java.awt.Image arg0, java.awt.geom.AffineTransform arg1, java.awt.image.ImageObserver arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, java.awt.Color arg3, java.awt.image.ImageObserver arg4) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, java.awt.Color arg5, java.awt.image.ImageObserver arg6) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.awt.Color arg9, java.awt.image.ImageObserver arg10) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, java.awt.image.ImageObserver arg9) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, int arg3, int arg4, java.awt.image.ImageObserver arg5) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean drawImage(java.awt.Image arg0, int arg1, int arg2, java.awt.image.ImageObserver arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawImage(java.awt.image.BufferedImage arg0, java.awt.image.BufferedImageOp arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawLine(int arg0, int arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawOval(int arg0, int arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawPolygon(int[] arg0, int[] arg1, int arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawPolyline(int[] arg0, int[] arg1, int arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawRenderableImage(java.awt.image.renderable.RenderableImage arg0, java.awt.geom.AffineTransform arg1) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawRenderedImage(java.awt.image.RenderedImage arg0, java.awt.geom.AffineTransform arg1) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawRoundRect(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawString(String arg0, float arg1, float arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawString(String arg0, int arg1, int arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawString(java.text.AttributedCharacterIterator arg0, float arg1, float arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void drawString(java.text.AttributedCharacterIterator arg0, int arg1, int arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void fill(java.awt.Shape arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void fillArc(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void fillOval(int arg0, int arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void fillPolygon(int[] arg0, int[] arg1, int arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void fillRect(int arg0, int arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void fillRoundRect(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Color getBackground() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Shape getClip() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Rectangle getClipBounds() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Color getColor() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Composite getComposite() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.GraphicsConfiguration getDeviceConfiguration() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Font getFont() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.FontMetrics getFontMetrics(java.awt.Font arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.font.FontRenderContext getFontRenderContext() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Paint getPaint() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public Object getRenderingHint(java.awt.RenderingHints.Key arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.RenderingHints getRenderingHints() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.Stroke getStroke() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public java.awt.geom.AffineTransform getTransform() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public boolean hit(java.awt.Rectangle arg0, java.awt.Shape arg1, boolean arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void rotate(double arg0, double arg1, double arg2) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void rotate(double arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void scale(double arg0, double arg1) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setBackground(java.awt.Color arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setClip(int arg0, int arg1, int arg2, int arg3) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setClip(java.awt.Shape arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setColor(java.awt.Color arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setComposite(java.awt.Composite arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setFont(java.awt.Font arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setPaint(java.awt.Paint arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setPaintMode() {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setRenderingHint(java.awt.RenderingHints.Key arg0, Object arg1) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setRenderingHints(java.util.Map arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setStroke(java.awt.Stroke arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setTransform(java.awt.geom.AffineTransform arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void setXORMode(java.awt.Color arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void shear(double arg0, double arg1) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void transform(java.awt.geom.AffineTransform arg0) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void translate(double arg0, double arg1) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}

	public void translate(int arg0, int arg1) {
		throw new UnsupportedOperationException("PENDING Save, assemble, convert and protect documents");
	}
}
