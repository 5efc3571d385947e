package com.raldavel.analysis.reaching;

import com.raldavel.analysis.ImageCreator;
import com.raldavel.analysis.graphing.DrawingCanvas;
import com.raldavel.analysis.graphing.Plot;
import com.raldavel.analysis.graphing.PlotCircle;
import com.raldavel.analysis.graphing.PlotGraphLine;
import com.raldavel.analysis.graphing.PlotText;
import com.raldavel.analysis.graphing.Plottable;
import com.raldavel.analysis.utils.TrialHelper;
import com.raldavel.exam.Exam;
import com.raldavel.exam.Kinematics;
import com.raldavel.exam.PositionData;
import com.raldavel.exam.Trial;
import com.raldavel.resources.ReportStrings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * This class generates the reaching portion of the human-readable report.
 */
public class VisuallyGuidedReachingImage extends ImageCreator {

    /**
     * Exam object for the given exam.
     */
    private Exam m_exam;

    /**
     * ArrayList of used trials in this exam.
     */
    private ArrayList<Trial> m_alUsedTrials;

    /**
     * Flag to see if this given exam is a ROB exam.
     */
    private boolean m_bIsROB;

    /**
     * Flag to see if this given image is reversed.
     */
    private boolean m_bIsReverse;

    /**
     * Stores the bounds from the center target to size the image with.
     */
    private static double m_BoundFromCenterTarget;

    /**
     * Stores the mapping from trial protocol to color to draw the path.
     */
    private Color[] m_HandPathColor = {Color.black, new Color(128, 0, 0), new Color(0, 128, 0),
            new Color(0, 0, 255),new Color(0, 255, 255), new Color(255, 0, 255),
            new Color (255, 165, 0),new Color (0, 128, 128), new Color(140, 69, 179)};


    /**
     * Color for the velocity plot axes, tick labels and axis titles.
     */
    private Color m_GraphColor = Color.BLACK;

    /**
     * Instantiates a new object with the input exam and trials used.
     *
     * @param exam         Exam object with original exam info.
     * @param usedTrials   List of used trials used in this exam.
     * @param bIsROB       Flag to control if the exam is ROB.
     * @param bIsReverse   Flag to control if the exam is going to be reversed.
     */
    VisuallyGuidedReachingImage(Exam exam, ArrayList<Trial> usedTrials,
                                boolean bIsROB, boolean bIsReverse) {
        m_exam = exam;
        m_alUsedTrials = usedTrials;
        m_bIsROB = bIsROB;
        m_bIsReverse = bIsReverse;
    }

    /**
     * Returns the size of the created image in pixels.
     *
     * @return Dimensions of the image.
     */
    public Dimension getSizeInPixels() {
        // Reverse images get extra width for the wider velocity graphs.
        return m_bIsReverse ? new Dimension(3000, 2300) : new Dimension(2300, 2300);
    }

    /**
     * Creates the image and paints it into the passed in graphics object.
     *
     * @param g The passed in graphics object to paint the image onto.
     */
    public void paint(Graphics2D g) {
        // Target arrays are indexed by zero-based target ID. END_TARGET is indexed by zero-based
        // protocol and holds one-based target IDs.
        Trial trial = m_exam.getCommonInfo();
        double[] targetsX = trial.getParameter("TARGET_TABLE", "X_GLOBAL").getFloatData();
        double[] targetsY = trial.getParameter("TARGET_TABLE", "Y_GLOBAL").getFloatData();
        double[] radius = trial.getParameter("TARGET_TABLE", "VRad").getFloatData();
        int[] endTarget = trial.getParameter("TP_TABLE", "END_TARGET").getIntData();

        HashMap<Integer, Plottable> hmTargets = new HashMap<>();
        double xTotal = 0, yTotal = 0;
        for (Trial t : m_alUsedTrials) {
            TrialHelper th = new TrialHelper(t);
            // Protocol indices are one-based; only the first trial of each protocol creates a
            // target circle.
            int tp = th.getTrialProtocolIdx() - 1;    // offset from one -> zero
            if (hmTargets.containsKey(tp))
                continue;
            int targetID = endTarget[tp] - 1;         // offset from one -> zero
            hmTargets.put(tp, new PlotCircle(new Point2D.Double(targetsX[targetID], targetsY[targetID]), radius[targetID], null, Color.BLACK, 0.003, true));
            xTotal += targetsX[targetID];
            yTotal += targetsY[targetID];
        }
        // Each protocol adds its end target once, so a target shared by two protocols counts twice
        // in this mean. With no used trials the size is 0 and both coordinates become NaN.
        Point2D.Double center = new Point2D.Double(xTotal / hmTargets.size(), yTotal / hmTargets.size());

        DrawingCanvas canvas = new DrawingCanvas();
        drawVelocityPlots(canvas);
        if (m_bIsROB) {
            // The bound is a static field shared by every instance. It must be set here, before
            // the draw calls, because populateHandMovementPlot and the scale-bar code read it.
            m_BoundFromCenterTarget = 0.14;
            drawROBPlots(canvas, hmTargets, center);
        } else {
            m_BoundFromCenterTarget = 0.15;
            draw8TPlots(canvas, hmTargets, center);
        }
        Dimension d = getSizeInPixels();
        canvas.paint(d.width, d.height, g);
    }

