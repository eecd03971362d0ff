/*
 * create captures the value in a lambda, so every getTimeout call returns that same timeout.
 */
package aries.nio;

/**
 * 変化しないタイムアウト値を提供する TimeoutProvider 実装
 */
public class ConstantTimeoutProvider {

    private ConstantTimeoutProvider() {
    }

    public static TimeoutProvider create(long timeout) {

        return ()-> timeout;
    }
}
