/*
 * Supplies a stack trace selector that collects the traces of every other runnable thread. It
 * works only when no runtime module is loaded and non-transaction stack collection is enabled in
 * config.
 */
package aries.control.recorder.sampler;

import aries.base.ModuleManager;
import aries.base.config.ConfigCache;
import aries.base.sampler.IgnorableSelfMethods;
import aries.base.sampler.StackTraceAndTransactionRelation;
import aries.base.sampler.StackTraceSelector;
import aries.base.sampler.ThreadMXBeanManager;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AllRunningStackTraceSelector {
    public static final StackTraceSelector INSTANCE = new StackTraceSelector() {
        @Override
        public List<StackTraceAndTransactionRelation> getThreadInfos() {
            if (ModuleManager.isRuntimeModuleLoaded()) {
                return Collections.emptyList();
            }
            if (!ConfigCache.getBoolean("auto_stack_trace_collect_non_transaction")) {
                return Collections.emptyList();
            }

            List<StackTraceAndTransactionRelation> list = new ArrayList<>();
            long currentThreadId = Thread.currentThread().getId();
            // Thread info is first fetched without stacks, and a full trace is read only for
            // threads that pass the id and state checks, so blocked or waiting threads cost no
            // trace read.
            for (ThreadInfo info : ThreadMXBeanManager.getAllThreadInfoWithEmptyStackTraces()) {
                if (info.getThreadId() == currentThreadId) {
                    continue;
                }

                if (info.getThreadState() != Thread.State.RUNNABLE) {
                    continue;
                }

                StackTraceElement[] stackTraceElements = ThreadMXBeanManager.stackTrace(info.getThreadId());
                if (IgnorableSelfMethods.contains(stackTraceElements)) {
                    continue;
                }

                // The first two fields are passed as 0 because these threads are picked without
                // any transaction lookup.
                list.add(new StackTraceAndTransactionRelation(0L, 0, info, stackTraceElements));
            }
            return list;
        }
    };
}
