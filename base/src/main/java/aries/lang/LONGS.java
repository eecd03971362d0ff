/*
 * Wraps a long array as a typed value with type byte 39 and element type 4, giving text forms,
 * ordering, equality and a length-prefixed byte form. toBytes writes the type byte, a 2-byte count
 * and 8 bytes per element. The toObject readers begin at the count, allocate an instance of that
 * length and fill it through set(int, long). The accessors and setters act on the same array with
 * Java casts, and indexOf and set(int, TYPE) move single elements as LONG values. The array
 * constructor can leave the field null, and length, hashCode and getStringValue allow for that.
 */
package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Array of long wrapper.
 * type byte is 39
 */
public class LONGS extends NUMBERA {

	// ============================================================
	// Members
	// ============================================================
	private final long[] value;

	// ============================================================
	// Constructors
	// ============================================================

	public LONGS(int len) {
		value = new long[len];
	}

	/**
	 * Keeps the caller's array reference with no copy and no null check, so later writes by the
	 * caller show up here.
	 */
	public LONGS(long[] value) {
		this.value = value;
	}

	/**
	 * returns 39
	 */
	@Override
	public byte getType() {
		return 39;
	}

	/**
	 * Retrieve element at index.
	 */
	public long get(int i) {
		return value[i];
	}

	@Override
	public String getTypeName() {
		return "longs";
	}

	@Override
	public String toString() {
		// The separator test relies on every appended number being non-empty, so 1 and 2 give
		// "LONGS[1,2]".
		final StringBuilder sb = new StringBuilder();
		for (final long i : value) {
			if (sb.length() != 0) {
				sb.append(",");
			}
			sb.append(i);
		}
		return "LONGS[" + sb.toString() + "]";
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
		// A null array gives null rather than "{}"; otherwise elements 7, 8 and 9 give "{7,8,9}".
		if (value == null) {
			return null;
		}
		final StringBuffer sb = new StringBuffer();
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
		// Three elements need 3 + 3*8 = 27 bytes, with the elements at offsets 3, 11 and 19 after
		// the type byte and the 2-byte count.
		byte[] b = new byte[3 + value.length * 8];
		b[0] = getType();
		ByteUtil.setshort(b, 1, (short) value.length);
		for (int i = 0; i < value.length; i++) {
			ByteUtil.setlong(b, 3 + i * 8, value[i]);
		}
		return b;
	}

	/**
	 * Rapid way to serialize value[] without creating a tuple.
	 */
	@SuppressWarnings("unused")
	public static byte[] toBytes(long value[]) {
		byte[] b = new byte[3 + value.length * 8];
		// Uses the same layout as the instance toBytes with the literal type byte 39, so the two
		// must change together.
		b[0] = 39;
		ByteUtil.setshort(b, 1, (short) value.length);
		for (int i = 0; i < value.length; i++) {
			ByteUtil.setlong(b, 3 + i * 8, value[i]);
		}
		return b;
	}

	/**
	 * Returns long[]
	 */
	@Override
	public Object toDataObject() {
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
		// Only LONGS values are compared by contents, through the inherited array comparison.
		// Otherwise the unsigned type bytes are subtracted, so against type 46 this gives 39 - 46
		// = -7.
		if (o.getType() == 39) {
			return compareTo(value, ((LONGS) o).value);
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
		// A null array hashes to 0; otherwise equal contents give equal hashes.
		return value == null ? 0 : Arrays.hashCode(value);
	}

	/**
	 * Return T if obj is an instance of LONGS and the long[] equals().
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof LONGS) {
			return equals(value, ((LONGS) o).value);
		}
		return false;
	}

	// ============================================================
	// NUMBERA interface methods
	// ============================================================

	@Override
	public int length() {
		return value == null ? 0 : value.length;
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
		value[idx] = (long) n;
	}

	@Override
	public void set(int idx, long n) {
		value[idx] = n;
	}

	@Override
	public void set(int idx, double n) {
		// Truncates toward zero, so 2.9 stores 2 and -2.9 stores -2.
		value[idx] = (long) n;
	}

	@Override
	public void set(int idx, TYPE n) {
		// A null value, or one whose type byte is not 4, is ignored silently and the element keeps
		// its old value.
		if (n == null || n.getType() != getBaseType()) {
			return;
		}
		value[idx] = ((LONG) n).value;
	}

	public byte getBaseType() {
		return 4;
	}

	@Override
	public TYPE indexOf(int idx) {
		return new LONG(value[idx]);
	}

	@Override
	public NUMBERA create(int len) {
		return new LONGS(len);
	}

	// ============================================================
	// Implement TYPE methods
	// ============================================================

	public static TYPE toObject(TypeUtil o) {
		// The count is unsigned, 0 to 65535. o.offset is shared with the caller and is left just
		// past the last 8-byte element.
		int sz = ByteUtil.getshort(o.buf, o.offset) & 0xffff;
		o.offset += 2;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		LONGS no = new LONGS(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, ByteUtil.getlong(o.buf, o.offset));
			o.offset += 8;
		}
		return no;
	}

	public static TYPE toObject(byte[] buf, int offset) {
		// Only the local offset moves, so a caller reading further must skip 2 + 8 * count bytes
		// itself.
		int sz = ByteUtil.getshort(buf, offset) & 0xffff;
		offset += 2;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		LONGS no = new LONGS(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, ByteUtil.getlong(buf, offset));
			offset += 8;
		}
		return no;
	}

	public static TYPE toObject(InputStream in) {
		// Reads the count and then the elements from the stream, in the order toBytes writes them
		// after the type byte.
		int sz = TcpUtil.getshort(in) & 0xffff;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		LONGS no = new LONGS(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, TcpUtil.getlong(in));
		}
		return no;
	}

}
