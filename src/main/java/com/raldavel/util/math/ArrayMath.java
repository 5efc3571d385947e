package com.raldavel.util.math;

import java.util.Arrays;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Utility class to make performing operations on arrays easy.
 *
 */
public class ArrayMath {

	/**
	 * Operation enums including in place (_IP) variations.
	 * @see {@link #operation(double[], double[], ArrayMath.OP)}
	 */
	public enum OP {
		ADD,
		ADD_IP(true),
		SUBTRACT,
		SUBTRACT_IP(true),
		MULTIPLY,
		MULTIPLY_IP(true),
		POWER,
		POWER_IP(true),
		DIVIDE,
		DIVIDE_IP(true),
		MOD,
		MOD_IP(true),
		SIN,
		SIN_IP(true),
		COS,
		COS_IP(true),
		TANH,
		TANH_IP(true),
		NEGATIVE,
		NEGATIVE_IP(true),
		MEAN,
		ABS,
		ABS_IP(true),
		EUCLIDIAN_SIZE;

		/**
		 * Flag to use in place operations.
		 */
		boolean m_bIsInPlace = false;
		/**
		 * Only the _IP constants pass true. All others use the no-argument constructor and get a
		 * fresh output array.
		 */
		OP(boolean bInPlace){
			m_bIsInPlace = bInPlace;
		}
		OP(){
			m_bIsInPlace = false;
		}
	}

	/**
	 * Perform operation with 2 array inputs.  if the lengths of the
	 * arrays are equal than they will just perform a normal operation.
	 * If one of the arrays have a value length of 1 then it is expanded
	 * and performs a operation for the larger array. Otherwise it throws an IllegalArgumentException.
	 *
	 * @param values1 Array with values 1
	 * @param values2 Array with values 2
	 * @param operator {@link ArrayMath.OP} operation to perform on the 2 value arrays
	 * @return if the operation IS NOT an in place operation then it will return a new double[] otherwise the first values array is returned.
	 */
	public static double[] operation(double[] values1, double[] values2, OP operator){
		if(values1 == null) {
			throw new IllegalArgumentException("Values 1 array cannot be null");
		}
		if(values2 == null) {
			throw new IllegalArgumentException("Values 2 array cannot be null");
		}
		// Only a length-1 array is broadcast against a longer one. Two empty arrays, or two
		// length-1 arrays, are equal in length and take the normal path, so an empty pair returns
		// an empty array.
		if(values1.length != values2.length){
			if(values2.length == 1 && values1.length > 1){
				double[] tmp = new double[values1.length];
				Arrays.fill(tmp, values2[0]);
				// A length-1 values1 is copied into a fresh array, so an in-place operator writes
				// into that copy: the caller's values1 stays unchanged and the returned array is a
				// new one.
				return operation(values1, tmp, operator);
			} else if(values1.length == 1 && values2.length > 1){
				double[] tmp = new double[values2.length];
				Arrays.fill(tmp, values1[0]);
				return operation(tmp, values2, operator);
			}
			throw new IllegalArgumentException("Value arrays must be the same length. v1=" + values1.length + ", v2=" + values2.length);
		}

		// For _IP operators the destination is values1 itself. The helpers read index n before
		// writing it, so writing over the input does not disturb later elements.
		double[] destination;
		if(!operator.m_bIsInPlace){
			destination = new double[values1.length];
		} else{
			destination = values1;
		}
		switch(operator){
			case ADD_IP:
			case ADD:
				return add(values1, values2, destination, operator.m_bIsInPlace);
			case SUBTRACT_IP:
			case SUBTRACT:
				return subtract(values1, values2, destination, operator.m_bIsInPlace);
			case MULTIPLY_IP:
			case MULTIPLY:
				return multiply(values1, values2, destination, operator.m_bIsInPlace);
			case DIVIDE_IP:
			case DIVIDE:
				return divide(values1, values2, destination, operator.m_bIsInPlace);
			case POWER_IP:
			case POWER:
				return power(values1, values2, destination, operator.m_bIsInPlace);
			case MOD_IP:
			case MOD:
				return mod(values1, values2, destination, operator.m_bIsInPlace);
            case EUCLIDIAN_SIZE:
                // EUCLIDIAN_SIZE has no _IP variant, so it always fills a new array, e.g. 3 and 4
                // give 5.
                return euclidian_size(values1, values2, destination);
			default:
				throw new IllegalArgumentException("Operation " + operator + " is not defined for method with 2 array inputs");
		}
	}

