package aries.util;

/**
 * <pre>
 * 
 * LongKeyHashedBoundQueue is queue with max limit of elements :
 * When size is reached at set maximum and before new adition is possible, the older element is deleted completely.
 *
 * Operations:
 *
 * remove(long key): remove element by key
 * get(long key): added element node is immediately found by key, O(1)
 * put(long key,Object value): O(1)
 * clear(): clear all elements, O(n)
 * size(): O(1)
 *
 * @param key: use long as key of element
 * @param value: use Object as value of element
 * </pre> 
 *
 */
public final class LongKeyHashedBoundQueue {

	/**
	 * Each entry sits in two chains at once: its hash bucket (hash_next) and the insertion-order
	 * list, where link_prev points to the older neighbour and link_next to the newer one.
	 */
	public final static class Entry {
		public long key;
		public Object value;

		public Entry link_prev;
		public Entry link_next;
		public Entry hash_next;

		public String toString() {
			return "key=" + key + ", value=" + value;
		}
	}

	// data structure---------------------------------------------
	private final Entry table[];

	private final int capacity;
	private int count;// current element count
	/**
	 * tail is the oldest entry and head the newest; both are null exactly when count is 0.
	 */
	private Entry tail = null;
	private Entry head = null;

	/**
	 * Returns the oldest entry; following link_next from it walks toward the newest.
	 */
	public Entry getFirst() {
		return this.tail;
	}

	public LongKeyHashedBoundQueue(int capacity) {
		if (capacity < 1) {
			throw new IllegalArgumentException("" + "Illegal Capacity: " + capacity);
		}
		this.capacity = capacity;
		// Buckets number more than twice the capacity, e.g. capacity 10 gives 27 buckets, so
		// chains stay short because count never exceeds capacity.
		this.table = new Entry[capacity * 2 + 7];
	}

	public int getCapacity() {
		return capacity;
	}

	public int size() {
		return count;
	}

	public boolean contains(long uuid) {
		final Entry tab[] = table;
		// Masking keeps the low 31 bits so the remainder is never negative, e.g. key -1 maps to
		// 0x7fffffff % length; keys differing only in higher bits share a bucket.
		final int index = (int) (uuid & 0x7fffFFFF) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.hash_next) {
			if (e.key == uuid) {
				return true;
			}
		}
		return false;
	}

	public Object get(long key) {
		final Entry tab[] = table;
		final int index = (int) (key & 0x7fffFFFF) % tab.length;
		for (Entry e = tab[index]; e != null; e = e.hash_next) {
			if (e.key == key) {
				return e.value;
			}
		}
		return null;
	}

	/**
	 * Returns the removed value, or null when the key is absent; the removed entry's links and
	 * value are cleared.
	 */
	public synchronized Object remove(long key) {
		final Entry tab[] = table;
		final int index = (int) (key & 0x7fffFFFF) % tab.length;
		Entry e = tab[index];
		Entry prev = null;
		Object o = null;
		while (e != null) {
			if (e.key == key) {
				o = e.value;
				// unlink from hash bucket
				if (prev != null) {
					prev.hash_next = e.hash_next;
				} else {
					tab[index] = e.hash_next;
				}

				// unlink from insertion-order list
				if (e == this.tail) {

					if (this.tail.link_next == null) {
						this.tail = null;
						this.head = null;
					} else {
						this.tail = this.tail.link_next;

						this.tail.link_prev = null;

					}
				} else if (e == this.head) {

					if (this.head.link_prev == null) {
						this.tail = null;
						this.head = null;
					} else {
						this.head = this.head.link_prev;

						this.head.link_next = null;
					}
				} else {
					e.link_prev.link_next = e.link_next;
					e.link_next.link_prev = e.link_prev;
				}

				count--;

				e.link_prev = null;
				e.link_next = null;
				e.hash_next = null;
				e.value = null;
				break;
			}
			prev = e;
			e = e.hash_next;
		}
		return o;
	}

	public synchronized void put(long key, Object value) {
		final Entry tab[] = table;

		// evict oldest entries until there is room
		while (count >= capacity) {
			int index = (int) (tail.key & 0x7fffFFFF) % tab.length;
			Entry e = tab[index];
			Entry prev = null;
			for (; e != null; e = e.hash_next) {
				if (e == tail) {
					if (prev != null) {
						prev.hash_next = e.hash_next;
					} else {
						tab[index] = e.hash_next;
					}

					if (tail.link_next == null) {
						tail = null;
						head = null;
					} else {
						tail = tail.link_next;
						tail.link_prev = null;
					}

					count--;

					e.link_prev = null;
					e.link_next = null;
					e.hash_next = null;
					e.value = null;

					break;
				}
				prev = e;
			}
		}

		{
			int index = (int) (key & 0x7fffFFFF) % tab.length;

			// find
			Entry e = tab[index];
			for (; e != null; e = e.hash_next) {
				if (e.key == key) {
					break;
				}
			}

			// found if
			if (e != null) {
				// An existing key keeps its place in the order; only its value changes.
				e.value = value;
				return;
			}

			// new item
			{
				e = new Entry();
				e.key = key;
				e.value = value;

				// A new entry goes to the front of its bucket chain and is appended as the newest
				// (head).
				e.hash_next = tab[index];
				tab[index] = e;

				if (head == null) { // new item
					tail = e;
					head = e;
				} else {// add link to end
					head.link_next = e;
					e.link_prev = head;
					head = e;
				}

				count++;
			}
		}
	}

	public synchronized void clear() {
		Entry tab[] = table;
		// Only the bucket heads and the list ends are dropped; the entries' own links are left as
		// they are.
		for (int index = tab.length; --index >= 0;) {
			tab[index] = null;

		}
		this.tail = null;
		this.head = null;

		count = 0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Entry entry : LongKeyHashedBoundQueueIterable.create(this)) {
			if (!first) {
				sb.append(",");
			}
			sb.append(entry.toString());
			first = false;
		}
		return sb.toString();
	}
}
