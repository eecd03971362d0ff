/*
 * Keeps a bounded, hash-keyed table of external-call records. Each record holds the caller and
 * callee ids copied from a context, a type byte, an async call profile and the context itself. put
 * stores a record, get looks it up and casts it, and remove drops it.
 */
package aries.base.context;

import aries.lang.profile.PiAsyncCall;
import aries.util.LongKeyHashedBoundQueue;

public final class ExternalCallMap {
    /**
     * Capacity bound is 2001; the int hashes are widened to long keys.
     */
    private static final LongKeyHashedBoundQueue map = new LongKeyHashedBoundQueue(2001);
    private ExternalCallMap() {}

    public static class ID {
        public final long caller;
        public final long callee;
        public final byte xType;
        public final PiAsyncCall profileAsyncCall;
        public final InternalContext internalContext;
        public ID(long caller, long callee, byte xType, PiAsyncCall profileAsyncCall, InternalContext internalContext) {
            this.caller = caller;
            this.callee = callee;
            this.xType = xType;
            this.profileAsyncCall = profileAsyncCall;
            this.internalContext = internalContext;
        }
    }

    public static void put(int hash, byte xType, InternalContext internalContext, PiAsyncCall profileAsyncCall) {
        // caller and callee are read at put time, so later changes to the context leave this
        // record's copies unchanged.
        map.put(hash, new ID(internalContext.caller, internalContext.callee, xType, profileAsyncCall, internalContext));
    }
    public static void remove(int hash) {
        map.remove(hash);
    }
    public static ID get(int hash) {
        return (ID) map.get(hash);
    }
}
