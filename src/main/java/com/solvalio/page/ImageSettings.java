package com.solvalio.page;

/**
 * Settings for an image drawn on a page, including how the image is compressed when it is
 * stored in the document.
 */
public class ImageSettings extends ImageCompression {
}
