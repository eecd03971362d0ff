package aries.util;

import java.nio.charset.StandardCharsets;

/**
 * The hash the agent sends in place of a text (method, SQL, service, thread name, ...): the CRC-32 of the text's
 * UTF-8 bytes, the same in every JVM and every run. The text itself is sent once with its hash (AgentText).
 */
public class HashUtil {

    private HashUtil() {
    }

    /**
     * @return the hash of the text, 0 for null
     */
    public static int hash(String text) {
        if (text == null) {
            return 0;
        }
        return CRC32.calc(text.getBytes(StandardCharsets.UTF_8));
    }
}
