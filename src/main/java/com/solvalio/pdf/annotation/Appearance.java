/*
 * Declares a get/set contract for an annotation's visual properties: border, fill, text and shadow
 * colours, opacity, rotation, border width and style, alignment, maximum length, flags, font and
 * dash pattern. It also provides one Marker constant for each property except flags.
 */
package com.solvalio.pdf.annotation;

import java.awt.Color;
import java.awt.Font;
import java.util.Vector;

public interface Appearance
{
	/**
	 * Each key is its own Marker instance and Marker overrides nothing, so keys compare only by
	 * reference and no two keys are ever equal.
	 */
	public static final Appearance.Marker BORDER_COLOR_KEY = new Marker();
	public static final Appearance.Marker OPACITY_KEY = new Marker();
	public static final Appearance.Marker ROTATION_KEY = new Marker();
	public static final Appearance.Marker BORDER_WIDTH_KEY = new Marker();
	public static final Appearance.Marker FILL_COLOR_KEY = new Marker();
	public static final Appearance.Marker TEXT_COLOR_KEY = new Marker();
	public static final Appearance.Marker BORDER_STYLE_KEY = new Marker();
	public static final Appearance.Marker ALIGNMENT_KEY = new Marker();
	public static final Appearance.Marker SHADOW_COLOR_KEY = new Marker();
	public static final Appearance.Marker MAX_LENGTH_KEY = new Marker();
	public static final Appearance.Marker FONT_KEY = new Marker();
	public static final Appearance.Marker DASH_PATTERN_KEY = new Marker();
	
	
	public java.awt.Color getBorderColor();
	public void setBorderColor(java.awt.Color c);
	
	public float getOpacity();
	public void setOpacity(float o);
	
	public double getRotation();
	public void setRotation(double r);
	
	public double getBorderWidth();
	public void setBorderWidth(double d);
	
	public Color getFillColor();
	public void setFillColor(Color c);
	
	public Color getTextColor();
	public void setTextColor(Color c);
	
	public int getAlignment();
	public void setAlignment(int a);
	
	public int getBorderStyle();
	public void setBorderStyle(int a);
	
	public Color getShadowColor();
	public void setShadowColor(Color c);
	
	public int getMaxLength();
	public void setMaxLength(int a);
	
	public int getFlags();
	public void setFlags(int a);
	
	public Font getFont();
	public void setFont(Font f);
	
	/**
	 * The dash pattern is the only property with no setter here, and the raw Vector means callers
	 * must cast its elements.
	 */
	public Vector getDashPattern();
	
	public class Marker {
	}
}
