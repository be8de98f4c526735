package sengine.graphics2d;

/**
 * One use of a material.
 */
public class MaterialInstance
{
	public final Material material;

	public MaterialInstance(Material material)
	{
		this.material = material;

		material.initialize(this);
	}
}
