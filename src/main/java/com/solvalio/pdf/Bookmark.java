package com.solvalio.pdf;

/**
 * An entry of the outline (bookmarks) of a document. The outline root is a bookmark too.
 */
public class Bookmark {
}
