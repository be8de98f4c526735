/*
 * Holds a shader filename and compiles it on the first bind() that reaches this object, so load()
 * does no GL work; later binds reuse the program.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import sengine.File;

/**
 * A shader program from one GLSL file, whose vertex and fragment parts stand under #ifdef VERTEX
 * and #ifdef FRAGMENT.  Compiled on first bind, on the GL thread.
 */
public class Shader
{
	public final String filename;

	private ShaderProgram program = null;

	private Shader(String filename)
	{
		this.filename = filename;
	}

	public static Shader load(String filename)
	{
		return new Shader(filename);
	}

	public ShaderProgram bind()
	{
		if (program == null)
		{
			String source = File.open(filename, true, true).readString();

			// Prefixing each stage with its own define lets one source yield both stages.
			ShaderProgram compiled = new ShaderProgram("#define VERTEX\n" + source, "#define FRAGMENT\n" + source);

			if (!compiled.isCompiled())
			{
				// program stays null on failure, so the next bind() reads and compiles the file
				// again.
				throw new RuntimeException("Failed to compile " + filename + ": " + compiled.getLog());
			}

			program = compiled;
		}

		program.bind();

		return program;
	}
}
