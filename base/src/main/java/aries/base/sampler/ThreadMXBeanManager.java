/*
 * Reads thread ids, stacks and thread info through a ThreadMXBean looked up once at class load.
 * When that lookup yields null, every method returns an empty result instead of failing.
 */
package aries.base.sampler;

import aries.util.JMXManagementFactory;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreadMXBeanManager {

    private final static ThreadMXBean MX_BEAN;


    static {
        MX_BEAN = JMXManagementFactory.getThreadMXBeanOrNull();
    }

    private final static StackTraceElement[] EMPTY_STACK_ELEMENTS = new StackTraceElement[0];

    public static StackTraceElement[] stackTrace(long threadId) {
        if (MX_BEAN == null) {
            return EMPTY_STACK_ELEMENTS;
        }
        // Integer.MAX_VALUE asks for the full stack depth; a null info means the thread no longer
        // exists or is not alive.
        ThreadInfo infoOrNull = MX_BEAN.getThreadInfo(threadId, Integer.MAX_VALUE);
        if (infoOrNull == null) {
            return EMPTY_STACK_ELEMENTS;
        }
        return infoOrNull.getStackTrace();
    }

    public static List<ThreadInfo> getAllThreadInfoWithEmptyStackTraces() {
        if (MX_BEAN != null) {
            List<ThreadInfo> list = new ArrayList<ThreadInfo>();
            // This overload returns infos without stack frames; entries are null for threads that
            // ended after the ids were read, and those are dropped.
            for (ThreadInfo infoOrNull : MX_BEAN.getThreadInfo(MX_BEAN.getAllThreadIds())) {
                if (infoOrNull != null) {
                    list.add(infoOrNull);
                }
            }
            return list;
        }
        return Collections.emptyList();
    }


    public static long[] allIds() {
        if (MX_BEAN == null) {
            return new long[0];
        }
        return MX_BEAN.getAllThreadIds();
    }
}
