/*
 * Extends jheora's frame buffer so that prepareRGBData() copies the Y, U and V planes out of the
 * shared data array into Alpha pixmaps, which are kept and refilled on later frames.
 */
package sengine.graphics2d.jheora;

import com.badlogic.gdx.graphics.Pixmap;

import java.nio.ByteBuffer;

/**
 * jheora's decoded frame, with its planes copied into Alpha pixmaps, one byte a pixel, top row first.
 */
public class YUVBuffer extends com.fluendo.jheora.YUVBuffer
{
	public Pixmap planeY = null;
	public Pixmap planeU = null;
	public Pixmap planeV = null;

	/**
	 * Copies the decoded planes into planeY, planeU and planeV, making those that are null.
	 */
	public void prepareRGBData()
	{
		planeY = copyPlane(planeY, y_width, y_height, y_offset, y_stride);
		planeU = copyPlane(planeU, uv_width, uv_height, u_offset, uv_stride);
		planeV = copyPlane(planeV, uv_width, uv_height, v_offset, uv_stride);
	}

	/**
	 * Row r of a plane starts at offset + r * stride; the stride is negative when the rows are
	 * stored bottom up.
	 */
	private Pixmap copyPlane(Pixmap plane, int width, int height, int offset, int stride)
	{
		if (plane == null)
		{
			// Made once, at the size of the first frame, then reused.
			plane = new Pixmap(width, height, Pixmap.Format.Alpha);
		}

		ByteBuffer pixels = plane.getPixels();

		for (int row = 0; row < height; row++)
		{
			// With an offset of 3008 and a stride of -64, row 0 starts at 3008 and row 1 at 2944,
			// so the copy comes out top row first.
			int start = offset + row * stride;

			for (int column = 0; column < width; column++)
			{
				// Absolute put leaves the buffer's position alone; the byte cast keeps the low
				// eight bits of each sample.
				pixels.put(row * width + column, (byte)data[start + column]);
			}
		}

		return plane;
	}
}
