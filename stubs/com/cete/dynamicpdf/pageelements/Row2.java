/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Font;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A table row: as tall as its cells need, and at least the height given. */
public class Row2 {
	final float minHeight;
	final Cells cells = new Cells();

	Row2(float minHeight) {
		this.minHeight = minHeight;
	}

	public Cells getCells() {
		return cells;
	}

	/** The row's cells in the order added; each takes the next free column when laid out. */
	public static class Cells {
		final List<Cell2> list = new ArrayList<>();

		private Cell2 append(Cell2 cell) {
			list.add(cell);
			return cell;
		}

		public Cell2 add(String text) {
			return append(new Cell2(text, null));
		}

		public Cell2 add(String text, Font font, float fontSize) {
			Cell2 cell = add(text);
			cell.setFont(font);
			cell.setFontSize(fontSize);
			return cell;
		}

		public Cell2 add(PageElement element) {
			return append(new Cell2("", element));
		}

		/** The i-th cell added to this row. */
		public Cell2 getCell2(int i) {
			return list.get(i);
		}

		public Iterator<Cell2> getIterator() {
			return list.iterator();
		}
	}
}
