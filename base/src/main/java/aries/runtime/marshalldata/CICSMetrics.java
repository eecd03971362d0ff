package aries.runtime.marshalldata;

/**
 * CICS 태스크 하나의 측정 값 (raw data 24 CICS_METRICS). 시간은 ms 단위.
 */
public class CICSMetrics {
    public String transactionName = "";
    public String taskId = "";
    public long startTime;
    public long stopTime;
    public String userId = "";
    public int cicsExecutionCount;
    public int db2RequestCount;
    public int cicsLinkCount;
    public int fileAccessCount;
    public int cicsSyncPointCount;
    public long totalCpuTime;
    public long generalCpuTime;
    public long javaCpuTime;
    public long suspendTime;
    public long dispatchWaitTime;
    public int tcbSwitchCount;
    public long firstWaitTime;
    public long resourceSuspendTime;
    public long startWaitTime;
    public long mroWaitTime;
    public int javaClassCount;
    public long jvmElapsedTime;
    public long jvmSuspendTime;
    public long maxTcbDelayTime;
    public long jvmThreadWaitTime;
    public long pThreadWaitTime;
    public String originalCicsAbend = "";
    public String currentCicsAbend = "";
    public long jenniferTransactionId;
    public String jenniferApplicationName = "";
}
