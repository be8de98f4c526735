/*
 * Tests TheoraMaterial on motion.ogv, a 64x48 video of 30 frames, under a headless application
 * whose GL is a stub proxy. Every upload of a 64x48 plane lands in the shared uploadedY, so each
 * test reads it straight after show() or ensureLoaded(), before another upload overwrites it. It
 * then compares the result with yPlaneOf(), which decodes the same frame on a fresh material. The
 * remaining checks cover metadata, decoded RGB, seeking, collection and rebuilding from mass().
 */
package sengine.graphics2d.jheora;

import static org.junit.jupiter.api.Assertions.*;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sengine.GarbageCollector;
import sengine.graphics2d.Material;
import sengine.mass.MassSerializable;

class TheoraMaterialTest
{
	/**
	 * The last 64x48 plane, the Y plane, given to glTexImage2D or glTexSubImage2D.
	 */
	private static byte[] uploadedY = null;

	@BeforeAll
	static void startHeadless()
	{
		new HeadlessApplication(new ApplicationAdapter() {});

		// A GL20 that draws nothing: every call succeeds, and the Y plane uploads are kept.
		Gdx.gl = Gdx.gl20 = (GL20)Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] { GL20.class }, (proxy, method, args) ->
		{
			// Both calls carry their pixels at argument index 8; the 64*48 capacity picks the Y
			// plane, and planes of other sizes are ignored.
			if (method.getName().matches("glTex(Sub)?Image2D") && args[8] instanceof ByteBuffer pixels && pixels.capacity() == 64 * 48)
			{
				uploadedY = new byte[64 * 48];
				// duplicate() copies from the start without moving the caller's buffer position.
				pixels.duplicate().position(0).get(uploadedY);
			}

			// args is null for methods without parameters.
			for (Object arg : args == null ? new Object[0] : args)
			{
				// Queries that write into an IntBuffer, such as compile and link status or
				// generated names, read back 1, so status checks pass.
				if (arg instanceof IntBuffer)
				{
					((IntBuffer)arg).put(0, 1);
				}
			}

			Class<?> type = method.getReturnType();
			// A handle of 1 rather than 0, true, and an empty log keep callers on their success
			// path; void methods get null.
			return type == int.class ? 1 : type == boolean.class ? true : type == String.class ? "" : null;
		});
	}

	/**
	 * The Y plane that show() uploads for a frame, on a new material.
	 */
	private static byte[] yPlaneOf(int frame)
	{
		// A fresh material, so the plane comes from a direct request, with no earlier frames
		// shown.
		TheoraMaterial material = new TheoraMaterial("motion.ogv");
		material.requestNow(frame);
		material.show();
		return uploadedY;
	}

	@Test
	void opensVideoWithFrameStartTimes()
	{
		TheoraMaterial material = new TheoraMaterial("motion.ogv");

		assertEquals(64, material.width);
		assertEquals(48, material.height);
		assertEquals(0.75f, material.length);
		assertEquals(30, material.totalFrames);

		for (int frame = 0; frame < 30; frame++)
		{
			// Frame start times 0.1 s apart: frame 7 starts at 0.7.
			assertEquals(frame / 10f, material.timestamps[frame], 0.001f);
		}

		// 2.9 is frame 29's start time, 29 × 0.1.
		assertEquals(2.9f, material.duration, 0.001f);
	}

	@Test
	void failsNamingMissingFileOrOtherStream()
	{
		// A missing file and an audio-only file both throw, with the filename in the message.
		for (String filename : new String[] { "missing.ogv", "audio.ogg" })
		{
			RuntimeException e = assertThrows(RuntimeException.class, () -> new TheoraMaterial(filename));
			assertTrue(e.getMessage().contains(filename), e.getMessage());
		}
	}

	@Test
	void rebuildsEndTimeOfLastPageWithoutGranule()
	{
		// The two durations must agree within 0.1 s, one frame.
		assertEquals(new TheoraMaterial("motion.ogv").duration, new TheoraMaterial("motion-nogranule.ogv").duration, 0.1f);
	}

	@Test
	void settingsFileMakesMaterialThroughType()
	{
		// Constructing the Type registers it, so Material.load can find the settings file beside
		// motion.ogv.
		new TheoraMaterial.Type();

		TheoraMaterial material = (TheoraMaterial)Material.load("motion.ogv");

		assertEquals(30, material.totalFrames);
		assertEquals(GL20.GL_SRC_ALPHA, material.srcBlendFunc);
		assertTrue(material.depthMask);
		assertEquals(Texture.TextureFilter.Nearest, material.minFilter);
		assertEquals("src/main/resources/shaders/TheoraMaterial.glsl", material.shader.filename);

		// No registered type has a settings file for audio.ogg, so load throws naming it.
		RuntimeException e = assertThrows(RuntimeException.class, () -> Material.load("audio.ogg"));
		assertTrue(e.getMessage().contains("audio.ogg"), e.getMessage());
	}

	@Test
	void getDecodesUprightRgbAndClamps()
	{
		TheoraMaterial material = new TheoraMaterial("motion.ogv");
		Pixmap picture = material.get(12);

		assertEquals(64, picture.getWidth());
		assertEquals(48, picture.getHeight());
		assertEquals(Pixmap.Format.RGB888, picture.getFormat());

		// x, y, then red, green and blue of ffmpeg's own decode of frame 12
		int[][] pixels = { { 20, 5, 253, 4, 246 }, { 40, 10, 0, 255, 0 }, { 30, 40, 24, 0, 255 }, { 50, 46, 0, 251, 237 } };

		for (int[] pixel : pixels)
		{
			// getPixel returns RGBA8888, so red is the top byte, then green and blue; each channel
			// may differ by up to 8.
			int rgba = picture.getPixel(pixel[0], pixel[1]);

			assertEquals(pixel[2], rgba >>> 24, 8);
			assertEquals(pixel[3], rgba >>> 16 & 0xFF, 8);
			assertEquals(pixel[4], rgba >>> 8 & 0xFF, 8);
		}

		// A negative frame clamps to frame 0; ByteBuffer equality compares the remaining bytes.
		assertEquals(material.get(0).getPixels(), material.get(-3).getPixels());
	}

	@Test
	void getAfterJumpMatchesFrameByFrame()
	{
		TheoraMaterial frameByFrame = new TheoraMaterial("motion.ogv");

		for (int frame = 0; frame < 17; frame++)
		{
			frameByFrame.get(frame);
		}

		// Decoding frames 0 to 16 first, then 17, must give the same bytes as jumping straight to
		// 17 on a fresh material.
		assertEquals(frameByFrame.get(17).getPixels(), new TheoraMaterial("motion.ogv").get(17).getPixels());
	}

	@Test
	void playsUploadedFrameAtPosition()
	{
		TheoraMaterial material = new TheoraMaterial("motion.ogv");

		assertFalse(material.isLoaded());
		assertNull(material.bind());

		material.requestPosition(1.0f);
		material.ensureLoaded();
		// Read at once, since yPlaneOf() below overwrites uploadedY.
		byte[] shown = uploadedY;

		assertTrue(material.isLoaded());
		assertSame(material.shader, material.bind());
		material.unbind();

		int frame = 0;

		// Finds the last frame starting at or before 1.0: with starts 0.1 apart, that is frame 10
		// if its start is at most 1.0, else frame 9.
		while (frame + 1 < material.totalFrames && material.timestamps[frame + 1] <= 1.0f)
		{
			frame++;
		}

		assertArrayEquals(yPlaneOf(frame), shown);
	}

	@Test
	void rewindShowsTargetFrame()
	{
		TheoraMaterial material = new TheoraMaterial("motion.ogv");
		material.requestNow(10);
		material.show();

		// Holding the monitor keeps the background loader out between request and show.
		synchronized (material)
		{
			material.request(0);
			material.show();
		}

		material.ensureLoaded();
		// Taken before yPlaneOf(0) overwrites it; frame 0 must be on screen after the rewind.
		byte[] shown = uploadedY;

		assertArrayEquals(yPlaneOf(0), shown);
	}

	@Test
	void collectsAgainAfterReuse()
	{
		TheoraMaterial material = new TheoraMaterial("motion.ogv");

		// A second pass checks that a material released by a forced collect is loaded and released
		// again.
		for (int pass = 0; pass < 2; pass++)
		{
			material.requestNow(0);
			material.show();
			assertTrue(material.isLoaded());

			GarbageCollector.collect(true);
			assertFalse(material.isLoaded());
		}
	}

	@Test
	void massRestoresWithoutScanning() throws Exception
	{
		TheoraMaterial original = new TheoraMaterial("motion.ogv");

		for (Constructor<?> constructor : TheoraMaterial.class.getConstructors())
		{
			if (constructor.isAnnotationPresent(MassSerializable.MassConstructor.class))
			{
				// mass() gives the arguments in constructor order, so the copy is built from them
				// without scanning the file again.
				TheoraMaterial copy = (TheoraMaterial)constructor.newInstance(original.mass());

				assertEquals(original.width, copy.width);
				assertEquals(original.height, copy.height);
				assertEquals(original.totalFrames, copy.totalFrames);
				assertArrayEquals(original.timestamps, copy.timestamps);
				assertEquals(original.get(5).getPixels(), copy.get(5).getPixels());
				return;
			}
		}

		fail("no MassConstructor");
	}
}
