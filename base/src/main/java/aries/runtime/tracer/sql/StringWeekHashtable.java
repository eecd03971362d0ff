package aries.runtime.tracer.sql;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * One instance of each parsed SQL text by its hash, held weakly: a text goes once no cached SQL uses it.
 */
final class StringWeekHashtable {

	private final HashMap<Integer, WeakReference<String>> table;

	StringWeekHashtable(int initialCapacity, float loadFactor) {
		table = new HashMap<Integer, WeakReference<String>>(initialCapacity, loadFactor);
	}

	/**
	 * @return the instance kept for the hash when it holds the same text, otherwise the text, now kept
	 */
	synchronized String intern(int hash, String value) {
		WeakReference<String> ref = table.get(hash);
		String kept = (ref == null) ? null : ref.get();
		if (kept != null && kept.equals(value)) {
			return kept;
		}
		table.put(hash, new WeakReference<String>(value));
		return value;
	}

	synchronized void remove(int hash) {
		table.remove(hash);
	}

	synchronized int size() {
		return table.size();
	}
}
