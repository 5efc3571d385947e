package com.raldavel.reporting.pdf;

import com.cete.dynamicpdf.Color;
import com.cete.dynamicpdf.Font;
import com.cete.dynamicpdf.Page;
import com.cete.dynamicpdf.RgbColor;
import com.cete.dynamicpdf.TextAlign;
import com.cete.dynamicpdf.VAlign;
import com.cete.dynamicpdf.pageelements.Border;
import com.cete.dynamicpdf.pageelements.Cell2;
import com.cete.dynamicpdf.pageelements.CellPadding;
import com.cete.dynamicpdf.pageelements.Column2;
import com.cete.dynamicpdf.pageelements.Image;
import com.cete.dynamicpdf.pageelements.Row2;
import com.cete.dynamicpdf.pageelements.Table2;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A subclass of the Table2 object that adds functionality that is required for
 * more control over Table2's performance in a PDF document.
 * 
 * 
 */
public class PDFTable extends Table2 {

	/**
	 * Null until the first addRow. Any addCell before that throws NullPointerException.
	 */
	Row2 m_currentRow;
	/**
	 * Null until the first addCell. The setCurrentCell methods throw NullPointerException before
	 * then.
	 */
	Cell2 m_currentCell;

	/**
	 * Standard constructor passes through the position and size to Table2
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @param width
	 *            the amount of width
	 * @param height
	 *            the amount of height
	 */
	public PDFTable(float x, float y, float width, float height) {
		super(x, y, width, height);
		// Runs after the superclass constructor so the library's default border, spacing and
		// padding are zeroed. Styling must be applied after construction or it is reset.
		normalizeTable();
	}

	/**
	 * Alternate constructor passes through the position and size to Table2
	 * 
	 * This constructor includes a height and width converting method that
	 * translates the percentages into pixels based on the size of the page.
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @param width
	 *            the percentage of the table's width to the page's width, 0.0 <=
	 *            width <= 1.0
	 * @param height
	 *            the percentage of the table's height to the page's height, 0.0 <=
	 *            height <= 1.0
	 * @param page
	 *            the page on which the table is added
	 */
	public PDFTable(float x, float y, float width, float height, Page page) {
		this(x, y, width, height);
		// this(...) first sizes the table with the raw fractions, then these calls replace them
		// with converted values. Page width 612 with 36 margins each side and width 0.5 gives (612
		// - 72) * 0.5 = 270.
		setWidth(widthPercentToPixels(width, page));
		setHeight(heightPercentToPixels(height, page));
	}

	/**
	 * Standard constructor passes through the position, size, and the default
	 * text properties to Table2
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @param width
	 *            the amount of width
	 * @param height
	 *            the amount of height
	 * @param font
	 *            the default font
	 * @param fontSize
	 *            the default size
	 */
	public PDFTable(float x, float y, float width, float height, Font font, float fontSize) {
		super(x, y, width, height, font, fontSize);
		normalizeTable();
	}

	/**
	 * Alternate constructor passes through the position, size, and the default
	 * text properties to Table2
	 * 
	 * This constructor includes a height and width converting method that translates
	 * the percentages into pixels based on the size of the page.
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @param width
	 *            the percentage of the table's width to the page's width, 0.0 <=
	 *            width <= 1.0
	 * @param height
	 *            the percentage of the table's height to the page's height, 0.0 <=
	 *            height <= 1.0
	 * @param font
	 *            the default font
	 * @param fontSize
	 *            the default size
	 * @param page
	 *            the page on which the table is added
	 */
	public PDFTable(float x, float y, float width, float height, Font font, float fontSize, Page page) {
		this(x, y, width, height, font, fontSize);
		setWidth(widthPercentToPixels(width, page));
		setHeight(heightPercentToPixels(height, page));
	}

	/**
	 * Standard constructor passes through the position, size, and the default
	 * text properties to Table2
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @param width
	 *            the amount of width
	 * @param height
	 *            the amount of height
	 * @param font
	 *            the default font
	 * @param fontSize
	 *            the default size
	 * @param textColour
	 *            the default colour
	 * @param backColour
	 *            the default background colour
	 */
	public PDFTable(float x, float y, float width, float height, Font font, float fontSize, Color textColour,
			Color backColour) {
		super(x, y, width, height, font, fontSize, textColour, backColour);
		normalizeTable();
	}

