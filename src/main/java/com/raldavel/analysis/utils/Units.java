/*
 * Describes a display unit as a label, a factor from SI and a number of decimals. Values are kept
 * in SI, and fromSI multiplies by the factor to get display values. Labels come from ReportStrings
 * by key. Equality and hashing use only the label, so units with the same label but a different
 * scale or precision compare equal, for example NUMBER and NUMBER_2DECS.
 */
package com.raldavel.analysis.utils;

import com.raldavel.resources.ReportStrings;
import com.raldavel.util.StringUtils;

import java.util.MissingResourceException;

/**
 * A notation of a unit of measure (such as: meters or seconds).
 * Each unit can be converted from SI
 */
public class Units
{
    /**
     * Factor 100 turns metres into centimetres: 0.25 becomes 25.
     */
    public static final Units CM = new Units("units.cm", 100., 2);
    public static final Units M  = new Units("units.m", 1., 2);
    public static final Units CM_RATIO  = new Units("units.cm.ratio", 1., 2);
    public static final Units M_RATIO = new Units("units.m.ratio", 1., 2);
    
    public static final Units CM_AREA_RATIO = new Units("units.cm.area.ratio", 1., 2);
    public static final Units M_AREA_RATIO = new Units("units.m.area.ratio", 1., 2);

    public static final Units M_AREA = new Units("units.m.area", 1., 3);
    /**
     * Square metres to square centimetres needs 100 squared: 0.5 becomes 5000, shown with no
     * decimals.
     */
    public static final Units CM_AREA = new Units("units.cm.area", 10000., 0);

    public static final Units CM_PER_S = new Units("units.cm.per.second", 100., 2);
    public static final Units M_PER_S = new Units("units.m.per.second", 1., 2);
    public static final Units CM_PER_S_RATIO  = new Units("units.cm.per.second.ratio", 1., 2);
    public static final Units M_PER_S_RATIO = new Units("units.m.per.second.ratio", 1., 2);

    public static final Units SECONDS = new Units("units.seconds", 1., 2);
    public static final Units MILLI_SECONDS = new Units("units.milliseconds", 1000., 1);
    public static final Units SECONDS_RATIO = new Units("units.seconds.ratio", 1., 2);  
    
    public static final Units NUMBER  = new Units("units.number", 1., 0);  
    public static final Units NUMBER_RATIO  = new Units("units.number.per.number", 1., 0);  
    public static final Units NUMBER_2DECS  = new Units("units.number", 1., 2);  
    public static final Units PERCENT  = new Units("units.percent", 1., 2);
    /**
     * Shares the percent label but scales a fraction: 0.37 becomes 37, shown with no decimals, and
     * it equals PERCENT under equals.
     */
    public static final Units PERCENT_FRACTION  = new Units("units.percent", 100., 0);

    public static final Units NUMBER_PER_SECOND  = new Units("units.number.per.second", 1., 2);  
    /**
     * Factor 180/π turns radians into degrees: π/2 becomes 90.
     */
    public static final Units DEGREES  = new Units("units.degrees", 180. / Math.PI, 2);
    public static final Units DEGREES_PER_SECOND  = new Units("units.degrees.per.second", 180. / Math.PI, 2);
    public static final Units RADIANS  = new Units("units.radians", 1., 2);
    public static final Units RADIANS_PER_SECOND  = new Units("units.radians.per.second", 1., 2);
    public static final Units BLANK = new Units("units.blank", 1., 2);

    private String m_strUnit;
    private double m_fScaleFromSI;  
    private int m_precision;
    
    /**
     * Set only by derive, so the shared constants report false.
     */
    boolean m_bHasCustomPrecision = false;
    
    public Units(String unitID, double scaleFromSI, int precision) 
    {
        try
        {
            // When no resource string exists for the key, the raw key becomes the label.
            m_strUnit = ReportStrings.getString(unitID);
        }
        catch (MissingResourceException ex)
        {
            m_strUnit = unitID;
        }
        m_fScaleFromSI = scaleFromSI;
        m_precision = precision;
    }

    public double fromSI(double number)
    {
        return number * m_fScaleFromSI;
    }
    
    public String fromSIToString(double number) 
    {
        return StringUtils.formatNumber(getFormatString(), fromSI(number));
    }
 
    @Override
    public String toString()
    {
        return m_strUnit;
    }
    
    /**
     * Keeps this unit's scale and changes only the decimals.
     */
    public Units derive(int precision)
    {
        return derive(m_fScaleFromSI, precision);
    }
    
    public Units derive(double scale, int precision)
    {
        // The resolved label is passed as the key, and when no resource matches it the label
        // itself is kept; the copy is always flagged as having custom precision.
        Units ret = new Units(m_strUnit, scale, precision);
        ret.m_bHasCustomPrecision = true;
        return ret;
    }
    
    public int getPrecision() 
    {
        return m_precision;
    }
    
    public boolean hasCustomPrecision() 
    {
        return m_bHasCustomPrecision;
    }
    
    public String getFormatString()
    {
        return StringUtils.getFormatString(m_precision);
    }
   
    @Override
    public boolean equals(Object o) {
        return o instanceof Units && toString().equals(o.toString());
    }

    /**
     * Hashes the same label that equals compares, so equal units hash alike.
     */
    @Override
    public int hashCode() {
        return toString().hashCode();
    }

}
