package aries.self;

import aries.base.ThreadStack;
import aries.lang.BOOL;
import aries.lang.LONG;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.lang.util.TypeConverter;
import aries.util.JMXManagementFactory;
import aries.util.StringSet;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * The JVM's threads for the operator's console: the list, and the detail of one thread with its stack.
 */
public class ThreadMon {

    private ThreadMon() {
    }

    /**
     * @param excludeOrNull prefixes of the names of threads to leave out (the agent's own)
     * @return a map per live thread (see {@link #getThreadDetail(long)}, without the stack)
     */
    public static TLIST getThreadList(StringSet excludeOrNull) {
        TLIST list = new TLIST();
        ThreadMXBean bean = JMXManagementFactory.getThreadMXBeanOrNull();
        if (bean == null) {
            return list;
        }
        for (ThreadInfo info : bean.getThreadInfo(bean.getAllThreadIds(), 0)) {
            if (info != null && (excludeOrNull == null || !excludeOrNull.startsWith(info.getThreadName()))) {
                list.add(toMap(bean, info));
            }
        }
        return list;
    }

    /**
     * @return id, name, state, cpuTime (ms, -1 if not measured), blocked and waited counts and times (ms, -1 if not
     * measured), lockName, lockOwnerId, lockOwnerName, suspended, inNative and stack of the thread; empty if it is
     * gone
     */
    public static TMAP getThreadDetail(long threadId) {
        ThreadMXBean bean = JMXManagementFactory.getThreadMXBeanOrNull();
        ThreadInfo info = bean == null ? null : bean.getThreadInfo(threadId, Integer.MAX_VALUE);
        if (info == null) {
            return new TMAP();
        }
        TMAP map = toMap(bean, info);
        map.put("stack", TypeConverter.toSTRING(ThreadStack.toString(info.getStackTrace())));
        return map;
    }

    private static TMAP toMap(ThreadMXBean bean, ThreadInfo info) {
        long cpuTime = bean.isThreadCpuTimeSupported() && bean.isThreadCpuTimeEnabled() ? bean.getThreadCpuTime(info.getThreadId()) : -1;
        TMAP map = new TMAP();
        map.put("id", new LONG(info.getThreadId()));
        map.put("name", TypeConverter.toSTRING(info.getThreadName()));
        map.put("state", TypeConverter.toSTRING(info.getThreadState().name()));
        map.put("cpuTime", new LONG(cpuTime < 0 ? -1 : cpuTime / 1000000));
        map.put("blockedCount", new LONG(info.getBlockedCount()));
        map.put("blockedTime", new LONG(info.getBlockedTime()));
        map.put("waitedCount", new LONG(info.getWaitedCount()));
        map.put("waitedTime", new LONG(info.getWaitedTime()));
        map.put("lockName", TypeConverter.toSTRING(info.getLockName() == null ? "" : info.getLockName()));
        map.put("lockOwnerId", new LONG(info.getLockOwnerId()));
        map.put("lockOwnerName", TypeConverter.toSTRING(info.getLockOwnerName() == null ? "" : info.getLockOwnerName()));
        map.put("suspended", new BOOL(info.isSuspended()));
        map.put("inNative", new BOOL(info.isInNative()));
        return map;
    }
}
