/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf;

/** A colour for text, backgrounds and lines. */
public abstract class Color {

	/** Red, green and blue from 0 to 1. */
	abstract float[] rgb();
}
