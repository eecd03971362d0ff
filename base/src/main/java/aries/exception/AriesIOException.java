package aries.exception;

/**
 * An I/O failure handed on without a checked exception.
 */
public class AriesIOException extends RuntimeException {

    public AriesIOException(String message) {
        super(message);
    }
}
