package aries.util;

import aries.exception.AriesRuntimeException;

/**
 * Stops the caller when a rule of its own state is broken.
 */
public class Assertion {

    private Assertion() {
    }

    /**
     * @throws AriesRuntimeException if the condition is false
     */
    public static void check(boolean condition) {
        if (!condition) {
            throw new AriesRuntimeException("Assertion failed");
        }
    }

    /**
     * @throws AriesRuntimeException always
     */
    public static void fail(String message) {
        throw new AriesRuntimeException(message);
    }
}