	/**
	 * Alternate constructor passes through the position, size, and the default
	 * text properties to Table2
	 * 
	 * Includes a method that changes the height and width percentages into pixels
	 * 
	 * @param x
	 *            the x position
	 * @param y
	 *            the y position
	 * @param width
	 *            the percentage of the table's width to the page's width, 0.0 <=
	 *            width <= 1.0
	 * @param height
	 *            the percentage of the table's height to the page's height, 0.0 <=
	 *            height <= 1.0
	 * @param font
	 *            the default font
	 * @param fontSize
	 *            the default size
	 * @param textColour
	 *            the default colour
	 * @param backColour
	 *            the default background colour
	 * @param page
	 *            the page on which the table is added to
	 */
	public PDFTable(float x, float y, float width, float height, Font font, float fontSize, Color textColour,
			Color backColour, Page page) {
		this(x, y, width, height, font, fontSize, textColour, backColour);
		setWidth(widthPercentToPixels(width, page));
		setHeight(heightPercentToPixels(height, page));
	}

	/**
	 * Resets the table and default cell properties to 0 where needed to remove
	 * default styling on a component level (such as setting border width)
	 */
	public void normalizeTable() {
		// The table border, cell spacing, default cell padding and default cell border are all set
		// to 0. Cells then show no border unless one is set.
		this.getBorder().setWidth(0);
		this.setCellSpacing(0);
		this.getCellDefault().setPadding(new CellPadding(0));
		this.getCellDefault().getBorder().setWidth(0);
	}

	/**
	 * Adds a new row to the table and sets it as the current row
	 * 
	 * @return the new row that was added
	 */
	public Row2 addRow() {
		// Each addRow replaces the current row, so later addCell calls always go to the newest
		// row.
		m_currentRow = this.getRows().add();
		return m_currentRow;
	}

	/**
	 * Adds a new row to the table using a String array of all the text for the
	 * row's cells and sets it as the current row
	 * 
	 * @return the new row that was added
	 */
	public Row2 addRow(String[] text) {
		m_currentRow = this.getRows().add();
		// A null array throws NullPointerException after the row is already added. An empty array
		// leaves a row with no cells.
		addCells(text);
		return m_currentRow;
	}

	/**
	 * Adds a new row to the table using the height specified and sets it as the
	 * current row
	 * 
	 * @param height
	 *            the height of the row to add
	 * @return the new row that was added
	 */
	public Row2 addRow(float height) {
		m_currentRow = this.getRows().add(height);
		return m_currentRow;
	}

	/**
	 * Gets the current row, the last row created
	 * 
	 * @return the current row
	 */
	public Row2 getCurrentRow() {
		return m_currentRow;
	}

	/**
	 * Gets the current cell
	 * 
	 * @return the current cell
	 */
	public Cell2 getCurrentCell() {
		return m_currentCell;
	}

	/**
	 * Adds a new cell to the current row with the provided text object as the
	 * cell's text and returns the new cell
	 * 
	 * @param text
	 *            the text to add
	 * @return the Cell that was added
	 */
	public Cell2 addCell(String text) {
		// Cells are appended to the current row only. Earlier rows cannot be reached through these
		// methods.
		m_currentCell = m_currentRow.getCells().add(text);

		return m_currentCell;
	}

	/**
	 * Adds a new cell to the current row with the provided text object as the
	 * cell's text and sets all properties and returns new cell
	 * 
	 * @param text the text to add
	 * @param p the properties to apply
	 * @return the Cell that was added
	 */
	public Cell2 addCell(String text, PDFProperties p) {
		m_currentCell = m_currentRow.getCells().add(text);
		p.applyCellProperties(m_currentCell);
		return m_currentCell;
	}

	/**
	 * Adds a new cell to the current row with the provided image object as the
	 * cell's image and returns the new cell
	 * 
	 * @param image
	 *            the image to add
	 * @return the Cell that was added
	 */
	public Cell2 addCell(Image image) {
		m_currentCell = m_currentRow.getCells().add(image);
		return m_currentCell;
	}

	
	/**
	 * Adds a new cell to the current row with the provided image object as the
	 * cell's image along with it's properties and returns the new cell
	 * 
	 * @param image
	 *            the image to add
	 * @param p
	 *            the properties to set
	 * @return the Cell that was added
	 */
	public Cell2 addCell(Image image, PDFProperties p) {
		m_currentCell = m_currentRow.getCells().add(image);
		p.applyCellProperties(m_currentCell);

		return m_currentCell;
	}

