package aries.base.sql;

import aries.base.ThreadStack;

/**
 * Marks one opened JDBC object (or MongoDB cursor) of a transaction until it is closed. Each is kept by
 * a {@link LeakCheckFinalizer}, which reports those still open when the objects are collected.
 */
public class LeakCheckObject {

    /** error type reported for the object: 1004 connection, 1005 statement, 1006 result set */
    public final short type;
    public volatile boolean isOpen = true;
    public String className;
    public long txid;
    public int serviceHash;
    public int sqlHash;
    public StackTraceElement[] stack = null;

    LeakCheckFinalizer parent;
    int pindex;

    public LeakCheckObject(short type) {
        this.type = type;
        LeakCheckFinalizer.regist(this);
    }

    /** Keeps where the object was opened, to be shown with the leak. */
    public void keepThreadStack() {
        stack = ThreadStack.getStack(new Throwable(), 1);
    }

    public void close() {
        isOpen = false;
        LeakCheckFinalizer finalizer = parent;
        if (finalizer != null && finalizer.leakCheckObjects[pindex] == this) {
            finalizer.leakCheckObjects[pindex] = null;
        }
    }
}
