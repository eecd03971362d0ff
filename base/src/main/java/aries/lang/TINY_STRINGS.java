package aries.lang;

import aries.util.ByteUtil;
import aries.util.TcpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class TINY_STRINGS extends STRINGA {
	public final String[] value;

	public TINY_STRINGS(String[] value) {
		this.value = value;
	}

	public byte getType() { return 43; }

	public String getStringValue() {
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		for (int i = 0; i < value.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(value[i]);
		}
		sb.append("]");
		return sb.toString();
	}

	@Override
	public float getNumberValue() { return 0; }

	public String getTypeName() {
		return "tiny_strings";
	}

	public String toString() {
		return getStringValue();
	}

	public int size() {
		return value == null ? 0 : value.length;
	}

	public byte[] toBytes() {
		try {
			final int count = size();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			TcpUtil.setbyte(out, (byte) 43);
			TcpUtil.setshort(out, (short) count);
			for (int i = 0; i < count; i++)
				TcpUtil.settinystring(out, value[i]);
			return out.toByteArray();
		} catch (Exception e) {
			return new NULL().toBytes();
		}
	}

	public Object toDataObject() {
		return value;
	}

	public int compareTo(TYPE o) {
		if (o == null) return 1;
		if (this == o) return 0;
		if(o instanceof TINY_STRINGS) {
			TINY_STRINGS ss = (TINY_STRINGS) o;
			return compareTo(value, ss.value);
		}
		return (getType() & 0xff) - (o.getType() & 0xff);
	}

	public boolean isString() { return false; }

    public boolean isNumber() { return false; }

    public int hashCode() { return value == null ? 0 : Arrays.hashCode(value); }

	public boolean equals(Object o) {
		if (o instanceof TINY_STRINGS)
			return equals(value,((TINY_STRINGS)o).value);
		else
			return false;
	}

	public static TYPE toObject(TypeUtil o) {
		final int cnt = ByteUtil.getshort(o.buf, o.offset) & 0xffff;
		o.offset += 2;
		String[] value = new String[cnt];
		for (int i = 0; i < cnt; i++) {
			final int len = ByteUtil.getbyte(o.buf, o.offset) & 0xff;
			value[i] = ByteUtil.gettinystring(o.buf, o.offset);
			o.offset += 1 + len;
		}
		return new TINY_STRINGS(value);
	}

	public static TYPE toObject(byte[] buf, int offset) {
		final int cnt = ByteUtil.getshort(buf, offset) & 0xffff;
		offset += 2;
		String[] value = new String[cnt];
		for (int i = 0; i < cnt; i++) {
			final int len = ByteUtil.getbyte(buf, offset) & 0xff;
			value[i] = ByteUtil.gettinystring(buf, offset);
			offset += 1 + len;
		}
		return new TINY_STRINGS(value);
	}

	public static TYPE toObject(InputStream in) {
		final int cnt = TcpUtil.getshort(in) & 0xffff;
		String[] value = new String[cnt];
		for (int i = 0; i < cnt; i++)
			value[i] = TcpUtil.gettinystring(in);
		return new TINY_STRINGS(value);
	}


	@Override public STRINGA create(int len) { return new TINY_STRINGS(new String[len]); }
	@Override public TYPE indexOf(int idx) { return new TINY_STRING(value[idx]); }
	@Override public int length() { return value == null ? 0 : value.length; }

	@Override public void set(int idx, String n) {	value[idx] = n;	}
	@Override public void set(int idx, TYPE n) { value[idx] = n.getStringValue(); }
	@Override public String stringValue(int idx) { return value[idx]; }
	@Override public String get(int idx) { return value[idx]; }
}
