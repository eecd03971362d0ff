/*
 * Holds one immutable stack-trace sample: a transaction id, an application key, the list of stack
 * frame hashes, a thread name hash, a collection unit and a collect time. toString renders these
 * fields in the order they are declared.
 */
package aries.base.marshalldata;

import aries.util.VarargsToString;

import java.util.ArrayList;
import java.util.List;

public class StackTraceMarshallData {
    public final long        transactionId;
    public final int         applicationNameKeyOrZero;
    public final Integer[]   stackTraceHashs;
    public final int         threadNameHashOrZero;
    public final byte        collectionUnitOrZero;
    public final long        collectTime;

    public StackTraceMarshallData(long transactionId, int applicationNameKeyOrZero, Integer[] stackTraceHashs, int threadNameHashOrZero,
            byte collectionUnitOrZero, long collectTime) {
        this.transactionId = transactionId;
        this.applicationNameKeyOrZero = applicationNameKeyOrZero;
        this.stackTraceHashs = stackTraceHashs;
        this.threadNameHashOrZero = threadNameHashOrZero;
        this.collectionUnitOrZero = collectionUnitOrZero;
        this.collectTime = collectTime;
    }

    @Override
    public String toString() {
        List<String> list = new ArrayList<>();
        list.add(Long.toString(transactionId));
        list.add(Integer.toString(applicationNameKeyOrZero));
        // The hash count goes before the hashes. For example, three hashes give "stacktrace=#3"
        // followed by three entries. stackTraceHashs and each of its elements must be non-null, or
        // the count or unboxing throws.
        list.add("stacktrace=#" + stackTraceHashs.length);
        for (Integer stackTraceHash : stackTraceHashs) {
            list.add(Integer.toString(stackTraceHash));
        }
        list.add(Integer.toString(threadNameHashOrZero));
        list.add(Byte.toString(collectionUnitOrZero));
        list.add(Long.toString(collectTime));
        return VarargsToString.toString(list.toArray(new Object[0]));
    }
}
