/*
 * Keeps a static list of Collectible objects and asks each one to release its resources on every
 * collect(); one that answers true leaves the list and must be added again to be collected later.
 */
package sengine;

import com.badlogic.gdx.utils.Array;

/**
 * Releases the resources of registered objects that are no longer used.  The application runs
 * collect() once a frame, on its own thread.
 */
public class GarbageCollector
{
	public interface Collectible
	{
		/**
		 * @param force True to release resources even if still in use.
		 * @return True if released, which ends the registration.
		 */
		boolean performGC(boolean force);
	}

	private static final Array<Collectible> collectibles = new Array<>();

	public static void add(Collectible collectible)
	{
		collectibles.add(collectible);
	}

	public static void collect(boolean force)
	{
		// Walking from the end means removeIndex only shifts entries already visited, so none is
		// skipped.
		for (int i = collectibles.size - 1; i >= 0; i--)
		{
			if (collectibles.get(i).performGC(force))
			{
				collectibles.removeIndex(i);
			}
		}
	}
}
