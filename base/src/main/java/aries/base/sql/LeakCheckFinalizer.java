/*
 * Holds batches of leak-check objects and checks each batch when it is garbage-collected. regist
 * adds each object to the current batch and records that batch and its slot in the object; once
 * the batch fills, a new one takes its place. On finalization, every object still marked open is
 * reported to ProfileSQL as a leak.
 */
package aries.base.sql;

import aries.base.config.ConfigCache;
import aries.base.profile.ProfileSQL;

public final class LeakCheckFinalizer {
    final LeakCheckObject[] leakCheckObjects = new LeakCheckObject[ConfigCache.getInt("leak_check_finalizer_object_size", 1024)];

    private static LeakCheckFinalizer instance = new LeakCheckFinalizer();
    private int idx = 0;

    public boolean add(LeakCheckObject leakCheckObject) {
        leakCheckObject.parent = this;
        leakCheckObject.pindex = idx;
        leakCheckObjects[idx++] = leakCheckObject;

        return idx < leakCheckObjects.length;
    }


    public static synchronized void regist(LeakCheckObject leakCheckObject) {
        // a full finalizer is replaced by a fresh one
        if (!instance.add(leakCheckObject)) {
            instance = new LeakCheckFinalizer();
        }
    }

    protected void finalize() throws Throwable {
        for (LeakCheckObject leakCheckObject : leakCheckObjects) {
            if (leakCheckObject != null && leakCheckObject.isOpen) {
                ProfileSQL.addLeak(leakCheckObject);
            }
        }

        super.finalize();
    }
}
