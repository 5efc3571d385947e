package com.raldavel.util.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ExtremaPythonTest {

	// a peak at 1, a flat valley over 3..5 (reported at its middle), a rise to the end
	private static final double[] SERIES = { 1, 3, 2, 0, 0, 0, 4, 5, 6 };

	@Test
	void maximaAndMinimaWithoutEndPoints() {
		ExtremaPython e = new ExtremaPython(SERIES);
		assertArrayEquals(new int[] { 1 }, e.getMaxIndexes());
		assertArrayEquals(new double[] { 3 }, e.getMaxValues());
		assertArrayEquals(new int[] { 4 }, e.getMinIndexes());
		assertArrayEquals(new double[] { 0 }, e.getMinValues());
	}

	@Test
	void endPointsJoinTheSideTheirSlopeGives() {
		ExtremaPython e = new ExtremaPython(SERIES, true);
		// the last point is stored as one past the last index, its value is the last value
		assertArrayEquals(new int[] { 1, 9 }, e.getMaxIndexes());
		assertArrayEquals(new double[] { 3, 6 }, e.getMaxValues());
		assertArrayEquals(new int[] { 0, 4 }, e.getMinIndexes());
		assertArrayEquals(new double[] { 1, 0 }, e.getMinValues());
	}

	@Test
	void peakJustBeforeTheLastPointIsFound() {
		assertArrayEquals(new int[] { 1 }, new ExtremaPython(new double[] { 0, 2, 1 }).getMaxIndexes());
	}
}
