/*
 * Tracks large collections and wraps socket streams for tracing, using static thresholds and port
 * settings that applyConfigValue loads from ConfigCache. add(Map) and add(Collection) pass content
 * to ensureUniqueObject. If BucketManager already holds the content, that entry is refreshed;
 * otherwise ensureMinimumCount registers the content once its size reaches the minimum. A stack
 * trace is captured when the size reaches the auto-stack threshold or when an entry's newStack
 * flag is set. The thread-local service name is copied into each entry touched, with "Unknown" as
 * the fallback. getInSocket and getOutSocket wrap a socket's stream and register the wrapper
 * according to two config flags.
 */
package aries.base;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.vm.BucketManager;
import aries.base.vm.SocketInputStream;
import aries.base.vm.SocketOutputStream;
import aries.base.vm.SocketTrace;
import aries.base.vm.TraceInfoCollection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Collection;
import java.util.Map;

public class PlatformObjectCounter {
	/**
	 * Method names and JVM descriptors matching add(Map) and add(Collection), plus the name and
	 * descriptor ("Z", a boolean) of the out_of_memory field below.
	 */
	public static final String ADD_MAP = "add";
	public static final String ADD_MAP_SIGNATURE = "(Ljava/util/Map;)V";
	public static final String ADD_COLLECTION = "add";
	public static final String ADD_COLLECTION_SIGNATURE = "(Ljava/util/Collection;)V";
	public static final String FIELD_NAME_OUT_OF_MEMORY = "out_of_memory";
	public static final String FIELD_SIGNATURE_OUT_OF_MEMORY = "Z";
	/**
	 * Ports whose sockets get the stack-dump flag; applyConfigValue sets them, and a value of 0 or
	 * less matches no socket.
	 */
	private static int socket_stack_local_port = 0;
	private static int socket_stack_remote_port = 0;
	/**
	 * Content below the minimum is never registered, and content at or above the auto-stack count
	 * gets a stack trace. applyConfigValue replaces both and restores these defaults when a
	 * configured value is negative.
	 */
	public static int collection_minimum_trace_count = 10000;
	public static int collection_auto_stack_trace_count = 50000;
	public static boolean out_of_memory = false;
	/**
	 * Per-thread name copied into each traced collection; removeActiveServiceName clears it so a
	 * reused thread does not carry a stale name into later collections.
	 */
	private static final ThreadLocal<String> active_service_name = new ThreadLocal<String>();

	static {
		// Loads TraceInfoCollection during class initialization; a failure is only logged and
		// initialization continues.
		try {
			Class.forName("aries.base.vm.TraceInfoCollection");
		} catch (ClassNotFoundException e) {
			Logger.info("I001", "class cann't preloading : " + e.getMessage());
		}
	}

	private PlatformObjectCounter() {
	}

	public static void openFile(Object fis, Object name, String usingApplicationName) {
		// A null name is recorded as "Unknown", and that same string is used for the exclusion
		// check.
		final String fileName = (name == null) ? "Unknown" : name.toString();
		if (ConfigCache.getStringSet("_exclude_agent_file").startsWith(fileName) == false) {
			BucketManager.addFile(fis, fileName, usingApplicationName);
		}
	}

	public static InputStream getInSocket(InputStream is, Socket socket) {
		// The stack-dump flag is true only when the socket's local or remote port equals a
		// configured port.
		final SocketInputStream socketInputStream = new SocketInputStream(socket, is, PlatformObjectCounter.dumpStack(socket));
		// enable_socket_wrapper_trace takes precedence; when neither flag is set, the wrapper is
		// returned without being registered anywhere.
		if (ConfigCache.getBoolean("enable_socket_wrapper_trace")) {
			SocketTrace.add(socketInputStream);
		} else if (ConfigCache.getBoolean("trace_socket_wrapper")) {
			BucketManager.addSocket(socketInputStream);
		}
		return socketInputStream;
	}

	public static OutputStream getOutSocket(OutputStream os, Socket socket) {
		final SocketOutputStream socketOutputStream = new SocketOutputStream(socket, os, PlatformObjectCounter.dumpStack(socket));
		if (ConfigCache.getBoolean("enable_socket_wrapper_trace")) {
			SocketTrace.add(socketOutputStream);
		} else if (ConfigCache.getBoolean("trace_socket_wrapper")) {
			BucketManager.addSocket(socketOutputStream);
		}
		return socketOutputStream;
	}

