/*
 * Identifies an application statistic row by application name hash plus async flag. equals and
 * hashCode both use exactly these two fields, so the class behaves consistently as a map key.
 * hashCode multiplies the hash by 31 and adds the hash code of the string "true" or "false".
 */
package aries.runtime.statistic;

import aries.util.ObjectToStringV2;

public class ApplicationStatisticKey {
    public final int applicationNameHash;

    public final boolean async;

    public ApplicationStatisticKey(int applicationNameHash, boolean async) {
        this.applicationNameHash = applicationNameHash;
        this.async = async;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ApplicationStatisticKey that = (ApplicationStatisticKey) o;
        return applicationNameHash == that.applicationNameHash &&
                async == that.async;
    }

    @Override
    public int hashCode() {
        return 31 * applicationNameHash + String.valueOf(async).hashCode();
    }

    @Override
    public String toString() {
        return ObjectToStringV2.toString(this);
    }
}
