/*
 * Forwards socket profiling calls to one replaceable IProfileSocket: before, which returns an
 * Object, after, afterConnect, replacement of a socket's input and output streams, close, and
 * addProfileIfPossible. The initial delegate is an anonymous class with no overrides, and set
 * ignores null, so an installed delegate is never cleared.
 */
package aries.base.profile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class ProfileSocket {
    public static final String BEFORE = "before";
    /**
     * The BEFORE, AFTER and AFTER_CONNECT pairs match the static methods of the same names; the
     * last three names come without a descriptor.
     */
    public static final String BEFORE_SIGNATURE = "(Ljava/lang/Object;Ljava/net/SocketAddress;)Ljava/lang/Object;";
    public static final String AFTER = "after";
    public static final String AFTER_SIGNATURE = "(Ljava/lang/Object;Ljava/lang/Throwable;)V";
    public static final String AFTER_CONNECT = "afterConnect";
    public static final String AFTER_CONNECT_SIGNATURE = "(Ljava/lang/Object;Ljava/net/SocketAddress;)V";
    public static final String METHOD_NAME_GET_IN_SOCKET = "getInSocket";
    public static final String METHOD_NAME_GET_OUT_SOCKET = "getOutSocket";
    public static final String METHOD_NAME_CLOSE = "close";


    private static IProfileSocket profile = new IProfileSocket() {
    };

    private ProfileSocket() {
    }

    public static void set(IProfileSocket impl) {
        if (impl != null) {
            profile = impl;
        }
    }

    public static Object before(Object socketOrChannel, SocketAddress socketAddress) {
        return profile.before(socketOrChannel, socketAddress);
    }

    public static void after(Object stat, Throwable thr) {
        profile.after(stat, thr);
    }

    public static void afterConnect(Object socketOrChannel, SocketAddress socketAddress) {
        profile.afterConnect(socketOrChannel, socketAddress);
    }

    /**
     * Returns the delegate's stream in place of is, which lets a delegate hand back a wrapping
     * stream; getOutSocket does the same for output.
     */
    public static InputStream getInSocket(InputStream is, Socket socket) {
        return profile.getInSocket(is, socket);
    }

    public static OutputStream getOutSocket(OutputStream os, Socket socket) {
        return profile.getOutSocket(os, socket);
    }

    public static void close(Socket socket) {
        profile.close(socket);
    }

    public static void addProfileIfPossible(Socket socket) {
        profile.addProfileIfPossible(socket);
    }
}
