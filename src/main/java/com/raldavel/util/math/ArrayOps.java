/*
 * Static helpers for double and int arrays: summary statistics, min/max and their indices, index
 * search by predicate, element picking, ranges, decimation, set intersection, convolution and NaN
 * screening. Most methods read their inputs and return new arrays; setValuesBelow is the only one
 * that writes into its argument. The List and Collection overloads convert through toArrayD and
 * then call the array form. Smoothing is handed to ButterworthFilter, and standard deviations come
 * back in a StandardDeviation holder whose mean ArrayMath computes. findAll works with the nested
 * SearchGTE, SearchLT and SearchGT predicates and returns indices that getValues can turn back
 * into values.
 */
package com.raldavel.util.math;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.math3.util.MathArrays;

public class ArrayOps {

  public static double mean(List<Double> arr) {
    return mean(toArrayD(arr));
  }

  public static double mean(double[] arr) {
    // Null and empty input both throw, so this overload never answers with a mean of no values.
    if (arr == null || arr.length == 0) {
      throw new MathError("cannot get mean of empty array");
    }
    double total = 0.0;
    for (double d : arr) {
      total += d;
    }
    return total / arr.length;
  }

  public static double[] minMax(double[] arr) {
    return minMax(arr, 0, (arr == null) ? 0 : arr.length);
  }

  /**
   * Returns {min, max} over [start, end). Null or empty arrays give two NaNs, while a range
   * holding only NaN gives {0.0, 0.0}. A NaN after the first non-NaN element never wins a
   * comparison, so it is ignored.
   */
  public static double[] minMax(double[] arr, int start, int end) {
    if (arr == null || arr.length == 0) {
      return new double[] {Double.NaN, Double.NaN};
    }
    // Skip leading NaN values.
    for (; start < end && Double.isNaN(arr[start]); start++) {
    }
    if (start == end) {
      return new double[] {0.0, 0.0};
    }
    double min = arr[start];
    double max = arr[start];
    for (int idx = start + 1; idx < end; idx++) {
      double d = arr[idx];
      if (d < min) {
        min = d;
      }
      if (d > max) {
        max = d;
      }
    }
    return new double[] {min, max};
  }

  public static int min(int[] arr) {
    // arr[0] is read first, so an empty array throws ArrayIndexOutOfBoundsException; the same
    // holds for the other min and max overloads.
    int min = arr[0];
    for (int n = 1; n < arr.length; n++) {
      if (min > arr[n]) {
        min = arr[n];
      }
    }
    return min;
  }

  public static double min(double[] arr) {
    double min = arr[0];
    for (int n = 1; n < arr.length; n++) {
      if (min > arr[n]) {
        min = arr[n];
      }
    }
    return min;
  }

  public static int max(int[] arr) {
    int max = arr[0];
    for (int n = 1; n < arr.length; n++) {
      if (max < arr[n]) {
        max = arr[n];
      }
    }
    return max;
  }

  public static double max(double[] arr) {
    double max = arr[0];
    for (int n = 1; n < arr.length; n++) {
      if (max < arr[n]) {
        max = arr[n];
      }
    }
    return max;
  }

  /**
   * NaN entries are skipped and the first non-NaN value replaces the NaN seed, so the result is
   * NaN only for an empty or all-NaN array; {NaN, 2, 5} gives 5.
   */
  public static double maxNaN(double[] arr) {
    double max = Double.NaN;
    for (double d : arr) {
      if (!Double.isNaN(d) && (d > max || Double.isNaN(max))) {
        max = d;
      }
    }
    return max;
  }

  public static double max(List<Double> arr) {
    return max(toArrayD(arr));
  }

  public static int minIdx(double[] arr) {
    return minIdx(arr, 0, arr.length);
  }

  /**
   * The range is [start, end) and must not be empty; the strict comparison keeps the first index
   * on ties, so {3, 1, 1} gives 1.
   */
  public static int minIdx(double[] arr, int start, int end) {
    double minVal = arr[start];
    int minIdx = start;
    for (int n = start + 1; n < end; n++) {
      if (arr[n] < minVal) {
        minVal = arr[n];
        minIdx = n;
      }
    }
    return minIdx;
  }

  public static int maxIdx(double[] arr) {
    return maxIdx(arr, 0, arr.length);
  }

