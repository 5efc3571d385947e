/*
 * Stand-in for the unserved commercial PDF library (package com.cete.dynamicpdf), written from this
 * project's callers; it lays out and draws the pages with Apache PDFBox.
 */
package com.cete.dynamicpdf.pageelements;

import com.cete.dynamicpdf.Canvas;
import com.cete.dynamicpdf.Color;
import com.cete.dynamicpdf.Font;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.text.LineBreaker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/**
 * A table of fixed-width columns and rows as tall as their cells. It is laid out whenever it is
 * measured or drawn, so changes made after it was added to a page show. Cells go to the next free
 * column of their row; spans are cut at the table's last column and row, cells past the last column
 * are left out. No row is ever dropped: the height given is no limit.
 */
public class Table2 extends PageElement {
	private float width, angle;
	private final Border border = new Border();
	private final CellDefault cellDefault = new CellDefault();
	private final Columns columns = new Columns();
	private final Rows rows = new Rows();

	/** From the last layout: the cells placed, and the left of each column and top of each row. */
	private final List<Cell2> placed = new ArrayList<>();
	private float[] left, top;

	public Table2(float x, float y, float width, float height) {
		this(x, y, width, height, Font.HELVETICA, 12);
	}

	public Table2(float x, float y, float width, float height, Font font, float fontSize) {
		this(x, y, width, height, font, fontSize, null, null);
	}

	public Table2(float x, float y, float width, float height, Font font, float fontSize, Color textColor,
			Color backgroundColor) {
		super(x, y);
		this.width = width;
		cellDefault.setFont(font);
		cellDefault.setFontSize(fontSize);
		cellDefault.setTextColor(textColor);
		cellDefault.setBackgroundColor(backgroundColor);
	}

	/** The outline around the table. */
	public Border getBorder() {
		return border;
	}

	/** Cells are laid edge to edge (callers only ever set 0). */
	public void setCellSpacing(float spacing) {
	}

	public CellDefault getCellDefault() {
		return cellDefault;
	}

	public Rows getRows() {
		return rows;
	}

