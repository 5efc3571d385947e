/*
 * Writes CSV files one row at a time through Apache Commons CSV in its default format. Cells are
 * appended to the pending row m_row by the add methods, and endLine prints that row as one record
 * and empties it. close writes any pending cells before closing the printer. The factories and the
 * file constructor create missing parent folders and wrap the file in a 16 KB buffered writer.
 */
package com.raldavel.util.csv;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVOutput implements Closeable {
	private String m_strFloatFormat = "%.5e";
	
	public void setFloatFormat(String format) {
		m_strFloatFormat = format;
	}

	/**
	 * Buffer size in chars for the BufferedWriter, 16384.
	 */
	private static int BUFF_SIZE = 1024 * 16;
	
	CSVPrinter m_csv;
	
	public static CSVOutput createCSVFile(File folder, String name) throws IOException {
		// The check is case-sensitive, so "data" and "data.CSV" become "data.csv" and
		// "data.CSV.csv".
		if (!name.endsWith(".csv"))
			name += ".csv";
		File outFile = new File(folder, name);
		createFolder(outFile);
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile), BUFF_SIZE));
		return new CSVOutput(CSVFormat.DEFAULT.print(out));
	}

	public static CSVOutput createCSVFile(File outFile) throws IOException {
		createFolder(outFile);
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile), BUFF_SIZE));
		return new CSVOutput(CSVFormat.DEFAULT.print(out));
	}
	
	public CSVOutput(File outFile) throws IOException {
		createFolder(outFile);
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile), BUFF_SIZE));
		m_csv = CSVFormat.DEFAULT.print(out);
	}

	/**
	 * Only the parent folders are made here; the file itself is created by FileWriter.
	 */
	private static void createFolder(File f) {
		File parent = f.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
	}
	
	/**
	 * The same list is reused for every line, and getCurrentRow hands out this live list, so edits
	 * made through it go into the next record.
	 */
	List<String> m_row = new ArrayList<String>();
	
	public CSVOutput(CSVPrinter printer) {
		m_csv = printer;
	}
	
	public CSVOutput add(String... value) {
		m_row.addAll(Arrays.asList(value));
		return this;
	}
	
	public CSVOutput add(List<String>values) {
		m_row.addAll(values);
		return this;
	}
	
	/**
	 * If the value is whole after narrowing to float and fits in an int, it is written as an int: 3.0 becomes "3",
	 * and so does 2.00000001. Otherwise the float format applies, e.g. 0.25 becomes "2.50000e-01"
	 * by default.
	 */
	public CSVOutput addE(double value) {
		float f = (float)value;
		// NaN fails the floor/ceil test because NaN never equals itself, and infinity fails the
		// range test, so both fall through to the float format.
		if (Math.floor(f) == Math.ceil(f) && (double) f <= Integer.MAX_VALUE && f >= Integer.MIN_VALUE) {
			m_row.add(Integer.toString((int) f));
		} else {
			// The original double is formatted, not the narrowed float.
			m_row.add(String.format(m_strFloatFormat, value));
		}
		return this;
	}
	
	public CSVOutput addI(int value) {
		m_row.add(Integer.toString(value));
		return this;
	}
	
	public void clearCurrentRow() {
		m_row.clear();
	}
	
	public boolean isCurrentRowEmpty() {
		return m_row.isEmpty();
	}

	public List<String> getCurrentRow() {
		return m_row;
	}
	
	public void endLine() throws IOException {
		m_csv.printRecord(m_row);
		m_row.clear();
	}
	
	public void close() throws IOException {
		// Without this, cells added after the last endLine would be lost.
		if (!m_row.isEmpty())
			endLine();
		m_csv.close();
	}
}
