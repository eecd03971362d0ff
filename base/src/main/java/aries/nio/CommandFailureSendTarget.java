package aries.nio;

/**
 * Answers a received command request with a failure.
 */
public interface CommandFailureSendTarget {

    void enqueNotAvailableKey();

    void enqueInternalError();
}
