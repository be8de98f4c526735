/*
 * Hands each new instance to its material's initialize() to be set up.
 */
package sengine.graphics2d;

/**
 * One use of a material, which the material initializes.
 */
public class MaterialInstance
{
	public MaterialInstance(Material material)
	{
		material.initialize(this);
	}
}
