/*
 * Turns a filename into a libGDX file handle, from the packaged files (Gdx.files.internal) or as
 * an absolute path, and reports a missing file as null or as an exception naming it.
 */
package sengine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

/**
 * Engine file lookup.
 */
public class File
{
	/**
	 * @param packaged True to look among the packaged files (assets, then the classpath) before the disk.
	 * @param required True to fail when the file is missing, false to return null.
	 */
	public static FileHandle open(String filename, boolean packaged, boolean required)
	{
		FileHandle file = packaged ? Gdx.files.internal(filename) : Gdx.files.absolute(filename);

		if (!file.exists())
		{
			if (required)
			{
				throw new RuntimeException("File not found: " + filename);
			}

			return null;
		}

		return file;
	}
}
