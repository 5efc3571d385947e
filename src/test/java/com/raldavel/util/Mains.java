package com.raldavel.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: runs code with its standard output captured, or a class's main in a JVM of its own. */
public class Mains {
	public interface Code {
		void run() throws Exception;
	}

	/** What code prints to System.out. */
	public static String printed(Code code) throws Exception {
		return printed(code, "");
	}

	/** What code prints to System.out, still capturing after it returns until the printed text holds awaited (a minute at most). */
	public static String printed(Code code, String awaited) throws Exception {
		PrintStream orig = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			code.run();
			for (int n = 0; n < 1200 && !out.toString().contains(awaited); n++)
				Thread.sleep(50);
		} finally {
			System.setOut(orig);
		}
		return out.toString();
	}

	/**
	 * Starts main's class in a JVM of its own with this test's class path, headless, with dir as
	 * its working directory and user.home, its standard output and error going to dir/out.txt.
	 */
	public static Process java(File dir, Class<?> main, String... args) throws IOException {
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), main.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	}
}
