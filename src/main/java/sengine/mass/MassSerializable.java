/*
 * Marks objects rebuilt by passing the array from mass() to the constructor that carries
 * MassConstructor, which stays visible to reflection at run time.
 */
package sengine.mass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An object saved as the arguments of its MassConstructor.
 */
public interface MassSerializable
{
	/**
	 * Marks the constructor that takes the values mass() returns, in the same order.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.CONSTRUCTOR)
	@interface MassConstructor
	{
	}

	Object[] mass();
}
