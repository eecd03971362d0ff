package aries.nio;

public class CriticalProtocolException extends RuntimeException {

    public CriticalProtocolException(String message) {
        super(message);
    }
}
