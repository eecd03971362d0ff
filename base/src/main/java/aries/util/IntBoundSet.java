package aries.util;

/**
 * Set of ints that holds at most a given number: past that, putting a new value drops the oldest one. Used to
 * remember which texts (by hash) were sent already.
 */
public class IntBoundSet {
    private final LongKeyHashedBoundQueue queue;

    /**
     * @param max the most values held (at least 1)
     */
    public IntBoundSet(int max) {
        queue = new LongKeyHashedBoundQueue(Math.max(1, max));
    }

    public void put(int value) {
        queue.put(value, Boolean.TRUE);
    }

    public boolean contains(int value) {
        return queue.contains(value);
    }

    public void clear() {
        queue.clear();
    }
}
