/*
 * Value key grouping remote-call metrics by application hash, remote-call name hash, call type and
 * async flag; all four fields drive equals and hashCode, so it serves as a map key for merging.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class RemoteCallStatisticKey {
    public final int applicationNameHash;
    public final int remoteCallNameHash;
    public final byte remoteCallType;
    public final boolean async;

    public RemoteCallStatisticKey(int applicationNameHash, int remoteCallNameHash, byte remoteCallType, boolean async) {
        this.applicationNameHash = applicationNameHash;
        this.remoteCallNameHash = remoteCallNameHash;
        this.remoteCallType = remoteCallType;
        this.async = async;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RemoteCallStatisticKey that = (RemoteCallStatisticKey) o;
        return applicationNameHash == that.applicationNameHash &&
          remoteCallNameHash == that.remoteCallNameHash &&
          remoteCallType == that.remoteCallType &&
          async == that.async;
    }

    @Override
    public int hashCode() {
        // Each field compared in equals also feeds the hash, keeping equal keys in the same
        // bucket; the byte type is widened to int, and the sum wraps on overflow.
        return 31 * applicationNameHash + remoteCallNameHash + remoteCallType + String.valueOf(async).hashCode();
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