  /**
   * Like minIdx, the first index wins on ties because the comparison is strict.
   */
  public static int maxIdx(double[] arr, int start, int end) {
    double maxVal = arr[start];
    int maxIdx = start;
    for (int n = start + 1; n < end; n++) {
      if (arr[n] > maxVal) {
        maxVal = arr[n];
        maxIdx = n;
      }
    }
    return maxIdx;
  }

  /**
   * Copies the part before idx and the part after it into an array one shorter; {4, 5, 6} with idx
   * 1 gives {4, 6}.
   */
  public static double[] remove(double[] vals, int idx) {
    double[] ret = new double[vals.length - 1];
    System.arraycopy(vals, 0, ret, 0, idx);
    System.arraycopy(vals, idx + 1, ret, idx, vals.length - idx - 1);
    return ret;
  }

  /**
   * Each entry is the position vals[n] takes in a sorted copy, i.e. its rank: {3, 1, 2} gives {2,
   * 0, 1}. With equal values binarySearch may return any matching position, so ties can share a
   * rank.
   */
  public static int[] argsort(double[] vals) {
    int[] ret = new int[vals.length];
    double[] sorted = Arrays.copyOf(vals, vals.length);
    Arrays.sort(sorted);
    for (int n = 0; n < vals.length; n++) {
      ret[n] = Arrays.binarySearch(sorted, vals[n]);
    }
    return ret;
  }

  /**
   * An empty array comes back as the same instance; otherwise frameRate must be a rate
   * ButterworthFilter accepts, or it throws IllegalArgumentException.
   */
  public static double[] filter(double frameRate, double[] arr) {
    if (arr.length == 0) {
      return arr;
    }
    ButterworthFilter bf = new ButterworthFilter(frameRate, arr);
    return bf.doublePassFilter();
  }

  public static double[] decimate(double[] orig, int skip) {
    // Keeps every skip-th element from index 0; length 10 with skip 3 gives ceil(10/3) = 4 values,
    // from indices 0, 3, 6 and 9.
    int count = (int)Math.ceil((double)orig.length / (double)skip);
    double[] ret = new double[count];
    int n = 0;
    int m = 0;
    while (n < orig.length) {
      ret[m] = orig[n];
      n += skip;
      m++;
    }
    return ret;
  }

  public static double[] range(double start, double end, double inc) {
    if (inc == 0.0) {
      throw new IllegalArgumentException("Zero is an invalid increment.");
    }
    // end is exclusive: start 0, end 1, inc 0.3 gives ceil(3.33) = 4 values 0, 0.3, 0.6, 0.9. A
    // negative inc works when end is below start; if the signs don't match, count is negative and
    // the method throws.
    int count = (int)Math.ceil((end - start) / inc);
    if (count < 0) {
      throw new IllegalArgumentException("Invalid range definition.");
    }
    double[] ret = new double[count];
    for (int idx = 0; idx < count; idx++) {
      // Each value is worked out from start rather than by repeated addition, so rounding error
      // does not build up.
      ret[idx] = start + idx * inc;
    }
    return ret;
  }

  public static double[] range(int count) {
    double[] ret = new double[count];
    for (int idx = 0; idx < count; idx++) {
      ret[idx] = idx;
    }
    return ret;
  }

  /**
   * Returns the first matching position, or -1 when there is none.
   */
  public static int index(int[] values, int find) {
    for (int n = 0; n < values.length; n++) {
      if (values[n] == find) {
        return n;
      }
    }
    return -1;
  }

  /**
   * The test is exact ==, so NaN is never found.
   */
  public static int index(double[] values, double find) {
    for (int n = 0; n < values.length; n++) {
      if (values[n] == find) {
        return n;
      }
    }
    return -1;
  }

  /**
   * The sample form divides by n - 1: {2, 4, 6} has mean 4 and squared deviations summing to 8, so
   * sqrt(8/2) = 2. One value yields itself as mean with a NaN deviation; null or empty yields NaN
   * for both.
   */
  public static StandardDeviation stdSample(double[] values) {
    if (values != null && values.length > 1) {
      double mean = ArrayMath.operationD(values, ArrayMath.OP.MEAN);
      double sum = 0.0;
      for (double d : values) {
        double v = d - mean;
        sum += v * v;
      }
      return new ArrayOps.StandardDeviation(mean, Math.sqrt(sum / (values.length - 1)), true);
    } else if (values != null && values.length == 1) {
      return new ArrayOps.StandardDeviation(values[0], Double.NaN, true);
    } else {
      return new ArrayOps.StandardDeviation(Double.NaN, Double.NaN, true);
    }
  }

