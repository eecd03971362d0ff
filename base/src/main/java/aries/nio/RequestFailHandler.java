package aries.nio;

/**
 * Called when a request gets no response: its timeout passed, or the connection was closed.
 */
public interface RequestFailHandler {

    void handleTimeOut();

    void handleClosed();
}
