/*
 * Takes repeated snapshots of the JVM's live threads and queues them for sending at low, losable
 * priority. dump turns a requested work time into a snapshot count. work then sends one
 * ThreadDumpListRecord header followed by that many ThreadDumpDataRecords, all sharing one
 * generated dump id and spaced by dump_snapshoot_interval. build walks Thread.getAllStackTraces
 * and skips the agent's own threads. For each thread it records state, CPU figure, hashed name and
 * stack, plus the service hash and transaction id when ActiveObjectMeter tracks that thread.
 */
package aries.runtime.worker;

import aries.base.AgentSendPriority;
import aries.base.RecordSender;
import aries.base.config.ConfigCache;
import aries.base.tracer.AgentText;
import aries.lang.record.ThreadDumpDataRecord;
import aries.lang.record.ThreadDumpListRecord;
import aries.lang.record.ThreadPerfStack;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.util.HashUtil;
import aries.util.IdGen;
import aries.util.JMXManagementFactory;
import aries.util.LongKeyHashtable;
import aries.util.RUNCTR;

import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ThreadDumpWorker {

    private static final ThreadDumpWorker instance = new ThreadDumpWorker();
    private final ActiveObjectMeter activeMeter = ActiveObjectMeter.getInstance();
    /**
     * Starts at construction time and is moved forward by active only after dump_trigger_interval
     * has passed.
     */
    private long lastActive = System.currentTimeMillis();
    /**
     * Set by active and read by work. It is instance state on the shared singleton, so it holds
     * the count from the latest dump call.
     */
    private int dumpCount;

    private ThreadDumpWorker() {
    }

    public static ThreadDumpWorker getInstance() {
        return instance;
    }

    private void work(int time) {
        // One id ties the header record to every data record of this run.
        final long dumpId = IdGen.nextLong();

        final long stime = System.currentTimeMillis();
        final ThreadDumpListRecord threadDumpListRecord = new ThreadDumpListRecord();
        threadDumpListRecord.setTime(stime);
        threadDumpListRecord.setOid(ConfigCache.getInt("agent_id"));

        final RuntimeMXBean runtimeMXBean = JMXManagementFactory.getRuntimeMXBeanOrNull();
        threadDumpListRecord.setProcName(runtimeMXBean != null ? runtimeMXBean.getName() : "Unknown");

        threadDumpListRecord.setDumpid(dumpId);
        threadDumpListRecord.setInterval(ConfigCache.getInt("dump_snapshoot_interval"));

        RecordSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, threadDumpListRecord);

        // Keyed by thread id and kept for the whole run, so later snapshots measure CPU against
        // each thread's first sample.
        final LongKeyHashtable cpuHashtable = new LongKeyHashtable();
        for (int i = 0; i < time; i++) {
            final ThreadDumpDataRecord threadDumpDataRecord = build(stime, cpuHashtable);
            threadDumpDataRecord.setDumpid(dumpId);
            RecordSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, threadDumpDataRecord);
            // The sleep also follows the last snapshot, so a run of n snapshots takes about n
            // intervals.
            RUNCTR.sleep(ConfigCache.getInt("dump_snapshoot_interval"));
        }
    }

    private ThreadDumpDataRecord build(final long stime, final LongKeyHashtable cpuHashtable) {
        final ThreadDumpDataRecord threadDumpDataRecord = new ThreadDumpDataRecord();
        threadDumpDataRecord.setTime(System.currentTimeMillis());
        // The offset is measured from the run start; a snapshot taken 4000 after stime records
        // 4000.
        threadDumpDataRecord.setTimeoffset((int) (System.currentTimeMillis() - stime));
        threadDumpDataRecord.setOid(ConfigCache.getInt("agent_id"));

        final ThreadMXBean threadMXBean = JMXManagementFactory.getThreadMXBeanOrNull();
        // Without a ThreadMXBean, the record is sent with only time, offset and id, and carries no
        // thread entries.
        if (threadMXBean==null) return threadDumpDataRecord;

        final List<ThreadPerfStack> list = new CopyOnWriteArrayList<ThreadPerfStack>();
        final Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();

        for (Thread thread : threadMap.keySet()) {
            // Threads whose class name starts with "aries." belong to the agent and are left out.
            if (thread.getClass().getName().startsWith("aries.")) continue;
            final Thread.State threadState = thread.getState();

            switch (threadState) {
                case BLOCKED:
                case RUNNABLE:
                case WAITING:
                case TIMED_WAITING:
                    final ThreadPerfStack threadPerfStack = new ThreadPerfStack();
                    threadPerfStack.setTid(thread.getId());

                    long threadCpu = threadMXBean.getThreadCpuTime(threadPerfStack.getTid());
                    Long oldCpu = (Long) cpuHashtable.get(threadPerfStack.getTid());
                    // A thread's first sample stores its CPU time and reports 0. Later samples
                    // report the difference, e.g. 120 stored and 450 read gives 330. The stored
                    // value is never replaced, so the figure grows across snapshots.
                    if(oldCpu!=null) threadPerfStack.setCpu((int) (threadCpu - oldCpu));
                    else {
                        threadPerfStack.setCpu(0);
                        cpuHashtable.put(threadPerfStack.getTid(), threadCpu);
                    }

                    threadPerfStack.setStat((byte) threadState.ordinal());
                    final String threadName = thread.getName();
                    // Only the hash goes into the record; AgentText.addThreadName, just below,
                    // registers the hash-to-name mapping.
                    threadPerfStack.setName(HashUtil.hash(threadName));

                    ActiveObject activeObject = activeMeter.getOrNull(thread);
                    if (activeObject != null) {
                        threadPerfStack.setIsService((byte) 1);
                        threadPerfStack.setService(activeObject.serviceHash);
                        threadPerfStack.setTxid(activeObject.txid);
                    }

                    // set to caching dictionary
                    AgentText.addThreadName(threadPerfStack.getName(), threadName);
                    threadPerfStack.setStack(AgentText.addThreadStack(threadMap.get(thread)));

                    list.add(threadPerfStack);
                    break;
                case NEW:
                case TERMINATED:
                default:
                    break;
            }
        }

        threadDumpDataRecord.setThreadPerfsStacks(list.toArray(new ThreadPerfStack[0]));
        return threadDumpDataRecord;
    }

    public void dump(int workTime) {
        active(workTime);
        work(dumpCount);
    }

    private void active(int workTime) {
        // Integer division: 10000 / 2000 gives 5 snapshots, while 1000 / 2000 gives 0, which is
        // raised to the minimum of 1. dump_snapshoot_interval must be nonzero.
        dumpCount = workTime / ConfigCache.getInt("dump_snapshoot_interval");
        if(dumpCount<=0) dumpCount = 1;

        final long now = System.currentTimeMillis();
        if (now < lastActive+ConfigCache.getInt("dump_trigger_interval")) return;

        lastActive = now;
    }
}
