package aries.nio;

public interface ConnectionHandle {

    boolean isConnected();

    /**
     * Reserves the closing of the connection; the first reason is kept.
     */
    void requestToClose(String reason);

    ConnectionInfo getConnectionInfo();

    String getCloseReasonOrNull();
}
