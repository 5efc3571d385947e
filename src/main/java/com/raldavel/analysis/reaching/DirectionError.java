/*
 * Computes, from a start, end and target position, the unsigned angle between the movement and
 * target directions and the angle of each from the positive x axis, all in radians. The error is
 * acos of the dot product of the two unit vectors, so it lies in [0, π]; the two directions are
 * mapped into [0, 2π) by reflecting whenever the y component is negative.
 */
package com.raldavel.analysis.reaching;

import com.raldavel.util.math.ArrayMath;

import java.awt.geom.Point2D;

import org.apache.commons.math3.linear.ArrayRealVector;

public class DirectionError
{
	double m_DirectionError = -1;
	double m_MovementDirection = -1;
	double m_TargetDirection = -1;

	DirectionError(Point2D.Double startPos, Point2D.Double endPos, Point2D.Double targetPos)
	{
		//Direction Error
		ArrayRealVector targDirVector = new ArrayRealVector(new double[] { targetPos.x - startPos.x, targetPos.y - startPos.y });
		ArrayRealVector mvtDirVector = new ArrayRealVector(new double[] { endPos.x - startPos.x, endPos.y - startPos.y });

		ArrayRealVector targforDot = new ArrayRealVector(ArrayMath.operation(targDirVector.getDataRef(), 1/targDirVector.getNorm(), ArrayMath.OP.MULTIPLY));
		ArrayRealVector mvtforDot = new ArrayRealVector(ArrayMath.operation(mvtDirVector.getDataRef(), 1/mvtDirVector.getNorm(), ArrayMath.OP.MULTIPLY));

		// When the end or target equals the start, that vector has norm 0, its scaled components
		// become NaN, and the angles built from it are NaN.
		m_DirectionError = Math.acos(targforDot.dotProduct(mvtforDot));

		//Direction of Movement
		//Need to find the vector for 0 degrees, pointing right along the x-axis
		double mvtDirVectorLength = mvtDirVector.getDistance(new ArrayRealVector(new double[] { 0, 0 }));
		ArrayRealVector zeroDirVector = new ArrayRealVector(new double[] { 1, 0});
		mvtforDot = new ArrayRealVector(ArrayMath.operation(mvtDirVector.getDataRef(), 1/mvtDirVectorLength, ArrayMath.OP.MULTIPLY));
		m_MovementDirection = Math.acos(mvtforDot.dotProduct(zeroDirVector));
		// acos alone cannot tell above from below the x axis; e.g. (0, -1) gives acos(0) = π/2,
		// turned into 2π - π/2 = 3π/2.
		if(mvtDirVector.getDataRef()[1] < 0)
		{
			m_MovementDirection = 2*Math.PI - m_MovementDirection;
		}
		
		
		double targDirVectoryLength = targDirVector.getDistance(new ArrayRealVector(new double[] { 0, 0}));
		targforDot = new ArrayRealVector(ArrayMath.operation(targDirVector.getDataRef(), 1/targDirVectoryLength, ArrayMath.OP.MULTIPLY));
		m_TargetDirection = Math.acos(targforDot.dotProduct(zeroDirVector));
		if(targDirVector.getDataRef()[1] < 0)
		{
			m_TargetDirection = 2*Math.PI - m_TargetDirection;
		}
	}
}
