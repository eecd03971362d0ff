/*
 * Writes the current sizes of the collection, file and socket old buckets into performance data
 * slots 413, 414 and 415 on each process call.
 */
package aries.runtime.recorder.platform;

import aries.base.vm.BucketManager;
import aries.runtime.IPerformanceRecorder;
import aries.runtime.PerformanceData;

public class PlatformObject implements IPerformanceRecorder{
	@Override
	public void process(PerformanceData instance) {
	    instance.set((short) 413, BucketManager.COLLECTION_OLD_BUCKET.size());
	    instance.set((short) 414, BucketManager.FILE_OLD_BUCKET.size());
	    instance.set((short) 415, BucketManager.SOCKET_OLD_BUCKET.size());
	}
}
