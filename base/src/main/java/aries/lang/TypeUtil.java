package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.TcpUtil;

import java.io.InputStream;

/**
 * Reads back what TYPE.toBytes() wrote: the type code, then the value of that type.
 * As a cursor over a byte array, buf and offset are advanced by the toObject(TypeUtil) of each type.
 */
public class TypeUtil {
    public byte[] buf;
    public int offset;

    public TypeUtil(byte[] buf, int offset) {
        this.buf = buf;
        this.offset = offset;
    }

    public static TYPE next(byte[] buf, int offset) {
        return new TypeUtil(buf, offset).next();
    }

    public TYPE next() {
        final byte code = buf[offset++];
        switch (code) {
        case 0:  return NULL.toObject(this);
        case 1:  return BYTE.toObject(this);
        case 2:  return SHORT.toObject(this);
        case 3:  return INT.toObject(this);
        case 4:  return LONG.toObject(this);
        case 5:  return FLOAT.toObject(this);
        case 6:  return DOUBLE.toObject(this);
        case 7:  return INT3.toObject(this);
        case 8:  return LONG5.toObject(this);
        case 9:  return BOOL.toObject(this);
        case 11: return TINY_STRING.toObject(this);
        case 12: return STRING.toObject(this);
        case 13: return LONG_STRING.toObject(this);
        case 33: return BYTES.toObject(this);
        case 35: return LONG_BYTES.toObject(this);
        case 36: return TINY_BYTES.toObject(this);
        case 37: return SHORTS.toObject(this);
        case 38: return INTS.toObject(this);
        case 39: return LONGS.toObject(this);
        case 40: return FLOATS.toObject(this);
        case 41: return DOUBLES.toObject(this);
        case 42: return INT3S.toObject(this);
        case 43: return TINY_STRINGS.toObject(this);
        case 44: return STRINGS.toObject(this);
        case 45: return LONG_STRINGS.toObject(this);
        case 46: return LONG5S.toObject(this);
        case 50: return TMAP.toObject(this);
        case 51: return TLIST.toObject(this);
        case 52: return TABLE.toObject(this);
        default: throw new AriesRuntimeException("Unknown type code=" + code + " at offset " + (offset - 1));
        }
    }

    public static TYPE next(InputStream in) {
        final byte code = TcpUtil.getbyte(in);
        switch (code) {
        case 0:  return NULL.toObject(in);
        case 1:  return BYTE.toObject(in);
        case 2:  return SHORT.toObject(in);
        case 3:  return INT.toObject(in);
        case 4:  return LONG.toObject(in);
        case 5:  return FLOAT.toObject(in);
        case 6:  return DOUBLE.toObject(in);
        case 7:  return INT3.toObject(in);
        case 8:  return LONG5.toObject(in);
        case 9:  return BOOL.toObject(in);
        case 11: return TINY_STRING.toObject(in);
        case 12: return STRING.toObject(in);
        case 13: return LONG_STRING.toObject(in);
        case 33: return BYTES.toObject(in);
        case 35: return LONG_BYTES.toObject(in);
        case 36: return TINY_BYTES.toObject(in);
        case 37: return SHORTS.toObject(in);
        case 38: return INTS.toObject(in);
        case 39: return LONGS.toObject(in);
        case 40: return FLOATS.toObject(in);
        case 41: return DOUBLES.toObject(in);
        case 42: return INT3S.toObject(in);
        case 43: return TINY_STRINGS.toObject(in);
        case 44: return STRINGS.toObject(in);
        case 45: return LONG_STRINGS.toObject(in);
        case 46: return LONG5S.toObject(in);
        case 50: return TMAP.toObject(in);
        case 51: return TLIST.toObject(in);
        case 52: return TABLE.toObject(in);
        default: throw new AriesRuntimeException("Unknown type code=" + code);
        }
    }
}
