/*
 * Wraps a socket input or output stream as a trace entry registered under BucketManager's socket
 * key. It reports liveness from the stream's closed state and renders a label with the peer
 * address, ports and byte count. The stream is always read back from inner, so each call may see a
 * different state.
 */
package aries.base.vm;

import aries.base.log.Logger;

import java.net.InetAddress;
import java.net.Socket;

public class TraceInfoSocket extends TraceInfo<TraceInfoSocket> {
    private String name;

    public TraceInfoSocket(Object socket) {
        super(socket, BucketManager.getSocketKey());
    }

    public Socket getSocket() {
        Object obj = inner.get();
        // Only the two socket stream types expose a socket; any other or missing referent gives
        // null.
        if (obj instanceof SocketInputStream)
            return ((SocketInputStream) obj).socket;
        else if (obj instanceof SocketOutputStream)
            return ((SocketOutputStream) obj).socket;
        else
            return null;
    }

    public SocketStream getStream() {
        // Casts without a check, so a referent that is not a SocketStream throws
        // ClassCastException.
        return (SocketStream) inner.get();
    }

    @Override
    public boolean isAlive() {
        SocketStream stream = (SocketStream) inner.get();
        // False once the referent is no longer present or the stream reports closed; SocketTrace
        // uses this to drop the entry.
        return stream != null && !stream.isClosed();
    }

    @Override
    public String toString() {
        Socket sock = getSocket();
        if (sock == null)
            return getSocketName(null);
        // The name is computed once, on the first call with a socket, and then cached; if that
        // socket had no address yet, "Socket[unconnected]" stays cached.
        if (name == null)
            name = getSocketName(sock);
        Object obj = inner.get();
        StringBuilder sb = new StringBuilder();
        sb.append(name).append("(");
        if (obj instanceof SocketInputStream) {
            SocketInputStream in = (SocketInputStream) obj;
            sb.append("IN ").append(in.isClosed() ? "NaN" : in.bytes + "");
        }
        if (obj instanceof SocketOutputStream) {
            SocketOutputStream out = (SocketOutputStream) obj;
            sb.append("OUT ").append(out.isClosed() ? "NaN" : out.bytes + "");
        }
        sb.append(")");
        return sb.toString();
    }

    private static String getSocketName(Socket socket) {
        if (socket == null)
            return "Socket[unconnected]";
        try {
            InetAddress addr = socket.getInetAddress();
            if (addr == null)
                return "Socket[unconnected]";
            return String.format("Socket[addr=%s,port=%d,localport=%d]", addr.getHostAddress(),
                    socket.getPort(), socket.getLocalPort());
        } catch (Exception exception) {
            // Only the message is logged, and the label falls back to "Socket[unknown]".
            Logger.info("I001", exception.getMessage());
        }
        return "Socket[unknown]";
    }
}
