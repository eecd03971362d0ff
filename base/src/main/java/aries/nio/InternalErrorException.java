package aries.nio;

public class InternalErrorException extends Exception {

    public InternalErrorException(String message) {
        super(message);
    }
}
