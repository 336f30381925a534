package com.solvalio.pdf.document.context;

import com.solvalio.pdf.font.loader.ResourceLoader;

/**
 * The resources an annotation takes the fonts of its appearance from.
 */
public interface FontSource extends ResourceLoader {
}
