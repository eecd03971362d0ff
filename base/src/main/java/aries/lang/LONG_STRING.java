package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * A string of any length: [13][int32 length][bytes].
 */
public class LONG_STRING extends STRING {

    public LONG_STRING(String value) {
        super(value);
    }

    public byte getType() {
        return 13;
    }

    public String getTypeName() {
        return "long_string";
    }

    public byte[] toBytes() {
        return toBytes(4);
    }

    public static TYPE toObject(TypeUtil o) {
        final int len = ByteUtil.getint(o.buf, o.offset);
        TYPE t = new LONG_STRING(ByteUtil.getlongstring(o.buf, o.offset));
        o.offset += 4 + len;
        return t;
    }

    public static TYPE toObject(InputStream in) {
        return new LONG_STRING(TcpUtil.getlongstring(in));
    }
}
