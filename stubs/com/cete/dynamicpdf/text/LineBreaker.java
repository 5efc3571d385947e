/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.text;

import com.cete.dynamicpdf.Font;

import java.util.ArrayList;
import java.util.List;

/** Breaks text into lines: at each "\n", and between words where a line would grow too wide. */
public class LineBreaker {
	private static final LineBreaker DEFAULT = new LineBreaker();

	public static LineBreaker getDefault() {
		return DEFAULT;
	}

	/** The cleaned lines of text in font f at size, each as wide as width at most unless one word is wider. */
	public List<String> lines(String text, Font f, float size, float width) {
		List<String> lines = new ArrayList<>();
		for (String part : f.clean(text).split("\n", -1)) {
			String line = null;
			for (String word : part.split(" ", -1)) {
				String longer = line == null ? word : line + " " + word;
				if (line != null && f.width(longer, size) > width + 0.01f) {
					lines.add(line);
					longer = word;
				}
				line = longer;
			}
			lines.add(line);
		}
		return lines;
	}
}
