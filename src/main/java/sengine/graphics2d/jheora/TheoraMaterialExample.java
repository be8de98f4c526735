/*
 * Opens a TheoraMaterial and builds a full-window quad in create(). Each render() advances the
 * requested playback position by the frame time, draws the quad with the material's shader once a
 * frame is ready, unbinds the material, and runs the engine garbage collector once per frame.
 */
package sengine.graphics2d.jheora;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import sengine.GarbageCollector;
import sengine.graphics2d.Shader;

/**
 * Example: plays the video named on the command line in a loop, filling a desktop window.
 */
public class TheoraMaterialExample extends ApplicationAdapter
{
	private final String filename;

	private TheoraMaterial material;
	private Mesh quad;
	private float elapsed = 0;

	public TheoraMaterialExample(String filename)
	{
		this.filename = filename;
	}

	@Override
	public void create()
	{
		material = new TheoraMaterial(filename);

		// x and y in clip space, then s and t; t 0 is the top row of the planes.
		quad = new Mesh(true, 4, 0, new VertexAttribute(VertexAttributes.Usage.Position, 2, ShaderProgram.POSITION_ATTRIBUTE), VertexAttribute.TexCoords(0));
		// Four corners as a triangle fan, counterclockwise from bottom left; the bottom corners
		// take t 1, so the top row of the planes lands at the top of the window.
		quad.setVertices(new float[] { -1, -1, 0, 1, 1, -1, 1, 1, 1, 1, 1, 0, -1, 1, 0, 0 });
	}

	@Override
	public void render()
	{
		elapsed += Gdx.graphics.getDeltaTime();
		// The modulo wraps playback: with a duration of 2.9, an elapsed time of 3.0 requests about
		// 0.1.
		material.requestPosition(elapsed % material.duration);

		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		Shader shader = material.bind();

		// bind() gives null until a frame is ready; unbind() still runs either way.
		if (shader != null)
		{
			quad.render(shader.bind(), GL20.GL_TRIANGLE_FAN);
		}

		material.unbind();

		GarbageCollector.collect(false);
	}

	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		// args[0] is both the title and the video, so main needs one argument.
		config.setTitle(args[0]);
		config.setWindowedMode(640, 480);

		new Lwjgl3Application(new TheoraMaterialExample(args[0]), config);
	}
}