	/**
	 * Adds a series of new cells to the current row in order with the provided
	 * text array and returns all of the new cells as array
	 * 
	 * @param text
	 *            the array of text to be added into the row in order
	 * @return the Cell array that was added
	 */
	public ArrayList<Cell2> addCells(String[] text) {
		ArrayList<Cell2> cells = new ArrayList<Cell2>();
		for (String s : text) {
			// Each addCell updates the current cell, so afterwards it is the last cell added. An
			// empty array leaves it unchanged.
			cells.add(this.addCell(s));
		}

		return cells;
	}

	/**
	 * Adds a new cell to the current row with the provided text object as
	 * well as a particular font and fontsize returns the new cell
	 * 
	 * @param text
	 *            the text to add
	 * @param font
	 *            the font to add the cell
	 * @param fontSize
	 *            the size of the font
	 * @return the Cell that was added
	 */
	public Cell2 addCell(String text, Font font, float fontSize) {
		m_currentCell = m_currentRow.getCells().add(text, font, fontSize);
		return m_currentCell;
	}

	/**
	 * Adds a series of new cells to the current row in order with the provided
	 * text array as well as a particular font and fontsize and returns all of the new cells
	 * as array
	 * 
	 * @param text
	 *            the array of text to be added into the row in order
	 * @param font
	 *            the font to add the cell
	 * @param fontSize
	 *            the size of the font
	 * @return the Cell array that was added
	 */
	public ArrayList<Cell2> addCells(String[] text, Font font, float fontSize) {
		ArrayList<Cell2> cells = new ArrayList<Cell2>();
		for (String s : text) {
			cells.add(this.addCell(s, font, fontSize));
		}

		return cells;
	}

	/**
	 * Adds a series of new cells to the current row in order with the provided
	 * text array and uses the provided properties to apply to all cells
	 * 
	 * @param text
	 *            the array of text to be added into the row in order
	 * @param p
	 *            the properties to be applied
	 * @return the Cell array that was added
	 */
	public ArrayList<Cell2> addCells(String[] text, PDFProperties p) {
		ArrayList<Cell2> cells = new ArrayList<Cell2>();
		for (String s : text) {
			// The same PDFProperties is applied to every cell. It is only read, so one instance
			// can style many cells.
			cells.add(this.addCell(s, p));
		}

		return cells;
	}

	/**
	 * Adds a new cell to the current row with the provided text object as the
	 * cell's text and set the text alignment and vertical alignment returns the
	 * new cell
	 * 
	 * @param text
	 *            the text to add
	 * @param textAlign
	 *            the text align to set for the cell
	 * @param vAlign
	 *            the vertical align to set for the cell
	 * @return the Cell that was added
	 */
	public Cell2 addCell(String text, TextAlign textAlign, VAlign vAlign) {
		// Going through PDFProperties also sets the font, size 12 and spans of 1. Unlike
		// addCell(String), this overrides the table's default font.
		return addCell(text, new PDFProperties().textAlign(textAlign).vAlign(vAlign));
	}

	/**
	 * Adds a series of new cells to the current row in order with the provided
	 * text array and sets the text alignment and vertical alignment of each of the cells
	 * 
	 * @param text
	 *            the array of text to be added into the row in order
	 * @param textAlign
	 *            the text align to set for the cell
	 * @param vAlign
	 *            the vertical align to set for the cell
	 * @return the Cell array that was added
	 */
	public ArrayList<Cell2> addCells(String[] text, TextAlign textAlign, VAlign vAlign) {
		ArrayList<Cell2> cells = new ArrayList<Cell2>();
		for (String s : text) {
			cells.add(this.addCell(s, textAlign, vAlign));
		}

		return cells;
	}

	/**
	 * Adds a new column to the table with the specified width
	 * 
	 * @param width
	 * @return the column that was added
	 */
	public Column2 addColumn(float width) {

		return this.getColumns().add(width);
	}

	/**
	 * Adds new columns to the table with the specified width in order of the
	 * array provided
	 * 
	 * @param widths
	 * @return the columns that were added
	 */
	public ArrayList<Column2> addColumns(float[] widths) {
		ArrayList<Column2> columns = new ArrayList<Column2>();
		for (float f : widths) {
			// Columns are appended after any existing ones. The returned list holds only the new
			// ones, in array order.
			columns.add(this.getColumns().add(f));
		}
		return columns;
	}

