package com.raldavel.nms.model;

import org.apache.log4j.Logger;

public class ModelLog
{
	public static Logger get()
	{
		// Every caller gets the shared "com.raldavel.app" logger.
		return Logger.getLogger("com.raldavel.app");
	}
}
