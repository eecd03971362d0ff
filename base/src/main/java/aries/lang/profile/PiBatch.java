package aries.lang.profile;

/**
 * An item of a Spring Batch step.
 */
public class PiBatch extends PiData {
    public final long startTime;
    public final long startCpuTime;
    public long elapsedTime;
    public long cpuElapsedTime;
    public String message;

    public PiBatch(long startTime, long startCpuTime) {
        super((byte) 3);
        this.startTime = startTime;
        this.startCpuTime = startCpuTime;
    }
}