	/**
	 * Sets the padding of an existing column based on the specified index
	 * 
	 * @param columnIndex
	 * @param c
	 */
	public void setColumnPadding(int columnIndex, CellPadding c) {
		// The index must name an existing column. The same CellPadding object is shared by every
		// column it is applied to.
		this.getColumns().getColumn2(columnIndex).getCellDefault().setPadding(c);
	}

	/**
	 * Sets the padding of existing columns based on the specified indexes
	 * 
	 * @param indexes
	 * @param c
	 */
	public void setColumnsPadding(int[] indexes, CellPadding c) {
		for (int i : indexes) {
			setColumnPadding(i, c);
		}
	}

	/**
	 * Sets the padding of all existing columns
	 * 
	 * @param c
	 */
	public void setAllColumnPadding(CellPadding c) {
		// Only columns that exist now are changed. Columns added later keep the table default.
		Iterator<Column2> i = this.getColumns().getEnumerator();
		while (i.hasNext()) {
			Column2 col = i.next();
			col.getCellDefault().setPadding(c);
		}
	}

	/**
	 * Affects the table outline only. The default cell border is untouched.
	 */
	public void setBorderWidth(float width) {
		this.getBorder().setWidth(width);
	}

	public void setBorderWidth(float topWidth, float bottomWidth, float leftWidth, float rightWidth) {
		this.getBorder().getTop().setWidth(topWidth);
		this.getBorder().getBottom().setWidth(bottomWidth);
		this.getBorder().getLeft().setWidth(leftWidth);
		this.getBorder().getRight().setWidth(rightWidth);
	}

	public void setBorderWidth(PDFBorder border) {
		setBorderWidth(border.getTop(), border.getBottom(), border.getLeft(), border.getRight());
	}

	/**
	 * For a particular table, this is a catch all method to set the border widths
	 * for the table and the default cell border
	 * 
	 * @param width
	 */
	public void setAllBorderWidth(float width) {
		// Sets both the table outline and the default cell border to the same width on all sides.
		this.getBorder().setWidth(width);
		this.getCellDefault().getBorder().setWidth(width);

	}

	public void setAllBorderWidth(float topWidth, float bottomWidth, float leftWidth, float rightWidth) {
		setBorderWidth(topWidth, bottomWidth, leftWidth, rightWidth);
		setCellBorders(topWidth, bottomWidth, leftWidth, rightWidth);
	}

	public void setAllBorderWidth(PDFBorder border) {
		setBorderWidth(border);
		setCellBorders(border);
	}

	public void setCellBorders(float width) {
		// The single width is spread to all four sides through PDFCellBounds(width).asBorder().
		setBorders(this.getCellDefault().getBorder(), new PDFCellBounds(width).asBorder());
	}

	public void setCellBorders(float topWidth, float bottomWidth, float leftWidth, float rightWidth) {
		this.getCellDefault().getBorder().getTop().setWidth(topWidth);
		this.getCellDefault().getBorder().getBottom().setWidth(bottomWidth);
		this.getCellDefault().getBorder().getLeft().setWidth(leftWidth);
		this.getCellDefault().getBorder().getRight().setWidth(rightWidth);
	}

	public void setCellBorders(PDFBorder border) {
		setBorders(this.getCellDefault().getBorder(), border);

	}

	public void setCurrentCellBorders(float topWidth, float bottomWidth, float leftWidth, float rightWidth) {
		// Acts on the last cell added. It throws if no cell has been added yet.
		setBorders(m_currentCell.getBorder(), new PDFCellBounds(topWidth, bottomWidth, leftWidth, rightWidth).asBorder());

	}

	/**
	 * Copies the widths of each side of the given PDFBorder onto the border
	 * 
	 * @param border the border to change
	 * @param newBorder the widths to apply
	 */
	public static void setBorders(Border border, PDFBorder newBorder) {
		border.getTop().setWidth(newBorder.getTop());
		border.getBottom().setWidth(newBorder.getBottom());
		border.getLeft().setWidth(newBorder.getLeft());
		border.getRight().setWidth(newBorder.getRight());
	}

	public void setCurrentCellBorders(PDFBorder border) {
		setBorders(m_currentCell.getBorder(), border);
	}

	public void setCurrentCellBGColor(RgbColor rgb) {
		// Acts on the last cell added. It throws if no cell has been added yet.
		m_currentCell.setBackgroundColor(rgb);
	}

