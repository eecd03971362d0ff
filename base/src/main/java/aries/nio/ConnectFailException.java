package aries.nio;

public class ConnectFailException extends Exception {

    public ConnectFailException(String message) {
        super(message);
    }
}
