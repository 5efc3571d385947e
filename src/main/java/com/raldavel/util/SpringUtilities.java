package com.raldavel.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid placement for panels laid out with a SpringLayout.
 */
public class SpringUtilities {

	/**
	 * Lays the container's first rows * cols children out in a grid, each column as wide as its
	 * widest cell and each row as tall as its tallest, starting at (initX, initY) with the given
	 * gaps, and sizes the container to fit.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initX, int initY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();
		Spring x = Spring.constant(initX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, layout.getConstraints(parent.getComponent(r * cols + c)).getWidth());
			}
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setX(x);
				cons.setWidth(width);
			}
			x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
		}
		Spring y = Spring.constant(initY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, layout.getConstraints(parent.getComponent(r * cols + c)).getHeight());
			}
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints cons = layout.getConstraints(parent.getComponent(r * cols + c));
				cons.setY(y);
				cons.setHeight(height);
			}
			y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
		}
		SpringLayout.Constraints parentCons = layout.getConstraints(parent);
		parentCons.setConstraint(SpringLayout.SOUTH, y);
		parentCons.setConstraint(SpringLayout.EAST, x);
	}

	/**
	 * Fixes the component's preferred, minimum and maximum size.
	 */
	public static void setSize(Component c, int width, int height) {
		Dimension d = new Dimension(width, height);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
		c.setMaximumSize(d);
	}
}
