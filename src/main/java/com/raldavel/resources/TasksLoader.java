/*
 * Opens the bundled tasks/tasks.cfg resource. A missing resource, or a thrown exception (which is
 * logged), gives null.
 */
package com.raldavel.resources;

import com.raldavel.util.Log;

import java.io.InputStream;

/**
 * 
 * A convenience class for loading tasks.cfg.
 */
public class TasksLoader
{
	public static InputStream getTasksCfg()
	{
		try
		{
			return TasksLoader.class.getResourceAsStream("tasks/tasks.cfg");
		}
		catch (Exception ex)
		{
			Log.get().error("Error loading tasks.cfg", ex);
			return null;
		}
	}
}
