/*
 * Holds a Texture subclass whose GL object its owner fills with pixels by hand.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;

public class TextureUtils
{
	/**
	 * A texture with no image data of its own: its caller binds it and fills it with glTexImage2D.
	 */
	public static class ManualTexture extends Texture
	{
		public ManualTexture()
		{
			// Zero width and height, alpha format: the texture gets a GL object but no image until
			// its owner uploads one.
			super(new GLOnlyTextureData(0, 0, 0, GL20.GL_ALPHA, GL20.GL_ALPHA, GL20.GL_UNSIGNED_BYTE));
		}
	}
}
