/*
 * Supplies send queue managers that choose which queued part goes out next. Parts with
 * SESSION_RESPONSE priority sit in one FIFO that is always drained first. Every other sequence has
 * its own queue, and each extraction takes one part, moving to the next lower sequence number than
 * the last one served and wrapping to the highest. Each method is synchronized on the manager.
 */
package aries.nio;

import aries.util.ImmutableByteArray;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;

public class FairDistributeSendQueueManagerFactory {

    public static final SendQueueManagerFactory<FairPriority> INSTANCE = () -> {
        return new SendQueueManager<FairPriority>() {

            Integer lastSelectedOrN1;

            {
                // Starting at -1 makes the first pick the highest key when sequence numbers are
                // non-negative, because headMap(-1) is then empty.
                lastSelectedOrN1 = -1;
            }

            final Queue sessionResponse = new LinkedList<SequenceAndPart>();
            final SortedMap map = new TreeMap<Integer, Queue<ImmutableByteArray>>();

            @Override
            public synchronized void takeNewData(FairPriority sendPriority, int seq, ImmutableByteArray[] parts, ConnectionHandle handle) {

                if (sendPriority == FairPriority.SESSION_RESPONSE) {
                    for (ImmutableByteArray part : parts) {
                        sessionResponse.add(new SequenceAndPart(seq, part));
                    }
                } else {
                    Queue<ImmutableByteArray> q = new LinkedList<>();
                    Collections.addAll(q, parts);
                    // A second call with the same seq replaces that sequence's queue; an empty
                    // parts array stores an empty queue whose first extraction yields a null part.
                    map.put(seq, q);
                }
            }

            @Override
            public synchronized boolean hasPending() {
                return !map.isEmpty() || !sessionResponse.isEmpty();
            }

            @Override
            public synchronized SequenceAndPart extractPendingPart() {

                //Responseのみ最優先
                if (!sessionResponse.isEmpty()) {
                    return (SequenceAndPart) sessionResponse.poll();
                }

                //シーケンスを順番に巡回して一部分ずつ取り出す
                Integer seq = getJustBeforeOrLast(lastSelectedOrN1);
                Queue<ImmutableByteArray> queue = (Queue<ImmutableByteArray>) map.get(seq);
                ImmutableByteArray part = queue.poll();
                if (queue.isEmpty()) {
                    map.remove(seq);
                }

                lastSelectedOrN1 = seq;
                return new SequenceAndPart(seq, part);
            }

            private Integer getJustBeforeOrLast(int key) {

                SortedMap headMap = map.headMap(key);
                if (!headMap.isEmpty()) {
                    return (Integer) headMap.lastKey();
                } else {
                    return (Integer) map.lastKey();
                }
            }
        };
    };

}
