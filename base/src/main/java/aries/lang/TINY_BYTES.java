package aries.lang;

import aries.util.ByteUtil;
import aries.util.CharSet;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

public class TINY_BYTES extends TYPE {
	public final byte[] value;

	public TINY_BYTES(byte[] value) {
		this.value = value;
	}

	public byte getType() { return 36; }

	public void set(int i, byte v) { this.value[i] = v; }

	public byte get(int i) { return this.value[i]; }

	public String getTypeName() { return "bytes"; }

	public String toString() { return "byte[]"; }

	public float getNumberValue() { return 0; }

	public String getStringValue() {
		if (value == null)
			return null;
		try {
			return CharSet.getString(value);
		} catch (Exception e) {
			return null;
		}
	}

	public byte[] toBytes() {
		byte[] b = new byte[2 + value.length];
		b[0] = 36;
		b[1] = (byte) value.length;
		ByteUtil.setbytes(b, 2, value);
		return b;
	}

	public static byte[] toBytes(byte[] value) {
		byte[] b = new byte[2 + value.length];
		b[0] = 36;
		b[1] = (byte) value.length;
		ByteUtil.setbytes(b, 2, value);
		return b;
	}

	public Object toDataObject() {
		return value;
	}

	@Override
	public int compareTo(TYPE o) {
		if (o == null) return 1;
		if (this == o) return 0;
		switch (o.getType()) {
			case 33:
				return compareTo(value, ((BYTES) o).value);
			case 35:
				return compareTo(value, ((LONG_BYTES) o).value);
			case 36:
				return compareTo(value, ((TINY_BYTES) o).value);
		}
		return (getType() & 0xff) - (o.getType() & 0xff);
	}

	public boolean isString() { return false; }

	public boolean isNumber() { return false; }

	public int hashCode() { return value == null ? 0 : Arrays.hashCode(value); }

	public boolean equals(Object o) {
		if (o instanceof TINY_BYTES)
			return equals(value, ((TINY_BYTES)o).value);
        else
			return false;
	}

	public static TYPE toObject(TypeUtil o) {
		int len = o.buf[o.offset] & 0xff;
		TYPE t = new TINY_BYTES(ByteUtil.getbytes(o.buf, o.offset + 1, len));
		o.offset += 1 + len;
		return t;
	}

	public static TYPE toObject(byte[] buf, int offset) {
		int len = buf[offset] & 0xff;
		return new TINY_BYTES(ByteUtil.getbytes(buf, offset + 1, len));
	}

	public static TYPE toObject(InputStream in) {
		// length is an unsigned byte
		final int n = TcpUtil.getbyte(in) & 0xff;
		return new TINY_BYTES(TcpUtil.getbytes(in, n));
	}
}
