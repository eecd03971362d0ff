/*
 * Wraps an int array as a typed value with type byte 38 and element type 3, giving text, ordering,
 * equality and a length-prefixed byte form. toBytes writes the type byte, a 2-byte count and 4
 * bytes per element. The three toObject readers begin at the count, allocate an instance of that
 * length and fill it through set(int, int). The per-element accessors and setters work on the same
 * array with Java casts, while indexOf and set(int, TYPE) move single elements in and out as INT
 * values. The field is public and final, so its reference is fixed but any holder can change its
 * contents.
 */
package aries.lang;

import aries.exception.AriesRuntimeException;
import aries.util.Assertion;
import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.InputStream;
import java.util.Arrays;

/**
 * Array of int wrapper.
 * type byte is 38
 */
public class INTS extends NUMBERA {

	// ============================================================
	// Members
	// ============================================================
	public final int[] value;

	// ============================================================
	// Constructors
	// ============================================================

	public INTS() {
		// Starts with an empty array, so length() is 0, toBytes gives 3 bytes and getStringValue
		// gives "{}".
		value = new int[0];
	}

	public INTS(int len) {
		value = new int[len];
	}

	public INTS(int[] value) {
		// The given array is kept as it is, not copied, so later writes by the caller show up in
		// this instance.
		Assertion.check(value != null);
		this.value = value;
	}

	/**
	 * returns 38
	 */
	@Override
	public byte getType() {
		return 38;
	}

	/**
	 * Retrieve element at index.
	 */
	public int get(int i) {
		return value[i];
	}

	@Override
	public String getTypeName() {
		return "ints";
	}

	@Override
	public String toString() {
		// For 7, 8 and 9 this builds "int[7,8,9]", unlike getStringValue, which uses braces.
		String r = "int[";
		for (int i = 0; i < value.length; i++) {
			if (i > 0) {
				r += ",";
			}
			r += value[i];
		}
		r += "]";
		return r;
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
		if (value == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder();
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
		// Three elements take 3 + 3*4 = 15 bytes: the type byte at 0, the count at 1 and 2, and
		// the elements at offsets 3, 7 and 11.
		byte[] b = new byte[3 + value.length * 4];
		b[0] = getType();
		ByteUtil.setshort(b, 1, (short) value.length);
		for (int i = 0; i < value.length; i++) {
			ByteUtil.setint(b, 3 + i * 4, value[i]);
		}
		return b;
	}

	/**
	 * Rapid way to serialize value[] without creating a tuple.
	 */
	@SuppressWarnings("unused")
	public static byte[] toBytes(int value[]) {
		// Uses the same layout as the instance toBytes with the literal 38 as its type byte, so
		// both must change together.
		byte[] b = new byte[3 + value.length * 4];
		b[0] = 38;
		ByteUtil.setshort(b, 1, (short) value.length);
		for (int i = 0; i < value.length; i++) {
			ByteUtil.setint(b, 3 + i * 4, value[i]);
		}
		return b;
	}

	/**
	 * Returns int[]
	 */
	@Override
	public Object toDataObject() {
		// Hands out the backing array itself, so callers writing to it alter this value.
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
		// Only other INTS values are compared by content, through the inherited array comparison.
		// Everything else is ordered by unsigned type byte difference, so against type 39 this
		// returns 38 - 39 = -1.
		if (o.getType() == 38) {
			return compareTo(value, ((INTS) o).value);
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
		// Hashes the array contents, so two instances holding equal elements give the same hash.
		return value == null ? 0 : Arrays.hashCode(value);
	}

	/**
	 * Return T if obj is an instance of INTS and the int[] equals().
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof INTS) {
			return equals(value, ((INTS) o).value);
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
		return Integer.toString(value[idx]);
	}

	@Override
	public byte byteValue(int idx) {
		// Keeps only the low 8 bits, so 300 reads as 44.
		return (byte) value[idx];
	}

	@Override
	public short shortValue(int idx) {
		return (short) value[idx];
	}

	@Override
	public int intValue(int idx) {
		return value[idx];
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
		value[idx] = (int) n;
	}

	@Override
	public void set(int idx, long n) {
		value[idx] = (int) n;
	}

	@Override
	public void set(int idx, double n) {
		value[idx] = (int) n;
	}

	@Override
	public void set(int idx, TYPE n) {
		// A null value, or one whose type byte is not 3, is skipped silently and the element stays
		// as it was.
		if (n == null || n.getType() != getBaseType()) {
			return;
		}
		value[idx] = ((INT) n).value;
	}

	public byte getBaseType() {
		return 3;
	}

	@Override
	public TYPE indexOf(int idx) {
		return new INT(value[idx]);
	}

	@Override
	public NUMBERA create(int len) {
		return new INTS(len);
	}

	// ============================================================
	// Implement TYPE methods
	// ============================================================

	public static TYPE toObject(TypeUtil o) {
		// The count is taken as an unsigned 16-bit value from 0 to 65535. The shared o.offset ends
		// just past the last 4-byte element, so the caller can go on reading from there.
		int sz = ByteUtil.getshort(o.buf, o.offset) & 0xffff;
		o.offset += 2;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		INTS no = new INTS(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, ByteUtil.getint(o.buf, o.offset));
			o.offset += 4;
		}
		return no;
	}

	public static TYPE toObject(byte[] buf, int offset) {
		// Only a local copy of offset advances, so the caller must work out 2 + 4 * count itself
		// to move past the array.
		int sz = ByteUtil.getshort(buf, offset) & 0xffff;
		offset += 2;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		INTS no = new INTS(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, ByteUtil.getint(buf, offset));
			offset += 4;
		}
		return no;
	}

	public static TYPE toObject(InputStream in) {
		// Reads the count and then the elements in stream order, matching what toBytes writes
		// after its type byte.
		int sz = TcpUtil.getshort(in) & 0xffff;
		if (sz < 0) {
			throw new AriesRuntimeException("Invalid size=" + sz);
		}
		INTS no = new INTS(sz);
		for (int i = 0; i < sz; i++) {
			no.set(i, TcpUtil.getint(in));
		}
		return no;
	}
}
