/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

/** How a viewer first zooms the document. */
public enum PageZoom {
	FIT_PAGE
}
