/*
 * Periodically reports file-system space figures. Each run takes the disk usage map, converts it
 * into a sorted DiskOrPartition array, marshals it and queues it for sending.
 */
package aries.control.recorder.disk;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.recorder.active.RawDataFromAgentObjectOfControlModule;
import aries.control.util.DiskUsage;

public class DiskOrPartitionCollector implements IMetricRecorder {
    private final DiskUsage diskUsage = new DiskUsage();

    /**
     * Invoked when the collection period of this metric caught up.
     */
    @Override
    public void process(PerformanceData instance) {
        // Queued at ESSENTIAL_HIGH under type 22. The DiskUsage object is created once per
        // collector and reused on every run.
        RawDataSender.enqueueSending(AgentSendPriority.ESSENTIAL_HIGH, 22,
                RawDataFromAgentObjectOfControlModule.marshallDiskOrPartitions(DiskOrPartitionConverter.INSTANCE.apply(diskUsage.getFileSystemsAfterInit())));
    }

    /**
     * @return the collection interval.
     */
    @Override
    public int interval() {
        return 60;
    }
}
