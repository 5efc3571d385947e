/*
 * Computes the convex hull of points given as parallel x and y arrays, and can smooth both series
 * with ButterworthFilter first. The constructor does all the work: it sorts the points by x,
 * splits them by the line from the leftmost to the rightmost point, and scans each side into a
 * chain. The two chains are joined into m_hull, a closed ring whose last point repeats the first,
 * and getHullArea and getHullPolygon read only that ring. The y array must be at least as long as
 * x, and an empty input throws.
 */
package com.raldavel.util.math;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConvexHull {

  private double[] m_leftPoint;
  private double[] m_rightPoint;
  private ArrayList<double[]> m_lstUpperPoints;
  private ArrayList<double[]> m_lstLowerPoints;
  private List<Point2D> m_hull = new ArrayList<Point2D>();

  public ConvexHull(double frameRateForFiltering, double xValues[], double yValues[]) {
    ButterworthFilter bfX = new ButterworthFilter(frameRateForFiltering, xValues);
    ButterworthFilter bfY = new ButterworthFilter(frameRateForFiltering, yValues);
    xValues = bfX.doublePassFilter();
    yValues = bfY.doublePassFilter();
    generateHull(xValues, yValues);
  }

  public ConvexHull(double xValues[], double yValues[]) {
    generateHull(xValues, yValues);
  }

  private void generateHull(double[] xValues, double[] yValues) {
    double[][] points;
    points = zip(xValues, yValues);
    // Sorts by x, then by y for points with equal x.
    Arrays.sort(points, (o1, o2) -> (o1[0] < o2[0]) ? -1 : ((o1[0] == o2[0])
            ? ((o1[1] < o2[1]) ? -1 : ((o1[1] == o2[1]) ? 0 : 1)) : 1));
    m_leftPoint = points[0];
    m_rightPoint = points[points.length - 1];
    // Only the points strictly between the two extremes are split; both chains later start at
    // m_leftPoint and end at m_rightPoint.
    partitionPoints(points, 1, points.length - 1);
    ArrayList<double[]> lstLowerHull = buildHalfHull(m_lstLowerPoints, 1);
    ArrayList<double[]> lstUpperHull = buildHalfHull(m_lstUpperPoints, -1);
    // The two chains share both end points, so their combined size minus one leaves room for each
    // distinct point plus the closing repeat; lower [L, A, R] and upper [L, B, R] give L, A, R, B,
    // L.
    double[][] hull = new double[lstLowerHull.size() + lstUpperHull.size() - 1][];
    for (int n = 0, len = lstLowerHull.size(); n < len; n++) {
      hull[n] = lstLowerHull.get(n);
    }
    // Walks the upper chain backwards and skips both of its ends, so the ring runs along the lower
    // chain left to right, then along the upper chain right to left.
    for (int n = lstLowerHull.size(), m = lstUpperHull.size() - 2; m > 0;) {
      hull[n] = lstUpperHull.get(m);
      m--;
      n++;
    }
    hull[hull.length - 1] = hull[0];
    for (double[] pt : hull) {
      m_hull.add(new Point2D.Double(pt[0], pt[1]));
    }
  }

  private void partitionPoints(double[][] points, int start, int end) {
    m_lstUpperPoints = new ArrayList<double[]>(end / 2);
    m_lstLowerPoints = new ArrayList<double[]>(end / 2);
    for (int n = start; n < end; n++) {
      double[] point = points[n];
      // With y pointing up, a negative determinant puts the point above the line: left (0,0),
      // right (1,0) and point (0.5,1) give -1. Collinear points go to the lower list.
      if (ConvexHull.determinant(m_leftPoint, m_rightPoint, point) < 0.0) {
        // Point is in upper hull region.
        m_lstUpperPoints.add(point);
      } else {
        // Point may be part of lower hull.
        m_lstLowerPoints.add(point);
      }
    }
  }

  private ArrayList<double[]> buildHalfHull(ArrayList<double[]> points, int factor) {
    // The right point is added so the chain ends there, then taken off again at the end so the
    // stored list is left as it was.
    points.add(m_rightPoint);
    // Start the hull at the leftmost point.
    ArrayList<double[]> lstHull = new ArrayList<double[]>();
    lstHull.add(m_leftPoint);
    for (double[] point : points) {
      lstHull.add(point);
      while (lstHull.size() >= 3) {
        int len = lstHull.size();
        // factor flips the sign so one test serves both chains; a zero result also removes the
        // middle point, so collinear points are left out of the hull.
        if (factor * ConvexHull.determinant(
                lstHull.get(len - 3), lstHull.get(len - 1), lstHull.get(len - 2)) <= 0.0) {
          // Prev points make up a wrongly turning segment i.e.,
          // not part of hull. Remove point - 1.
          lstHull.remove(len - 2);
        } else {
          // Prev 2 points are part of hull so exit from this loop.
          break;
        }
      }
    }
    points.remove(points.size() - 1);
    return lstHull;
  }

  /**
   * Cross product of (first - second) and (third - second); its sign gives the direction of the
   * turn.
   */
  private static double determinant(double[] first, double[] second, double[] third) {
    return (first[0] - second[0]) * (third[1] - second[1])
            - (third[0] - second[0]) * (first[1] - second[1]);
  }

  public double getHullArea() {
    int nEnd = m_hull.size() - 1;
    double area = 0.0;
    for (int n = 0; n < nEnd; n++) {
      Point2D p1 = m_hull.get(n);
      Point2D p2 = m_hull.get(n + 1);
      // Shoelace sum over consecutive ring points; the repeated first point closes the polygon,
      // and abs makes the direction of travel irrelevant. The triangle (0,0), (1,0), (0,1) gives
      // 0.5.
      area += (p1.getX() * p2.getY()) - (p2.getX() * p1.getY());
    }
    return Math.abs(area / 2.0);
  }

  public Shape getHullPolygon() {
    GeneralPath path = new GeneralPath();
    path.moveTo(m_hull.get(0).getX(), m_hull.get(0).getY());
    for (int n = 1; n < m_hull.size(); n++) {
      path.lineTo(m_hull.get(n).getX(), m_hull.get(n).getY());
    }
    // The ring already ends at its start, so closePath only marks the figure as closed.
    path.closePath();
    return path;
  }

  private static double[][] zip(double[] x, double[] y) {
    int nLen = x.length;
    double[][] ret = new double[nLen][2];
    for (int n = 0; n < nLen; n++) {
      ret[n][0] = x[n];
      ret[n][1] = y[n];
    }
    return ret;
  }
}
