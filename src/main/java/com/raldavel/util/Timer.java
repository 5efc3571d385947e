/*
 * Keeps process-wide named stopwatches in two static maps and prints readings to standard output.
 * start stores a nanoTime stamp per name; end either prints and discards that stamp, or, when
 * accumulating, adds the elapsed time to a per-name MultiTimer while keeping the stamp.
 * showAverage and profile read the accumulated total and count, and reset clears them.
 */
package com.raldavel.util;

import java.util.HashMap;

public class Timer {
	private static HashMap<String,Long> m_hmTimers = new HashMap<String, Long>();
	/**
	 * Accumulated durations and counts per name, kept until reset removes them.
	 */
	private static HashMap<String,MultiTimer> m_hmMultiTimers = new HashMap<String, Timer.MultiTimer>();
	
	private static class MultiTimer {
		long m_nDuration = 0;
		int m_nCount = 0;
		MultiTimer() {
		}
		
		void add(long startTime) {
			m_nDuration += System.nanoTime() - startTime;
			m_nCount++;
		}
	}

	public static void start(String name) {
		m_hmTimers.put(name, System.nanoTime());
	}
	
	public static void end(String name) {
		end(name, false);
	}
	
	public static void end(String name,  boolean bAccumulate) {
		if (bAccumulate) {
			if (!m_hmMultiTimers.containsKey(name))
				m_hmMultiTimers.put(name, new MultiTimer());
			// The start stamp stays in place, so repeated accumulating ends without a new start
			// all measure from the same stamp.
			m_hmMultiTimers.get(name).add(m_hmTimers.get(name));
		}
		else
			System.out.printf("End timer-%s: %s\n", name, getTiming(System.nanoTime() - m_hmTimers.remove(name)));
	}
	
	public static void poll(String name) {
		System.out.println("Poll timer-" + name + ": " + getTiming(System.nanoTime() - m_hmTimers.get(name)));
	}
	
	/**
	 * When accumulated stats exist only they are dropped and the start stamp is left alone;
	 * otherwise the timer is restarted.
	 */
	public static void reset(String name) {
		if (m_hmMultiTimers.containsKey(name))
			m_hmMultiTimers.remove(name);
		else
			start(name);
	}

	public static void showAverage(String name) {
		System.out.printf("Average time-%s: %s\n", name, getTiming(m_hmMultiTimers.get(name).m_nDuration / m_hmMultiTimers.get(name).m_nCount));
	}
	
	public static void profile(String name) {
		MultiTimer mt = m_hmMultiTimers.get(name);
		System.out.printf("%s: mean=%s, total=%s\n", name, getTiming(mt.m_nDuration / mt.m_nCount), getTiming(mt.m_nDuration));
	}
	
	/**
	 * For 1,234,500,000 ns, durationS is 1.2345, seconds is 1 and ms is 234.5, giving "1s
	 * 234.5ms".
	 */
	private static String getTiming(long duration) {
		double durationS = duration / 1e9;
		int seconds = (int)durationS;
		double ms = (durationS % 1) * 1000; // remove the whole number and then mult by 1000 to convert to ms 
		return String.format("%ds %.1fms", seconds, ms);
	}
}
