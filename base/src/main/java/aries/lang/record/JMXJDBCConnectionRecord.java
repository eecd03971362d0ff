package aries.lang.record;

import aries.util.TcpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The data sources read through JMX, as the bytes of a TLIST of TMAP (one per data source):
 * [int32 oid][int32 length][bytes].
 */
public class JMXJDBCConnectionRecord extends AbstractRecord {
    private int oid;
    private byte[] data;

    public JMXJDBCConnectionRecord() {
        this(0, new byte[0]);
    }

    public JMXJDBCConnectionRecord(int oid, byte[] data) {
        this.recordType = 105;
        this.oid = oid;
        this.data = data;
    }

    @Override
    protected void write(OutputStream out, boolean db) throws IOException {
        TcpUtil.setint(out, oid);
        TcpUtil.setint(out, data.length);
        TcpUtil.setbytes(out, data);
    }

    @Override
    protected IRecord read(InputStream in, boolean db) {
        oid = TcpUtil.getint(in);
        data = TcpUtil.getbytes(in, TcpUtil.getint(in));
        return this;
    }
}
