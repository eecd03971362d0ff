/*
 * Wraps a FIFO queue of sequence-tagged parts and keeps a running byte total of their lengths,
 * which the send queue manager compares with its limits.
 */
package aries.control.nio;

import aries.nio.SequenceAndPart;

import java.util.LinkedList;
import java.util.Queue;

/*package*/ class PartQueue {
    private int lengthSum = 0;

    private final Queue<SequenceAndPart> queue = new LinkedList<>();

    public void add(SequenceAndPart sp) {
        queue.add(sp);
        lengthSum += sp.part.length();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Subtracts the removed part's length so that lengthSum keeps matching the bytes still queued.
     */
    public SequenceAndPart deque() {
        SequenceAndPart r = queue.poll();
        lengthSum -= r.part.length();
        return r;
    }

    public int getLengthSum() {
        return lengthSum;
    }
}
