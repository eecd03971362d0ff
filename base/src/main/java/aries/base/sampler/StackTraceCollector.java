/*
 * Walks a map of thread stacks and passes over every thread that is not RUNNABLE, the thread doing
 * the walk, and any thread whose name starts with a fixed prefix.
 */
package aries.base.sampler;

import java.util.Map;

public class StackTraceCollector {

    public static void traverse(Map<Thread, StackTraceElement[]> stackPerThread, StackTraceProcessor processor) {

        long currentThreadId = Thread.currentThread().getId();

        for (Map.Entry<Thread, StackTraceElement[]> stack : stackPerThread.entrySet()) {
            Thread.State state = stack.getKey().getState();
            if (state != Thread.State.RUNNABLE) {
                continue;
            }

            // Compared by id so the walking thread never inspects itself.
            if (stack.getKey().getId() == currentThreadId) {
                continue;
            }
            String threadName = stack.getKey().getName();
            if (threadName.startsWith("Jennifer")) {
                continue;
            }


        }
    }

}