	/**
	 * Example: with socket_stack_local_port 8080, a socket whose local port is 8080 returns true
	 * whatever its remote port is; with both settings at 0, nothing matches.
	 */
	private static boolean dumpStack(Socket socket) {
		if (PlatformObjectCounter.socket_stack_local_port > 0 &&
				PlatformObjectCounter.socket_stack_local_port == socket.getLocalPort()) {
			return true;
		} else if (PlatformObjectCounter.socket_stack_remote_port > 0 &&
				PlatformObjectCounter.socket_stack_remote_port == socket.getPort()) {
			return true;
		}
		return false;
	}

	public static void add(Map<?, ?> content) {
		if (content == null) {
			return;
		}
		// This catch only sees an UnsupportedOperationException raised by size(), and the content
		// is then skipped silently; exceptions inside ensureUniqueObject are logged there.
		try {
			PlatformObjectCounter.ensureUniqueObject(content, content.size());
		} catch (UnsupportedOperationException ignoreEx) {
		}
	}

	public static void add(Collection<?> content) {
		if (content == null) {
			return;
		}
		try {
			PlatformObjectCounter.ensureUniqueObject(content, content.size());
		} catch (UnsupportedOperationException ignoreEx) {
		}
	}

	public static void setActiveServiceName(String activeServiceName) {
		PlatformObjectCounter.active_service_name.set(activeServiceName);
	}

	public static void removeActiveServiceName() {
		PlatformObjectCounter.active_service_name.remove();
	}

	/**
	 * Known entries get their service name refreshed on every call, and unknown content goes to
	 * ensureMinimumCount. Exceptions are logged rather than propagated, so tracking does not
	 * disturb the caller.
	 */
	private static void ensureUniqueObject(final Object collectionObject, final int size) {
		try {
			final TraceInfoCollection collection = BucketManager.findCollectionOrNull(collectionObject);
			if (collection != null) {
				setServiceNameUsingCollection(collection);
				// A stack is taken once when newStack is set, and the flag is then cleared. It is
				// also taken when no stack exists yet and the size has reached the auto-stack
				// threshold; otherwise an existing stack is kept.
				if (collection.newStack || (collection.stack == null && size >= collection_auto_stack_trace_count)) {
					collection.newStack = false;
					collection.stack = ThreadStack.getStack(3);
				}
			} else {
				ensureMinimumCount(collectionObject, size);
			}
		} catch (Exception ignore) {
			Logger.info("I001", ignore);
		}
	}

	/**
	 * Example with the defaults: size 9999 does nothing, and 20000 registers the content without a
	 * stack. Size 60000 registers it and records a stack; after ThreadStack drops the four
	 * innermost frames, that stack begins at the code that called add.
	 */
	private static void ensureMinimumCount(final Object collectionObject, final int size) {
		if (size >= collection_minimum_trace_count) {
			final TraceInfoCollection collection = BucketManager.addCollection(collectionObject);
			if (size >= collection_auto_stack_trace_count) {
				collection.stack = ThreadStack.getStack(3);
			}
			setServiceNameUsingCollection(collection);
		}
	}

	/**
	 * Overwrites the entry's application with the current thread's name, so the last thread to
	 * touch shared content decides it; a null name becomes "Unknown".
	 */
	private static void setServiceNameUsingCollection(final TraceInfoCollection collection) {
		if (collection == null) {
			return;
		}
		collection.application = active_service_name.get();
		if (collection.application == null) {
			collection.application = "Unknown";
		}
	}

	/**
	 * Zero is kept as configured. A minimum of 0 registers every non-null content, and an
	 * auto-stack count of 0 gives every registered entry a stack. Ports are taken without any
	 * range check.
	 */
	public static void applyConfigValue() {
		PlatformObjectCounter.socket_stack_local_port = ConfigCache.getInt("socket_stack_local_port");
		PlatformObjectCounter.socket_stack_remote_port = ConfigCache.getInt("socket_stack_remote_port");
		PlatformObjectCounter.collection_minimum_trace_count = ConfigCache.getInt("collection_minimum_trace_count");
		if (PlatformObjectCounter.collection_minimum_trace_count < 0) {
			PlatformObjectCounter.collection_minimum_trace_count = 10000;
		}
		PlatformObjectCounter.collection_auto_stack_trace_count = ConfigCache.getInt("collection_auto_stack_trace_count");
		if (PlatformObjectCounter.collection_auto_stack_trace_count < 0) {
			PlatformObjectCounter.collection_auto_stack_trace_count = 50000;
		}
	}

}
