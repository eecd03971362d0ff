/*
 * Reads and writes fixed-width numbers and length-prefixed strings over blocking streams. Each
 * reader first pulls an exact byte count through read_data, which loops until that many bytes have
 * arrived, then hands the buffer to ByteUtil for decoding at offset 0. Each writer encodes into a
 * fresh array with ByteUtil and writes it whole. Strings carry a 1-, 2- or 4-byte length prefix
 * followed by CharSet bytes, so the reader must use the getter whose prefix width matches the
 * setter. Read failures surface as the unchecked AriesIOException, while writers let IOException
 * propagate.
 */
package aries.util;

import aries.exception.AriesIOException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * TCP packet processing utility
 */
@SuppressWarnings("Duplicates")
public class TcpUtil {
    /**
     * Caps the first buffer so a large declared length does not allocate its full size before any
     * data arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;

    private TcpUtil() {}

    /**
     * Enlarge the buffer towards the expected length as data arrives.
     */
    private static byte[] grow(byte[] buf, int len) {
        // The new size is double the current length, at least READ_CHUNK_SIZE, and never more than
        // len; long arithmetic keeps the doubling from overflowing int. Example: len 20000 and buf
        // 8192 give min(20000, 16384) = 16384, and the next grow gives min(20000, 32768) = 20000.
        return Arrays.copyOf(buf, (int) Math.min((long) len, Math.max(buf.length * 2L, READ_CHUNK_SIZE)));
    }

    /**
     * Read the specified number of bytes from the input stream
     * 
     * @param in network InputStream
     * @param len number of bytes to read
     * @return the bytes read
     */
    private static byte[] read_data(InputStream in, int len) {
        int bcount = 0;
        int n = 0;
        int read_retry_count = 0;

        // For the fixed-width getters len is at most 8, so this is already the final size and grow
        // is never called.
        byte[] buf = new byte[Math.min(len, READ_CHUNK_SIZE)];

        try {
            while (bcount < len) {
                // The buffer is full but more bytes are expected, so it is enlarged first and the
                // read length below stays positive.
                if (bcount == buf.length)
                    buf = grow(buf, len);
                // Reads no more than the free room in buf, and buf never exceeds len, so the read
                // cannot consume bytes of the next field.
                n = in.read(buf, bcount, buf.length - bcount);
                if (n > 0)
                    bcount += n;
                else if (n == -1)
                    throw new IOException("inputstream has returned an unexpected EOF");
                else if (n == 0) {
                    // Zero-byte reads are counted in total, not in a row; the tenth one aborts
                    // even if data arrived in between.
                    if (++read_retry_count == 10)
                        throw new IOException("inputstream-read-retry-count( 10) exceed !");
                }
            }
        } catch (IOException e) {
            // Keeps only the message of the checked IOException, so callers need no throws clause.
            throw new AriesIOException(e.getMessage());
        }

        // When the loop ends, the array length equals len exactly.
        return buf;
    }

    public static short getshort(InputStream in) {
        byte[] buf = read_data(in, 2);
        return ByteUtil.getshort(buf, 0);
    }

    public static int getint(InputStream in) {
        byte[] buf = read_data(in, 4);
        return ByteUtil.getint(buf, 0);
    }

    public static int getint3(InputStream in) {
        byte[] buf = read_data(in, 3);
        return ByteUtil.getint3(buf, 0);
    }

    public static byte getbyte(InputStream in) {
        byte[] buf = read_data(in, 1);
        return ByteUtil.getbyte(buf, 0);
    }

    /**
     * Runs the same fill loop as read_data but is public; len 0 returns an empty array, and a
     * negative len fails at the array allocation.
     */
    public static byte[] getbytes(InputStream in, int len) {
        int bcount = 0;
        byte[] buf = new byte[Math.min(len, READ_CHUNK_SIZE)];
        int n = 0;
        int read_retry_count = 0;

        try {
            while (len - bcount > 0) {
                if (bcount == buf.length)
                    buf = grow(buf, len);
                n = in.read(buf, bcount, buf.length - bcount);
                if (n > 0)
                    bcount += n;
                else if (n < 0)
                    throw new IOException("stream got an unexpected EOF!");
                else if (n == 0) {
                    if (++read_retry_count == 10)
                        throw new IOException("inputstream-read-retry-count(10) exceed !");
                }
            }
        } catch (IOException e) {
            throw new AriesIOException(e.getMessage());
        }

        return buf;
    }

