/*
 * A MovieListener that prints each progress value as a percent and each error message to the
 * console, while progress() always returns 0.
 */
package com.raldavel.video;

public class PyImplemtation implements MovieListener {

	@Override
	public double progress() {
		return 0.0;
	}

	@Override
	public void setProgress(double progress) {
		System.out.println("Percent Complete: " + progress + "%");
	}
	
	@Override
	public void displayError(String message)
	{
		System.out.println(message);
	}

}