    /**
     * Creates the two portions of the ROB plot for the out and back trials.
     *
     * @param canvas     Canvas object to add the plots to.
     * @param hmTargets  HashMap between trial number and the plot for the given target.
     * @param globalCenter The center of the targets.
     */
    private void drawROBPlots(DrawingCanvas canvas, HashMap<Integer, Plottable> hmTargets, Point2D.Double globalCenter) {
        ArrayList<Trial> alOut = new ArrayList<>();
        ArrayList<Trial> alBack = new ArrayList<>();
        HashSet<Plottable> hsOutTargets = new HashSet<>();
        HashSet<Plottable> hsBackTargets = new HashSet<>();
        for (Trial t : m_alUsedTrials) {
            TrialHelper th = new TrialHelper(t);
            // A trial counts as a back reach when the parameter merely exists; its value is not
            // read.
            if (t.containsParameter("TRIAL", "IS_BACK_REACH")) {
                alBack.add(t);
                hsBackTargets.add(hmTargets.get(th.getTrialProtocolIdx() - 1));
            } else {
                alOut.add(t);
                // Out-reaches from protocol 1 (index 0) add no target circle to the out plot.
                // Back-reaches always add theirs.
                if (th.getTrialProtocolIdx() > 1) // If not zero
                    hsOutTargets.add(hmTargets.get(th.getTrialProtocolIdx() - 1));
            }
        }

        // Each half-width plot spans y 0.27 to 0.73, a height of 0.46.
        double plotY = 0.27;
        Plot plotOut = new Plot(new Rectangle2D.Double(0, plotY, 0.5, 1 - plotY * 2));
        Plot plotBack = new Plot(new Rectangle2D.Double(0.5, plotY, 0.5, 1 - plotY * 2));
        populateHandMovementPlot(plotOut, globalCenter, alOut, hsOutTargets);
        populateHandMovementPlot(plotBack, globalCenter, alBack, hsBackTargets);

        // Add 5 cm scale bar to back
        double measureWidth = 0.006;
        double xBound = 0.03;
        // The bar starts xBound inside the right limit and 0.03 above the bottom limit, then runs
        // 0.05 left, which is 5 cm in these position units. For example, with bound 0.14 and
        // center x 0 it spans 0.11 to 0.06.
        double xCorner = globalCenter.x + m_BoundFromCenterTarget - xBound;
        double yCorner = globalCenter.y - m_BoundFromCenterTarget + 0.03;
        double[] x = {xCorner, xCorner + -0.05};
        double[] y = {yCorner, yCorner};
        plotBack.add(new PlotGraphLine(x, y, measureWidth));
        // The reverse image is wider, so the canvas-relative label position moves left.
        double legendLoc = m_bIsReverse ? .72 : .78;
        plotBack.add(new PlotText("5 cm", new Point2D.Double(legendLoc, 0.07), 0.07));

        canvas.add(plotOut);
        canvas.add(plotBack);
        canvas.add(new PlotText(ReportStrings.getString("reach.out"), new Point2D.Double(0.25, 0.28), .05));
        canvas.add(new PlotText(ReportStrings.getString("reach.back"), new Point2D.Double(0.75, 0.28), .05));
    }

