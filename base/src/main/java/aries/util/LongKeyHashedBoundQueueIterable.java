package aries.util;

import java.util.Iterator;

public class LongKeyHashedBoundQueueIterable {
	private LongKeyHashedBoundQueueIterable() {

	}

	/**
	 * Iterates from oldest to newest by following link_next; remove() is not supported.
	 */
	public static Iterable<LongKeyHashedBoundQueue.Entry> create(final LongKeyHashedBoundQueue q) {
		return () -> new Iterator<LongKeyHashedBoundQueue.Entry>() {
			LongKeyHashedBoundQueue.Entry cursor = q.getFirst();

			@Override
			public boolean hasNext() {
				return cursor != null;
			}

			@Override
			public LongKeyHashedBoundQueue.Entry next() {
				// Call only after hasNext() returned true; on an exhausted iterator cursor is null
				// and this throws NullPointerException.
				final LongKeyHashedBoundQueue.Entry current = cursor;
				cursor = current.link_next;
				return current;
			}

			@Override
			public void remove() {
				throw new RuntimeException("unsupported operation");
			}
		};
	}
}
