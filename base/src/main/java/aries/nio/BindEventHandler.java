package aries.nio;

/**
 * Called once a server is bound.
 */
public interface BindEventHandler {

    void handleEvent(String address, int localPort);
}
