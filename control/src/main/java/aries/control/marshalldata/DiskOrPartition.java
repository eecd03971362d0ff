package aries.control.marshalldata;

/**
 * The space of a file system (disk or partition) in bytes, ordered by name.
 */
public class DiskOrPartition implements Comparable<DiskOrPartition> {
	public final String name;
	public final long totalSpace;
	public final long unallocatedSpace;
	public final long usableSpace;

	public DiskOrPartition(String name, long totalSpace, long unallocatedSpace, long usableSpace) {
		this.name = name;
		this.totalSpace = totalSpace;
		this.unallocatedSpace = unallocatedSpace;
		this.usableSpace = usableSpace;
	}

	@Override
	public int compareTo(DiskOrPartition other) {
		return name.compareTo(other.name);
	}
}