	/**
	 * Perform operation with a single input array where the double input will be applied to every value in the input array.
	 * @see {@link ArrayMath#operation(double[], double[], ArrayMath.OP)}
	 * @param values Input arr
	 * @param value Value to apply to every value in the input.
	 * @param operator Operation to perform.
	 * @return if the operation IS NOT an in place operation then it will return a new double[] otherwise the input values array is returned.
	 */
	public static double[] operation(double[] values, double value, OP operator){
		if(values == null) {
			throw new IllegalArgumentException("Values array cannot be null");
		}

		double[] destination;
		if(!operator.m_bIsInPlace){
			destination = new double[values.length];
		} else{
			destination = values;
		}

		switch(operator){
			case ADD_IP:
			case ADD:
				return add(values, value, destination, operator.m_bIsInPlace);
			case SUBTRACT_IP:
			case SUBTRACT:
				// Subtraction is done as addition of the negated scalar, e.g. subtracting 2.5 adds
				// -2.5.
				return add(values, -value, destination, operator.m_bIsInPlace);
			case MULTIPLY_IP:
			case MULTIPLY:
				return multiply(values, value, destination, operator.m_bIsInPlace);
			case DIVIDE_IP:
			case DIVIDE:
				// Division is done as multiplication by the reciprocal, e.g. dividing by 4
				// multiplies by 0.25. A zero divisor gives a factor of Infinity, so the results
				// become infinite or NaN and no exception is thrown.
				return multiply(values, 1.0d / value, destination, operator.m_bIsInPlace);
			case POWER_IP:
			case POWER:
				return power(values, value, destination, operator.m_bIsInPlace);
			case MOD_IP:
			case MOD:
				return mod(values, value, destination, operator.m_bIsInPlace);
			default:
				throw new IllegalArgumentException("Operation " + operator + " is not defined for method with an array and a double input");
		}
	}