	public void alignColumn(int columnIndex, TextAlign text, VAlign vertical) {
		// The index must name an existing column. Only the column's cell defaults change, not
		// cells already given their own alignment.
		this.getColumns().getColumn2(columnIndex).getCellDefault().setAlign(text);
		this.getColumns().getColumn2(columnIndex).getCellDefault().setVAlign(vertical);
	}

	public void alignColumns(int[] columnIndexes, TextAlign text, VAlign vertical) {
		for (int i : columnIndexes) {
			this.getColumns().getColumn2(i).getCellDefault().setAlign(text);
			this.getColumns().getColumn2(i).getCellDefault().setVAlign(vertical);
		}
	}

	public void alignAllColumns(TextAlign text, VAlign vertical) {
		Iterator<Column2> i = this.getColumns().getEnumerator();
		while (i.hasNext()) {
			Column2 col = i.next();
			col.getCellDefault().setAlign(text);
			col.getCellDefault().setVAlign(vertical);
		}
	}

	/**
	 * Aligns the position of the table on the page according to the given text alignment
	 * 
	 * @param page the page to align the table on
	 * @param t the text align option
	 */
	public void alignTable(Page page, TextAlign t) {

		// Only values 1, 2 and 3 move the table; any other value leaves X unchanged. Case 2
		// centres within the width between margins: page 612, margins 36 and 36, visible width 300
		// gives 540 / 2 - 150 = 120. Case 3 subtracts both margins, twice the border width and 1:
		// 612 - 300 - 72 - 0 - 1 = 239.
		switch (t.getValue()) {
		case 1:
			this.setX(0);
			break;
		case 2:
			this.setX(((page.getDimensions().getWidth() - page.getDimensions().getRightMargin() - page.getDimensions()
					.getLeftMargin()) / 2)
					- (this.getVisibleWidth() / 2));

			break;
		case 3:
			this.setX(page.getDimensions().getWidth() - this.getVisibleWidth() - page.getDimensions().getRightMargin()
					- page.getDimensions().getLeftMargin() - (this.getBorder().getWidth() * (float) 2) - 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Aligns the position of the table on the page according to the given vertical alignment
	 * 
	 * @param page the page to align the table on
	 * @param v the vertical align option
	 */
	public void alignTable(Page page, VAlign v) {

		// Only values 1, 2 and 3 move the table; any other value leaves Y unchanged. Case 2
		// centres within the height between margins: page 792, margins 36 and 36, visible height
		// 200 gives 720 / 2 - 100 = 260. Case 3 gives 792 - 200 - 72 - 0 - 1 = 519.
		switch (v.getValue()) {
		case 1:
			this.setY(0);
			break;
		case 2:
			this.setY(((page.getDimensions().getHeight() - page.getDimensions().getBottomMargin() - page
					.getDimensions().getTopMargin()) / 2)
					- (this.getVisibleHeight() / 2));

			break;
		case 3:
			this.setY(page.getDimensions().getHeight() - this.getVisibleHeight()
					- page.getDimensions().getBottomMargin() - page.getDimensions().getTopMargin()
					- (this.getBorder().getWidth() * (float) 2) - 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Converts a percentage of the width to pixels, based on the provided page
	 * 
	 * @param percentage the percentage of the page's width
	 * @param page the page that contains the width
	 * @return the converted percentage
	 */
	public static float widthPercentToPixels(float percentage, Page page) {

		// The usable width is the page width minus both margins. The fraction is not clamped, so
		// values above 1 give a table wider than that.
		float retFloat = page.getDimensions().getWidth() - page.getDimensions().getRightMargin()
				- page.getDimensions().getLeftMargin();
		retFloat = retFloat * percentage;
		// Rounds to the nearest whole unit. A usable width of 540 at 0.333 gives 179.82, returned
		// as 180.
		return Math.round(retFloat);
	}

	/**
	 * Converts a percentage of the height to pixels, based on the provided page
	 * 
	 * @param percentage the percentage of the page's height
	 * @param page the page that contains the height
	 * @return the converted percentage
	 */
	public static float heightPercentToPixels(float percentage, Page page) {

		// The usable height is the page height minus both margins. The fraction is not clamped,
		// and the result is rounded: 720 * 0.25 = 180.
		float retFloat = page.getDimensions().getHeight() - page.getDimensions().getBottomMargin()
				- page.getDimensions().getTopMargin();
		retFloat = retFloat * percentage;

		return Math.round(retFloat);
	}

}
