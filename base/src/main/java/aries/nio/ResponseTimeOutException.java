package aries.nio;

public class ResponseTimeOutException extends Exception {

    public ResponseTimeOutException(String message) {
        super(message);
    }
}
