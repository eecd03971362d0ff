/*
 * Socket hooks: before returns a token and after takes a stat, the stream getters may substitute
 * the stream read from the socket, and the rest are no-ops by default.
 */
package aries.base.profile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public interface IProfileSocket {

    default Object before(Object socketOrChannel, SocketAddress socket) {
        return null;
    }

    default void after(Object stat, Throwable thr) {}

    default void afterConnect(Object socket, SocketAddress endpoint) {}

    /**
     * The default passes $return through unchanged, so no wrapping happens unless overridden;
     * getOutSocket behaves the same way.
     */
    default InputStream getInSocket(InputStream $return, Socket socket) {
        return $return;
    }

    default OutputStream getOutSocket(OutputStream $return, Socket socket) {
        return $return;
    }

    default void close(Socket socket) {}

    default void addProfileIfPossible(Socket socket) {}
}
