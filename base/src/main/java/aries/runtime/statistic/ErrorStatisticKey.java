/*
 * Value key that groups error counts by application hash, error type and async flag; equals and
 * hashCode both use all three fields, so it works as a map key for merging counts.
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class ErrorStatisticKey {
    public final int applicationNameHash;
    public final short errorType;
    public final boolean async;

    public ErrorStatisticKey(int applicationNameHash, short errorType, boolean async) {
        this.applicationNameHash = applicationNameHash;
        this.errorType = errorType;
        this.async = async;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ErrorStatisticKey that = (ErrorStatisticKey) o;
        return applicationNameHash == that.applicationNameHash &&
          errorType == that.errorType &&
          async == that.async;
    }

    @Override
    public int hashCode() {
        // Every field that equals compares also feeds the hash, so equal keys always hash alike;
        // the int arithmetic wraps on overflow.
        return 31 * applicationNameHash + errorType + String.valueOf(async).hashCode();
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
