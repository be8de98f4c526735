/*
 * Gives a float clock in seconds counting from when the Sys class is first initialized, and prints
 * tagged lines, info to standard output and errors to standard error with an optional stack trace.
 */
package sengine;

/**
 * Engine clock and log.
 */
public class Sys
{
	private static final long startTime = System.nanoTime();

	/**
	 * @return Seconds since the engine started.
	 */
	public static float getTime()
	{
		return (System.nanoTime() - startTime) / 1e9f;
	}

	public static void info(String tag, String text)
	{
		System.out.println(tag + ": " + text);
	}

	public static void error(String tag, String text)
	{
		System.err.println(tag + ": " + text);
	}

	public static void error(String tag, String text, Throwable e)
	{
		error(tag, text);
		e.printStackTrace();
	}
}
