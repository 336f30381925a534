package com.solvalio.viewer.fonts;

import com.solvalio.viewer.awt.font.AwtFonts;

/**
 * Same as AwtFonts.
 */
public class FontUtils extends AwtFonts {
}
