package com.raldavel.exam;

import com.raldavel.util.collections.Hashable;
import com.raldavel.util.math.ButterworthFilter;

import java.awt.Color;

/**
 * Contains one channel of kinematic samples, to be put in a list with many other Kinematics channels that are aligned
 * to the same sample times.
 */
public class Kinematics implements Hashable {
    /**
     * Name of this kinematic
     */
    private String m_strLabel = "";
    /**
     * Name to be displayed for this kinematic
     */
    private String m_strDisplayName = null;
    /**
     * Description of this kinematic
     */
    private String m_strDescription = "";
    /**
     * Units this kinematic is provided in
     */
    private String m_strUnits = "";
    /**
     * List containing the raw kinematic values associated with this kinematic
     */
    private double[] m_lstData = new double[0];
    /**
     * List containing the filtered copy of the kinematic values associated with this kinematic
     */
    private double[] m_lstDataFiltered = null;
    /**
     * How many samples in the original kinematic data correspond to each frame
     */
    private int m_nSamplesPerFrame = 1;
    /**
     * The offset in samples from frame center that this kinematic starts at
     */
    private float m_fOffset = 0f;
    /**
     * How many kinematic samples are one frame's worth of data. Most times this is 1.
     */
    private float m_fScale = 1f;
    /**
     * Flags if this kinematic can be filtered.
     */
    private boolean m_bCanBeFiltered = true;
    /**
     * Flags if this kinematic is derived from other kinematic(s) in the same trial.
     */
    private boolean m_bIsDerived = false;
    /**
     * The color this kinematic should be drawn in
     */
    private Color m_DrawingColor = null;

    /**
     * The value listed in kinematics where no valid data exists in that location
     *
     * @return The value to use for invalid kinematics points
     */
    public static double getInvalidValue() {
        // NaN marks a missing data point, so Double.isNaN can tell it apart from any valid value such as 0.
        return Double.NaN;
    }

    /**
     * NaN never compares equal to anything, itself included, so invalid points must be found with
     * this method and not with == getInvalidValue().
     */
    public static boolean isInvalid(double v) {
        return Double.isNaN(v);
    }

    /**
     * Create and return a kinematics object that is a copy of this one, made up of the data between the two arguments.
     *
     * @param start - Start index of the subsection to return.
     * @param end   - End index of the subsection.
     * @return A new kinematics with the data in the indices specified.
     */
    public Kinematics subSection(int start, int end) {
        // The end index is exclusive, so the copy holds end - start samples. If end < start, the
        // array allocation throws NegativeArraySizeException, and a range outside the data makes
        // arraycopy throw. The display name and the filtered cache are not carried over.
        double[] subSection = new double[end - start];
        System.arraycopy(m_lstData, start, subSection, 0, end - start);
        // The label is trimmed again here, and the derived flag is passed through the constructor.
        Kinematics newKinematics = new Kinematics(m_strLabel, subSection, m_strDescription, m_strUnits, m_bIsDerived);
        newKinematics.m_nSamplesPerFrame = m_nSamplesPerFrame;
        newKinematics.m_fOffset = m_fOffset;
        newKinematics.m_fScale = m_fScale;
        newKinematics.m_bCanBeFiltered = m_bCanBeFiltered;
        newKinematics.m_DrawingColor = m_DrawingColor;
        return newKinematics;
    }

    /**
     * Creates a kinematic without data.
     *
     * @param samplesPerFrame - How many samples (not frames) there are for the same number of frames.
     * @param offset          - How many samples before the start of the trial the first n samples of the data are.
     *                        Used when there are more samples for a kinematic than frames.
     * @param scale           - How much to multiply the frame number by to get the sample index of the channel that is the closest
     *                        value.
     */
    public Kinematics(int samplesPerFrame, float offset, float scale) {
        m_nSamplesPerFrame = samplesPerFrame;
        m_fOffset = offset;
        m_fScale = scale;
    }

