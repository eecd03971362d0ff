/*
 * Keeps a static table from int ids to ConnectionWrapper holders so a wrapper can be found or
 * dropped later by the same id, widening each id to a long key of a LongKeyHashedBoundQueue
 * created with 501.
 */
package aries.runtime.tracer.jdbc;

import aries.util.LongKeyHashedBoundQueue;

public final class ConnectionWrapperMap {

	/**
	 * Mutable holder returned by get; its connectionWrapper may be null.
	 */
	public static class ID {

		public ConnectionWrapper connectionWrapper;

		public ID(ConnectionWrapper connectionWrapper) {

			this.connectionWrapper = connectionWrapper;
		}
	}

	private static final LongKeyHashedBoundQueue map = new LongKeyHashedBoundQueue(501);

	private ConnectionWrapperMap() {

	}

	public static void put(int id, ConnectionWrapper connectionWrapper) {

		map.put(id, new ID(connectionWrapper));
	}

	public static void remove(int id) {

		map.remove(id);
	}

	public static ID get(int id) {

		return (ID) map.get(id);
	}
}
