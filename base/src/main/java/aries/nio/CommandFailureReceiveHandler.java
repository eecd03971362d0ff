package aries.nio;

/**
 * Receives the failure that the other side answered to a command request.
 */
public interface CommandFailureReceiveHandler {

    void handleNotAvailableKey();

    void handleInternalError();

    /**
     * The other side refused the command for the state of the session; by default handled as its internal error.
     */
    default void handleInvalidSessionStatus() {
        handleInternalError();
    }
}
