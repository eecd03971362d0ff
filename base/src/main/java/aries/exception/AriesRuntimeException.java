package aries.exception;

/**
 * A broken rule of the agent's own data (sizes, types, states).
 */
public class AriesRuntimeException extends RuntimeException {

    public AriesRuntimeException(String message) {
        super(message);
    }
}
