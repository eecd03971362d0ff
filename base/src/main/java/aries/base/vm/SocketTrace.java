/*
 * Keeps a bounded, process-wide queue of TraceInfoSocket entries for socket streams. add evicts
 * the oldest entry once the queue nears capacity, and a task repeating every 30 seconds drops
 * entries whose stream is closed or gone.
 */
package aries.base.vm;

import aries.base.log.Logger;
import aries.base.util.BaseModuleExecutors;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SocketTrace {
    private static final LinkedBlockingQueue<TraceInfoSocket> LINKED_BLOCKING_QUEUE = new LinkedBlockingQueue<>(6000);

    static {
        // If scheduling fails, the error is only logged, and from then on closed entries leave the
        // queue only through eviction in add.
        try {
            // periodically drop traces of closed sockets
            BaseModuleExecutors.BUCKET_CLEAR_PROCESSOR.scheduleWithFixedDelay(SocketTrace::clear, 30, 30, TimeUnit.SECONDS);
        } catch (Exception exception) {
            Logger.info("I001", exception);
        }
    }

    private SocketTrace() {
    }

    public static LinkedBlockingQueue<TraceInfoSocket> getLinkedBlockingQueue() {
        return LINKED_BLOCKING_QUEUE;
    }

    public static void add(Object socket) {
        try {
            // Capacity 6000 with a threshold of 1000 caps the size at 5000: at 5000 entries one is
            // removed, then one added. Because the queue is non-empty here, remove() cannot fail
            // for lack of elements.
            if (LINKED_BLOCKING_QUEUE.remainingCapacity() <= 1000)
                LINKED_BLOCKING_QUEUE.remove();
            LINKED_BLOCKING_QUEUE.add(new TraceInfoSocket(socket));
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }
    }

    private static void clear() {
        try {
            traToClear();
        } catch (Exception exception) {
            Logger.debug("I001", exception);
        }
    }

    private static void traToClear() {
        LINKED_BLOCKING_QUEUE.removeIf(p -> !p.isAlive());
    }
}
