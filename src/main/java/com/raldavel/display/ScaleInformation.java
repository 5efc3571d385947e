package com.raldavel.display;

import java.awt.geom.Point2D;

/**
 * Provides information needed for the calculation of the scale
 *
 */
public interface ScaleInformation
{
	/**
	 * Each Point2D holds one value per axis, x and y.
	 */
	public Point2D getScale();
	public Point2D getScreenSizePixels();
}
