/*
 * A process-wide singleton that holds the latest process and system resource readings and the last
 * error type. Other code fills the values through setters and reads them back through getters. The
 * class computes nothing itself. The one side effect is in setErrorType: the value 1003 also
 * triggers CommandExecutor.dumpActiveTransaction.
 */
package aries.base;

import aries.base.core.CommandExecutor;

public class InternalResourceMonitor {

    private float procCpu;
    private float heapTotal;
    private float heapUsed;
    private float systemMemoryTotal;
    private float systemMemoryUsed;
    /**
     * The setter keeps the caller's array reference and the getter returns that same array, so
     * later changes to it by anyone are seen by all holders.
     */
    private float[] systemCpuDetail;
    /**
     * Stays 0 until setErrorType is called; ErrorRaiser sets 1003 when it sees an
     * OutOfMemoryError.
     */
    private short errorType = 0;

    private static final InternalResourceMonitor INSTANCE = new InternalResourceMonitor();

    private InternalResourceMonitor() {
        // Prevent Access from outside of this class
    }

    public static InternalResourceMonitor getInstance() {
        return INSTANCE;
    }

    public float getProcCpu() {
        return procCpu;
    }

    public void setProcCpu(float procCpu) {
        this.procCpu = procCpu;
    }

    public float getHeapTotal() {
        return heapTotal;
    }

    public void setHeapTotal(float heapTotal) {
        this.heapTotal = heapTotal;
    }

    public float getHeapUsed() {
        return heapUsed;
    }

    public void setHeapUsed(float heapUsed) {
        this.heapUsed = heapUsed;
    }

    public float getSystemMemoryTotal() {
        return systemMemoryTotal;
    }

    public void setSystemMemoryTotal(float systemMemoryTotal) {
        this.systemMemoryTotal = systemMemoryTotal;
    }

    public float getSystemMemoryUsed() {
        return systemMemoryUsed;
    }

    public void setSystemMemoryUsed(float systemMemoryUsed) {
        this.systemMemoryUsed = systemMemoryUsed;
    }

    public float[] getSystemCpuDetail() {
        return systemCpuDetail;
    }

    public void setSystemCpuDetail(float[] systemCpuDetail) {
        this.systemCpuDetail = systemCpuDetail;
    }

    public void setErrorType(short errorType) {
        // The value is stored before the dump, so code running during the dump already sees 1003.
        // Each call with 1003 dumps again.
        this.errorType = errorType;
        // 1003: out of memory
        if (1003 == errorType) {
            CommandExecutor.dumpActiveTransaction();
        }
    }

    public short getErrorType() {
        return errorType;
    }
}
