/*
 * Provides Marshaller instances and static helpers that turn the control module's deploy, CPU, GC,
 * heap, disk, pending-option and warning data into ImmutableByteArray raw data. Each composite
 * object is encoded field by field with RawDataMarshaller, and the parts are joined by
 * marshallVarLengthList in a fixed order, so a field is known by its position in the list. The
 * array helpers hand a per-element marshaller and the array to VarLengthListMarshaller. Nullable
 * fields go through NullableMarshaller wrapping a plain marshaller.
 */
package aries.control.recorder.active;

import aries.base.marshalldata.VarLengthListMarshaller;
import aries.base.util.RawDataMarshaller;
import aries.control.marshalldata.DiskOrPartition;
import aries.control.marshalldata.GcTimeByMemoryArea;
import aries.control.marshalldata.HeapUsageOfMemoryPool;
import aries.lang.record.DeployEvent;
import aries.lang.record.DeployResource;
import aries.util.ImmutableByteArray;
import aries.util.Marshaller;
import aries.util.NullableMarshaller;
import aries.util.StringMarshaller;

/**
 * the raw data {@code Marshaller} of objects which are sent by {@code control module}.
 */
public class RawDataFromAgentObjectOfControlModule {
    /**
     * Plain string marshaller for the deploy file name, used only wrapped in NullableMarshaller
     * inside DEPLOY_EVENT.
     */
    private static final Marshaller<String> DEPLOY_FILE_NAME = name -> RawDataMarshaller.marshallString(name);
    /**
     * The list order is key, start time, end time, file name, file size, file last modified, event
     * type; the key uses the full 64-bit form while the time and size fields use the shrank 64-bit
     * form.
     */
    public static final Marshaller<DeployEvent> DEPLOY_EVENT = event -> {
        ImmutableByteArray keyBytes = RawDataMarshaller.marshallInt64(event.key);
        ImmutableByteArray startTimeBytes = RawDataMarshaller.marshallShrankInt64(event.startTime);
        ImmutableByteArray endTimeBytes = RawDataMarshaller.marshallShrankInt64(event.endTime);
        ImmutableByteArray fileNameBytes = NullableMarshaller.marshall(DEPLOY_FILE_NAME, event.fileName);
        ImmutableByteArray fileSizeBytes = RawDataMarshaller.marshallShrankInt64(event.fileSize);
        ImmutableByteArray fileLastModifiedBytes = RawDataMarshaller.marshallShrankInt64(event.fileLastModified);
        ImmutableByteArray eventTypeBytes = RawDataMarshaller.marshallByte(event.deployEventType);
        return RawDataMarshaller.marshallVarLengthList(new ImmutableByteArray[]{
                keyBytes, startTimeBytes, endTimeBytes, fileNameBytes, fileSizeBytes, fileLastModifiedBytes, eventTypeBytes});
    };
    /**
     * Raw byte marshaller for the class binary of a deploy resource, used only through
     * NullableMarshaller in DEPLOY_RESOURCE.
     */
    private static final Marshaller<byte[]> BINARY_DEPLOY_RESOURCE_TYPE_OF_CLASS = bytes -> RawDataMarshaller.marshallBytes(bytes);
    /**
     * The list order is event key, resource name, contents, last modified, type, size, class
     * binary; name and contents go through StringMarshaller.INSTANCE rather than marshallString,
     * and the event key uses the same full 64-bit form as DeployEvent.key.
     */
    public static final Marshaller<DeployResource> DEPLOY_RESOURCE = resource -> {
        ImmutableByteArray deployEventKeyBytes = RawDataMarshaller.marshallInt64(resource.deployEventKey);
        ImmutableByteArray resourceNameBytes = StringMarshaller.INSTANCE.marshall(resource.resourceName);
        ImmutableByteArray contentsBytes = StringMarshaller.INSTANCE.marshall(resource.contents);
        ImmutableByteArray lastModifiedBytes = RawDataMarshaller.marshallShrankInt64(resource.lastModified);
        ImmutableByteArray typeBytes = RawDataMarshaller.marshallByte(resource.type);
        ImmutableByteArray sizeBytes = RawDataMarshaller.marshallShrankInt64(resource.size);
        ImmutableByteArray binaryResourceTypeOfClassBytes = NullableMarshaller.marshall(
                BINARY_DEPLOY_RESOURCE_TYPE_OF_CLASS, resource.binaryResourceTypeOfClassOrNull);
        return RawDataMarshaller.marshallVarLengthList(new ImmutableByteArray[]{
                deployEventKeyBytes, resourceNameBytes, contentsBytes, lastModifiedBytes,
                typeBytes, sizeBytes, binaryResourceTypeOfClassBytes});
    };

    /**
     * The class offers only static members, so no instance is created.
     */
    private RawDataFromAgentObjectOfControlModule() {
    }

    /**
     * {@code cpu usage}に対して{@code marshall}を行う。<br>
     * 
     * @param wait{@code wait cpu}の使用率、単位はパーセント
     * @param nice{@code nice cpu}の使用率、単位はパーセント
     * @param user{@code user cpu}の使用率、単位はパーセント
     * @param sys{@code system cpu}の使用率、単位はパーセント
     * @return result
     */
    public static ImmutableByteArray marshallSeparatedCpuUsage(float wait, float nice, float user, float sys) {
        ImmutableByteArray waitBytes = RawDataMarshaller.marshallFloat32(wait);
        ImmutableByteArray niceBytes = RawDataMarshaller.marshallFloat32(nice);
        ImmutableByteArray userBytes = RawDataMarshaller.marshallFloat32(user);
        ImmutableByteArray sysBytes = RawDataMarshaller.marshallFloat32(sys);
        // Each percentage is a 32-bit float, listed as wait, nice, user, sys in parameter order.
        return RawDataMarshaller.marshallVarLengthList(new ImmutableByteArray[]{waitBytes, niceBytes, userBytes, sysBytes});
    }

