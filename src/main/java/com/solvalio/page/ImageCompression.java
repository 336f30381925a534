package com.solvalio.page;

/**
 * How an image is compressed when it is stored in a document.
 */
public class ImageCompression {
}
