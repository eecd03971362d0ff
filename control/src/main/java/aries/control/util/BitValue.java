/*
 * Stores a growable set of bits in a byte array, most significant bit first. Bit i is in byte i/8
 * under mask 0x80>>(i%8); for example, bit 10 is byte 1, mask 0x20. Every method is synchronized
 * on the instance.
 */
package aries.control.util;

public class BitValue {
	private byte[] values = null;

	public BitValue(int len) {
		// Rounds up to whole bytes: a length of 9 gives 2 bytes, and 16 gives 2.
		this.values = new byte[len/8 + (len%8==0?0:1)];
	}

	public BitValue(byte[] values) {
		this.values = values;
	}

	public synchronized boolean get(int i) {
		// Reading past the end, or with no array, yields false instead of throwing.
		if ((this.values==null) 
				|| (this.values.length<=(i/8))) return false;
		return ((byte)(0x80>>(i%8)) & this.values[i/8]) != 0;  
	}

	public synchronized void set(int i, boolean b) {
		if (this.values==null) {
			this.values = new byte[i/8 + 1];
		} else if (this.values.length<=(i/8)) {
			byte[] old = this.values;
			this.values = new byte[i/8 + 1];
			System.arraycopy(old, 0, this.values, 0, old.length);
		}
		if (b) {
			this.values[i/8] |= 0x80>>(i%8);
		} else {
			// XOR with 0xff inverts the mask, so only bit i is cleared.
			this.values[i/8] &= 0xff^(0x80>>(i%8));
		}
	}

	public synchronized byte[] get() {
		return this.values;
	}

	public synchronized void set(byte[] values) {
		this.values = values;
	}
	
	/**
	 * ORs byte by byte and grows to the longer length first; when empty, it takes the given array
	 * itself.
	 */
	public synchronized void setOr(byte[] values) {
		if (this.values == null ) {
			this.values = values;
		} else {
			if (this.values.length < values.length) {
				this.values = java.util.Arrays.copyOf(this.values, values.length);
			}
			for (int i=0;i<values.length;i++) {
				this.values[i] = (byte) (this.values[i] | values[i]);
			}
		}
	}
}
