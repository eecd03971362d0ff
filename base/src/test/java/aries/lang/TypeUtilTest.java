package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.lang.profile.BoundParameter;
import aries.lang.profile.InlineParameter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;

import static org.junit.jupiter.api.Assertions.*;

class TypeUtilTest {

    private static TMAP everyValue() {
        TMAP map = new TMAP();
        map.put("byte", new BYTE((byte) -2));
        map.put("short", new SHORT(Short.MIN_VALUE));
        map.put("int", new INT(-70000));
        map.put("long", new LONG(Long.MIN_VALUE + 1));
        map.put("float", new FLOAT(-1.5f));
        map.put("double", new DOUBLE(Math.PI));
        map.put("int3", new INT3(-5));
        map.put("long5", new LONG5(-(1L << 38)));
        map.put("bool", new BOOL(true));
        map.put("null", new NULL());
        map.put("tiny", new TINY_STRING("한글 text"));
        map.put("string", new STRING("é" + new String(new char[300]).replace('\0', 'x')));
        map.put("long string", new LONG_STRING(new String(new char[70000])));
        map.put("ints", new INTS(new int[] { 1, -1 }));
        map.put("strings", new STRINGS(new String[] { "a", "bé" }));
        map.put("bytes", new LONG_BYTES(new byte[] { 1, 2, 3 }));
        TLIST list = new TLIST();
        list.add(new TMAP());
        list.add(new STRING("in list"));
        map.put("list", list);
        return map;
    }

    @Test
    void everyValueReadsBackFromBytesAndStreamNestedInMapListAndTable() {
        TMAP map = everyValue();
        TLIST outer = new TLIST();
        outer.add(map);
        outer.add(new INT(7));
        byte[] b = outer.toBytes();
        assertEquals(outer, TypeUtil.next(b, 0));
        assertEquals(outer, TypeUtil.next(new ByteArrayInputStream(b)));

        TABLE table = new TABLE(new String[] { "name", "value" });
        int row = table.addRow();
        table.set(row, 0, new TINY_STRING("map"));
        table.set(row, 1, map);
        table.addRow();
        table.putProperty("total", new LONG(1));
        byte[] t = table.toBytes();
        for (TYPE read : new TYPE[] { TypeUtil.next(t, 0), TypeUtil.next(new ByteArrayInputStream(t)) }) {
            TABLE back = (TABLE) read;
            assertEquals(map, back.get(0, 1));
            assertEquals(new NULL(), back.get(1, 0));
            assertEquals(new LONG(1), back.getProperty("total"));
            assertArrayEquals(t, back.toBytes());
            assertEquals(back.toString(), table.toString());
        }
    }

    @Test
    void unknownCodeAndNegativeCountAreRejected() {
        byte[] unknown = { 10, 0 };
        assertThrows(AriesRuntimeException.class, () -> TypeUtil.next(unknown, 0));
        assertThrows(AriesRuntimeException.class, () -> TypeUtil.next(new ByteArrayInputStream(unknown)));
        byte[] negative = { 51, -1, -1, -1, -1 };
        assertThrows(AriesRuntimeException.class, () -> TypeUtil.next(negative, 0));
        assertThrows(AriesRuntimeException.class, () -> TypeUtil.next(new ByteArrayInputStream(negative)));
    }

    @Test
    void parameterArraysAreWrittenAsTheActiveServiceSendsThem() {
        BoundParameter[] bound = { new BoundParameter(1, "v", (byte) 3, 4, 5), new BoundParameter("name", null, (byte) 0, -1, -1) };
        byte[] out = new byte[GeneralSerializer.getArrayByteLength(bound, BoundParameterSerializer.INSTANCE)];
        GeneralSerializer.writeArray(out, new INT(0), bound, BoundParameterSerializer.INSTANCE);
        INT cursor = new INT(0);
        assertEquals(2, GeneralSerializer.read4ByteInt(out, cursor));
        for (BoundParameter p : bound) {
            assertEquals("" + p.getKey() + p.value + p.type + p.startCharIndexOrN1 + p.endCharIndexOrN1,
                    GeneralSerializer.readLongString(out, cursor) + GeneralSerializer.readLongString(out, cursor)
                            + GeneralSerializer.readByte(out, cursor) + GeneralSerializer.read4ByteInt(out, cursor) + GeneralSerializer.read4ByteInt(out, cursor));
        }
        assertEquals(out.length, cursor.value);

        InlineParameter[] inline = { new InlineParameter("'é'", 9) };
        out = new byte[GeneralSerializer.getArrayByteLength(inline, InlineParameterSerializer.INSTANCE)];
        GeneralSerializer.writeArray(out, new INT(0), inline, InlineParameterSerializer.INSTANCE);
        cursor = new INT(0);
        assertEquals("1'é'9", "" + GeneralSerializer.read4ByteInt(out, cursor) + GeneralSerializer.readLongString(out, cursor)
                + GeneralSerializer.read4ByteInt(out, cursor));
        assertEquals(out.length, cursor.value);
    }
}
