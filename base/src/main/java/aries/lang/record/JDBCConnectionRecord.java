package aries.lang.record;

import aries.util.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The JDBC connections of an agent object: [int32 oid][int32 total][int32 active].
 */
public class JDBCConnectionRecord extends AbstractRecord {
    private int oid;
    private int totalCount;
    private int activeCount;

    public JDBCConnectionRecord() {
        this(0, 0, 0);
    }

    public JDBCConnectionRecord(int oid, int totalCount, int activeCount) {
        this.recordType = 104;
        this.oid = oid;
        this.totalCount = totalCount;
        this.activeCount = activeCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getActiveCount() {
        return activeCount;
    }

    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    @Override
    protected void write(OutputStream out, boolean db) throws IOException {
        TcpUtil.setint(out, oid);
        TcpUtil.setint(out, totalCount);
        TcpUtil.setint(out, activeCount);
    }

    @Override
    protected IRecord read(InputStream in, boolean db) {
        oid = TcpUtil.getint(in);
        totalCount = TcpUtil.getint(in);
        activeCount = TcpUtil.getint(in);
        return this;
    }
}
