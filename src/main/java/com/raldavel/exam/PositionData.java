/*
 * Holds a labelled, described sequence of Point3D positions in an array that add and trim replace
 * with a new array instead of resizing. subSection and copy build a new instance from each point's
 * copy method. set and getPositions hand over the array itself, so the caller and this object
 * share it. translate moves the points in place, so anyone holding that array sees the change.
 */
package com.raldavel.exam;

import java.awt.geom.Point2D;
import java.util.Arrays;

public class PositionData {

	private String m_strLabel;
	private String m_strDescription;
	private Point3D[] m_values;

	public PositionData(String label, String strDescription) {
		m_values = new Point3D[0];
		m_strLabel = label;
		m_strDescription = strDescription;
	}

	/**
	 * End is exclusive: start 2 and end 5 copy the points at indices 2, 3 and 4 into a new
	 * three-element array. If end is less than start, creating the array fails.
	 */
	public PositionData subSection(int start, int end) {
		PositionData subSection = new PositionData(m_strLabel, m_strDescription);
		Point3D newValues[] = new Point3D[end - start];
		for (int idx = start, n = 0; idx < end; idx++, n++) {
			newValues[n] = m_values[idx].copy();
		}
		subSection.set(newValues);
		return subSection;
	}

	public PositionData copy() {
		return subSection(0, m_values.length);
	}

	public String getLabel() {
		return m_strLabel;
	}

	public String getDescription() {
		return m_strDescription;
	}

	public void set(Point3D[] values) {
		m_values = values;
	}

	public void add(Point3D v) {
		Point3D[] newArr = new Point3D[m_values.length + 1];
		System.arraycopy(m_values, 0, newArr, 0, m_values.length);
		m_values = newArr;
		m_values[m_values.length - 1] = v;
	}

	public void add(PositionData addPositions) {
		add(addPositions, 0, addPositions.getLength());
	}

	/**
	 * The existing points are kept as they are, while points start to end-1 of the other sequence
	 * arrive as copies through subSection.
	 */
	public void add(PositionData addPositions, int start, int end) {
		Point3D[] newPoints = new Point3D[m_values.length + end - start];
		System.arraycopy(m_values, 0, newPoints, 0, m_values.length);
		PositionData subSection = addPositions.subSection(start, end);
		Point3D[] addPoints = subSection.m_values;
		System.arraycopy(addPoints, 0, newPoints, m_values.length,
				addPoints.length);
		m_values = newPoints;
	}

	public Point2D getPoint(int idx) {
		return (new Point2D.Double(m_values[idx].x, m_values[idx].y));
	}

	public int getLength() {
		return m_values.length;
	}

	public Point3D[] getPositions() {
		return m_values;
	}

	public Point2D.Double getPosition2D(int idx) {
		return (new Point2D.Double(m_values[idx].x, m_values[idx].y));
	}

	/**
	 * Adds the x,y distances between neighbouring points and ignores z. startIdx 0 and endIdx 3
	 * add the steps 0 to 1 and 1 to 2, so point endIdx is never reached.
	 */
	public double getDistanceTraveled(int startIdx, int endIdx) {
		double sum = 0;
		for (int n = startIdx + 1; n < endIdx; n++) {
			sum += getPosition2D(n - 1).distance(getPosition2D(n));
		}
		return sum;
	}

	public double[] getXValues() {
		double[] arr = new double[m_values.length];
		for (int n = 0; n < m_values.length; n++) {
			arr[n] = m_values[n].x;
		}
		return arr;
	}

	public double[] getYValues() {
		double[] arr = new double[m_values.length];
		for (int n = 0; n < m_values.length; n++) {
			arr[n] = m_values[n].y;
		}
		return arr;
	}

	/**
	 * A negative end counts back from the length: with 10 points, trim(2, -1) keeps indices 2 to
	 * 8.
	 */
	public void trim(int start, int end) {
		if (end < 0) {
			end = m_values.length + end;
		}
		Point3D[] newPoints = new Point3D[end - start];
		System.arraycopy(m_values, start, newPoints, 0, newPoints.length);
		m_values = newPoints;
	}

	public void translate(Point2D.Double translate) {
		for (Point3D pt : m_values) {
			pt.x += translate.x;
			pt.y += translate.y;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PositionData)) {
			return false;
		}
		PositionData t = (PositionData) o;
		return m_strLabel.equals(t.m_strLabel)
				&& m_strDescription.equals(t.m_strDescription)
				&& Arrays.equals(m_values, t.m_values);
	}

	/**
	 * Each entry is the x,y Euclidean distance from pt to the point at the same index.
	 */
	public double[] getDistancesFrom(Point2D.Double pt) {
		int length = m_values.length;
		double[] distances = new double[length];
		for (int n = 0; n < length; n++) {
			double x = pt.x - m_values[n].x;
			double y = pt.y - m_values[n].y;
			distances[n] = Math.sqrt(x * x + y * y);
		}
		return distances;
	}
}
