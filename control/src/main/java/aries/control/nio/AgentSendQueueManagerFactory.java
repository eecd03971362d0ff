/*
 * Supplies the agent's send queue manager. Data handed in by priority goes into four byte-counted
 * queues, and the sending side drains them strictly in priority order. When an essential queue
 * grows too large, the connection is closed. When a losable queue grows too large, the new data is
 * dropped and counted in NetworkMonitor. Every queue access goes through synchronized methods of
 * one manager, so producers and the sender never work on a queue at the same time.
 */
package aries.control.nio;

import aries.base.AgentSendPriority;
import aries.base.log.Logger;
import aries.logger.CommonLogger;
import aries.nio.ConnectionHandle;
import aries.nio.FlattenImmutableByteArray;
import aries.nio.SendQueueManager;
import aries.nio.SendQueueManagerFactory;
import aries.nio.SequenceAndPart;
import aries.util.ImmutableByteArray;

public class AgentSendQueueManagerFactory {
    private AgentSendQueueManagerFactory() {
    }

    /**
     * Reads a JVM system property. A value that is set is logged as a warning and returned; an
     * unset property yields def.
     */
    public static String getUnofficialProperty(String name, String def) {
        String value = System.getProperty(name);
        if (value == null) {
            return def;
        } else {
            CommonLogger.warn("Unofficial option is applied. name=" + name + ", default=" + def + ", value=" + value);
            return value;
        }
    }

    /**
     * When true, takeNewData logs the four queue sizes at most about once a second.
     */
    public static final boolean ECHO = Boolean.parseBoolean(
            getUnofficialProperty("jennifer.echo.send.queue.status", "false"));

    /**
     * Each call creates a manager with its own four queues and its own echo and log timers.
     */
    public final static SendQueueManagerFactory<AgentSendPriority> INSTANCE = () -> new SendQueueManager<AgentSendPriority>() {
        final PartQueue essentialHigh = new PartQueue();
        final PartQueue essentialLow = new PartQueue();
        final PartQueue losableHigh = new PartQueue();
        final PartQueue losableLow = new PartQueue();

        long lastEchoTimeOrN1 = -1;

        @Override
        synchronized
        public void takeNewData(AgentSendPriority sendPriority,
                                int seq,
                                ImmutableByteArray[] parts,
                                ConnectionHandle connectionHandle)
        {
            // Limits in bytes are 1,048,576 for losable low, 524,288 for losable high, 1,048,576
            // for essential high and 10,485,760 for essential low.
            if (sendPriority == AgentSendPriority.LOSABLE_LOW) {
                enqueueOrReject(seq, parts, losableLow, 1024 * 1024);
            } else if (sendPriority == AgentSendPriority.LOSABLE_HIGH) {
                enqueueOrReject(seq, parts, losableHigh, 512 * 1024);
            } else if (sendPriority == AgentSendPriority.ESSENTIAL_HIGH) {
                enqueueOrDisconnect(seq, parts, essentialHigh, connectionHandle, 1024 * 1024);
            } else if (sendPriority == AgentSendPriority.ESSENTIAL_LOW) {
                enqueueOrDisconnect(seq, parts, essentialLow, connectionHandle, 1024 * 1024 * 10);
            }

            if (ECHO) {
                long now = System.currentTimeMillis();
                // lastEchoTimeOrN1 starts at -1, so the first call logs; after that a call logs
                // only once more than 1000 ms have passed.
                if (lastEchoTimeOrN1 + 1000 < now) {
                    Logger.info(String.format("queue: %,d %,d %,d %,d",
                            essentialHigh.getLengthSum(),
                            essentialLow.getLengthSum(),
                            losableHigh.getLengthSum(),
                            losableLow.getLengthSum()));
                    lastEchoTimeOrN1 = now;
                }
            }
        }

        private void enqueueOrDisconnect(int seq, ImmutableByteArray[] parts, PartQueue queue,
                                         ConnectionHandle connectionHandle, int disconnectLimit) {
            // The size is checked before adding, so a queue can pass its limit by one batch. For
            // example, essential high at 1,000,000 bytes accepts a 200,000-byte batch and reaches
            // 1,200,000, and the next batch closes the connection instead of being queued.
            if (queue.getLengthSum() < disconnectLimit) {
                enqueueAll(seq, parts, queue);
            } else {
                connectionHandle.requestToClose(String.format("Critical queue size reached (%,d/%,d)",
                        queue.getLengthSum(), disconnectLimit));
            }
        }

        long lastLogTimeOrN1 = -1;
        private void enqueueOrReject(int seq, ImmutableByteArray[] parts, PartQueue partQueue, int loseLimit) {
            // The check uses <=, so a queue exactly at its limit still accepts data. Rejected
            // bytes are added to NetworkMonitor.rejectAccumulation, and the warning is logged at
            // most about once a second.
            if ( partQueue.getLengthSum() <= loseLimit ) {
                enqueueAll(seq, parts, partQueue);
            } else {
                for (ImmutableByteArray a : parts) {
                    NetworkMonitor.rejectAccumulation += (long)a.length();
                }
                long now = System.currentTimeMillis();
                if (lastLogTimeOrN1 + 1000 < now) {
                    Logger.info(String.format(
                                "Warning queue size reached (%,d/%,d). Some transaction relevant data is not being sent.",
                                partQueue.getLengthSum(), loseLimit));
                    lastLogTimeOrN1 = now;
                }
            }
        }

        private void enqueueAll(int seq, ImmutableByteArray[] parts, PartQueue queue) {
            for (ImmutableByteArray part : parts) {
                NetworkMonitor.enqueueAccumulation += part.length();
                // Each part is flattened and tagged with the batch's seq, so all parts of one
                // batch share the same sequence number.
                queue.add(new SequenceAndPart(seq, FlattenImmutableByteArray.create(part)));
            }
        }

        @Override
        synchronized
        public boolean hasPending() {
            return !essentialHigh.isEmpty()
                    || !essentialLow.isEmpty()
                    || !losableHigh.isEmpty()
                    || !losableLow.isEmpty();
        }

        @Override
        synchronized
        public SequenceAndPart extractPendingPart() {
            // Strict priority: losable data is sent only while both essential queues are empty,
            // and within each class high goes before low.
            if (!essentialHigh.isEmpty()) {
                return essentialHigh.deque();
            } else if (!essentialLow.isEmpty()) {
                return essentialLow.deque();
            } else if (!losableHigh.isEmpty()) {
                return losableHigh.deque();
            } else {
                return losableLow.deque();
            }
        }
    };
}