    /**
     * Draws the 8TP reaching trial image.
     *
     * @param canvas     Canvas object to add the plots to.
     * @param hmTargets  HashMap between trial number and the plot for the given target.
     * @param globalCenter The center of the targets.
     */
    private void draw8TPlots(DrawingCanvas canvas, HashMap<Integer, Plottable> hmTargets, Point2D.Double globalCenter) {
        Plot plot = new Plot(new Rectangle2D.Double(0.25, 0.25, 0.5, 0.5));
        HashSet<Plottable> hsTargets = new HashSet<>();
        hsTargets.addAll(hmTargets.values());

        populateHandMovementPlot(plot, globalCenter, m_alUsedTrials, hsTargets);

        // Add 5 cm scale bar
        double measureWidth = 0.006;
        double xBound = 0.03;
        double yBound = 0.03;
        double yCorner = globalCenter.y - m_BoundFromCenterTarget + yBound ;
        double xCorner = globalCenter.x + m_BoundFromCenterTarget - xBound;
        double[] x = {xCorner, xCorner + -0.05};
        double[] y = {yCorner, yCorner};
        plot.add(new PlotGraphLine(x, y, measureWidth));
        plot.add(new PlotText("5 cm", new Point2D.Double(0.82, 0.063), 0.06));

        canvas.add(plot);
    }

    /**
     * Populates the hand movement plot for the given section. Draws all hand movement lines and the target boundary circles.
     *
     * @param plot         Plot object to add the items to.
     * @param globalCenter Center of the boundary.
     * @param trials       List of trials to add to the plot.
     * @param hsTargets    Targets that need to be drawn.
     */
    private void populateHandMovementPlot(Plot plot, Point2D.Double globalCenter, ArrayList<Trial> trials, HashSet<Plottable> hsTargets) {
        // Create stand-alone sub-plot for a shared image
        for (Plot.SIDE side : Plot.SIDE.values())
            plot.setBorder(side, 0);
        plot.setColor(null);
        // The limits form a square of side twice the bound around the target center. Matching the
        // X and Y scale keeps target circles round.
        plot.setRealXLimits(globalCenter.x - m_BoundFromCenterTarget, globalCenter.x + m_BoundFromCenterTarget);
        plot.setRealYLimits(globalCenter.y - m_BoundFromCenterTarget, globalCenter.y + m_BoundFromCenterTarget);
        plot.setMatchXYScale(true);

        hsTargets.forEach(plot::add);

        for (Trial t : trials) {
            // A missing STAY_CENTRE event yields -1, so the path is drawn from frame 0.
            int startFrame = t.getEventFrame("STAY_CENTRE");
            startFrame = startFrame != -1 ? startFrame : 0;
            PositionData handPosition = t.getPositionData(m_exam.getActiveArm());
            PositionData drawPortion = handPosition.subSection(startFrame, handPosition.getLength());

            PlotGraphLine line = positionDataToPlot(drawPortion, 10, 0.003);
            line.setColor(getColorForTrial(t));
            plot.add(line);
        }
    }

