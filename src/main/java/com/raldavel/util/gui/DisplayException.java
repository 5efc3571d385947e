package com.raldavel.util.gui;

/**
 * Error while trying to detect displays
 */
public class DisplayException extends Exception {
	
	/**
	 * The message states why detection failed, such as how many displays were found.
	 */
	public DisplayException(String error) {
		super(error);
	}
}
