/*
 * Draws a 1600 by 1600 image of two target circles and the hand path from the first trial, scaled
 * around the target at index 1. Target positions and radii come from the TARGET_TABLE of the
 * exam's common info. The hand path is the active arm's position data from the STAY_CENTRE event
 * onward. All items go into one borderless Plot on a DrawingCanvas, which paints at
 * getSizeInPixels.
 */
package com.raldavel.analysis.verification;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotCircle;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class VerificationImage extends ImageCreator {

    @Override
    public Dimension getSizeInPixels() {
        return new Dimension(1600, 1600);
    }

    @Override
    public void paint(Graphics2D g) {
        Trial trial = m_exam.getCommonInfo();
        double[] targetsX = trial.getParameter("TARGET_TABLE", "X_GLOBAL").getFloatData();
        double[] targetsY = trial.getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData();
        double[] radius = trial.getParameter("TARGET_TABLE", "VRad").getFloatData();

        DrawingCanvas canvas = new DrawingCanvas();
        // The unit rectangle with every border set to zero gives this single plot the whole
        // canvas.
        Plot plot = new Plot(new Rectangle2D.Double(0, 0, 1, 1));
        for (Plot.SIDE side: Plot.SIDE.values()){
            plot.setBorder(side, 0);
        }
        plot.setColor(null);

        // The view reaches 1.3 radii beyond target 1 on each side: a radius of 0.05 at x = 0.2
        // gives x limits 0.135 to 0.265.
        plot.setRealXLimits(targetsX[1]-radius[1]*1.3, targetsX[1]+radius[1]*1.3);
        plot.setRealYLimits(targetsY[1]-radius[1]*1.3, targetsY[1]+radius[1]*1.3);

        plot.add(new PlotCircle(new Point2D.Double(targetsX[1], targetsY[1]), radius[1], null, 
                Color.RED, 0.01, true));

        plot.add(new PlotCircle(new Point2D.Double(targetsX[0], targetsY[0]), radius[0], Color.RED, Color.BLACK, 0.005, true));

                int startFrame = m_exam.getTrial(0).getEventFrame("STAY_CENTRE");
                // A frame of -1 means the event was not found, so the whole recording is drawn
                // from frame 0.
                if (startFrame == -1) {
                    startFrame = 0;
                }
                 PositionData handPosition = m_exam.getTrial(0).getPositionData(m_exam.getActiveArm());
                PositionData drawPortion = handPosition.subSection(startFrame, handPosition.getLength());
                PlotGraphLine line = positionDataToPlot(drawPortion, 10, 0.004);
                line.setColor(Color.BLUE);
                
                plot.add(line);
        
        canvas.add(plot);
        
        Dimension d = getSizeInPixels();
        canvas.paint(d.width, d.height, g);
    }
    
}
