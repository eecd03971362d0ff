/*
 * Pairs a memory pool name with its usage value in fields set once.
 */
package aries.control.marshalldata;

public class HeapUsageOfMemoryPool {
	public final String name;
	public final float usage;

	public HeapUsageOfMemoryPool(String name, float usage) {
		this.name = name;
		this.usage = usage;
	}
}
