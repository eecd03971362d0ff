package aries.nio;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Stops a server (ByteStreamServer): the first reason requested is kept and returned by the server.
 */
public class StopperWithReason {

    private final AtomicReference<String> firstReason = new AtomicReference<>(null);

    public void request(String reason) {
        firstReason.compareAndSet(null, reason);
    }

    public String getFirstReasonOrNull() {
        return firstReason.get();
    }
}
