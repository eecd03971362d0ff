/*
 * Builds random strings by drawing each character independently from a fixed alphabet, using one
 * shared SecureRandom.
 */
package aries.util;

import java.security.SecureRandom;
import java.util.Random;

public class SecureRandomGenerator {
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyZABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new SecureRandom();

    private SecureRandomGenerator() {
    }

    private static char randomChar() {
        return ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length()));
    }

    // randomUUID is secure-random and fixed length
    public static String randomUUID(int length) {

        StringBuilder sb = new StringBuilder();

        // Appends one character per iteration, so a length of zero or less yields an empty string.
        for (int i = length; i > 0; --i) {
            sb.append(randomChar());
        }

        return sb.toString();
    }
}
