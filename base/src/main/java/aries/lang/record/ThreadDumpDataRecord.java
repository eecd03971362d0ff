/*
 * Carries one thread dump for an object id: a dump id, a time offset and an array of per-thread
 * entries. Each entry has a name, thread id, cpu, state, an optional service and transaction id,
 * and a stack of ints. write and read encode and decode the same field order, so any change to one
 * must be mirrored in the other.
 */
package aries.lang.record;

import aries.core.OID;
import aries.core.SystemOidUtil;
import aries.util.DateUtils;
import aries.util.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 스레드 덤프 결과 기록
 */
public class ThreadDumpDataRecord extends AbstractRecord implements ITimedRecord {

    private long time;
    private int oid;
    private int timeoffset;
    private long dumpid;
    /**
     * Starts as an empty array so toString can report #0 before any threads are set.
     */
    private ThreadPerfStack[] threads = new ThreadPerfStack[0];

    public ThreadDumpDataRecord() {
        this.recordType = 310;

    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public int getTimeoffset() {
        return timeoffset;
    }

    public void setTimeoffset(int timeoffset) {
        this.timeoffset = timeoffset;
    }

    public long getDumpid() {
        return dumpid;
    }

    public void setDumpid(long dumpid) {
        this.dumpid = dumpid;
    }

    public ThreadPerfStack[] getThreadPerfStacks() {
        return threads;
    }

    public void setThreadPerfsStacks(ThreadPerfStack[] threads) {
        this.threads = threads;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ThreadDumpData ");
        sb.append(DateUtils.getTimestampString(time));
        sb.append(" oid=").append(SystemOidUtil.toString(new OID(oid)));
        sb.append(" time=").append(timeoffset);
        sb.append(" dumpid=").append(dumpid);
        sb.append(" threads=#").append(threads.length);
        return sb.toString();
    }

    @Override
    protected void write(OutputStream out, boolean db) throws IOException {
        // A null thread array is written as zero threads.
        int count = (threads == null) ? 0 : threads.length;
        if (!db) {
            TcpUtil.setlong(out, time);
        }
        TcpUtil.setint(out, oid);
        TcpUtil.setint(out, timeoffset);
        TcpUtil.setlong(out, dumpid);
        TcpUtil.setshort(out, (short) count);
        for (int i = 0; i < count; i++) {
            TcpUtil.setint(out, threads[i].getName());
            TcpUtil.setlong(out, threads[i].getTid());
            TcpUtil.setint3(out, threads[i].getCpu());
            TcpUtil.setbyte(out, threads[i].getStat());
            // Service and txid are present only when the isService flag is exactly 1. read tests
            // the same flag to know whether to expect them.
            TcpUtil.setbyte(out, threads[i].getIsService());
            if (threads[i].getIsService() == 1) {
                TcpUtil.setint(out, threads[i].getService());
                TcpUtil.setlong(out, threads[i].getTxid());
            }

            // Counts are cast to short on write and read back unsigned, so values up to 65535
            // round-trip; 40000 is sent as -25536 and read as 40000.
            short stackCount = (short) ((threads[i].getStack() == null) ? 0 : threads[i].getStack().length);

            TcpUtil.setshort(out, stackCount);
            for (int j = 0; j < stackCount; j++) {
                TcpUtil.setint(out, threads[i].getStack()[j]);
            }
        }
    }

    @Override
    protected IRecord read(InputStream in, boolean db) {
        if (!db) {
            time = TcpUtil.getlong(in);
        }
        oid = TcpUtil.getint(in);
        timeoffset = TcpUtil.getint(in);
        dumpid = TcpUtil.getlong(in);
        // Masking with 0xFFFF reads the count as unsigned, in the range 0 to 65535.
        int count = TcpUtil.getshort(in) & 0xFFFF;
        threads = new ThreadPerfStack[count];

        for (int i = 0; i < count; i++) {
            ThreadPerfStack thr = new ThreadPerfStack();
            thr.setName(TcpUtil.getint(in));
            thr.setTid(TcpUtil.getlong(in));
            thr.setCpu(TcpUtil.getint3(in));
            thr.setStat(TcpUtil.getbyte(in));
            thr.setIsService(TcpUtil.getbyte(in));
            if (thr.getIsService() == 1) {
                thr.setService(TcpUtil.getint(in));
                thr.setTxid(TcpUtil.getlong(in));
            }
            int stackCount = TcpUtil.getshort(in) & 0xFFFF;
            // The stack array is sized from the unsigned count before its ints are read into it.
            thr.setStack(new int[stackCount]);
            for (int j = 0; j < stackCount; j++) {
                thr.getStack()[j] = TcpUtil.getint(in);
            }
            threads[i] = thr;
        }

        return this;
    }
}
