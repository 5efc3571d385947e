/*
 * Smooths a sample series with a third-order recursive filter whose gain and three feedback
 * coefficients are picked per frame rate from the static FILTERS table, which is filled once when
 * the class loads. The constructor looks up the rate and sets the padding length. doublePassFilter
 * then pads both ends by point reflection, runs filterLoop, reverses, runs it again, reverses back
 * and cuts the padding off. Filtering in both directions cancels the phase shift a single pass
 * would add. Each instance is bound to one input array.
 */
package com.raldavel.util.math;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Butterworth filter applied in a forward and a backward pass.
 */
public class ButterworthFilter {

  // The actual filter we'll use
  private static class Filter {

    // Frame rate implemented
    double m_rate;

    // "Gain" parameter
    double m_gain;

    // "zi" parameter
    double[] m_zi;

    Filter(double rate, long binGain, long binZI0, long binZI1, long binZI2) {
      m_rate = rate;
      m_gain = unbin(binGain);
      m_zi = new double[]{unbin(binZI0), unbin(binZI1), unbin(binZI2)};
    }

    // Get double value from binary long.
    private double unbin(long val) {
      // Same as Double.longBitsToDouble: putLong writes the bytes big-endian, and getDouble(0)
      // reads the same eight bytes back.
      ByteBuffer bb = ByteBuffer.allocate(64);
      bb.putLong(val);
      bb.order(ByteOrder.BIG_ENDIAN);
      return bb.getDouble(0);
    }
  }

  private static final int NZEROS = 3;
  private static final int NPOLES = 3;
  private static final int MAX_EDGE_LEN = 11;
  private static final HashMap<Double, Filter> FILTERS = new HashMap<>();

  private double[] m_input;
  private Filter m_filter;
  private int m_edgeLen;

  public ButterworthFilter(double frameRate, double[] input) {
    init(frameRate, input);
  }

  private void init(double frameRate, double[] input) {
    // The table is keyed by the exact double, so 100.0 matches but 99.9 does not.
    if (!FILTERS.containsKey(frameRate)) {
      throw new IllegalArgumentException("Only frame rates of 50, 100, 200, 250, " +
              "500, 750, 1000, 2000 are supported!");
    }
    m_filter = FILTERS.get(frameRate);
    m_input = input;
    // Padding per side is at most 11 and shrinks for short inputs: length 10 gives min(11, 4) = 4.
    m_edgeLen = Math.min(MAX_EDGE_LEN, (input.length / 2) - 1);
  }

  public double[] doublePassFilter() {
    double[] stretched = stretchWithInversion(m_input);
    double[] filtered = filterLoop(stretched);
    flip(filtered);
    filtered = filterLoop(filtered);
    flip(filtered);
    // Drops the m_edgeLen padded samples at each end, so the result has the input's length.
    return Arrays.copyOfRange(filtered, m_edgeLen, m_edgeLen + m_input.length);
  }

  /**
   * Reverses in place; for an odd length the middle element stays where it is.
   */
  private void flip(double[] arr) {
    int end = arr.length / 2;
    int n = 0;
    int m = arr.length - 1;
    while (n < end) {
      double t = arr[n];
      arr[n] = arr[m];
      arr[m] = t;
      n += 1;
      m += -1;
    }
  }

  private double[] filterLoop(double[] input) {
    double[] xv = new double[NZEROS + 1];
    double[] yv = new double[NPOLES + 1];
    double gain = m_filter.m_gain;
    double[] zi = m_filter.m_zi;

    // Fills the history as if the first sample had always been there, so the output starts near
    // input[0] instead of climbing from zero.
    for (int n = 1; n < xv.length; n++) {
      xv[n] = input[0] / gain;
      yv[n] = input[0];
    }
    double[] out = new double[input.length];
    for (int n = 0; n < input.length; n++) {
      // The shifts run oldest first, so each slot takes the older value before that value is
      // overwritten.
      xv[0] = xv[1];
      xv[1] = xv[2];
      xv[2] = xv[3];
      xv[3] = input[n] / gain;
      yv[0] = yv[1];
      yv[1] = yv[2];
      yv[2] = yv[3];
      // Numerator taps 1, 3, 3, 1 on the scaled inputs, plus feedback from the three previous
      // outputs.
      yv[3] = (xv[0] + xv[3]) + 3 * (xv[1] + xv[2]) + (zi[0] * yv[0]) + (zi[1] * yv[1])
              + (zi[2] * yv[2]);
      out[n] = yv[3];
    }
    return out;
  }

  /**
   * Each pad value is 2 * end sample - sample. With input {1, 2, 4, 7} and edgeLen 1 the output is
   * {-2, 1, 2, 4, 7, 7}.
   */
  public double[] stretchWithInversion(double[] input) {
    double[] output = new double[input.length + (m_edgeLen * 2)];
    int edgeLen = (output.length - input.length) / 2;
    System.arraycopy(input, 0, output, edgeLen, input.length);
    int n = 0, m = edgeLen + 1;
    while (n < edgeLen) {
      output[n] = 2.0 * input[0] - input[m];
      n++;
      m--;
    }
    n = output.length - 1;
    m = input.length - edgeLen;
    while (m < input.length) {
      output[n] = 2.0 * input[input.length - 1] - input[m];
      n--;
      m++;
    }
    return output;
  }

  static {
    // Each entry stores the gain and the three feedback coefficients for one supported rate as raw
    // IEEE 754 bit patterns.
    FILTERS.put(50.0, new Filter(50.0, 4619783048977864865L, 4581303620664289890L, -4623478582630761642L,
            4596855974240660023L));
    FILTERS.put(100.0, new Filter(100.0, 4630575216227035380L, 4597268442822550102L, -4616170647733543168L,
            4609749664211621350L));
    FILTERS.put(200.0, new Filter(200.0, 4642367425194968767L, 4602341032493387534L, -4612621964132788208L,
            4612308526580359073L));
    FILTERS.put(250.0, new Filter(250.0, 4646202813870626676L, 4603198840118133841L, -4611701030330700004L,
            4612632125052570403L));
    FILTERS.put(500.0, new Filter(500.0, 4658797316118565964L, 4604907259416258447L, -4610651441556684237L,
            4613283363761282564L));
    FILTERS.put(750.0, new Filter(750.0, 4666528970553800035L, 4605594058384547666L, -4610265952953343955L,
            4613501306599095841L));
    FILTERS.put(1000.0, new Filter(1000.0, 4671870323300526926L, 4605962938335157435L, -4610065721571728604L,
            4613610379069350254L));
    FILTERS.put(2000.0, new Filter(2000.0, 4685167630029011937L, 4606550613492885374L, -4609755812012425769L,
            4613774071747744200L));
  }
}