    /**
     * Create a copy of another kinematic. The data array is shared, not duplicated.
     *
     * @param copyFrom - The object to copy the values from
     */
    public Kinematics(Kinematics copyFrom) {
        // This copies the array reference, so changing a value through getValues() on either
        // object changes both. The display name, derived flag, drawing color and filtered cache
        // keep their defaults.
        m_nSamplesPerFrame = copyFrom.m_nSamplesPerFrame;
        m_fOffset = copyFrom.m_fOffset;
        m_fScale = copyFrom.m_fScale;
        m_strLabel = copyFrom.m_strLabel;
        m_strDescription = copyFrom.m_strDescription;
        m_strUnits = copyFrom.m_strUnits;
        m_lstData = copyFrom.m_lstData;
        m_bCanBeFiltered = copyFrom.m_bCanBeFiltered;
    }

    /**
     * Creates a blank kinematics object with an assigned name.
     *
     * @param label - New object will be called this.
     */
    public Kinematics(String label) {
        // Surrounding whitespace is dropped from the label, and a null label throws
        // NullPointerException.
        m_strLabel = label.trim();
    }

    /**
     * Create a kinematic object from an array of values and a name.
     *
     * @param label         - New object will be called this.
     * @param values        - The data values.
     * @param bIsDerviedKin - Is the kinematics derived or from the original data in the trial.
     */
    public Kinematics(String label, double[] values, boolean bIsDerviedKin) {
        // The description and units are left null, not "".
        this(label, values, null, null, bIsDerviedKin);
    }

    /**
     * Create a kinematic object from an array of values, a name, description and units.
     *
     * @param label         - New object will be called this.
     * @param values        - The data values.
     * @param strDesc       - The description of the values.
     * @param strUnit       - The units for the values.
     * @param bIsDerviedKin - Is the kinematics derived or from the original data in the trial.
     */
    public Kinematics(String label, double[] values, String strDesc, String strUnit, boolean bIsDerviedKin) {
        m_strLabel = label.trim();
        // The caller's array is kept as is, so later writes to it show up in this kinematic.
        m_lstData = values;
        m_strDescription = strDesc;
        m_strUnits = strUnit;
        m_bIsDerived = bIsDerviedKin;
    }

    /**
     * Set the offset and scale for the values.
     *
     * @param offset - How many samples before the start of the trial the first n samples of the data are.
     * @param scale  - How much to multiply the frame number by to get the sample index of the channel that is the closest
     */
    public void setOffsetScale(float offset, float scale) {
        m_fOffset = offset;
        m_fScale = scale;
    }

    /**
     * Creates a blank kinematic object.
     */
    public Kinematics() {
    }

    /**
     * @return The number of samples of this kinematic. Note this may very well NOT match the sample rate or number of
     * frames for the exam.
     */
    public int getLength() {
        return m_lstData.length;
    }

    @Override
    public String toString() {
        return m_strLabel + " - " + m_lstData.length;
    }

    public int getSamplesPerFrame() {
        return m_nSamplesPerFrame;
    }

    public float getOffset() {
        return m_fOffset;
    }

    public float getScale() {
        return m_fScale;
    }

    /**
     * Set if this kinematic is suitable for filtering.
     *
     * @param bCanFilter - Is it suitable.
     */
    public void setCanBeFiltered(boolean bCanFilter) {
        m_bCanBeFiltered = bCanFilter;
    }

    /**
     * @return Is this kinematic suitable for filtering.
     */
    public boolean canFilter() {
        return m_bCanBeFiltered;
    }

    /**
     * Set if this kinematics has been derived from the original data.
     *
     * @param bDerived - flag, Has it been derived.
     */
    void setIsDerived(boolean bDerived) {
        m_bIsDerived = bDerived;
    }

    /**
     * @return If this kinematics has been derived from the original data.
     */
    public boolean isDerived() {
        return m_bIsDerived;
    }

    /**
     * Replace the data for this kinematic with some new values.
     *
     * @param arr - Values to put in this kinematic
     */
    public void set(double[] arr) {
        // The given array becomes the backing data itself, with no copy made.
        m_lstData = arr;
        m_lstDataFiltered = null;
    }

    /**
     * Append the data from another kinematic object to this one and replace the value set in this object with the new values.
     *
     * @param chan - values to add to this kinematic
     */
    public void add(Kinematics chan) {
        // Always builds a new array of both lengths added together, with this kinematic's samples
        // first. Arrays obtained earlier from getValues() keep the old samples.
        double[] newVals = new double[m_lstData.length + chan.m_lstData.length];
        System.arraycopy(m_lstData, 0, newVals, 0, m_lstData.length);
        System.arraycopy(chan.m_lstData, 0, newVals, m_lstData.length, chan.m_lstData.length);
        m_lstData = newVals;
        m_lstDataFiltered = null;
    }