	/**
	 * Perform operation with a single input array where the int input will be applied to every value in the input array.
	 * @see {@link ArrayMath#operation(double[], double[], ArrayMath.OP)}
	 * @param values Input arr
	 * @param value Value to apply to every value in the input.
	 * @param operator Operation to perform.
	 * @return if the operation IS NOT an in place operation then it will return a new int[] otherwise the input values array is returned.
	 */
	public static int[] operation(int[] values, int value, OP operator){
		if(values == null) {
			throw new IllegalArgumentException("Values array cannot be null");
		}

		int[] destination;
		if(!operator.m_bIsInPlace){
			destination = new int[values.length];
		} else{
			destination = values;
		}

		switch(operator){
			case ADD_IP:
			case ADD:
				// Integer sums and products wrap silently on overflow.
				return add(values, value, destination, operator.m_bIsInPlace);
			case SUBTRACT_IP:
			case SUBTRACT:
				// Negating Integer.MIN_VALUE wraps back to itself, but the sum then wraps to the
				// same value that subtraction would give, so the result still matches.
				return add(values, -value, destination, operator.m_bIsInPlace);
			case MULTIPLY_IP:
			case MULTIPLY:
				return multiply(values, value, destination, operator.m_bIsInPlace);
			case DIVIDE_IP:
			case DIVIDE:
				// Integer division truncates toward zero, e.g. -7 / 2 gives -3. A zero divisor
				// throws ArithmeticException, and if the array is empty nothing is divided so
				// nothing is thrown.
				return divide(values, value, destination, operator.m_bIsInPlace);
			default:
				throw new IllegalArgumentException("Operation " + operator + " is not defined for method with an array and a double input");
		}
	}
	/**
	 * Perform operation on every value of a single input array.
	 * @see {@link ArrayMath#operation(double[], double[], ArrayMath.OP)}
	 * @param values Input array
	 * @param operator Operation to perform.
	 * @return if the operation IS NOT an in place operation then it will return a new double[] otherwise the input values array is returned.
	 */
	public static double[] operation(double[] values, OP operator){
		if(values == null) {
			throw new IllegalArgumentException("Values array cannot be null");
		}

		double[] destination;
		if(!operator.m_bIsInPlace){
			destination = new double[values.length];
		} else{
			destination = values;
		}
		switch(operator){
			case SIN_IP:
			case SIN:
				return sin(values, destination);
			case COS_IP:
			case COS:
				return cos(values, destination);
			case NEGATIVE_IP:
			case NEGATIVE:
				return negative(values, destination);
			case ABS_IP:
			case ABS:
				return abs(values, destination);
			// TANH is listed before TANH_IP, unlike the other pairs. Order within a case group has
			// no effect.
			case TANH:
			case TANH_IP:
				return tanh(values, destination);
			default:
				throw new IllegalArgumentException("Operation " + operator + " is not defined on a single array.");
		}
	}

	/**
	 * Return an operation performed on an array and returns a double value from this operation.
	 * @param values Input array.
	 * @param operator Operation to perform (ADD for the sum, MEAN for the average).
	 * @return The double result of the operation.
	 */
	public static double operationD(double[] values, OP operator){
		if(values == null) {
			throw new IllegalArgumentException("Values array cannot be null");
		}
		// Only plain ADD and MEAN are accepted here; the _IP forms fall to the exception.
		switch(operator){
			case ADD:
				return sum(values);
			case MEAN:
				return average(values);
			default:
				throw new IllegalArgumentException("Operation " + operator + " is not defined for method with an array and returning a double");
		}
	}

	/**
	 * Use linear regression to find the slope of the input array.
	 * @param xVals X values for regression
	 * @param yVals Y vals for regression
	 * @param forceThroughZero Whether to force the intercept to go through 0.
	 * @return Slope of the regression line.
	 */
	public static double findRegressionSlope(double[] xVals, double[] yVals, boolean forceThroughZero){
		if(xVals == null) {
			throw new IllegalArgumentException("X values cannot be null");
		}
		if(yVals == null) {
			throw new IllegalArgumentException("Y values cannot be null");
		}
		if(xVals.length != yVals.length) {
			throw new IllegalArgumentException("X, Y value arrays must be the same length. x=" + xVals.length + ", y=" + yVals.length);
		}
		// The SimpleRegression flag means "include intercept", so it is the negation of
		// forceThroughZero.
		SimpleRegression regression = new SimpleRegression(!forceThroughZero);
		int len = xVals.length;
		for(int n = 0; n < len ; ++n){
			regression.addData(xVals[n], yVals[n]);
		}

		// With fewer than two points SimpleRegression returns NaN rather than throwing.
		return regression.getSlope();
	}

