package aries.lang.record;

import aries.lang.FLOAT;
import aries.lang.TLIST;
import aries.lang.TMAP;
import aries.util.ByteUtil;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class RecordTest {

    /** [int16 record type][fields]: the fields read into an empty record write the same bytes again. */
    private static void assertReadsBack(int recordType, AbstractRecord written, AbstractRecord empty) throws IOException {
        byte[] b = written.toBytes();
        assertEquals(recordType, ByteUtil.getshort(b, 0));
        assertSame(empty, empty.read(new ByteArrayInputStream(b, 2, b.length - 2), false));
        assertArrayEquals(b, empty.toBytes());
    }

    @Test
    void recordsReadBackWhatTheyWrite() throws IOException {
        assertReadsBack(101, TextRecord.create((byte) 2, -7, "select * from é"), new TextRecord());
        assertReadsBack(102, new AgentInfoRecord(3, "monitor", "true"), new AgentInfoRecord());
        assertReadsBack(104, new JDBCConnectionRecord(5, 10, 2), new JDBCConnectionRecord());
        assertReadsBack(105, new JMXJDBCConnectionRecord(5, new TLIST().toBytes()), new JMXJDBCConnectionRecord());

        RealtimeObjectRecord metrics = new RealtimeObjectRecord((byte) 1, 9);
        metrics.setTime(1234567890123L);
        metrics.putValue((short) 401, new FLOAT(12.5f));
        metrics.putValue((short) 408, new TMAP());
        assertReadsBack(103, metrics, new RealtimeObjectRecord());

        ThreadPerfStack service = new ThreadPerfStack();
        service.setIsService((byte) 1);
        service.setService(42);
        service.setTxid(-3);
        service.setCpu(-8);
        service.setStack(new int[] { 1, 2 });
        ThreadPerfStack idle = new ThreadPerfStack();
        idle.setTid(77);
        ThreadDumpDataRecord dump = new ThreadDumpDataRecord();
        dump.setThreadPerfsStacks(new ThreadPerfStack[] { service, idle });
        ThreadDumpDataRecord back = new ThreadDumpDataRecord();
        assertReadsBack(310, dump, back);
        assertEquals(42, back.getThreadPerfStacks()[0].getService());
        assertEquals(-8, back.getThreadPerfStacks()[0].getCpu());
    }
}