    /**
     * Encodes one area as a two-item list: the area name, then the GC time in shrank 64-bit form.
     */
    private static final Marshaller<GcTimeByMemoryArea> GC_TIME_BY_MEMORY_AREA = area -> {
        ImmutableByteArray memoryAreaNameBytes = RawDataMarshaller.marshallString(area.memoryAreaName);
        ImmutableByteArray gcTimeBytes = RawDataMarshaller.marshallShrankInt64(area.gcTime);
        return RawDataMarshaller.marshallVarLengthList(new ImmutableByteArray[]{memoryAreaNameBytes, gcTimeBytes});
    };

    /**
     * {@code GC}時間のデータに対して{@code marshall}を行う。<br>
     * 
     * @param gcTimeByMemoryAreas{@code GC}時間のデータ、詳細は{@link GcTimeByMemoryArea}を参照のこと
     * @return result
     */
    public static ImmutableByteArray marshallGcTimeByMemoryAreas(GcTimeByMemoryArea[] gcTimeByMemoryAreas) {
        // Each element is encoded by GC_TIME_BY_MEMORY_AREA, and VarLengthListMarshaller combines
        // the results.
        return VarLengthListMarshaller.marshall(GC_TIME_BY_MEMORY_AREA, gcTimeByMemoryAreas);
    }

    /**
     * Encodes one pool as a two-item list: the pool name, then the usage as a 32-bit float.
     */
    private static final Marshaller<HeapUsageOfMemoryPool> HEAP_USAGE_OF_MEMORY_AREA = pool -> {
        ImmutableByteArray poolNameBytes = RawDataMarshaller.marshallString(pool.name);
        ImmutableByteArray usageBytes = RawDataMarshaller.marshallFloat32(pool.usage);
        return RawDataMarshaller.marshallVarLengthList(new ImmutableByteArray[]{poolNameBytes, usageBytes});
    };

    /**
     * {@code heap}の使用状況に対して{@code marshall}を行う。<br>
     * 
     * @param usageByArea{@code heap}の使用状況のデータ、詳細は{@link HeapUsageOfMemoryPool}を参照のこと
     * @return result
     */
    public static ImmutableByteArray marshallHeapUsageByMemoryArea(HeapUsageOfMemoryPool[] usageByArea) {
        // Follows the same pattern as the GC helper, with HEAP_USAGE_OF_MEMORY_AREA encoding each
        // pool.
        return VarLengthListMarshaller.marshall(HEAP_USAGE_OF_MEMORY_AREA, usageByArea);
    }

    /**
     * Package-visible, unlike the other element marshallers; the list order is name, total space,
     * unallocated space, usable space, with the three sizes in shrank 64-bit form.
     */
    static final Marshaller<DiskOrPartition> DISK_OR_PARTITION = disk -> {
        ImmutableByteArray nameBytes = RawDataMarshaller.marshallString(disk.name);
        ImmutableByteArray totalSpaceBytes = RawDataMarshaller.marshallShrankInt64(disk.totalSpace);
        ImmutableByteArray unallocatedSpaceBytes = RawDataMarshaller.marshallShrankInt64(disk.unallocatedSpace);
        ImmutableByteArray usableSpaceBytes = RawDataMarshaller.marshallShrankInt64(disk.usableSpace);
        return RawDataMarshaller.marshallVarLengthList(new ImmutableByteArray[]{nameBytes, totalSpaceBytes, unallocatedSpaceBytes, usableSpaceBytes});
    };

    /**
     * {@code disk}のデータに対して{@code marshall}を行う。<br>
     * 
     * @param diskOrPartitions{@code disk}のデータを格納した配列、詳細は{@link DiskOrPartition}を参照のこと
     * @return result
     */
    public static ImmutableByteArray marshallDiskOrPartitions(DiskOrPartition[] diskOrPartitions) {
        // Each entry is encoded by DISK_OR_PARTITION, and VarLengthListMarshaller combines the
        // results.
        return VarLengthListMarshaller.marshall(DISK_OR_PARTITION, diskOrPartitions);
    }

    /**
     * pendingしてる{@code option}の状態に対して{@code marshall}を行う。<br>
     * 
     * @param exist {@code true} 存在する / {@code false} 存在しない
     * @return result
     */
    public static ImmutableByteArray marshallPendingOptionExistence(boolean exist) {
        // Encodes the flag alone in the shrank boolean form, without wrapping it in a list.
        return RawDataMarshaller.marshallShrankBoolean(exist);
    }

    /**
     * {@code agent}の{@code warning}の状態に対して{@code marshall}を行う。<br>
     * 
     * @param status {@code agent}の{@code warning}の状態
     * @return result
     */
    public static ImmutableByteArray marshallAgentWarningStatus(byte status) {
        // The status byte is written as given, with no range check.
        return RawDataMarshaller.marshallByte(status);
    }
}
