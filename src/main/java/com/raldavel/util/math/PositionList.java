package com.raldavel.util.math;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * A position list is a description of a list of 2D Positions. It's also a convenience class for doing common operations with them.
 *
 *
 */
public class PositionList {

	//==============================
	// Members
	//==============================
	private List<Point2D.Double>           m_alPoints;


	//==============================
	// Constructor/Factories
	//==============================
	public PositionList() { m_alPoints = new ArrayList<>(); }
	/**
	 * One point is made per x entry, so y must be at least as long as x.
	 */
	public PositionList(double[] x, double[] y)
	{
		m_alPoints = new ArrayList<>();
		for(int n=0; n<x.length; n++)
			m_alPoints.add(new Point2D.Double(x[n], y[n]));
	}

	//==============================
	// Instance Methods
	//==============================
	public PositionList copy()
	{
		// New point objects are built from copied coordinates, so changes to the copy never reach
		// this list.
		double[][] values = getValues();
		return new PositionList(values[0], values[1]);
	}

	/**
	 * The list becomes a view of the previous list, and adds and removes pass through to it.
	 */
	public void subList(int start, int end) { m_alPoints = m_alPoints.subList(start, end); }

	/**
	 * subtracts the given 2D position from this entire position list.
	 * @param subtract
	 */
	public void subtract(Point2D subtract)
	{
		// Points are changed in place. A point shared through add, addAll or resort is the same
		// object in both lists and changes in both.
		for(Point2D.Double p : m_alPoints)
		{
			p.x -= subtract.getX();
			p.y -= subtract.getY();
		}
	}


	/**
	 * Scales x and y separately by the given point's x and y.
	 */
	public void multiply(Point2D subtract)
	{
		for(Point2D.Double p : m_alPoints)
		{
			p.x *= subtract.getX();
			p.y *= subtract.getY();
		}
	}

	public void add(Point2D.Double pt) { m_alPoints.add(pt); }

	public void remove(int idx) { m_alPoints.remove(idx); }

	/**
	 * Builds a new list from the given indexes in order. A repeated index repeats a point and a
	 * missing one drops it.
	 */
	public void resort(int[] nMoveFrom)
	{
		ArrayList<Point2D.Double> alPoints = new ArrayList<>();
		for(int idx : nMoveFrom)
			alPoints.add(m_alPoints.get(idx));

		m_alPoints = alPoints;
	}

	public void addAll(PositionList pl)
	{
		for(Point2D.Double pt : pl.m_alPoints)
			add(pt);
	}

	public double getX(int idx) { return m_alPoints.get(idx).x; }
	public double getY(int idx) { return m_alPoints.get(idx).y; }

	public Point2D.Double get(int idx) { return m_alPoints.get(idx); }

	public Point2D.Double getMean()
	{
		double[][] values = getValues();
		return new Point2D.Double(ArrayOps.mean(values[0]), ArrayOps.mean(values[1]));
	}

	public Point2D.Double getStd()
	{
		double[][] values = getValues();
		return new Point2D.Double(ArrayOps.stdSample(values[0]).m_fStdev,
			ArrayOps.stdSample(values[1]).m_fStdev);
	}

	/**
	 * atan2(y, x) gives each point's angle in [-π, π].
	 */
	public double[] arctan()
	{
		double[] ret = new double[size()];
		for(int n=0; n<ret.length; n++)
			ret[n] = Math.atan2(m_alPoints.get(n).y,  m_alPoints.get(n).x);

		return ret;
	}

	public double[] magnitude()
	{
		double[] ret = new double[size()];
		for(int n=0; n<ret.length; n++)
		{
			double x = m_alPoints.get(n).x;
			double y = m_alPoints.get(n).y;

			ret[n] = Math.sqrt(x*x + y*y);
		}

		return ret;
	}

	/**
	 * Return the values in this PositionList in the form double[][] where double[0] is an X array and double[1] is a Y array.
	 *
	 * @return Two arrays that describe this position list.
	 */
	public double[][] getValues()
	{
		double[][] ret = new double[2][m_alPoints.size()];
		int idx = 0;
		for(Point2D.Double pt : m_alPoints)
		{
			ret[0][idx] = pt.x;
			ret[1][idx] = pt.y;

			idx++;
		}

		return ret;
	}

	public int size() { return m_alPoints.size(); }

	/**
	 * Shoelace formula on a copy, closed by repeating the first vertex. The absolute value gives
	 * the same area for clockwise and counter-clockwise order. The unit square
	 * (0,0),(1,0),(1,1),(0,1) sums to 2, giving area 1. An empty list throws at get(0).
	 */
	public double getPolygonArea()
	{
		PositionList polygon = copy();
		polygon.add(polygon.get(0));
		int nEnd = polygon.size()-1;

		double area = 0;
		double[][] hull = polygon.getValues();
		for(int n=0; n<nEnd; n++)
			area += hull[0][n] * hull[1][n+1] - hull[0][n+1] * hull[1][n];

		return Math.abs(area / 2.0);
	}

}
