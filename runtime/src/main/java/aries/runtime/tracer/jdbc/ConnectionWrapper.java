package aries.runtime.tracer.jdbc;

import aries.lang.profile.PiDbMessage;
import aries.runtime.wrap.ConnectionJWP;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The traced connection of a thread (when no vendor wrapper is built): kept in {@link ConnectionWrapperMap}
 * until it is closed or returned, so that a connection_close method can close it.
 */
public class ConnectionWrapper extends ConnectionJWP {

	public final Connection connection;

	public ConnectionWrapper(Connection connection, boolean alias, String dbName, PiDbMessage dbMessage) {
		this.connection = connection;
		init(connection, alias, dbName, dbMessage);
		ConnectionWrapperMap.put(Thread.currentThread().hashCode(), this);
	}

	@Override
	public void close() throws SQLException {
		leaveThread();
		super.close();
	}

	@Override
	public void unwrapJWP() {
		leaveThread();
		super.unwrapJWP();
	}

	private void leaveThread() {
		int threadHash = Thread.currentThread().hashCode();
		ConnectionWrapperMap.ID id = ConnectionWrapperMap.get(threadHash);
		if (id != null && id.connectionWrapper == this) {
			ConnectionWrapperMap.remove(threadHash);
		}
	}
}
