/*
 * Describes one thread dump taken for an object: its dump id, an interval, a count and a process
 * name, along with the record time. The timeoffset accessors read and write the interval field.
 * write and read must keep matching field order. Here dumpid comes before interval, unlike the
 * thread dump data record, where the offset precedes dumpid.
 */
package aries.lang.record;

import aries.core.OID;
import aries.core.SystemOidUtil;
import aries.util.DateUtils;
import aries.util.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThreadDumpListRecord extends AbstractRecord implements ITimedRecord {

    private long time;
    private int oid;
    private long dumpid;
    private int interval;
    private int count;
    private String procName;

    public ThreadDumpListRecord() {
        this.recordType = 309;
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

    /**
     * Alias for interval; no separate offset field exists.
     */
    public int getTimeoffset() {
        return getInterval();
    }

    public void setTimeoffset(int timeoffset) {
        setInterval(timeoffset);
    }

    public long getDumpid() {
        return dumpid;
    }

    public void setDumpid(long dumpid) {
        this.dumpid = dumpid;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ThreadDumpListRecord ");
        sb.append(DateUtils.getTimestampString(time));
        sb.append(" oid=").append(SystemOidUtil.toString(new OID(oid)));
        sb.append(" interval=").append(interval);
        sb.append(" count=").append(count);
        sb.append(" dumpid=").append(dumpid);
        return sb.toString();
    }

    @Override
    protected void write(OutputStream out, boolean db) throws IOException {
        // Time is omitted in db mode, matching the same check in read.
        if (!db) {
            TcpUtil.setlong(out, time);
        }
        TcpUtil.setint(out, oid);
        TcpUtil.setlong(out, dumpid);
        // Interval and count each go through setint3, and the process name through settinystring;
        // read uses the paired getters in the same order.
        TcpUtil.setint3(out, interval);
        TcpUtil.setint3(out, count);
        TcpUtil.settinystring(out, procName);
    }

    @Override
    protected IRecord read(InputStream in, boolean db) {
        if (!db) {
            time = TcpUtil.getlong(in);
        }
        oid = TcpUtil.getint(in);
        dumpid = TcpUtil.getlong(in);
        interval = TcpUtil.getint3(in);
        count = TcpUtil.getint3(in);
        procName = TcpUtil.gettinystring(in);
        return this;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public String getProcName() {
        return procName;
    }

}
