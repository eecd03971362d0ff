package aries.exception;

/**
 * Thrown when a class or method description is not in the JVM's format.
 */
public class AriesClassFormatException extends RuntimeException {

    public AriesClassFormatException(String message) {
        super(message);
    }
}
