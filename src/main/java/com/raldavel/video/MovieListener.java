/*
 * Callbacks that receive a movie's progress percent and error messages.
 */
package com.raldavel.video;

public interface MovieListener {

	public double progress();
	public void setProgress(double progress);
	public void displayError(String message);
	
}
