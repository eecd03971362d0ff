package aries.lang.record;

import aries.util.TcpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A record is written as [int16 recordType][fields written by write(out, false)]. Record types: 101 TextRecord,
 * 102 AgentInfoRecord, 103 RealtimeObjectRecord, 104 JDBCConnectionRecord, 105 JMXJDBCConnectionRecord,
 * 309 ThreadDumpListRecord, 310 ThreadDumpDataRecord.
 */
public abstract class AbstractRecord implements IRecord {
    protected int recordType;

    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TcpUtil.setshort(out, (short) recordType);
        write(out, false);
        return out.toByteArray();
    }

    /**
     * @param db true when written for the data server's store, which keeps the time apart
     */
    protected abstract void write(OutputStream out, boolean db) throws IOException;

    /**
     * Reads back the fields that write() wrote (the record type is read by the caller).
     */
    protected abstract IRecord read(InputStream in, boolean db);
}