	private static double[] add(double[] v1, double[] v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] += v2[n];
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] + v2[n];
			}
			return destination;
		}
	}

	/**
	 * Also serves SUBTRACT in the scalar overloads, which pass the negated value.
	 */
	private static double[] add(double[] v1, double v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] += v2;
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] + v2;
			}
			return destination;
		}
	}

	private static int[] add(int[] v1, int v2, int[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] += v2;
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] + v2;
			}
			return destination;
		}
	}

	private static double[] subtract(double[] v1, double[] v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] -= v2[n];
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] - v2[n];
			}
			return destination;
		}
	}

	/**
	 * Math.pow returns NaN for a negative base with a non-integer exponent, e.g. pow(-8, 1/3.0).
	 */
	private static double[] power(double[] v1, double[] v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] = Math.pow(v1[n], v2[n]);
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = Math.pow(v1[n], v2[n]);
			}
			return destination;
		}
	}

	private static double[] power(double[] v1, double v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] = Math.pow(v1[n], v2);
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = Math.pow(v1[n], v2);
			}
			return destination;
		}
	}

	/**
	 * Java's % on doubles keeps the sign of the dividend, e.g. -7 % 3 gives -1, and a zero divisor
	 * gives NaN.
	 */
	private static double[] mod(double[] v1, double[] v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] %= v2[n];
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] % v2[n];
			}
			return destination;
		}
	}
	private static double[] mod(double[] v1, double v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] %= v2;
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] % v2;
			}
			return destination;
		}
	}

	private static double[] multiply(double[] v1, double[] v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] *= v2[n];
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] * v2[n];
			}
			return destination;
		}
	}
	/**
	 * Also serves DIVIDE in the scalar overload, which passes the reciprocal.
	 */
	private static double[] multiply(double[] v1, double v2, double[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] *= v2;
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] * v2;
			}
			return destination;
		}
	}

	private static int[] multiply(int[] v1, int v2, int[] destination, boolean bInPlace){
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] *= v2;
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] * v2;
			}
			return destination;
		}
	}

	private static double[] divide(double[] v1, double[] v2, double[] destination, boolean bInPlace) {
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] /= v2[n];
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] / v2[n];
			}
			return destination;
		}
	}

	/**
	 * A zero divisor throws ArithmeticException at the first element, and for in-place operations
	 * nothing has been written yet.
	 */
	private static int[] divide(int[] v1, int v2, int[] destination, boolean bInPlace) {
		int len = v1.length;
		if(bInPlace){
			for(int n = 0; n < len; ++n){
				v1[n] /= v2;
			}
			return v1;
		} else{
			for(int n = 0; n < len; ++n){
				destination[n] = v1[n] / v2;
			}
			return destination;
		}
	}

	private static double[] sin(double[] in, double[] destination){
		int end = in.length;
		for(int n = 0; n < end; ++n){
			destination[n] = Math.sin(in[n]);
		}
		return destination;
	}

	private static double[] cos(double[] in, double[] destination){
		int end = in.length;
		for(int n = 0; n < end; ++n){
			destination[n] = Math.cos(in[n]);
		}
		return destination;
	}

	private static double[] tanh(double[] in, double[] destination){
		int end = in.length;
		for(int n = 0; n < end; ++n){
			destination[n] = Math.tanh(in[n]);
		}
		return destination;
	}


    /**
     * The lengths of b and destination must be at least a.length. operation() guarantees this by
     * making the lengths equal first.
     */
    private static double[] euclidian_size(double[] a, double[] b, double[] destination){
        int end = a.length;
        for(int n = 0; n < end; ++n){
            destination[n] = Math.sqrt(a[n]*a[n] + b[n]*b[n]);
        }
        return destination;
    }

	private static double[] abs(double[] in, double[] destination){
		int end = in.length;
		for(int n = 0; n < end; ++n){
			destination[n] = Math.abs(in[n]);
		}
		return destination;
	}

	private static double[] negative(double[] in, double[] destination){
		int end = in.length;
		for(int n = 0; n < end; ++n){
			destination[n] = -in[n];
		}
		return destination;
	}

	/**
	 * Summation is a plain running total, so large and small magnitudes mixed together can lose
	 * precision. An empty array sums to 0.
	 */
	private static double sum(double[] arr){
		double sum = 0;
		for( double d : arr){
			sum += d;
		}
		return sum;
	}

	private static double average(double[] values){
		// An empty array gives 0 / 0, which is NaN.
		return sum(values) / values.length;
	}
}
