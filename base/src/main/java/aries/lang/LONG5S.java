/*
 * Holds a fixed-length long array whose elements are written as 5-byte integers, with type byte 46
 * and element type 8. toBytes writes the type byte, a 2-byte count and 5 bytes per element. The
 * toObject readers start at the count, build an instance of that length and fill it through
 * set(int, long). Accessors and setters reach the same private array with Java casts, and indexOf
 * and set(int, TYPE) exchange single elements as LONG5 values. toString returns the fixed text
 * "long5[]", while getStringValue lists the elements.
 */
package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Array of long5 wrapper.
 * type byte is 46
 */
public class LONG5S extends NUMBERA {

	// ============================================================
	// Members
	// ============================================================
	private final long[] value;

	// ============================================================
	// Constructors
	// ============================================================

	public LONG5S(int len) {
		// The length is fixed for the life of the instance, so an index outside 0..len-1 throws
		// ArrayIndexOutOfBoundsException.
		value = new long[len];
	}

	/**
	 * returns 46
	 */
	@Override
	public byte getType() {
		return 46;
	}

	/**
	 * Retrieve element at index.
	 */
	public long get(int i) {
		return value[i];
	}

	@Override
	public String getTypeName() {
		return "long5s";
	}

	@Override
	public String toString() {
		return "long5[]";
	}

	/**
	 * returns 0.0
	 */
	@Override
	public float getNumberValue() {
		return 0.0f;
	}

	/**
	 * return "{7,8,9}"
	 */
	@Override
	public String getStringValue() {
		// Elements 7, 8 and 9 give "{7,8,9}"; an empty array gives "{}".
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		for (int i = 0; i < value.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(value[i]);
		}
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Serialize the tuple to bytes.
	 */
	@Override
	public byte[] toBytes() {
		// Three elements need 3 + 3*5 = 18 bytes, placed at offsets 3, 8 and 13 after the type
		// byte and the 2-byte count.
		byte[] b = new byte[3 + value.length * 5];
		b[0] = getType();
		ByteUtil.setshort(b, 1, (short) value.length);
		for (int i = 0; i < value.length; i++) {
			ByteUtil.setlong5(b, 3 + i * 5, value[i]);
		}
		return b;
	}

	/**
	 * Rapid way to serialize value[] without creating a tuple.
	 */
	@SuppressWarnings("unused")
	public static byte[] toBytes(long value[]) {
		byte[] b = new byte[3 + value.length * 5];
		// Mirrors the instance toBytes with the type byte written as the literal 46, so keep both
		// in step.
		b[0] = 46;
		ByteUtil.setshort(b, 1, (short) value.length);
		for (int i = 0; i < value.length; i++) {
			ByteUtil.setlong5(b, 3 + i * 5, value[i]);
		}
		return b;
	}

	/**
	 * Returns long[]
	 */
	@Override
	public Object toDataObject() {
		// Returns the backing array itself, not a copy, so writes made through it change this
		// instance.
		return value;
	}

	// ============================================================
	// Unique TYPE methods
	// ============================================================

	/*
	 * Comparable.
	 */
	@Override
	public int compareTo(TYPE o) {
		if (o == null) {
			return 1;
		}
		if (this == o) {
			return 0;
		}
		// Only LONG5S values are compared by contents. Others are ordered by unsigned type byte,
		// so against type 39 this gives 46 - 39 = 7.
		if (o.getType() == 46) {
			return compareTo(value, ((LONG5S) o).value);
		}
		return (getType() & 0xff) - (o.getType() & 0xff);// ? assumes the types are comparable
	}

	@Override
	public boolean isString() {
		return false;
	}

	@Override
	public boolean isNumber() {
		return false;
	}

	/**
	 * Returns hash code for the values.
	 */
	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	/**
	 * Return T if obj is an instance of LONG5S and the long[] equals().
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof LONG5S) {
			return equals(value, ((LONG5S) o).value);
		}
		return false;
	}

	// ============================================================
	// NUMBERA interface methods
	// ============================================================

	@Override
	public int length() {
		return value.length;
	}

	@Override
	public String stringValue(int idx) {
		return Long.toString(value[idx]);
	}

	@Override
	public byte byteValue(int idx) {
		return (byte) value[idx];
	}

	@Override
	public short shortValue(int idx) {
		return (short) value[idx];
	}

	@Override
	public int intValue(int idx) {
		// Narrowing keeps the low 32 bits, so 2^32 + 1 reads as 1.
		return (int) value[idx];
	}

	@Override
	public float floatValue(int idx) {
		return (float) value[idx];
	}

	@Override
	public long longValue(int idx) {
		return (long) value[idx];
	}

	@Override
	public double doubleValue(int idx) {
		return (double) value[idx];
	}

	@Override
	public void set(int idx, byte n) {
		value[idx] = n;
	}

	@Override
	public void set(int idx, short n) {
		value[idx] = n;
	}

	@Override
	public void set(int idx, int n) {
		value[idx] = n;
	}

	@Override
	public void set(int idx, float n) {
		// Truncates toward zero, so 2.9f stores 2 and -2.9f stores -2.
		value[idx] = (long) n;
	}

	@Override
	public void set(int idx, long n) {
		value[idx] = n;
	}

	@Override
	public void set(int idx, double n) {
		value[idx] = (long) n;
	}

	@Override
	public void set(int idx, TYPE n) {
		// A null value, or one whose type byte is not 8, is ignored without error and the element
		// is left unchanged.
		if (n == null || n.getType() != getBaseType()) {
			return;
		}
		value[idx] = ((LONG5) n).value;
	}

	public byte getBaseType() {
		return 8;
	}

	@Override
	public TYPE indexOf(int idx) {
		return new LONG5(value[idx]);
	}

	@Override
	public NUMBERA create(int len) {
		return new LONG5S(len);
	}

	// ============================================================
	// Implement TYPE methods
	// ============================================================

	public static TYPE toObject(TypeUtil o) {
		// The count is unsigned, 0 to 65535. The shared cursor in o ends just after the last
		// 5-byte element, so the caller can read on from there.
		int sz = ByteUtil.getshort(o.buf, o.offset) & 0xffff;
		o.offset += 2;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		LONG5S no = new LONG5S(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, ByteUtil.getlong5(o.buf, o.offset));
			o.offset += 5;
		}
		return no;
	}

	public static TYPE toObject(byte[] buf, int offset) {
		// Advances only a local offset, so the caller must skip 2 + 5 * count bytes itself.
		int sz = ByteUtil.getshort(buf, offset) & 0xffff;
		offset += 2;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		LONG5S no = new LONG5S(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, ByteUtil.getlong5(buf, offset));
			offset += 5;
		}
		return no;
	}

	public static TYPE toObject(InputStream in) {
		// Reads the count and then each 5-byte element straight from the stream, in the order
		// toBytes writes them after its type byte.
		int sz = TcpUtil.getshort(in) & 0xffff;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		LONG5S no = new LONG5S(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, TcpUtil.getlong5(in));
		}
		return no;
	}
}
