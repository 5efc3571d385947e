/*
 * Renders a fixed-size plot of the subject's and the robot's mean positions at each target, after
 * shifting every point by a midline taken from the calibration arm geometry. paint reads the
 * per-target arrays, shifts them, and builds lists of ellipses, lines and marker shapes. It then
 * scales the graphics to a 0.84 by 0.42 world area centred on zero and paints the lists in order.
 * getMidline supplies the shift and getShapes supplies the markers, one set per call.
 */
package com.raldavel.analysis.matching;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.graphing.PlotCircle;
import com.raldavel.analysis.graphing.PlotLine;
import com.raldavel.analysis.graphing.PlotShape;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.utils.AnalysisConstants;
import com.raldavel.display.PaintHelper;
import com.raldavel.display.VCircle;
import com.raldavel.display.VCode;
import com.raldavel.display.VRectangle;
import com.raldavel.display.VTriangle;
import com.raldavel.exam.Trial;
import com.raldavel.util.Arm;
import com.raldavel.util.ImageUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class ArmPositionMatchingImage extends ImageCreator implements AnalysisConstants
{
  /* (non-Javadoc)
   * @see com.raldavel.analysis.ImageCreator#getSizeInPixels()
   */
  @Override
  public Dimension getSizeInPixels()
  {
    // The 3360 by 1600 pixel size is also the rectangle that the world bounds are scaled into in
    // paint.
    return new Dimension( 3360, 1600 );
  }

  /* (non-Javadoc)
   * @see com.raldavel.analysis.ImageCreator#paint(java.awt.Graphics2D)
   */
  @Override
  public void paint(Graphics2D g)
  {
    // When there are more than four targets, the first entry only gets an ellipse and no lines or
    // markers.
    int nTargetCount = m_analysisResults.getParameter("TARGET_FEATURES", "x_subject_global_mean").getFloatData().length;
    Point2D midlines = getMidline(m_analysisResults);
    double midlineX = midlines.getX();
    double midlineY = midlines.getY();

    g.setColor( Color.WHITE );
    g.fillRect(0,0,(int)this.getSizeInPixels().getWidth(),(int)this.getSizeInPixels().getHeight());

    double[] targetsX = m_analysisResults.getParameter("TARGET_FEATURES", "x_subject_global_mean").getFloatData();
    double[] targetsY = m_analysisResults.getParameter("TARGET_FEATURES", "y_subject_global_mean").getFloatData();
    double[] robotX = m_analysisResults.getParameter("TARGET_FEATURES", "x_robot_global_mean").getFloatData();
    double[] robotY = m_analysisResults.getParameter("TARGET_FEATURES", "y_robot_global_mean").getFloatData();
    double[] minor = m_analysisResults.getParameter("TARGET_FEATURES", "pcaMinor").getFloatData();
    double[] major = m_analysisResults.getParameter("TARGET_FEATURES", "pcaMajor").getFloatData();
    double[] rotation = m_analysisResults.getParameter("TARGET_FEATURES", "pcaAxis").getFloatData();

    double middleY = m_exam.getCommonInfo().getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData()[0];

    BasicStroke transitionStroke = new BasicStroke( 0.005f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{0.01f}, 0.0f );
    BasicStroke middleStroke = new BasicStroke( 0.001f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1.0f, new float[]{0.01f}, 0.0f );

    // These subtractions write into the arrays returned by getFloatData, so every later use of
    // targetsX, targetsY, robotX and robotY sees the shifted values. The loop runs over
    // targetsY.length, so the other three arrays must be at least that long.
    for( int x=0;x<targetsY.length;x++ )
    {
      targetsY[x] -= midlineY+middleY;
      targetsX[x] -= midlineX;
      robotY[x] -= midlineY+middleY;
      robotX[x] -= midlineX;
    }

    ArrayList<PlotShape> alTargets = new ArrayList<PlotShape>();
    ArrayList<PlotLine> alPlotLines = new ArrayList<PlotLine>();

    ArrayList<PlotShape> alPCA= new ArrayList<PlotShape>();

    // getShapes is called separately for each list so that each list holds its own shape objects,
    // and moving one list's marker does not move another's.
    ArrayList<VCode> alLightShapes = getShapes( false );
    ArrayList<VCode> alLightShapesReflected = getShapes( false );
    ArrayList<VCode> alDarkShapes = getShapes( true );

    Color targetColor = new Color( 191,191,255,128 );
    Color borderColor = new Color( 143,143,191 );

    // The world area is 0.84 wide and half that high. The halves give the translation that puts
    // world zero at the centre of the image.
    double xDisplayWidth = 0.84;
    double xHalfScreen = xDisplayWidth/2;
    double yDisplayHeight = xDisplayWidth/2;
    double yHalfScreen = yDisplayHeight / 2;

    for( int i=0;i < nTargetCount; i++ )
    {
      // Example with five targets: i from 1 to 4 uses markers 0 to 3, and target 4 links back to
      // target 1, skipping entry 0. With four targets, target 3 links back to target 0, which
      // closes the loop.
      int dynIndex = nTargetCount > 4 ? i-1 : i;
      int nextTarget = i < nTargetCount-1 ? i+1 : nTargetCount > 4 ? 1 : 0;

      if ( i == 0 && nTargetCount > 4)
      {
        alPCA.add( new PlotCircle( new Point2D.Double( targetsX[i], targetsY[i] ), major[i], minor[i], rotation[i], targetColor, borderColor, 0.001d, false ));
      }
      else
      {

        alPlotLines.add( new PlotLine( new Line2D.Double( targetsX[i], targetsY[i], targetsX[nextTarget], targetsY[nextTarget] ), 0.004, Color.BLUE ) );
        alPlotLines.add( new PlotLine( new Line2D.Double( robotX[i], robotY[i], robotX[nextTarget], robotY[nextTarget] ), 0.004, new Color(0, 128, 0)  ) );

        // This guard keeps short PCA arrays from being indexed past their end. The i == 0 branch
        // above reads them without the check.
        if ( i < major.length && i < minor.length && i < rotation.length )
          alPCA.add( new PlotCircle( new Point2D.Double( targetsX[i], targetsY[i] ), major[i], minor[i], rotation[i], targetColor, borderColor, 0.001d, false ));

        // Mirror image of the subject's path, reflected across the midline
        alPlotLines.add( new PlotLine( new Line2D.Double( (-xHalfScreen)+(xHalfScreen-targetsX[i]), (targetsY[i]-midlineY), (-xHalfScreen)+(xHalfScreen-targetsX[nextTarget]), (targetsY[nextTarget]-midlineY) ), transitionStroke, Color.BLUE ) );

        alLightShapes.get( dynIndex ).getLocation().setLocation( targetsX[i], targetsY[i] );
        alLightShapesReflected.get( dynIndex ).getLocation().setLocation( (-xHalfScreen)+(xHalfScreen-targetsX[i]), (targetsY[i]-midlineY) );
        alDarkShapes.get( dynIndex ).getLocation().setLocation( robotX[i], robotY[i] );

      }
    }

    Rectangle2D.Double bounds = new Rectangle2D.Double( 0,0,xDisplayWidth, yDisplayHeight );
    Dimension dims = getSizeInPixels();
    PaintHelper paintHelper = new PaintHelper( bounds, 1.0, Color.WHITE );

    // The scale transform makes stroke widths, dash lengths and all coordinates below world units.
    // The 0.01 dash therefore means 0.01 of the 0.84-wide area.
    ImageUtils.setupQualityGraphics( g );
    applyGlobalScaleTransform( g, new Rectangle( 0, 0, dims.width, dims.height ), bounds );
    g.translate( xHalfScreen, yHalfScreen );

    // This figure centred at (0, -0.19) is drawn from fixed constants and does not depend on the
    // trial data.
    alTargets.add( new PlotCircle( new Point2D.Double( 0,-0.19), 0.045, 0.025, Color.GRAY, Color.BLACK, 0, false ) );
    alTargets.add( new PlotCircle( new Point2D.Double( 0,-0.19), 0.01, Color.BLACK, Color.BLACK, 0, false ) );
    alPlotLines.add( new PlotLine( new Line2D.Double(-0.02,-0.19,-0.045,-0.175), 0.003, Color.GRAY) );
    alPlotLines.add( new PlotLine( new Line2D.Double( 0.02,-0.19,0.045,-0.175), 0.003, Color.GRAY) );
    alPlotLines.add( new PlotLine( new Line2D.Double(-0.045,-0.176,-0.025,-0.160), 0.003, Color.GRAY) );
    alPlotLines.add( new PlotLine( new Line2D.Double( 0.045,-0.176,0.025,-0.160), 0.003, Color.GRAY) );

    // The scale bar goes on the side of the active arm. Both of its segments are 0.05 long, which
    // matches the "5cm" label.
    if ( Arm.RIGHT.equals(m_exam.getActiveArm()))
    {
      alPlotLines.add( new PlotLine( new Line2D.Double( 0.4,-0.17399,0.4,-0.12399), 0.0065, Color.BLACK ));
      alPlotLines.add( new PlotLine( new Line2D.Double( 0.4,-0.17,0.35,-0.17), 0.0065, Color.BLACK ));
      PlotText textLeft = new PlotText( "5cm", new Point2D.Double( 0.38,-0.19 ), 0.025, 0, Color.BLACK );
      // The label is painted at once, before every list below, so any shape painted later in the
      // same place covers it.
      textLeft.paint( g );
    }
    else
    {
      alPlotLines.add( new PlotLine( new Line2D.Double(-0.4,-0.17399,-0.4,-0.12399), 0.0065, Color.BLACK ));
      alPlotLines.add( new PlotLine( new Line2D.Double(-0.4,-0.17,-0.35,-0.17), 0.0065, Color.BLACK ));
      PlotText textRight = new PlotText( "5cm", new Point2D.Double( -0.38,-0.19 ), 0.025, 0, Color.BLACK );
      textRight.paint( g );
    }
    // A thin dashed vertical line runs along x = 0 from y = 0.21 to -0.17.
    alPlotLines.add( new PlotLine( new Line2D.Double( 0,0.21,0,-0.17), middleStroke, Color.DARK_GRAY ) );

    // The paint order sets the layering: target figure first, then PCA ellipses, then lines, then
    // the markers on top.
    for( PlotShape shape : alTargets )
      shape.paint( g );

    for( PlotShape shape : alPCA )
      shape.paint( g );

    for( PlotLine pl : alPlotLines )
      pl.paint( g );

    // The count here matches the markers positioned in the main loop, one fewer than nTargetCount
    // when the first entry was skipped.
    for( int x=0;x<(nTargetCount > 4 ? nTargetCount-1 : nTargetCount);x++ )
    {
      alLightShapes.get( x ).paint(g, paintHelper);
      alLightShapesReflected.get( x ).paint(g, paintHelper);
      alDarkShapes.get( x ).paint(g, paintHelper);
    }

  }

  /**
   * getMidline works out each arm's pointer position from shoulder position, link lengths and
   * fixed joint angles. It returns the average x of the two hands and half their y difference.
   * That y value is negated when the right arm is active.
   */
  private Point2D getMidline(Trial trial)
  {
    Point2D p = new Point2D.Double(0,0);

    // On an EP robot no calibration is read, and the origin is returned, so paint applies no
    // midline shift.
    if (m_exam.isEPRobot())
      return p;

    double rL1 = trial.getParameter("CALIBRATION", "RIGHT_L1").getFloatData()[0];
    double rL2 = trial.getParameter("CALIBRATION", "RIGHT_L2").getFloatData()[0];
    double rPtrAnt = trial.getParameter("CALIBRATION", "RIGHT_PTR_ANTERIOR").getFloatData()[0];

    double rTheta1 = Math.toRadians(30);
    double rTheta2 = Math.toRadians(120);

    double lL1 = trial.getParameter("CALIBRATION", "LEFT_L1").getFloatData()[0];
    double lL2 = trial.getParameter("CALIBRATION", "LEFT_L2").getFloatData()[0];
    double lPtrAnt = trial.getParameter("CALIBRATION", "LEFT_PTR_ANTERIOR").getFloatData()[0];

    double lTheta1 = Math.toRadians(150);
    double lTheta2 = Math.toRadians(60);

    double rShoX = trial.getParameter("CALIBRATION", "RIGHT_SHO_X").getFloatData()[0];
    double lShoX = trial.getParameter("CALIBRATION", "LEFT_SHO_X").getFloatData()[0];

    double rShoY = trial.getParameter("CALIBRATION", "RIGHT_SHO_Y").getFloatData()[0];
    double lShoY = trial.getParameter("CALIBRATION", "LEFT_SHO_Y").getFloatData()[0];

    // The pointer offset is perpendicular to the second link, at +90 degrees for the right arm and
    // -90 for the left. The angles mirror each other across the vertical, so with equal lengths on
    // both sides the link and pointer terms cancel. Example: cos 30 and cos 150 give +0.866 and
    // -0.866. The x average then reduces to (rShoX + lShoX) / 2.
    double rHandX = rShoX + rL1*Math.cos(rTheta1) + rL2*Math.cos(rTheta2) + rPtrAnt*Math.cos(rTheta2+Math.PI/2);
    double lHandX = lShoX + lL1*Math.cos(lTheta1) + lL2*Math.cos(lTheta2) + lPtrAnt*Math.cos(lTheta2-Math.PI/2);

    // The sines of the mirrored angles are equal, so with matching lengths rHandY - lHandY reduces
    // to rShoY - lShoY.
    double rHandY = rShoY + rL1*Math.sin(rTheta1) + rL2*Math.sin(rTheta2) + rPtrAnt*Math.sin(rTheta2+Math.PI/2);
    double lHandY = lShoY + lL1*Math.sin(lTheta1) + lL2*Math.sin(lTheta2) + lPtrAnt*Math.sin(lTheta2-Math.PI/2);

    if (Arm.RIGHT.equals(m_exam.getActiveArm()))
      p.setLocation((rHandX+lHandX)/2, (rHandY-lHandY)/2*(-1));
    else
      p.setLocation((rHandX+lHandX)/2, (rHandY-lHandY)/2);

    return p;
  }



  /**
   * Returns eight new markers in a fixed order: a circle, four triangles at 180, 0, -90 and 90
   * degrees, two rectangles at 0 and 90, and a smaller circle. paint assigns them to targets by
   * index.
   */
  public ArrayList<VCode> getShapes( boolean dark )
  {
    ArrayList<VCode> shapes = new ArrayList<VCode>();
    // The mask removes the alpha byte. Color.BLACK.getRGB() gives 0xFF000000, which becomes
    // 0x000000, while the light fill 0xFFFFFE is unchanged.
    int targetColour = dark ? Color.BLACK.getRGB() : 0xFFFFFE;
    targetColour &= 0xFFFFFF;
    int strokeColour = 0x000000;
    // Dark markers have no outline, and light markers get a 0.001 black outline so they stay
    // visible on the white background.
    float strokeWidth = dark ? 0f : 0.001f;
    shapes.add( new VCircle( true, new Point2D.Float(0f,0f), targetColour, strokeColour, strokeWidth, 1.0f, null, 0.005f) );
    shapes.add( new VTriangle(true, new Point2D.Float(0,0),targetColour,strokeColour,strokeWidth,1.0f,null,0.01f,0.01f,0, (float)Math.toRadians(180) ) );
    shapes.add( new VTriangle(true, new Point2D.Float(0,0),targetColour,strokeColour,strokeWidth,1.0f,null,0.01f,0.01f,0, (float)Math.toRadians(0) ) );
    shapes.add( new VTriangle(true, new Point2D.Float(0,0),targetColour,strokeColour,strokeWidth,1.0f,null,0.01f,0.01f,0, (float)Math.toRadians(-90) ) );
    shapes.add( new VTriangle(true, new Point2D.Float(0,0),targetColour,strokeColour,strokeWidth,1.0f,null,0.01f,0.01f,0, (float)Math.toRadians(90) ) );
    shapes.add( new VRectangle(true,new Point2D.Float(0,0),targetColour,strokeColour,strokeWidth,1.0f,null,0.01f,0.01f,0) );
    shapes.add( new VRectangle(true,new Point2D.Float(0,0),targetColour,strokeColour,strokeWidth,1.0f,null,0.01f,0.01f,90) );
    shapes.add( new VCircle( true, new Point2D.Float(0,0),targetColour,strokeColour,strokeWidth,1.0f,null,0.0035f) );
    return shapes;
  }

}
