/*
 * Wraps work in a Task whose process() runs once per start(), on the caller's thread or a new one;
 * the started and running flags are shared between the starting thread and the worker, and reset()
 * works only after process() ends.
 */
package sengine;

/**
 * Runs engine work away from the render thread.
 */
public class Processor
{
	public static abstract class Task implements Runnable
	{
		private final boolean async;
		private final boolean daemon;
		private final boolean lowPriority;

		private boolean started = false;
		private volatile boolean running = false;

		/**
		 * @param async True to run process() on a thread of its own, false to run it in start().
		 * @param daemon True if the thread must not keep the application alive.
		 * @param startNow True to start at once.
		 * @param lowPriority True to run below the render thread's priority.
		 */
		public Task(boolean async, boolean daemon, boolean startNow, boolean lowPriority)
		{
			this.async = async;
			this.daemon = daemon;
			this.lowPriority = lowPriority;

			if (startNow)
			{
				start();
			}
		}

		/**
		 * Runs process() once; a task that has started does nothing more until reset().
		 */
		public void start()
		{
			// Checking and setting started under the lock lets just one of several concurrent
			// start() calls go on.
			synchronized (this)
			{
				if (started)
				{
					return;
				}

				started = true;
				// Set before the thread exists, so isRunning() is already true when start()
				// returns.
				running = true;
			}

			if (!async)
			{
				run();
				return;
			}

			Thread thread = new Thread(this, getClass().getSimpleName());
			thread.setDaemon(daemon);

			if (lowPriority)
			{
				thread.setPriority(Thread.MIN_PRIORITY);
			}

			thread.start();
		}

		/**
		 * Makes a finished task ready to start again.
		 */
		public synchronized void reset()
		{
			// While process() is still running this does nothing, so started stays set and start()
			// stays a no-op.
			if (!running)
			{
				started = false;
			}
		}

		public boolean isRunning()
		{
			return running;
		}

		@Override
		public void run()
		{
			try
			{
				process();
			}
			finally
			{
				// Cleared in finally, so a process() that throws still ends as not running.
				running = false;
			}
		}

		protected abstract void process();
	}
}