    /**
     * Append a single value to this kinematic
     *
     * @param f - Value to add
     */
    public void add(float f) {
        // Each call copies the whole array to grow it by one, so adding n values this way costs n
        // copies. The float is widened to double.
        double[] newVals = new double[m_lstData.length + 1];
        System.arraycopy(m_lstData, 0, newVals, 0, m_lstData.length);
        m_lstData = newVals;
        m_lstData[m_lstData.length - 1] = f;
        m_lstDataFiltered = null;
    }

    /**
     * This returns the backing array, not a copy. Writes into it change this kinematic, and
     * Normalize.convertForceSensorBits depends on that.
     */
    public double[] getValues() {
        return m_lstData;
    }

    /**
     * Return either the non-filtered values for this kinematic, or a filtered version. The filter used is a
     * Butterworth filter; the filtered result is cached.
     *
     * @param parent - Parent trial object so that we can get the frame rate of the kinematic being filtered
     * @return The kinematic values, filtered if possible.
     */
    protected double[] getFilteredValues(Trial parent) {
        // A kinematic that cannot be filtered returns its raw array. For one that can, the filter
        // runs once, with the first parent's frame rate. Every later call returns that cached
        // result, whatever parent is passed.
        if (!canFilter())
            return this.getValues();
        if (m_lstDataFiltered == null)
            m_lstDataFiltered = new ButterworthFilter(parent.getFrameRate(), m_lstData).doublePassFilter();
        return m_lstDataFiltered;
    }

    /**
     * Return a single value from this kinematic.
     *
     * @param idx - The index of the value required
     * @return The value required
     */
    public double getValue(int idx) {
        // An index outside 0..getLength()-1 throws ArrayIndexOutOfBoundsException.
        return m_lstData[idx];
    }

    @Override
    public String getLabel() {
        return m_strLabel;
    }

    /**
     * Unlike the constructors, this stores the label without trimming it.
     */
    public void setLabel(String str) {
        m_strLabel = str;
    }

    /**
     * Set the user-legible name for this kinematic to be used when drawing
     *
     * @param name - Name to use
     * @return this object.
     */
    public Kinematics setDisplayName(String name) {
        m_strDisplayName = name;
        return this;
    }

    /**
     * @return Either the user-legible name for this kinematic, or the standard name if the user-legible version is not set
     */
    public String getDisplayName() {
        // When no display name has been set, the label is shown instead.
        if (m_strDisplayName != null)
            return m_strDisplayName;
        return getLabel();
    }

    /**
     * Set a description of the data or similar for this object.
     *
     * @param strDesc - Description to use
     * @return this object
     */
    public Kinematics setDescription(String strDesc) {
        m_strDescription = strDesc;
        return this;
    }

    public String getDescription() {
        return m_strDescription;
    }

    public void setUnits(String strDesc) {
        m_strUnits = strDesc;
    }

    public String getUnits() {
        return m_strUnits;
    }

    public void setDrawingColor(Color c) {
        m_DrawingColor = c;
    }

    public Color getDrawingColor() {
        return m_DrawingColor;
    }

    @Override
    public boolean equals(Object o) {
        // Only the label and the samples are compared, and each sample is compared after casting
        // to float. Values that differ only beyond float precision therefore count as equal. Two
        // NaN samples at the same index count as equal.
        if (!(o instanceof Kinematics))
            return false;
        Kinematics c = (Kinematics) o;
        if (!m_strLabel.equals(c.m_strLabel) || m_lstData.length != c.m_lstData.length)
            return false;
        for (int n = 0; n < m_lstData.length; n++)
            if ((float) m_lstData[n] - (float) c.m_lstData[n] != 0f
                    && !(isInvalid(m_lstData[n]) && isInvalid(c.m_lstData[n])))
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Samples are compared with a tolerance for sign of zero, so only the label is hashed.
        return m_strLabel.hashCode();
    }
}
