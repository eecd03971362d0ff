/*
 * Holds per-transaction tracing state: ids, names, request and response, async call profiles and
 * reactive tracking data. InternalContextRegistry binds it to threads and records in by how it was
 * found.
 */
package aries.base.context;

import aries.lang.profile.PiAsyncCall;
import aries.util.IdGen;

import java.util.LinkedHashMap;

public class InternalContext {
    public static class TimedScannable {
        public long start;
        public Object scannable;
        public TimedScannable(long start, Object scannable) {
            this.start = start;
            this.scannable = scannable;
        }
    }
    public enum By {ThreadLocal, ThreadLocalTxid}
    public LinkedHashMap<Integer, TimedScannable> scannableMap;
    public By by;
    public long txid;
    public String guid;
    public String transactionName;
    public void initReactive(int exchangeHashCode) {
        // Replaces any existing map with a new LinkedHashMap of initial capacity 1000 and load
        // factor 0.7. Setting isReactiveStarted here makes the registry keep the thread's txid
        // when the context ends.
        scannableMap = new LinkedHashMap<Integer, TimedScannable>(1000, 0.7f);
        isReactiveStarted = true;
        this.exchangeHashCode = exchangeHashCode;
    }

    public long caller = -1;
    public long callee = -1;
    public LinkedHashMap<Long, PiAsyncCall> profileAsyncCall = new LinkedHashMap<>(1000, 0.7f);
    public Object activeObject;
    public boolean isReactiveStarted;
    public boolean isReactiveMarked;
    public Thread thread;
    public long exchangeHashCode;

    public Object req;
    public Object res;
    public String serviceName;
    public Object execution;
    public int executionHah;

    public synchronized void generateCallerAndCallee() {
        long line = this.txid;
        // caller takes txid only when caller is already set. With caller -1 it stays -1; with
        // caller 5 and txid 42 it becomes 42. callee always gets a new id. The method is
        // synchronized on the instance, so two concurrent calls do not interleave.
        this.caller = caller != -1 ?  line : caller;
        this.callee = IdGen.nextLong();
    }
}
