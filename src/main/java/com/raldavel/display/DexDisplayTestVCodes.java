/*
 * Builds hand-made sets of display codes for trying out rendering. buildTestCodes returns one
 * container holding a single frame of three codes: a circle, a line and a composite built from a
 * small circle and two points. The private helpers each stack a column of one shape kind with
 * varying colour and label arguments and, for some kinds, a rotation in radians, moving the
 * caller's location upward as they go. MovingCode pairs an ellipse with a random start point,
 * speed, spin, direction and colour.
 */
package com.raldavel.display;

import com.raldavel.util.collections.BKINArrayList;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DexDisplayTestVCodes
{
  public static ExamVCodes buildTestCodes()
  {
    // The constructor argument is null here, and the returned container gets exactly one frame.
    ExamVCodes ret = new ExamVCodes(null);

    BKINArrayList<Point2D.Double> pathPts = new BKINArrayList<Point2D.Double>();
    pathPts.add(new Point2D.Double(-0.1, 0.1));
    pathPts.add(new Point2D.Double(-0.2, 0.1));
    pathPts.add(new Point2D.Double(-0.3, 0.2));

    List<VCode> framecodes = new ArrayList<VCode>();
    framecodes.add(new VCircle(true, new Point2D.Float(-0.1f, 0.1f), 0x0000FF, 0x00, 0f, 1f, null, 0.1f));
    framecodes.add(new VLine(true, new Point2D.Float(-0.1f, 0.2f), 0x0000, 0x00FF00, 0.01f, 1f, null, new Point2D.Float(-0.1f, 0)));
    // The composite holds one circle at (0, 0) plus an array of two points.
    framecodes.add(new MultiVCode(new VCircle(true, new Point2D.Float(0, 0), 0x00FF00, 0x00, 0f, 1f, null, 0.01f), new Point2D.Float[] { new Point2D.Float(-0.15f, 0.2f), new Point2D.Float(-0.1f, 0.2f) }));
    
    ret.addFrame(new VCodeFrame(framecodes));

    return ret;
  }
  
  /**
   * Each code gets a fresh Point2D copy of loc, so later moves of loc leave built codes in place,
   * while loc itself is changed and the caller sees its final y. From y 0 the nine circles sit at
   * 0, 0.05, 0.07, 0.12, 0.17, 0.22, 0.27, 0.29 and 0.31, and loc is left at the last one.
   */
  private static Collection<VCode> getCircles(Point2D.Float loc)
  {
    Collection<VCode> codes = new ArrayList<VCode>();
    float radius = 0.02f;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0x0, 0f, 1f, null, radius));
    loc.y+=0.05;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0xFFFFFF, 0.003f, 1f, new VCodeLabel("hello", 0x00FF00, 0.005f, 1f), radius));
    loc.y+=0.02;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0x00FF00, 0x0, 0f, 0.5f, null, radius));
    loc.y+=0.05;
    // 0xFFFFFFFF down to 0xFFFFFFFC, passed in the same slot as the RGB values, are the ints -1,
    // -2, -3 and -4.
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFF, 0x0000, 0f, 1f, null, radius));
    loc.y+=0.05;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFF, 0x0000, 0f, 1f, new VCodeLabel("hello again", 0x00FF00, 0.005f, 1f), radius));
    loc.y+=0.05;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFE, 0xFF, 0.002f, 1f, null, radius));
    loc.y+=0.05;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFD, 0xFF, 0.002f, 1f, null, radius));
    loc.y+=0.02;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFC, 0xFF, 0.002f, 0.5f, null, radius));
    loc.y+=0.02;
    codes.add(new VCircle(true, new Point2D.Float(loc.x, loc.y), 0x00FF00, 0xFFFFFFFF, 0.01f, 0.5f, null, radius));
    return codes;
  }
  /**
   * Same stacking as getCircles with nine rectangles at 0, 0.05, 0.10, 0.12, 0.17, 0.22, 0.27,
   * 0.29 and 0.34 from y 0, leaving loc on the last one. The final argument is a rotation in
   * radians, 0 for most.
   */
  private static Collection<VCode> getRects(Point2D.Float loc)
  {
    final float width = 0.02f;
    final float height = 0.04f;
    Collection<VCode> codes = new ArrayList<VCode>();
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0x0, 0f, 1f, null, width, height, 0f));
    loc.y+=0.05;
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0xFFFFFF, 0.003f, 1f, null, width, height, 0f));
    loc.y+=0.05;
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0x0, 0f, 1f, new VCodeLabel("hello", 0x00FF00, 0.005f, 1f), width, height, 0f));
    loc.y+=0.02;
    // Math.toRadians(45) is about 0.785; the -45 used further down mirrors it.
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0x00FF00, 0x0, 0f, 0.5f, null, width, height, (float)Math.toRadians(45)));
    loc.y+=0.05;
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFF, 0x0000, 0f, 1f, null, width, height, 0f));
    loc.y+=0.05;
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFE, 0x0000, 0f, 1f, new VCodeLabel("hello", 0x00FF00, 0.005f, 1f), width, height, 0f));
    loc.y+=0.05;
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFD, 0x0000, 0f, 1f, new VCodeLabel("hello again", 0x00FF00, 0.005f, 1f), width, height, (float)Math.toRadians(-45)));
    loc.y+=0.02;
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFC, 0xFF, 0f, 0.25f, null, width, height, 0f));
    loc.y+=0.05;
    codes.add(new VRectangle(true, new Point2D.Float(loc.x, loc.y), 0x00FF00, 0xFFFFFFFF, 0.01f, 0.25f, null, width, height, 0f));
    return codes;
  }
  /**
   * Eight ellipses at 0, 0.05, 0.10, 0.12, 0.17, 0.22, 0.27 and 0.29 from y 0; unlike getCircles
   * and getRects, loc is moved once more after the last code and ends at 0.34.
   */
  private static Collection<VCode> getEllipse(Point2D.Float loc)
  {
    Collection<VCode> codes = new ArrayList<VCode>();
    float width = 0.02f;
    float height = 0.01f;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0x0, 0f, 1f, null, width, height, 0f));
    loc.y+=0.05;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0xFFFFFF, 0.003f, 1f, null, width, height, 0f));
    loc.y+=0.05;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0x0, 0f, 1f, new VCodeLabel("hello", 0x00FF00, 0.005f, 1f), width, height, 0f));
    loc.y+=0.02;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0x00FF00, 0x0, 0f, 0.5f, null, width, height, (float)Math.toRadians(45)));
    loc.y+=0.05;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFF, 0x0000, 0f, 1f, null, width, height, 0f));
    loc.y+=0.05;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFE, 0x0000, 0f, 1f, new VCodeLabel("hello", 0x00FF00, 0.005f, 1f), width, height, 0f));
    loc.y+=0.05;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFD, 0x0000, 0f, 1f, new VCodeLabel("hello again", 0x00FF00, 0.005f, 1f), width, height, (float)Math.toRadians(-45)));
    loc.y+=0.02;
    codes.add(new VEllipse(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFC, 0x000, 0f, 0.25f, null, width, height, 0f));
    loc.y+=0.05;
    return codes;
  }
  /**
   * Same eight-step stacking as getEllipse. The tenth constructor argument is -width, width or 0
   * in turn, and the last is a rotation in radians.
   */
  private static Collection<VCode> getTriangle(Point2D.Float loc)
  {
    Collection<VCode> codes = new ArrayList<VCode>();
    float width = 0.025f;
    float height = 0.03f;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0x0, 0f, 1f, null, width, height, -width, 0f));
    loc.y+=0.05;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0xFFFFFF, 0.003f, 1f, null, width, height, width, 0f));
    loc.y+=0.05;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0xFF0000, 0x0, 0f, 1f, new VCodeLabel("hello", 0x00FF00, 0.005f, 1f), width, height, 0f, 0f));
    loc.y+=0.02;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0x00FF00, 0x0, 0f, 0.5f, null, width, height, 0f, (float)Math.toRadians(45)));
    loc.y+=0.05;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFF, 0x0000, 0f, 1f, null, width, height, 0f, 0f));
    loc.y+=0.05;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFE, 0x0000, 0f, 1f, new VCodeLabel("hello", 0x00FF00, 0.005f, 1f), width, height, 0f, 0f));
    loc.y+=0.05;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFD, 0x0000, 0f, 1f, new VCodeLabel("hello again", 0x00FF00, 0.005f, 1f), width, height, 0f, (float)Math.toRadians(-45)));
    loc.y+=0.02;
    codes.add(new VTriangle(true, new Point2D.Float(loc.x, loc.y), 0xFFFFFFFC, 0x000, 0f, 0.25f, null, width, height, 0f, 0f));
    loc.y+=0.05;
    return codes;
  }
  /**
   * The fields hold start values only; the constructor sets them and builds the ellipse from them.
   */
  static class MovingCode
  {
    VCode m_baseCode;
    double m_Velocity;
    double m_ThetaVelocity;
    /**
     * x starts in [-0.5, 0.5) and y in [0, 0.6), the height that setupTransform maps onto the
     * whole screen.
     */
    Point2D.Float m_Loc = new Point2D.Float((float)Math.random() - 0.5f, (float)Math.random()*0.6f);
    float m_Theta;
    double m_DirX;
    double m_DirY;
    MovingCode(int idx)
    {
      // Speed falls in [0.001, 0.006) and spin in [0, pi/100) radians.
      m_Velocity = Math.random() * 0.005 + 0.001;
      m_ThetaVelocity = Math.random() * Math.PI / 100;
      // Math.round of a value in [-1, 1) gives -1 below -0.5, 0 from -0.5 up to 0.5, and 1 from
      // 0.5, so each axis is -1 or 1 a quarter of the time each and 0 half the time.
      m_DirX = Math.round(Math.random() * 2 - 1);
      m_DirY = Math.round(Math.random() * 2 - 1);
      // Each channel is 64 to 255 after truncation, so no channel is near black; r 200, g 100, b
      // 64 pack to 0xC86440.
      int r = (int)(Math.random() * 192 + 64);
      int g = (int)(Math.random() * 192 + 64);
      int b = (int)(Math.random() * 192 + 64);
      int rgb = (r << 16) | (g << 8) | b;

      // m_Loc itself is passed rather than a copy, unlike the helper methods above.
      m_baseCode = new VEllipse(true, m_Loc, rgb, 0, 0f, 1f, null, 0.01f, 0.02f, 0);
    }
  }

}
