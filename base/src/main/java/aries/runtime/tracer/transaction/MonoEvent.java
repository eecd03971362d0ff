package aries.runtime.tracer.transaction;

/**
 * Reactor Mono 의 종료 신호.
 */
public class MonoEvent {

    public enum On {
        SUCCESS,
        ERROR,
        CANCEL,
        FINALLY
    }

    private MonoEvent() {
    }
}
