/*
 * Exposes one stateless ObjectSerializer for BoundParameter. It writes the key, the value, a type
 * byte and two 4-byte ints in that fixed order, and read must consume them in the same order.
 * getLength must agree with write so that callers can size the output array before writing.
 */
package aries.lang;

import aries.lang.profile.BoundParameter;

public class BoundParameterSerializer {
    public static final ObjectSerializer<BoundParameter> INSTANCE = new ObjectSerializer<BoundParameter>() {
        public int getLength(BoundParameter v) {
            int length = 0;
            length += GeneralSerializer.getLongStringBytesLength(v.getKey());
            length += GeneralSerializer.getLongStringBytesLength(v.value);
            // 1 byte for the type plus 4 bytes each for the start and end indexes.
            length += 1+4+4;
            return length;
        }

        // The same offsetKeeper is passed to each step, so every field lands directly after the
        // one before it.
        public void write(byte[] out, INT offsetKeeper, BoundParameter v) {
            GeneralSerializer.writeLongString(out, offsetKeeper, v.getKey());
            GeneralSerializer.writeLongString(out, offsetKeeper, v.value);
            GeneralSerializer.writeByte(out, offsetKeeper, v.type);
            GeneralSerializer.write4ByteInt(out, offsetKeeper, v.startCharIndexOrN1);
            GeneralSerializer.write4ByteInt(out, offsetKeeper, v.endCharIndexOrN1);
        }

        public BoundParameter read(byte[] in, INT offsetKeeper) {
            String key = GeneralSerializer.readLongString(in, offsetKeeper);
            String value = GeneralSerializer.readLongString(in, offsetKeeper);
            byte type = GeneralSerializer.readByte(in, offsetKeeper);
            int start = GeneralSerializer.read4ByteInt(in, offsetKeeper);
            int end = GeneralSerializer.read4ByteInt(in, offsetKeeper);
            return new BoundParameter(key, value, type, start, end);
        }
    };

    /**
     * A private constructor keeps the class a plain holder for INSTANCE.
     */
    private BoundParameterSerializer() {}
}