    public static long getlong(InputStream in) {
        byte[] buf = read_data(in, 8);
        return ByteUtil.getlong(buf, 0);
    }

    public static long getlong5(InputStream in) {
        byte[] buf = read_data(in, 5);
        return ByteUtil.getlong5(buf, 0);
    }

    public static float getfloat(InputStream in) {
        byte[] buf = read_data(in, 4);
        return ByteUtil.getfloat(buf, 0);
    }

    public static double getdouble(InputStream in) {
        byte[] buf = read_data(in, 8);
        return ByteUtil.getdouble(buf, 0);
    }

    public static String getstring(InputStream in) {
        byte[] buf = read_data(in, 2);
        // Masking reads the prefix as unsigned, so lengths 32768 to 65535 stay positive.
        int len = ByteUtil.getshort(buf, 0) & 0xFFFF;
        if (len > 0) {
            return CharSet.getString(read_data(in, len));
        } else {
            return "";
        }
    }

    public static String gettinystring(InputStream in) {
        byte[] buf = read_data(in, 1);
        // Unsigned single-byte prefix, giving lengths 0 to 255.
        int len = ByteUtil.getbyte(buf, 0) & 0xFF;
        if (len > 0) {
            return CharSet.getString(read_data(in, len));
        } else {
            return "";
        }
    }

    public static void setshort(OutputStream out, short s) throws IOException {
        byte[] buf = new byte[2];
        out.write(ByteUtil.setshort(buf, 0, s));
    }

    public static void setbyte(OutputStream out, byte b) throws IOException {
        out.write(b);
    }

    public static void setbytes(OutputStream out, byte[] b) throws IOException {
        out.write(b);
    }

    public static void setint(OutputStream out, int i) throws IOException {
        byte[] b = new byte[4];
        out.write(ByteUtil.setint(b, 0, i));
    }

    public static void setint3(OutputStream out, int i) throws IOException {
        byte[] b = new byte[3];
        out.write(ByteUtil.setint3(b, 0, i));
    }

    public static void setlong(OutputStream out, long l) throws IOException {
        byte[] b = new byte[8];
        out.write(ByteUtil.setlong(b, 0, l));
    }

    public static void setstring(OutputStream out, String s) throws IOException {
        // Null and empty strings are both written as a zero prefix, so getstring returns "" for
        // either.
        if (s == null) {
            setshort(out, (short) 0);
        } else {
            byte[] b = CharSet.getBytes(s);
            int len = b.length;

            if(len == 0) {
                setshort(out, (short) 0);
            } else {
                // Truncation counts bytes, not characters; (short) 65535 goes out as 0xFFFF and
                // getstring's mask reads it back as 65535.
                if (len > 65535) len = 65535;
                setshort(out, (short) len);
                out.write(b, 0, len);
            }
        }
    }

    public static void settinystring(OutputStream out, String s) throws IOException {
        if (s == null) {
            setbyte(out, (byte) 0);
        } else {
            byte[] b = CharSet.getBytes(s);
            int len = b.length;

            if (len == 0) {
                setbyte(out, (byte) 0);
            } else {
                // Same byte-level truncation as setstring, capped at the 255 that one unsigned
                // byte can carry.
                if (len > 255) len = 255;
                setbyte(out, (byte) len);
                out.write(b, 0, len);
            }
        }
    }

    public static void setlongstring(OutputStream out, String s) throws IOException {
        if(s == null) {
            setint(out, 0);
        } else {
            byte[] b = CharSet.getBytes(s);
            int len = b.length;

            if (len == 0) {
                setint(out, 0);
            } else {
                // There is no cap here; the full byte length goes into the 4-byte prefix.
                setint(out, len);
                out.write(b, 0, len);
            }
        }
    }

    public static String getlongstring(InputStream in) {
        byte[] buf = read_data(in, 4);
        // The prefix is read as signed, so zero or a negative value returns "" without consuming
        // any more bytes.
        int len = ByteUtil.getint(buf, 0);
        if (len > 0) {
            return CharSet.getString(read_data(in, len));
        } else {
            return "";
        }
    }
}
