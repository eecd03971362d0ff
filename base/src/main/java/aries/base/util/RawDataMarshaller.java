/*
 * Static facade that turns primitive values, strings, byte arrays and lists of already-encoded
 * arrays into ImmutableByteArray by handing each value to its matching aries.util marshaller. It
 * holds no state, so calls may be made in any order. String and byte-array encoding go through a
 * shared INSTANCE object, while the other types call static marshall methods.
 */
package aries.base.util;

import aries.util.ByteArrayListMarshaller;
import aries.util.ByteMarshaller;
import aries.util.BytesMarshaller;
import aries.util.Float32Marshaller;
import aries.util.ImmutableByteArray;
import aries.util.Int16Marshaller;
import aries.util.Int32Marshaller;
import aries.util.Int64Marshaller;
import aries.util.ShrankBooleanMarshaller;
import aries.util.ShrankInt32Marshaller;
import aries.util.ShrankInt64Marshaller;
import aries.util.StringMarshaller;

/**
 * 原始数据编码器
 */
public class RawDataMarshaller {
    /**
     * Private so the class is never instantiated; every entry point is static.
     */
    private RawDataMarshaller() {
    }


    /**
     * 一维数组编码
     */
    public static ImmutableByteArray marshallVarLengthList(ImmutableByteArray... list) {
        // Called with no arguments, list is an empty array rather than null; each element is
        // expected to be an encoding produced by the other methods here.
        return ByteArrayListMarshaller.marshall(list);
    }

    /**
     * 字符编码
     */
    public static ImmutableByteArray marshallString(String value) {
        return StringMarshaller.INSTANCE.marshall(value);
    }



    /**
     * 编码缩短的int32
     */
    public static ImmutableByteArray marshallShrankInt32(int value) {
        // Kept separate from marshallInt32, so the two encodings of the same int are produced by
        // different marshallers and need not match.
        return ShrankInt32Marshaller.marshall(value);
    }

    /**
     * 编码单精度浮点数
     */
    public static ImmutableByteArray marshallFloat32(float value) {
        return Float32Marshaller.marshall(value);
    }

    /**
     * 编码int32
     */
    public static ImmutableByteArray marshallInt32(int value) {
        return Int32Marshaller.marshall(value);
    }

    /**
     * 编码int64
     */
    public static ImmutableByteArray marshallInt64(long value) {
        return Int64Marshaller.marshall(value);
    }

    /**
     * 编码缩短的int64
     */
    public static ImmutableByteArray marshallShrankInt64(long value) {
        // Likewise kept apart from marshallInt64, which encodes the same long through a different
        // marshaller.
        return ShrankInt64Marshaller.marshall(value);
    }

    /**
     * 编码int16
     */
    public static ImmutableByteArray marshallInt16(short value) {
        return Int16Marshaller.marshall(value);
    }

    /**
     * 编码int8
     */
    public static ImmutableByteArray marshallByte(byte value) {
        return ByteMarshaller.marshall(value);
    }

    /**
     * 编码字节数组
     */
    public static ImmutableByteArray marshallBytes(byte[] immutableBytes) {
        // Goes through the shared BytesMarshaller instance, the same pattern as marshallString.
        return BytesMarshaller.INSTANCE.marshall(immutableBytes);
    }

    /**
     * 编码缩短的boolean
     */
    public static ImmutableByteArray marshallShrankBoolean(boolean value) {
        return ShrankBooleanMarshaller.marshall(value);
    }


}
