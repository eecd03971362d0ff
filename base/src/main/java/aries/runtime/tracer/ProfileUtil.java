/*
 * Helpers that turn wall-clock and thread CPU readings into offsets from an active object's start,
 * and that append entries to the current thread's active object. Wall times are milliseconds since
 * startTime. CPU readings come from SysJmx and are gated per category by Config or ConfigCache
 * flags, so a disabled category yields 0 or -1 instead of a reading. The addProfile overloads that
 * take no ActiveObject look it up through ActiveObjectMeter and do nothing when the thread has
 * none.
 */
package aries.runtime.tracer;

import aries.annotaion.UnveilClass;
import aries.base.config.Config;
import aries.base.config.ConfigCache;
import aries.base.jmx.SysJmx;
import aries.lang.profile.PiData;
import aries.lang.profile.PiMessage;

@UnveilClass
public class ProfileUtil {

    private ProfileUtil() {
    }

    /**
     * The offset from startTime is narrowed to int; for example, startTime 1000 and a current time
     * of 1500 give 500.
     */
    public static int calculateStartTime(long startTime) {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Subtracts an earlier offset: with the offset now at 500 and times 200, the result is 300.
     */
    public static int calculateElapsedTime(long startTime, int times) {
        return calculateStartTime(startTime) - times;
    }

    public static long calcStartTimeToLong(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    public static long calcElapsedTimeToLong(long startTime, long times) {
        return calcStartTimeToLong(startTime) - times;
    }

    public static long calcElapsedTimeToLong(long startTime) {
        return calcStartTimeToLong(startTime);
    }

    /**
     * Clamps negative durations to 0.
     */
    public static int reviseTime(int time) {
        return Math.max(time, 0);
    }

    //==========================================================================
    //  for CPU Time
    //==========================================================================
    public static long getCurrentThreadCpuTime() {
        // Returns 0 when transaction CPU profiling is off.
        if (Config.profile_transaction_cpu) {
            return SysJmx.getCurrentThreadCpuTime();
        }

        return 0;
    }

    /**
     * Disabled categories return -1 rather than a delta.
     */
    private static int getCurrentThreadCpuTime(boolean isEnable, long startCpu) {
        if (isEnable) {
            return (int) (SysJmx.getCurrentThreadCpuTime() - startCpu);
        }

        return -1;
    }

    private static long getCurrentThreadCpuTimeToLong(boolean isEnable, long startCpu) {
        if (isEnable) {
            return (SysJmx.getCurrentThreadCpuTime() - startCpu);
        }

        return -1;
    }

    public static int calculateProfileTransactionCpuTime(long startCpu) {
        // The flag is checked here so that this method returns 0, never -1, when transaction CPU
        // profiling is disabled.
        if (!Config.profile_transaction_cpu) {
            return 0;
        }

        return getCurrentThreadCpuTime(Config.profile_transaction_cpu, startCpu);
    }

    public static int calculateProfileMethodCpuTime(long startCpu) {
        return getCurrentThreadCpuTime(Config.profile_method_cpu, startCpu);
    }

    public static int calculateElapsedMethodCpuTime(long startCpu, int temps) {
        return calculateProfileMethodCpuTime(startCpu) - temps;
    }

    public static int calculateProfileExternalCallCpuTime(long startCpu) {
        return getCurrentThreadCpuTime(Config.profile_externalcall_cpu, startCpu);
    }

    public static int calculateProfileDBCpuTime(long startCpu) {
        return getCurrentThreadCpuTime(Config.profile_db_cpu, startCpu);
    }

    public static long calcReactiveCpuTime(long startCpu) {
        // Unlike the int variants, this reads its flag from ConfigCache on each call and keeps the
        // full long delta.
        return getCurrentThreadCpuTimeToLong(ConfigCache.getBoolean("profile_reactive_cpu"), startCpu);
    }

    /**
     * startTime is passed through as the starting CPU reading, and times is then subtracted from
     * the delta.
     */
    public static long calcReactiveElapsedCpuTime(long startTime, long times) {
        return (calcReactiveCpuTime(startTime) - times);
    }

    public static long calculateBatchCpuTime(long startCpu) {
        return getCurrentThreadCpuTimeToLong(ConfigCache.getBoolean("profile_spring_batch_cpu"), startCpu);
    }

    public static long calculateBatchElapsedCpuTime(long startTime, long times) {
        return (calculateBatchCpuTime(startTime) - times);
    }

    //==========================================================================
    //  for addProfile
    //==========================================================================
    public static void addProfile(String message) {
        addProfile(ActiveObjectMeter.getInstance().getOrNull(), message);
    }

    public static void addProfile(PiData data) {
        addProfile(ActiveObjectMeter.getInstance().getOrNull(), data);
    }

    public static void addProfile(ActiveObject ao, PiData data) {
        if (null != ao) {
            ao.addProfile(data);
        }
    }

    public static void addProfile(ActiveObject ao, String message) {
        // -1 is passed as the time when the caller gives none.
        addProfile(ao, message, -1);
    }

    public static void addProfile(String message, int time) {
        addProfile(ActiveObjectMeter.getInstance().getOrNull(), message, time);
    }

    public static void addProfile(ActiveObject ao, String message, int time) {
        if (null == ao) {
            return;
        }
        // The entry records the offset from the transaction start and the method CPU delta at the
        // moment of the call.
        PiMessage m = new PiMessage(ProfileUtil.calculateStartTime(ao.startTime), ProfileUtil.calculateProfileMethodCpuTime(ao.startCpu), null, time);
        // Messages longer than 5000 characters are cut to their first 5000; null stays null.
        m.message = message != null && message.length() > 5000 ? message.substring(0, 5000) : message;
        ao.addProfile(m);
    }

}
