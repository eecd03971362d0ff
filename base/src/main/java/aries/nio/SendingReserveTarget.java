package aries.nio;

/**
 * Tells the connection that there is something to send.
 */
public interface SendingReserveTarget {

    void reserve();
}
