package aries.nio;

public class InvalidSessionStatusException extends Exception {

    public InvalidSessionStatusException(String message) {
        super(message);
    }
}
