/*
 * Defines the abstract material, which carries GL depth, culling and blending settings, and a
 * registry of named Types. Each Type registers itself when constructed. load() tries the types in
 * registration order, and the first type whose settings file exists beside the path makes the
 * material, so a type must be constructed before load() can find it.
 */
package sengine.graphics2d;

import java.util.LinkedHashMap;
import java.util.Map;

import sengine.File;

/**
 * How a surface is drawn: GL state, and the shader and textures that bind() sets up.
 */
public abstract class Material
{
	/**
	 * Insertion ordered; a second type with the same name replaces the first but keeps the first
	 * one's place in the search.
	 */
	private static final Map<String, Type> types = new LinkedHashMap<>();

	public final int depthFunc;
	public final boolean depthMask;
	public final int faceCullingMode;
	public final int srcBlendFunc;
	public final int destBlendFunc;

	public Material(int depthFunc, boolean depthMask, int faceCullingMode, int srcBlendFunc, int destBlendFunc)
	{
		this.depthFunc = depthFunc;
		this.depthMask = depthMask;
		this.faceCullingMode = faceCullingMode;
		this.srcBlendFunc = srcBlendFunc;
		this.destBlendFunc = destBlendFunc;
	}

	/**
	 * Makes the material for path with the registered type whose settings file, path + "." + its
	 * name, exists.
	 */
	public static Material load(String path)
	{
		for (Type type : types.values())
		{
			// For a type named "x", load("a/b") checks for the packaged file "a/b.x"; a missing
			// file gives null here, so the search goes on to the next type.
			if (File.open(path + "." + type.name, true, false) != null)
			{
				return type.create(path);
			}
		}

		throw new RuntimeException("No material type has a settings file for " + path);
	}

	/**
	 * @return The shader bound, or null if nothing can be drawn yet.
	 */
	public abstract Shader bind();

	public abstract void unbind();

	public abstract void load();

	public abstract void ensureLoaded();

	public abstract boolean isLoaded();

	public abstract float getLength();

	public abstract void initialize(MaterialInstance instance);

	/**
	 * A kind of material, registered under its name, which is also its settings file's extension.
	 */
	public static abstract class Type
	{
		public final String name;

		public Type(String name)
		{
			this.name = name;

			types.put(name, this);
		}

		protected abstract Material create(String path);
	}
}
