package aries.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The encoding of the texts the agent sends and stores: UTF-8.
 */
public class CharSet {

    private CharSet() {
    }

    public static byte[] getBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    public static String getString(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /**
     * @return the named encoding (the "encoding" option), UTF-8 when the name is empty or unknown
     */
    public static Charset getCharset(String name) {
        try {
            if (name != null && !name.trim().isEmpty()) {
                return Charset.forName(name.trim());
            }
        } catch (Exception e) {
            // unknown or illegal name
        }
        return StandardCharsets.UTF_8;
    }
}