  /**
   * Always returns a new array, even when no NaN is present, so the caller can change the result
   * without touching vals.
   */
  public static double[] copyWithoutNaN(double[] vals) {
    int NaNCount = 0;
    for (double d : vals) {
      if (Double.isNaN(d)) {
        NaNCount++;
      }
    }
    if (NaNCount == 0) {
      return Arrays.copyOf(vals, vals.length);
    }
    double[] cleaned = new double[vals.length - NaNCount];
    int n = 0;
    int m = 0;
    while (n < vals.length) {
      if (!Double.isNaN(vals[n])) {
        cleaned[m++] = vals[n];
      }
      n++;
    }
    return cleaned;
  }

  /**
   * The population form divides by n: {2, 4, 6} gives sqrt(8/3), about 1.63. Null or empty gives
   * NaN for both fields.
   */
  public static StandardDeviation stdPop(double[] values) {
    if (values != null && values.length != 0) {
      double mean = ArrayMath.operationD(values, ArrayMath.OP.MEAN);
      double sum = 0.0;
      for (double d : values) {
        double v = d - mean;
        sum += v * v;
      }
      return new ArrayOps.StandardDeviation(mean, Math.sqrt(sum / values.length), false);
    } else {
      return new ArrayOps.StandardDeviation(Double.NaN, Double.NaN, false);
    }
  }

  /**
   * Holder returned by stdSample and stdPop; m_bSample records which divisor produced m_fStdev.
   */
  public static class StandardDeviation {

    public double m_fMean;
    public double m_fStdev;
    public boolean m_bSample;

    StandardDeviation(double mean, double stdev, boolean bSample) {
      m_fMean = mean;
      m_fStdev = stdev;
      m_bSample = bSample;
    }

    /**
     * Divides the deviation by the mean, so a zero mean gives infinity or NaN.
     */
    public double getCovariance() {
      return m_fStdev / m_fMean;
    }
  }

  /**
   * Null in gives null out; elements are unboxed in iteration order.
   */
  public static double[] toArrayD(Collection<Double> lst) {
    if (lst == null) {
      return null;
    }
    double[] ret = new double[lst.size()];
    int n = 0;
    for (double d : lst) {
      ret[n++] = d;
    }
    return ret;
  }

  /**
   * Copies in iteration order, which keeps the indices collected by findAll ascending.
   */
  public static int[] toArrayI(Collection<Integer> lst) {
    int[] ret = new int[lst.size()];
    int n = 0;
    for (int d : lst) {
      ret[n++] = d;
    }
    return ret;
  }

  public static double[] asArray(Point2D loc) {
    return new double[] {loc.getX(), loc.getY()};
  }

  public interface SearchD {

    boolean accept(double val);
  }

  public interface SearchI {

    boolean accept(int val);
  }

  /**
   * Only the field matching the constructor's argument type is set; the other stays 0, so the
   * other accept overload compares against zero. SearchLT and SearchGT work the same way.
   */
  public static class SearchGTE implements SearchI, SearchD {

    int m_nCompareVal;
    double m_fCompareVal;

    public SearchGTE(int compareVal) {
      m_nCompareVal = compareVal;
    }

    public SearchGTE(double compareVal) {
      m_fCompareVal = compareVal;
    }

    @Override
    public boolean accept(int val) {
      return val >= m_nCompareVal;
    }

    @Override
    public boolean accept(double val) {
      return val >= m_fCompareVal;
    }
  }

  public static class SearchLT implements SearchI, SearchD {

    int m_nCompareVal;
    double m_fCompareVal;

    public SearchLT(int compareVal) {
      m_nCompareVal = compareVal;
    }

    public SearchLT(double compareVal) {
      m_fCompareVal = compareVal;
    }

    @Override
    public boolean accept(int val) {
      return val < m_nCompareVal;
    }

