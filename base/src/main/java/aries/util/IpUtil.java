/*
 * Converts IP addresses between text and raw bytes, and derives int keys and single tokens from
 * address strings. toString writes a 4-byte array as dotted decimal and a 16-byte array as hex
 * groups, folding one run of zero groups into "::". toBytesOrNull goes the other way, using the
 * private split so that the empty group around "::" survives as an empty token. toIntKey feeds the
 * parsed bytes into CRC32 or ByteUtil, and toBytes picks one delimited entry out of a list of
 * addresses.
 */
package aries.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class IpUtil {
    /**
     * Returns null for a null array and "unknown" for any length other than 4 or 16, or if
     * formatting throws.
     */
    public static String toString(byte[] address) {
        if (address == null) {
            return null;
        } else {
            try {
                if (address.length == 4) {
                    StringBuilder result = new StringBuilder(16);
                    // Masking with 255 turns signed bytes into 0..255, so (byte)-64 prints as 192.
                    result.append(255 & address[0]).append(".");
                    result.append(255 & address[1]).append(".");
                    result.append(255 & address[2]).append(".");
                    result.append(255 & address[3]);
                    return result.toString();
                } else if (address.length != 16) {
                    return "unknown";
                } else {
                    StringBuffer result = new StringBuffer(42);
                    int start = -1;
                    int end = -1;
                    // Each IPv6 group is two bytes joined big-endian; the loop looks one group
                    // ahead so it can tell whether two zero groups are adjacent.
                    int current = (255 & address[0]) << 8 | 255 & address[1];

                    for (int n = 0; n < address.length; n += 2) {
                        result.append(Integer.toHexString(current)).append(":");
                        int next = 1;
                        if (n < address.length - 2) {
                            next = (255 & address[n + 2]) << 8 | 255 & address[n + 3];
                            // remember the span of consecutive zero groups for "::" compression
                            if (current == 0 && next == 0 && (end == -1 || end == result.length())) {
                                if (start == -1) {
                                    // start points at the ':' before the run, or at 0 when the run
                                    // begins the address.
                                    start = Math.max(0, result.length() - 3);
                                }

                                end = result.length() + 2;
                            }
                        }

                        current = next;
                    }

                    // Trace for 2001:db8:0:0:0:0:0:1: the buffer is "2001:db8:0:0:0:0:0:1:", start
                    // is 8 and end is 19, so head is "2001:db8" and tail is "1:". The result is
                    // "2001:db8::1" once the trailing colon is cut.
                    if (start != -1 && end != -1) {
                        String head = result.substring(0, start);
                        String tail = result.substring(end);
                        // An empty tail means the run reached the last group, as in all-zero
                        // input, which returns "::".
                        if (tail.length() == 0) {
                            return head + "::";
                        }

                        result = new StringBuffer(head + "::" + tail);
                    }

                    return result.substring(0, result.length() - 1);
                }
            } catch (Exception e) {
                return "unknown";
            }
        }
    }

    /**
     * Unlike String.split, this keeps every empty token, including leading and trailing ones, so
     * "1::" gives ["1", "", ""].
     */
    private static String[] split(String str, char separator) {
        List v = new ArrayList(16);
        char[] cs = str.toCharArray();
        int offset = 0;
        int len = 0;

        for (int i = 0; i < cs.length; ++i) {
            if (cs[i] == separator) {
                v.add(new String(cs, offset, len));
                offset = i + 1;
                len = 0;
            } else {
                ++len;
            }
        }

        v.add(new String(cs, offset, len));
        return (String[]) v.toArray(new String[v.size()]);
    }

    public static byte[] toBytesOrNull(String address) {
        if (address != null && address.length() != 0) {
            try {
                // Any '.' (char 46) selects IPv4. Missing parts stay 0, and more than four parts
                // overflow the array and return null through the catch.
                if (address.indexOf(46) != -1) {
                    byte[] ipV4 = new byte[4];
                    String[] numbers = split(address, '.');

                    for (int i = 0; i < numbers.length; ++i) {
                        ipV4[i] = (byte) Integer.parseInt(numbers[i]);
                    }

                    return ipV4;
                } else {
                    byte[] ipV6 = new byte[16];
                    // Anything after '%' (a zone such as "%eth0") is dropped before the groups are
                    // parsed.
                    String[] scope = split(address, '%');
                    String[] result = split(scope[0], ':');

                    // groups before "::" fill from the front
                    int pos = 0;
                    int i;
                    // The front loop stops at the first empty token, which is where "::" begins.
                    for (i = 0; i < result.length && result[i] != null && result[i].length() != 0; ++i) {
                        short group = (short) Integer.parseInt(result[i], 16);
                        byte[] b = new byte[]{(byte) (group >> 8), (byte) (group & 255)};
                        ipV6[pos] = b[0];
                        ipV6[pos + 1] = b[1];
                        pos += 2;
                    }

                    // groups after "::" fill from the back
                    pos = ipV6.length - 2;

                    // The back loop fills from byte 14 downward and stops at an empty token or at
                    // i, so a full eight-group address is not read twice. "fe80::1" splits into
                    // ["fe80", "", "1"], which puts fe80 in bytes 0-1 and 1 in bytes 14-15.
                    for (int j = result.length - 1; j > i && result[j] != null && result[j].length() != 0; --j) {
                        short group = (short) Integer.parseInt(result[j], 16);
                        byte[] b = new byte[]{(byte) (group >> 8), (byte) (group & 255)};
                        ipV6[pos] = b[0];
                        ipV6[pos + 1] = b[1];
                        pos -= 2;
                    }

                    return ipV6;
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    public static int toIntKey(String ip) {
        // Strings with ':' are taken as IPv6, and CRC32 folds their 16 bytes into one int. Other
        // strings have their parsed bytes read as an int from offset 0 by ByteUtil.getint.
        return ip != null && ip.contains(":") ? CRC32.calc(toBytesOrNull(ip)) : ByteUtil.getint(toBytesOrNull(ip), 0);
    }

    public static String toBytes(String ip, String delimiter, int count) {
        try {
            if (ip == null || !ip.contains(delimiter) || count <= 0) {
                return ip;
            } else {
                StringTokenizer tokenizer = new StringTokenizer(ip, delimiter);
                String current = null;

                for (int i = 0; i < count; ++i) {
                    current = (String) tokenizer.nextElement();
                }

                if (current == null) {
                    current = ip;
                }

                return current.trim();
            }
        } catch (Exception e) {
            return ip;
        }
    }
}
