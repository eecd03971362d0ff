/*
 * Keeps one topology record per thread id while Config.topology_mode is on, in two maps: one for
 * SQL outgoing calls and one for every other call type. Instrumented code first registers a record
 * with put. The socket read and write hooks then fill in that record's local and remote address
 * and port from the first socket the current thread touches. Those hooks look up the SQL record
 * before the other one, and remove drops a thread's entry from the map for the given type.
 */
package aries.runtime.tracer.impl;

import aries.base.config.Config;
import aries.base.profile.IProfileTopology;
import aries.base.profile.ProfileSocket;
import aries.core.RemoteCallTypeDef;
import aries.enums.IncomingOutgoing;
import aries.lang.profile.PiTopology;
import aries.util.HexDump;

import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * Tracks the outgoing and SQL outgoing topology of each thread while _topology_mode_ is on.
 * </p>
 * <p>
 * local address, IP and port : local end of the first socket read or written by the thread
 * </p>
 * <p>
 * remote address, IP and port : remote end of that socket
 * </p>
 */
public class ProfileTopologyImpl implements IProfileTopology {
    /**
     * Keyed by Thread.getId(); holds records for every type except SQLOUTGOING, and the first
     * record put for a thread stays until it is removed.
     */
    private final static Map<Long, PiTopology> threadIds = new ConcurrentHashMap<>();
    /**
     * Keyed by Thread.getId(); holds SQLOUTGOING records only, and a later put may replace one
     * (see nullOrUnknownSqlDatabase).
     */
    private final static Map<Long, PiTopology> sqlMap = new ConcurrentHashMap<Long, PiTopology>();

    @Override
	public void put(Thread thread, IncomingOutgoing type) {
        // The kind defaults to 0 when the caller has none.
        put(thread, type, (byte) 0);
    }

    @Override
    public void put(Thread thread, IncomingOutgoing type, byte kind) {
        // With the mode off nothing is stored, and every get also returns null.
        if (thread == null || !Config.topology_mode) {
            return;
        }
        // An SQL record is written when none exists or the stored one has kind
        // UNKNOWN_SQL_DATABASE. A later put with a known database kind therefore replaces an
        // unknown one, while a record with a known kind is never overwritten.
        if (type == IncomingOutgoing.SQLOUTGOING && nullOrUnknownSqlDatabase(thread)) {
            sqlMap.put(thread.getId(), new PiTopology(type, kind));
        } else if (type != IncomingOutgoing.SQLOUTGOING && threadIds.get(thread.getId()) == null) {
            threadIds.put(thread.getId(), new PiTopology(type, kind));
        }
    }

    private boolean nullOrUnknownSqlDatabase(Thread thread) {
        return sqlMap.get(thread.getId()) == null || sqlMap.get(thread.getId()).kind == RemoteCallTypeDef.UNKNOWN_SQL_DATABASE;
    }

    @Override
    public PiTopology get(Thread thread, IncomingOutgoing type) {
        return get(thread.getId(), type);
    }

	private PiTopology get(long key, IncomingOutgoing type) {
		if (!Config.topology_mode) {
			return null;
		}

		if (type == IncomingOutgoing.SQLOUTGOING) {
			return sqlMap.get(key);
		} else {
			return threadIds.get(key);
		}
	}

    private PiTopology get(long key) {
        // The SQL record comes first, so when a thread has both records the socket is attributed
        // to the SQL call.
        PiTopology profileTopology = get(key, IncomingOutgoing.SQLOUTGOING);
        if (profileTopology == null) {
            profileTopology = get(key, IncomingOutgoing.OUTGOING);
        }
        return profileTopology;
    }

	@Override
	public void remove(Thread thread, IncomingOutgoing type) {
		remove(thread.getId(), type);
	}

	private void remove(long key, IncomingOutgoing type) {
		if (!Config.topology_mode) {
			return;
		}

		if (type == IncomingOutgoing.SQLOUTGOING) {
			sqlMap.remove(key);
		} else {
			threadIds.remove(key);
		}
	}

	@Override
	public void read(Socket socket, int value) {
		// The bytes are only passed along; setTopology uses just the socket.
		byte[] b = HexDump.intToByteArray(value);
		read(socket, b, 0, b.length);
	}

	@Override
	public void read(Socket gxid_socket, byte[] value, int offset, int length) {
		setTopology(gxid_socket);
	}

	@Override
	public void write(Socket gxid_socket, int value) {
		write(gxid_socket, null, 0, 0);
	}

	@Override
	public void write(Socket gxid_socket, byte[] value, int offset, int length) {
		setTopology(gxid_socket);
	}

	/**
	 * When _topology_mode_ is true, profile socket.
	 *
	 * @param socket socket
	 */
	private void setTopology(Socket socket) {
		if (socket == null || !Config.topology_mode) {
			return;
		}

        // Looks up by the current thread, so put must have run on that same thread before the
        // socket I/O for anything to be recorded.
        PiTopology profileTopology = get(Thread.currentThread().getId());
        if (profileTopology != null) {
            // Only the first socket seen after put fills the record; later reads and writes leave
            // it unchanged, so the socket is offered to ProfileSocket once per record.
            if (profileTopology.localAddress == null) {
                profileTopology.localAddress = socket.getLocalAddress().getHostAddress();
                profileTopology.remoteAddress = socket.getInetAddress().getHostAddress();
                profileTopology.localPort = socket.getLocalPort();
                profileTopology.remotePort = socket.getPort();
                ProfileSocket.addProfileIfPossible(socket);
            }
        }
	}
}
