package aries.util;

import java.util.Base64;
import java.util.Random;
import java.util.UUID;

/**
 * Random ids of transactions, calls and events. The generator is seeded from a UUID and the agent id at start
 * ({@link #setSeed(long)}), so that agents don't draw the same ids.
 */
public class IdGen {
    private static final Random RANDOM = new Random(getLongFromUUID());

    private IdGen() {
    }

    public static void setSeed(long seed) {
        RANDOM.setSeed(seed);
    }

    public static long nextLong() {
        return RANDOM.nextLong();
    }

    public static int nextInt() {
        return RANDOM.nextInt();
    }

    /**
     * @return the two halves of a random UUID xor-ed
     */
    public static long getLongFromUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
    }

    /**
     * @return a new random id as text that can stand in a cookie: its 8 bytes in URL-safe base64 without padding
     */
    public static String getNewId() {
        long id = nextLong();
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) id;
            id >>>= 8;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Reads back an id written by {@link #getNewId()} (plain base64 is taken too).
     *
     * @throws IllegalArgumentException if the text is not base64
     */
    public static long base64ToLong(String text) {
        String urlSafe = text.trim().replace('+', '-').replace('/', '_').replace("=", "");
        long id = 0;
        for (byte b : Base64.getUrlDecoder().decode(urlSafe)) {
            id = (id << 8) | (b & 0xFF);
        }
        return id;
    }
}
