package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * A string of up to 255 bytes: [11][u8 length][bytes].
 */
public class TINY_STRING extends STRING {

    public TINY_STRING(String value) {
        super(value);
    }

    public byte getType() {
        return 11;
    }

    public String getTypeName() {
        return "tiny_string";
    }

    public byte[] toBytes() {
        return toBytes(1);
    }

    public static TYPE toObject(TypeUtil o) {
        final int len = ByteUtil.getbyte(o.buf, o.offset) & 0xFF;
        TYPE t = new TINY_STRING(ByteUtil.gettinystring(o.buf, o.offset));
        o.offset += 1 + len;
        return t;
    }

    public static TYPE toObject(InputStream in) {
        return new TINY_STRING(TcpUtil.gettinystring(in));
    }
}
