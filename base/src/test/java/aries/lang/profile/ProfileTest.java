package aries.lang.profile;

import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.util.BytesFromImmutableByteArray;
import aries.util.ByteUtil;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ProfileTest {

    /** Reads a byte array list: [int32 count]{[int32 length][bytes]}. */
    static List<byte[]> items(byte[] b) {
        List<byte[]> items = new ArrayList<>();
        int offset = 4;
        for (int i = ByteUtil.getint(b, 0); i > 0; i--) {
            int length = ByteUtil.getint(b, offset);
            items.add(Arrays.copyOfRange(b, offset + 4, offset + 4 + length));
            offset += 4 + length;
        }
        assertEquals(b.length, offset);
        return items;
    }

    /** Reads a big-endian two's complement integer of any length (0 bytes: 0). */
    static long number(byte[] b) {
        long v = b.length == 0 ? 0 : b[0];
        for (int i = 1; i < b.length; i++)
            v = (v << 8) | (b[i] & 0xFF);
        return v;
    }

    /** The start time of the i-th entry: each is found where it should be. */
    private static int s(int i) {
        return 1000 * i + 7;
    }

    @Test
    void everyProfileEntryIsWrittenIntoTheProfileList() {
        PiSql sql = new PiSql(s(3), 0, (byte) 1);
        sql.boundParameters = new BoundParameter[] { new BoundParameter(1, "v", (byte) 2, 7, 8) };
        sql.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteIpPortCapturingCall((byte) 22, new IpPort("10.0.0.1", 1521));
        PiFile file = new PiFile("f");
        file.stime = s(6);
        PiThread thread = new PiThread();
        thread.stime = s(8);
        thread.name = "worker";
        PiExternalCall call = new PiExternalCall(s(9), 0, 5, 6);
        call.outgoingRemoteCallInfo = OutgoingRemoteCallInfoStatus.createRemoteCallKeyConnectible((byte) 12, 99L, (short) 1, 2, null);
        PiBatch batch = new PiBatch(s(12), 0);
        batch.message = "step";
        PiException exception = new PiException();
        exception.stime = s(14);
        exception.name = "java.lang.IllegalStateException";
        exception.stacks = new int[] { -1, 300 };
        PiData[] profiles = { new PiMethod(11, s(0), 0), new PiMethodParameter(11, s(1), 0, "p"), new PiMethodReturn(11, s(2), 0, "r"),
                sql, new PiSqlFetch(s(4), 0, 0, 3), new PiSocket((byte) 8, "s", s(5)), file, new PiError(s(7), 0, (short) 1003, 4),
                thread, call, new PiMessage(s(10), 0, "m", 1), new PiDbMessage((byte) 2, s(11), 0, "db"),
                batch, new PiAsyncCall(s(13), 0, 33L, "async"), exception };
        for (int i = 0; i < profiles.length; i++) {
            profiles[i].idx = i;
            profiles[i].pidx = i - 1;
        }

        List<byte[]> list = items(BytesFromImmutableByteArray.create(
                RawDataFromAgentObjectOfRuntimeModule.marshallProfileList(77L, 9, profiles)));
        assertEquals(77L, number(list.get(0)));
        assertEquals(9, number(list.get(1)));
        List<byte[]> entries = items(list.get(2));
        assertEquals(profiles.length, entries.size());
        assertEquals(profiles.length, items(list.get(3)).size());
        for (int i = 0; i < profiles.length; i++) {
            List<byte[]> entry = items(entries.get(i));
            assertEquals(profiles[i].profileType, entry.get(0)[0]);
            assertEquals(i - 1, number(items(entry.get(1)).get(1)));
            assertEquals(s(i), number(items(entry.get(2)).get(0)));
        }
        List<byte[]> sqlDetail = items(items(entries.get(3)).get(2));
        assertEquals("1", new String(items(items(sqlDetail.get(10)).get(0)).get(0), StandardCharsets.UTF_8));
        List<byte[]> exceptionDetail = items(items(entries.get(14)).get(2));
        assertEquals(0, exceptionDetail.get(3).length);
        assertEquals(300, number(items(exceptionDetail.get(4)).get(1)));
    }
}