	public Columns getColumns() {
		return columns;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	/** Rows are never dropped, so the height is no limit and is not kept. */
	public void setHeight(float height) {
	}

	/** Turns the drawn table clockwise about its top-left corner. */
	public void setAngle(float degrees) {
		angle = degrees;
	}

	public float getRequiredWidth() {
		layout();
		return left[left.length - 1];
	}

	public float getRequiredHeight() {
		layout();
		return top[top.length - 1];
	}

	/** All columns are drawn, so this is the required width. */
	public float getVisibleWidth() {
		return getRequiredWidth();
	}

	/** All rows are drawn, so this is the required height. */
	public float getVisibleHeight() {
		return getRequiredHeight();
	}

	@Override
	float width() {
		return getVisibleWidth();
	}

	@Override
	float height() {
		return getVisibleHeight();
	}

	/** A property of a placed cell: its own, else its column's, else the table's, else the default. */
	private <T> T get(Cell2 cell, Function<CellDefault, T> property, T fallback) {
		T v = property.apply(cell);
		if (v == null) {
			v = property.apply(columns.list.get(cell.column).cellDefault);
		}
		if (v == null) {
			v = property.apply(cellDefault);
		}
		return v == null ? fallback : v;
	}

	/** The padding of side 0 to 3 (top, bottom, left, right). */
	private float padding(Cell2 cell, int side) {
		return get(cell, d -> d.padding == null ? null : d.padding.sides[side], 0f);
	}

	private Font font(Cell2 cell) {
		return get(cell, d -> d.font, Font.HELVETICA);
	}

	private float fontSize(Cell2 cell) {
		return get(cell, d -> d.fontSize, 12f);
	}

	/** The height a placed cell needs, padding included. */
	private float needed(Cell2 cell) {
		float content;
		if (cell.element != null) {
			content = cell.element.y + cell.element.height();
		} else {
			float w = left[cell.column + cell.columns] - left[cell.column] - padding(cell, 2) - padding(cell, 3);
			content = LineBreaker.getDefault().lines(cell.text, font(cell), fontSize(cell), w).size()
					* font(cell).lineHeight(fontSize(cell));
		}
		return content + padding(cell, 0) + padding(cell, 1);
	}

	private void layout() {
		int nRows = rows.list.size(), nColumns = columns.list.size();
		left = new float[nColumns + 1];
		for (int c = 0; c < nColumns; c++) {
			left[c + 1] = left[c] + columns.list.get(c).width;
		}
		boolean[][] taken = new boolean[nRows][nColumns];
		placed.clear();
		for (int r = 0; r < nRows; r++) {
			int c = 0;
			for (Cell2 cell : rows.list.get(r).cells.list) {
				while (c < nColumns && taken[r][c]) {
					c++;
				}
				if (c == nColumns) {
					break;
				}
				cell.row = r;
				cell.column = c;
				cell.columns = Math.min(Math.max(cell.columnSpan, 1), nColumns - c);
				cell.rows = Math.min(Math.max(cell.rowSpan, 1), nRows - r);
				for (int i = r; i < r + cell.rows; i++) {
					for (int j = c; j < c + cell.columns; j++) {
						taken[i][j] = true;
					}
				}
				c += cell.columns;
				placed.add(cell);
			}
		}
		float[] h = new float[nRows];
		for (int r = 0; r < nRows; r++) {
			h[r] = rows.list.get(r).minHeight;
		}
		for (Cell2 cell : placed) {
			if (cell.rows == 1) {
				h[cell.row] = Math.max(h[cell.row], needed(cell));
			}
		}
		for (Cell2 cell : placed) {
			float spanned = 0;
			for (int r = cell.row; r < cell.row + cell.rows; r++) {
				spanned += h[r];
			}
			// a row-spanning cell that needs more grows its last row
			h[cell.row + cell.rows - 1] += Math.max(0, needed(cell) - spanned);
		}
		top = new float[nRows + 1];
		for (int r = 0; r < nRows; r++) {
			top[r + 1] = top[r] + h[r];
		}
	}

	/** Draws backgrounds, then contents, then cell borders, then the outline. */
	@Override
	public void draw(Canvas canvas, float ox, float oy) throws IOException {
		layout();
		float x0 = ox + x, y0 = oy + y;
		if (angle != 0) {
			canvas.rotate(angle, x0, y0);
		}
		for (int pass = 0; pass < 3; pass++) {
			for (Cell2 cell : placed) {
				float cx = x0 + left[cell.column], cy = y0 + top[cell.row];
				float cw = left[cell.column + cell.columns] - left[cell.column], ch = top[cell.row + cell.rows] - top[cell.row];
				if (pass == 0) {
					Color background = get(cell, d -> d.backgroundColor, null);
					if (background != null) {
						canvas.fill(cx, cy, cw, ch, background);
					}
				} else if (pass == 1) {
					drawContent(canvas, cell, cx + padding(cell, 2), cy + padding(cell, 0),
							cw - padding(cell, 2) - padding(cell, 3), ch - padding(cell, 0) - padding(cell, 1));
				} else {
					Border.Side[] sides = new Border.Side[4];
					for (int s = 0; s < 4; s++) {
						int side = s;
						sides[s] = new Border.Side();
						sides[s].width = get(cell, d -> d.border.sides[side].width, 0f);
						sides[s].color = get(cell, d -> d.border.sides[side].color, null);
					}
					drawBorder(canvas, sides, cx, cy, cw, ch);
				}
			}
		}
		drawBorder(canvas, border.sides, x0, y0, left[left.length - 1], top[top.length - 1]);
		if (angle != 0) {
			canvas.restore();
		}
	}

	/** Text or an element, aligned in the content box (x, y, w, h). */
	private void drawContent(Canvas canvas, Cell2 cell, float x, float y, float w, float h) throws IOException {
		TextAlign align = get(cell, d -> d.align, TextAlign.LEFT);
		VAlign vAlign = get(cell, d -> d.vAlign, VAlign.TOP);
		PageElement e = cell.element;
		if (e != null) {
			e.draw(canvas, x + (w - e.x - e.width()) * (align.getValue() - 1) / 2,
					y + (h - e.y - e.height()) * (vAlign.getValue() - 1) / 2);
		} else {
			canvas.text(cell.text, font(cell), fontSize(cell), get(cell, d -> d.textColor, null), align, vAlign, x, y, w, h);
		}
	}

	private static void drawBorder(Canvas canvas, Border.Side[] sides, float x, float y, float w, float h)
			throws IOException {
		float[][] lines = { { x, y, x + w, y }, { x, y + h, x + w, y + h }, { x, y, x, y + h }, { x + w, y, x + w, y + h } };
		for (int s = 0; s < 4; s++) {
			float[] l = lines[s];
			canvas.line(l[0], l[1], l[2], l[3], sides[s].width == null ? 0 : sides[s].width, sides[s].color);
		}
	}

	/** The table's rows in order. */
	public static class Rows {
		final List<Row2> list = new ArrayList<>();

		/** A row as tall as its cells. */
		public Row2 add() {
			return add(0);
		}

		/** A row at least the given height. */
		public Row2 add(float height) {
			Row2 row = new Row2(height);
			list.add(row);
			return row;
		}

		public Row2 getRow2(int i) {
			return list.get(i);
		}

		public int size() {
			return list.size();
		}
	}

	/** The table's columns, left to right. */
	public static class Columns {
		final List<Column2> list = new ArrayList<>();

		public Column2 add(float width) {
			Column2 column = new Column2(width);
			list.add(column);
			return column;
		}

		public Column2 getColumn2(int i) {
			return list.get(i);
		}

		public Iterator<Column2> getEnumerator() {
			return list.iterator();
		}

		public int size() {
			return list.size();
		}
	}
}