    /**
     * Draws the hand velocity plots and adds the plot the the given canvas.
     *
     * @param canvas Canvas to add the plot to.
     */
    private void drawVelocityPlots(DrawingCanvas canvas) {
        HashMap<Integer, ArrayList<Kinematics>> hmVelocityPlots = new HashMap<>();

        // Reverse trials plot 5 s of speed instead of 3 s.
        int nMaxSeconds = m_bIsReverse ? 5 : 3;
        int maxTimeMS = nMaxSeconds * 1000;
        for (Trial t : m_alUsedTrials) {
            TrialHelper th = new TrialHelper(t);
            int tp = th.getTrialProtocolIdx() - 1;
            // Protocol 1 (index 0) gets no velocity plot.
            if (tp == 0)
                continue;

            if (!hmVelocityPlots.containsKey(tp))
                hmVelocityPlots.put(tp, new ArrayList<>());
            Kinematics kin = t.getKinematics(m_exam.getActiveArm() + "_HandSpeed");
            // A missing TARGET_ON event is -1; clamping keeps the sub-section start at frame 0.
            int startFrame = Math.max(0, t.getEventFrame("TARGET_ON"));
            // Frames are used as milliseconds here. For example, 3 s becomes 3000 frames past
            // TARGET_ON, clipped to the trial's frame count.
            int endFrame = Math.min(startFrame + maxTimeMS, t.getFrameCount());
            hmVelocityPlots.get(tp).add(kin.subSection(startFrame, endFrame));
        }

        Rectangle2D.Double[] graphBounds = getGraphBounds();

        // Generate plot images
        double tickWidth = .009;
        double tickHeight = .04;
        double maxVelocity = .4;
        double labelHeight = .1;

        for (int tp : hmVelocityPlots.keySet()) { // Does not draw trial protocol 0
            // Protocols past the end of the layout table are not drawn.
            if (tp >= graphBounds.length)
                continue;
            // Protocols without their own slot use the next one
            int boundsIdx = tp;
            // In the ROB table odd protocols have null slots and take the next even slot. Two
            // protocols then draw separate plots into the same rectangle. The last entry is never
            // null, so boundsIdx stays in range.
            if (graphBounds[boundsIdx] == null)
                boundsIdx++;

            Plot velocityPlot = new Plot(graphBounds[boundsIdx]);
            velocityPlot.setBorder(Plot.SIDE.RIGHT, 0.);
            velocityPlot.setBorder(Plot.SIDE.TOP, 0.);
            velocityPlot.setBorder(Plot.SIDE.LEFT, 0.008);
            velocityPlot.setBorder(Plot.SIDE.BOTTOM, 0.008);
            velocityPlot.setRealXLimits(0, maxTimeMS);
            velocityPlot.setRealYLimits(0, maxVelocity);

            // Slot 6 is the bottom-left graph in both layouts, so only it carries tick labels and
            // axis titles.
            if (tp == 6) { // Add axis to bottom left
                for (int n = 1; n <= nMaxSeconds; n++)
                    velocityPlot.addXAxisTick(n * 1000, tickWidth, -tickHeight, Integer.toString(n), labelHeight, m_GraphColor);

                // Labels show the tick value times 100, so 0.1 is labelled "10".
                velocityPlot.addYAxisTick(.1, tickWidth, tickHeight, "10", labelHeight, m_GraphColor);
                velocityPlot.addYAxisTick(.2, tickWidth, tickHeight, "20", labelHeight, m_GraphColor);
                velocityPlot.addYAxisTick(.3, tickWidth, tickHeight, "30", labelHeight, m_GraphColor);
                velocityPlot.addYAxisTick(0.4, tickWidth, tickHeight, "40", labelHeight, m_GraphColor);
                velocityPlot.add(new PlotText(ReportStrings.getString("reach.time.legend"), new Point2D.Double(.500, -0.28), 0.18, 0, m_GraphColor.darker()));
                velocityPlot.add(new PlotText(ReportStrings.getString("reach.speed.legend"), new Point2D.Double(-.29, 0.5), 0.18, -90, m_GraphColor.darker()));
            } else {
                for (int n = 1; n <= nMaxSeconds; n++)
                    velocityPlot.addXAxisTick(n * 1000, tickWidth, -tickHeight);

                velocityPlot.addYAxisTick(.1, tickWidth, tickHeight);
                velocityPlot.addYAxisTick(.2, tickWidth, tickHeight);
                velocityPlot.addYAxisTick(.3, tickWidth, tickHeight);
                velocityPlot.addYAxisTick(0.4, tickWidth, tickHeight);
            }

            // Add each velocity
            ArrayList<Kinematics> alKin = hmVelocityPlots.get(tp);
            int skipPoints = 10;
            for (Kinematics k : alKin) {
                double[] velocities = k.getValues();
                double[] decimated = new double[velocities.length / skipPoints];
                double[] xTime = new double[decimated.length];
                // The loop keeps every tenth sample and x is the original sample index. For
                // example, 3005 samples give 300 points at 0, 10, ... 2990. A trace shorter than
                // 10 samples yields empty arrays.
                for (int n = 0, m = 0; n < velocities.length && m < decimated.length; m++, n += skipPoints) {
                    decimated[m] = velocities[n];
                    xTime[m] = n;
                }

                PlotGraphLine line = new PlotGraphLine(xTime, decimated, new BasicStroke(.0085f), new Color(127, 127, 127));
                velocityPlot.add(line);
            }

            canvas.add(velocityPlot);
        }
    }