    @Override
    public boolean accept(double val) {
      return val < m_fCompareVal;
    }
  }

  public static class SearchGT implements SearchI, SearchD {

    int m_nCompareVal;
    double m_fCompareVal;

    public SearchGT(int compareVal) {
      m_nCompareVal = compareVal;
    }

    public SearchGT(double compareVal) {
      m_fCompareVal = compareVal;
    }

    @Override
    public boolean accept(int val) {
      return val > m_nCompareVal;
    }

    @Override
    public boolean accept(double val) {
      return val > m_fCompareVal;
    }
  }

  public static int[] findAll(double[] arr, SearchD search) {
    return findAll(arr, 0, arr.length, search);
  }

  /**
   * Scans [startIdx, endIdx) and returns matching indices in ascending order, or an empty array
   * when none match.
   */
  public static int[] findAll(double[] arr, int startIdx, int endIdx, SearchD search) {
    ArrayList<Integer> alRet = new ArrayList<>();
    for (int n = startIdx; n < endIdx; n++) {
      if (search.accept(arr[n])) {
        alRet.add(n);
      }
    }
    return ArrayOps.toArrayI(alRet);
  }

  public static int[] findAll(int[] arr, SearchI search) {
    return findAll(arr, 0, arr.length, search);
  }

  public static int[] findAll(int[] arr, int startIdx, int endIdx, SearchI search) {
    ArrayList<Integer> alRet = new ArrayList<>();
    for (int n = startIdx; n < endIdx; n++) {
      if (search.accept(arr[n])) {
        alRet.add(n);
      }
    }
    return ArrayOps.toArrayI(alRet);
  }

  /**
   * The result follows the order of idx, and a repeated index repeats its value.
   */
  public static double[] getValues(double[] arr, int[] idx) {
    double[] ret = new double[idx.length];
    for (int n = 0; n < idx.length; n++) {
      ret[n] = arr[idx[n]];
    }
    return ret;
  }

  public static int[] getValues(int[] arr, int[] idx) {
    int[] ret = new int[idx.length];
    for (int n = 0; n < idx.length; n++) {
      ret[n] = arr[idx[n]];
    }
    return ret;
  }

  /**
   * Sorts a copy of the smaller array and binary-searches each element of the larger. The HashSet
   * drops duplicates and the final sort makes the output ascending: {5, 2, 2, 1} and {7, 5, 2}
   * give {2, 5}.
   */
  public static int[] intersect(int[] vals1, int[] vals2) {
    HashSet<Integer> intersection = new HashSet<>();
    int[] smallArr = (vals1.length <= vals2.length) ? vals1 : vals2;
    int[] largeArr = (vals1.length <= vals2.length) ? vals2 : vals1;
    smallArr = Arrays.copyOf(smallArr, smallArr.length);
    Arrays.sort(smallArr);
    for (int v : largeArr) {
      if (Arrays.binarySearch(smallArr, v) >= 0) {
        intersection.add(v);
      }
    }
    int[] ret = toArrayI(intersection);
    Arrays.sort(ret);
    return ret;
  }

  /**
   * Works in place; NaN entries are never below the threshold, so they stay as they are.
   */
  public static void setValuesBelow(double[] arr, double threshold, double newVal) {
    for (int n = 0; n < arr.length; n++) {
      if (arr[n] < threshold) {
        arr[n] = newVal;
      }
    }
  }

  /**
   * The full convolution has x.length + y.length - 1 entries. The central option keeps x.length of
   * them from offset y.length/2, which lines the output up with x; lengths 10 and 5 give 14
   * entries and keep [2, 12).
   */
  public static double[] convolve(double[] x, double[] y, boolean bCentral) {
    double[] ret = MathArrays.convolve(x, y);
    if (bCentral) {
      int startAt = y.length / 2;
      ret = Arrays.copyOfRange(ret, startAt, x.length + startAt);
    }
    return ret;
  }

  public static boolean containsNaN(double[] arr) {
    for (double v : arr) {
      if (Double.isNaN(v)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rejects NaN and both infinities; an empty array returns true.
   */
  public static boolean containsOnlyFinite(double[] arr) {
    for (double v : arr) {
      if (!Double.isFinite(v)) {
        return false;
      }
    }
    return true;
  }
}
