package com.raldavel.analysis.graphing;

import com.raldavel.util.collections.BKINArrayList;
import com.raldavel.util.math.ArrayMath;
import com.raldavel.util.math.ArrayOps;
import com.raldavel.util.math.PDF;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class Histogram extends Plot
{
	private List<Bin> m_lstBins;

	public static class Bin
	{
		public double m_nCount;
		public double m_fBinMin; //tracking the bounds is useful for drawing the histogram
		public double m_fBinMax;
		public String m_strXLabel;
		public double m_LabelLoc; //location of the label on the x axis

		public Bin(double nBinMin, double nBinMax)
		{
			m_nCount = 0.0;
			m_fBinMin = nBinMin;
			m_fBinMax = nBinMax;
			m_strXLabel = null;
		}

		public void labelCenter(String format)
		{
			// The midpoint value is used both as the label text and as its position.
			setLabelCenter(String.format(format, (m_fBinMax + m_fBinMin) / 2.0));
		}
		
		public void setLabelCenter(String strLabel)
		{
			m_strXLabel = strLabel;
			m_LabelLoc = centerAt();
		}

		public void labelLeadingEdge(String format)
		{
			setLabelLeadingEdge(String.format(format, m_fBinMin));
		}
		
		public void setLabelLeadingEdge(String strLabel)
		{
			m_strXLabel = strLabel;
			m_LabelLoc = m_fBinMin;
		}

		public boolean addToBin(double val)
		{
			// Both ends are inclusive, so a value on a shared edge counts in the first matching
			// bin in list order: 2.0 between [1,2] and [2,3] counts in [1,2].
			if (val >= m_fBinMin && val <= m_fBinMax)
			{
				m_nCount++;
				return true;
			}

			return false;
		}

		public double centerAt()
		{
			return (m_fBinMin + m_fBinMax) / 2.0;
		}
		
		@Override
		public String toString()
		{
			return String.format("[%.3f, %.3f] #=%.1f", m_fBinMin, m_fBinMax, m_nCount);
		}
	}

	public Histogram(Rectangle2D bounds, double[] data, int nBins)
	{
		this(bounds, binData(data, nBins));
	}

	public Histogram(Rectangle2D bounds, List<Bin> bins)
	{
		super(bounds);

		m_lstBins = bins;
		addBinnedData(bins, Color.BLUE, true);
	}

	public Histogram(Rectangle2D bounds)
	{
		super(bounds);
	}

	public void addOverlappedBins(List<Bin> bins, Color c)
	{
		addBinnedData(bins, c, false);
	}

	private void addBinnedData(List<Bin> bins, Color c, boolean bSetLimits)
	{
		double maxCount = 0.0;

		for (Bin b : bins)
		{
			add(new PlotRect(b.m_fBinMin, 0.0, b.m_fBinMax - b.m_fBinMin, b.m_nCount, c, Color.BLACK, 0.0025, false));

			maxCount = Math.max(maxCount, b.m_nCount);
		}

		//add an x axis tick for every labelled bin
		bins.stream().filter(b -> (b.m_strXLabel != null)).forEach(b -> addXAxisTick(b.m_LabelLoc, 0.005, 0.025, b.m_strXLabel, 0.05));

		// Only the primary bins set the y range and become m_lstBins. Overlapped bins are drawn
		// against that existing axis.
		if (bSetLimits)
		{
			setYLimitsAndLabels((int)maxCount);
			
			m_lstBins = bins;
		}
	}

	public void setYLimitsAndLabels(int maxCount)
	{
		// The top limit is one above the largest count, leaving headroom over the tallest bar.
		setRealYLimits(0.0, maxCount + 1);

		double yTickCount = 5;
		// For maxCount 12, the spacing is round(1 + 2.4) = 3, giving ticks 0, 3, 6, 9, 12. For
		// maxCount 0 only the 0 tick is drawn.
		double YTickSpacing = Math.round(1.0 + (maxCount) / yTickCount); //want to show the top number as a text label, so need a little bit of extra and go to the next number
		for (double y = 0.0; y < yTickCount; y++)
		{
			double count = y * YTickSpacing;

			if (count > maxCount)
				break;

			addYAxisTick(count, 0.005, 0.02, Integer.toString((int) Math.round(y * YTickSpacing)), 0.04);
		}
	}

	public List<Bin> getBins()
	{
		return m_lstBins;
	}

	public void addNormalCurve(double nSDs)
	{
		double areaUnderCurve = 0.0;
		for (Bin b : m_lstBins)
		{
			areaUnderCurve += b.m_nCount;
		}

		// Area is total count times bin width, with the width taken between the first two centers.
		// This needs at least two bins of equal width.
		areaUnderCurve *= (m_lstBins.get(1).centerAt() - m_lstBins.get(0).centerAt());

		List<Double> xLst = new ArrayList<>();

		// x runs from -nSDs up to, but not including, nSDs in 0.01 steps against a standard
		// normal, so the curve is in SD units.
		for (double x = -nSDs; x < nSDs; x += 0.01)
			xLst.add(x);

		double[] xx = ArrayOps.toArrayD(xLst);
		double[] yy = PDF.normPDF(0.0, 1.0, xx);

		//scale the PDF by the area under the histogram bars so both are compared on the same scale

		ArrayMath.operation(yy, areaUnderCurve, ArrayMath.OP.MULTIPLY_IP);

		add(new PlotGraphLine(xx, yy, 0.004, Color.RED));
	}

	/**
	 * Given a list of values and a bin count, put the data into bins of equal size. Can only be calle-dd if there is any data.
	 */
	public static List<Bin> binData(double data[], int binCount)
	{
		double bounds[] = ArrayOps.minMax(data);
		double min = bounds[0];
		double max = bounds[1];

		// Data spanning 0..10 in 5 bins gives width 2: [0,2], [2,4] and so on, with every second
		// bin labelled at its center: 1.0, 5.0, 9.0.
		double binSize = (max - min) / binCount;
		ArrayList<Bin> alBins = createBins(binCount, min, max, binSize, 2, "%.1f");

		List<String> alLabels = new ArrayList<>();
		alBins.stream().filter(b -> b.m_strXLabel != null).forEach(b -> alLabels.add(b.m_strXLabel));

		//if any of the label names are the same, then we need to redo the labeling at some other interval since no label wants to be using the same name as another label
		if (alLabels.size() > 2 && alLabels.get(0).equals(alLabels.get(1)))
		{
			alBins = createBins(binCount, min, max, binSize, 4, "%.2f");
			
			alLabels.clear();
			alBins.stream().filter(b -> b.m_strXLabel != null).forEach(b -> alLabels.add(b.m_strXLabel));
			
			if (alLabels.size() > 2 && alLabels.get(0).equals(alLabels.get(1)))
			{//still have duplicates so go to some crazy interval that hardly has a chance of duplicating the labels
				alBins = createBins(binCount, min, max, binSize, 8, "%.4f");
			}
		}
		
		// Each value goes to the first bin that holds it, so a value on a shared edge counts in
		// the lower bin.
		for (double v : data)
		{
			for (Bin b : alBins)
				if (b.addToBin(v))
					break;
		}

		return alBins;
	}

	private static ArrayList<Bin> createBins(int binCount, double min, double max, double binSize, int labelJump, String strFormat)
	{
		ArrayList<Bin> alBins = new BKINArrayList<>();
		
		for (int n = 0; n < binCount; n++)
		{
			// Edges are built by repeated addition, so rounding can drift. The last bin's max is
			// reset to the exact max below.
			alBins.add(new Bin(min, min + binSize));

			min += binSize;
			
			if (n % labelJump == 0)
				alBins.get(-1).setLabelCenter(String.format(strFormat, min - binSize/2.0));
		}

		alBins.get(-1).m_fBinMax = max; //last bin picks up any extres that might be there because of precision issues

		return alBins;
	}

	/**
	 * Bin the data into the given bins. The bins sides are assumed to be in order and touching. If they are not, the results are undefined.
	 * 
	 * Values outside the outer bounds are counted in the first or last bin.
	 */
	public static List<Bin> binData(double data[], double binEdges[])
	{
		return binData(data, binEdges, 2, "%.1f");
	}

	public static List<Bin> binData(double[] data, double[] binEdges, int nLabelStep, String strLabelFormat)
	{
		ArrayList<Bin> alBins = new BKINArrayList<Bin>();

		// Consecutive edges make one bin each, so n edges give n-1 bins. Binning any data needs at
		// least two edges.
		for (int n = 1; n < binEdges.length; n++)
		{
			alBins.add(new Bin(binEdges[n - 1], binEdges[n]));
			
			// Labels the first bin and every nLabelStep-th bin after it: step 2 labels bins 0, 2,
			// 4.
			if ((n-1) % nLabelStep == 0)
				alBins.get(-1).labelCenter(strLabelFormat);
		}

		for (double v : data)
		{
			// Out-of-range values are counted in the end bins rather than dropped.
			if (v < alBins.get(0).m_fBinMin) //below the min
			{
				alBins.get(0).m_nCount++;
			}
			else if (v > alBins.get(-1).m_fBinMax) //above the max
			{
				alBins.get(-1).m_nCount++;
			}
			else
			{
				for (Bin b : alBins)
				{
					if (b.addToBin(v))
						break;
				}
			}
		}

		return alBins;
	}
}
