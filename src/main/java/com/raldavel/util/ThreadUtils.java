/*
 * Holds timing and thread-pool helpers: a polling sleep measured in seconds and a pool sized from
 * the core count.
 */
package com.raldavel.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadUtils
{

	/**
	 * A start of -1 means now. An earlier start shortens the wait by the time already passed. The
	 * 1 ms polls can overshoot by about one sleep, and an interrupt restores the flag and returns
	 * early.
	 */
	public static void accurateSleep(double start, double seconds)
	{
		if (start == -1)
		{
			start = ThreadUtils.nanoTimeSec();
		}
		try
		{
			while (ThreadUtils.nanoTimeSec() - start < seconds)
			{
				Thread.sleep(1);
			}
		}
		catch (Exception e)
		{
			if (e instanceof InterruptedException)
			{
				Thread.currentThread().interrupt();
			}
			Log.get().error("Error in accurate sleep.", e);
		}
	}

	public static double nanoTimeSec()
	{
		return System.nanoTime() / 1e9;
	}

	public static ThreadPoolExecutor getThreadPoolExecutor(int milliseconds)
	{
		int numCores = Runtime.getRuntime().availableProcessors();
		ThreadPoolExecutor retThread;
		if (numCores < 2)
		{
			retThread = new ThreadPoolExecutor(1, 1, milliseconds, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		else
		{
			int coreThreads = numCores / 2;
			// For 8 cores this gives 4 core threads and at most 7. The milliseconds argument is
			// the keep-alive time for threads above the core count.
			retThread = new ThreadPoolExecutor(coreThreads, numCores - 1, milliseconds, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		return retThread;
	}
}
