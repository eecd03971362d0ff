/*
 * Pairs a memory area name with its GC time in fields set once.
 */
package aries.control.marshalldata;

public class GcTimeByMemoryArea {
	public final String memoryAreaName;
	public final long gcTime;

	public GcTimeByMemoryArea(String memoryAreaName, long gcTime) {
		this.memoryAreaName = memoryAreaName;
		this.gcTime = gcTime;
	}
}
