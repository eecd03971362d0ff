/*
 * Picks which live threads to report stack traces for, pairing each with the transaction id and
 * application hash of the ActiveObject on that thread, or 0 for both when there is none. Thread
 * infos are fetched without stacks and filtered by state first. Only the threads that pass get a
 * full stack fetched. Threads with no transaction are then dropped when their stack matches
 * IgnorableSelfMethods.
 */
package aries.runtime.recorder.sampler;

import aries.base.config.ConfigCache;
import aries.base.sampler.IgnorableSelfMethods;
import aries.base.sampler.StackTraceAndTransactionRelation;
import aries.base.sampler.StackTraceSelector;
import aries.base.sampler.ThreadMXBeanManager;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;

public class ActiveObjectStackTraceSelector {
    public static final StackTraceSelector INSTANCE = () -> {
        List<StackTraceAndTransactionRelation> list = new ArrayList<>();

        long currentThreadId = Thread.currentThread().getId();

        boolean collectNonTransaction = ConfigCache.getBoolean("auto_stack_trace_collect_non_transaction");

        for (ThreadInfo info: ThreadMXBeanManager.getAllThreadInfoWithEmptyStackTraces()) {
            ActiveObject o = ActiveObjectMeter.getInstance().getByThreadIdOrNull(info.getThreadId());

            if (ignoreByThreadState(currentThreadId, collectNonTransaction, info, o)) continue;

            StackTraceElement[] stackTraceElements = ThreadMXBeanManager.stackTrace(info.getThreadId());

            if (ignoreByStackTraceElements(o, stackTraceElements)) continue;

            list.add(new StackTraceAndTransactionRelation(
                o != null ? o.txid: 0,
                o != null ? o.serviceHash: 0,
                info,
                stackTraceElements
            ));
        }

        return list;
    };

    private ActiveObjectStackTraceSelector() {
    }

    /**
     * Threads tied to a transaction are always kept; only the rest are checked against the
     * ignorable methods.
     */
    private static boolean ignoreByStackTraceElements(ActiveObject activeObject, StackTraceElement[] stackTraceElements) {
        if (activeObject != null) return false;

        return IgnorableSelfMethods.contains(stackTraceElements);
    }

    static boolean ignoreByThreadState(long currentThreadId, boolean collectNonTransaction, ThreadInfo info, ActiveObject o) {
        // The thread running this selector is never included.
        if (info.getThreadId() == currentThreadId) return true;

        // With non-transaction collection off, only threads with an ActiveObject remain, and
        // threads whose name starts with the fixed prefix are dropped as well.
        if (! collectNonTransaction && info.getThreadName().startsWith("Jennifer")) return true;
        if (! collectNonTransaction && o == null) return true;

        // NEW and TERMINATED threads are not running code, so they are skipped; every other state,
        // including WAITING and BLOCKED, passes.
        return info.getThreadState() == Thread.State.NEW || info.getThreadState() == Thread.State.TERMINATED;
    }
}
