/*
 * Provides small string helpers for padding, truncation, and choosing and applying number formats
 * from value magnitudes.
 */
package com.raldavel.util;

import com.raldavel.util.math.ArrayOps;

public class StringUtils
{

	/**
	 * The width is pad plus the string's length, so exactly pad spaces are added: leftPad("ab", 3)
	 * gives "   ab".
	 */
	public static String leftPad(String orig, int pad)
	{
		return String.format("%1$" + (pad + orig.length()) + "s", orig);
	}

	public static String rightPad(String orig, int pad)
	{
		return String.format("%1$-" + (pad + orig.length()) + "s", orig);
	}

	public static String getFormatString(double value)
	{
		return getFormatString(new double[]
					{
						value
					});
	}

	/**
	 * Magnitudes above 1 lose a decimal per power of ten. For {1234}, the count goes 2, 1, 0, -1,
	 * giving "%-1d". Values at most 1 gain a decimal each time min falls a further tenth: {0.004,
	 * 0.5} gives "%.4f".
	 */
	public static String getFormatString(double[] values)
	{
		double[] minMax = ArrayOps.minMax(values);
		double min = Math.abs(minMax[0]);
		double max = Math.abs(minMax[1]);
		int decimals;
		if (max > 1)
		{
			int checkAgainst = 10;
			for (decimals = 2; max >= checkAgainst && decimals > -10; decimals--, checkAgainst *= 10)
			{
			}
		}
		else if (min == 0 && max == Math.round(max))
		{
			decimals = 0;
		}
		else
		{
			// The number of decimals is calculated from the min; when it is zero, the max is used instead
			if (min == 0)
			{
				min = max;
			}
			decimals = 2;
			for (double checkAgainst = 0.1; min < checkAgainst; checkAgainst /= 10)
			{
				decimals++;
			}
		}
		return getFormatString(decimals);
	}

	/**
	 * A negative count gives the "d" form. That form is read by formatNumber as the number of
	 * digits to round away, not passed to String.format with a double.
	 */
	public static String getFormatString(int decimals)
	{
		if (decimals < -5 || decimals > 5)
		{
			return "%.2e";
		}
		if (decimals >= 0)
		{
			return "%." + decimals + "f";
		}
		return "%" + decimals + "d";
	}

	public static String formatNumber(String format, double num)
	{
		if (format == null || format.endsWith("d"))
		{
			// "%-1d" parses to 1 digit to drop, so 1234 becomes round(123.4) * 10 = 1230. A null
			// format rounds to a whole number.
			int digitsToDrop = format == null ? 0 : -Integer.parseInt(format.substring(1, format.length() - 1));
			int multiplier = 1;
			while (digitsToDrop > 0)
			{
				multiplier *= 10;
				digitsToDrop--;
			}
			long val = Math.round(num / multiplier) * multiplier;
			return Long.toString(val);
		}
		return String.format(format, num);
	}

	/**
	 * The result can reach maxLen + 3 characters: ("abcdef", 3) gives "abc...".
	 */
	public static String truncateString(String value, int maxLen)
	{
		String val = value;
		if (value.length() <= maxLen)
		{
			return val;
		}
		val = val.substring(0, maxLen);
		val += "...";
		return val;
	}
}
