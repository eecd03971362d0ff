package aries.lang.profile;

/**
 * Work handed to another thread (executor, reactive, async servlet); calleeId links it to the transaction that
 * runs it.
 */
public class PiAsyncCall extends PiData {
    public long startTime;
    public long startCpuTime;
    public long calleeId;
    public String message = "";
    public long elapsedTime;
    public long elapsedCpuTime;
    /** When not 0, the time (ms) the elapsed time is measured from instead of startTime. */
    public long internalTime;

    public PiAsyncCall(long startTime, long startCpuTime, long calleeId) {
        super((byte) 2);
        this.startTime = startTime;
        this.startCpuTime = startCpuTime;
        this.calleeId = calleeId;
    }

    public PiAsyncCall(long startTime, long startCpuTime, long calleeId, String message) {
        this(startTime, startCpuTime, calleeId);
        this.message = message;
    }

    public PiAsyncCall(long startTime, long startCpuTime, long calleeId, String message, long internalTime) {
        this(startTime, startCpuTime, calleeId, message);
        this.internalTime = internalTime;
    }

    public boolean isEmptyMessage() {
        return message == null || message.isEmpty();
    }
}
