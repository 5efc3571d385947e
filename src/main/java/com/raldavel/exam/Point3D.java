package com.raldavel.exam;

import java.awt.geom.Point2D;

/**
 * A mutable point in space, as stored in the c3d POINT data. Equal when the coordinates are.
 */
public class Point3D {
	public double x;
	public double y;
	public double z;

	public Point3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Point3D copy() {
		return new Point3D(x, y, z);
	}

	/**
	 * The x and y coordinates, z dropped.
	 */
	public Point2D.Double toPoint() {
		return new Point2D.Double(x, y);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Point3D)) {
			return false;
		}
		Point3D p = (Point3D) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0 && Double.compare(z, p.z) == 0;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
