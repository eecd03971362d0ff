/*
 * Keeps a bounded table of transaction-link records, keyed by an int hash. Each record holds a
 * guid, the caller and callee ids, a type byte, the caller thread id and the context.
 */
package aries.base.context;

import aries.util.LongKeyHashedBoundQueue;

public final class TransactionMap {
    /**
     * Capacity bound is 2000; the int hashes become long keys.
     */
    private static final LongKeyHashedBoundQueue map = new LongKeyHashedBoundQueue(2000);
    private TransactionMap() {}

    public static class ID {
        public final String guid;
        public final long caller;
        public final long callee;
        public final byte xType;
        public final long callerThreadId;
        public final InternalContext internalContext;
        public ID(String guid, long caller, long callee, byte xType, long callerThreadId, InternalContext internalContext) {
            this.guid = guid;
            this.caller = caller;
            this.callee = callee;
            this.xType = xType;
            this.callerThreadId = callerThreadId;
            this.internalContext = internalContext;
        }
    }

    public static void put(int hash, byte xType, InternalContext internalContext) {
        // Takes the guid, caller and callee from the context at call time and records the caller
        // thread id as 0. Later changes to the context do not reach the stored copies.
        put(hash, internalContext.guid, internalContext.caller, internalContext.callee, xType, 0, internalContext);
    }

    public static void put(int hash, String guid, long caller, long callee, byte xType, long callerThreadId, InternalContext internalContext) {
        map.put(hash, new ID(guid, caller, callee, xType, callerThreadId, internalContext));
    }
    public static void remove(int hash) {
        map.remove(hash);
    }
    public static ID get(int hash) {
        return (ID) map.get(hash);
    }
}