    /**
     * Function for determining the positions of all of the velocity bounds on the screen.
     *
     * @return Each velocity plots bounds in relative screen coord, scaled from 0.0 - 1.0, indexed by trial protocol.
     */
    private Rectangle2D.Double[] getGraphBounds() {
        Rectangle2D.Double[] graphBounds;

        // Reverse images are 3000 px wide instead of 2300, so the graphs widen to match.
        double graphSizeX = m_bIsReverse ? 0.2 : 0.18;
        double graphSizeY = 0.19;
        double border = 0.06;
        // bottomY is 1 - 0.06 - 0.19 - 0.02 = 0.73.
        double bottomY = 1 - border - graphSizeY - .02;

        if (m_bIsROB) {
            // Entries are indexed by zero-based protocol. Even protocols 2 to 8 sit in the left
            // half and 10 to 16 in the right half. For example, the left inner column starts at
            // 0.5 - 0.015 - 0.18 + 0.01 = 0.315.
            graphBounds = new Rectangle2D.Double[]{
                    null, // Not present
                    null, // Not present
                    new Rectangle2D.Double(0.5 - border/4 - graphSizeX + 0.010, border / 2, graphSizeX, graphSizeY),
                    null,
                    new Rectangle2D.Double(border + 0.010, border / 2, graphSizeX, graphSizeY),
                    null,
                    new Rectangle2D.Double(border + 0.010, bottomY, graphSizeX, graphSizeY),
                    null,
                    new Rectangle2D.Double(0.5 - border/4 - graphSizeX + 0.010, bottomY, graphSizeX, graphSizeY),
                    null,
                    new Rectangle2D.Double(1 - border / 2 - graphSizeX, border / 2, graphSizeX, graphSizeY),
                    null,
                    new Rectangle2D.Double(0.5 + border / 2 + 0.010, border / 2, graphSizeX, graphSizeY),
                    null,
                    new Rectangle2D.Double(0.5 + border / 2 + 0.010, bottomY, graphSizeX, graphSizeY),
                    null,
                    new Rectangle2D.Double(1 - border / 2 - graphSizeX, bottomY, graphSizeX, graphSizeY)
            };
        } else {
            // Index 0 is an empty placeholder, since protocol index 0 is skipped before layout.
            graphBounds = new Rectangle2D.Double[]{
                    new Rectangle2D.Double(), // Not present
                    new Rectangle2D.Double(1 - border - graphSizeX, 0.5 - graphSizeY / 2, graphSizeX, graphSizeY),
                    new Rectangle2D.Double(1 - border - graphSizeX, border, graphSizeX, graphSizeY),
                    new Rectangle2D.Double(0.5 - graphSizeX / 2, border, graphSizeX, graphSizeY),
                    new Rectangle2D.Double(border, border, graphSizeX, graphSizeY),
                    new Rectangle2D.Double(border, 0.5 - graphSizeY / 2, graphSizeX, graphSizeY),
                    new Rectangle2D.Double(.010 + border, bottomY, graphSizeX, graphSizeY),
                    new Rectangle2D.Double(0.5 - graphSizeX / 2, bottomY, graphSizeX, graphSizeY),
                    new Rectangle2D.Double(1 - border - graphSizeX, bottomY, graphSizeX, graphSizeY)
            };
        }

        return graphBounds;
    }

    /**
     * Returns the color to use for graphs/text based on the given trial.
     *
     * @param t Trial object to analyze.
     * @return Color used for a trial.
     */
    private Color getColorForTrial(Trial t) {
        TrialHelper th = new TrialHelper(t);
        int tp = th.getTrialProtocolIdx();
        // This index is one-based, unlike elsewhere. Protocols 1 to 8 get colors 1 to 8, and 9 to
        // 16 reuse them (12 becomes 4). Protocol 0 and 17 both resolve to index 0, black.
        tp = tp > 8 ? tp - 8 : tp; // Fold protocols above 8 back onto the first colors
        return m_HandPathColor[tp % m_HandPathColor.length];
    }
}
