/*
 * Records socket activity as PiSocket profile entries on the current thread's active object.
 * before pushes a profile and returns it as stat, and after pops that same object, so the two must
 * run in pairs; afterConnect and the stream getters add single entries instead. Two config flags
 * add side effects: enable_socket_wrapper swaps the streams for ones from PlatformObjectCounter,
 * and enable_thread_kill_with_socket_close makes getInSocket and close open and close the active
 * socket on the meter. The naming overloads are chosen by the declared argument type and turn
 * sockets, channels and addresses into labels.
 */
package aries.runtime.tracer.impl;

import aries.base.PlatformObjectCounter;
import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.base.profile.IProfileSocket;
import aries.lang.profile.PiSocket;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ActiveObjectErrorRaiser;
import aries.runtime.tracer.ActiveObjectMeter;
import aries.runtime.tracer.ProfileUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class ProfileSocketImpl implements IProfileSocket {

    private final ActiveObjectMeter activeObjectMeter = ActiveObjectMeter.getInstance();

    @Override
    public Object before(Object bean, SocketAddress endpoint) {
        try {
            ActiveObject activeObject = activeObjectMeter.getOrNull();
            // No profile is pushed when checkAllProfileMaxSize reports true; after then gets null
            // and does nothing.
            if (activeObject == null || activeObject.checkAllProfileMaxSize()) {
                return null;
            }
            PiSocket profile = new PiSocket((byte) 8, naming(endpoint), ProfileUtil.calculateStartTime(activeObject.startTime));
            activeObject.pushProfile(profile);
            return profile;
        } catch (Exception e) {
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
        }
        return null;
    }

    @Override
    public void after(Object stat, Throwable thr) {
        if (stat == null) {
            return;
        }
        try {
            ActiveObject activeObject = activeObjectMeter.getOrNull();
            // If the thread has lost its active object, the profile is dropped without being
            // popped.
            if (activeObject == null) {
                return;
            }
            PiSocket profile = (PiSocket) stat;
            activeObject.popProfile(profile);
        } catch (Exception e) {
            ActiveObjectErrorRaiser.whenOccurThrowable(e);
        }
    }

    @Override
    public void afterConnect(Object bean, SocketAddress addr) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject == null) {
            return;
        }

        // bean is typed Object here, so naming(Object) runs and a SocketChannel gets its operation
        // suffix.
        ProfileUtil.addProfile(activeObject, new PiSocket((byte) 8, naming(bean), ProfileUtil.calculateStartTime(activeObject.startTime)));
    }

    @Override
    public InputStream getInSocket(InputStream is, Socket bean) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject != null) {
            ProfileUtil.addProfile(activeObject
                    , new PiSocket((byte) 3, naming(bean)
                            , ProfileUtil.calculateStartTime(activeObject.startTime)
                    ));
        }

        // Opening the active socket uses the same flag that makes close call closeActiveSocket.
        if (ConfigCache.getBoolean("enable_thread_kill_with_socket_close")) {
            activeObjectMeter.openActiveSocket(bean);
        }

        if (ConfigCache.getBoolean("enable_socket_wrapper")) {
            return PlatformObjectCounter.getInSocket(is, bean);
        }
        return is;
    }

    @Override
    public OutputStream getOutSocket(OutputStream os, Socket bean) {
        ActiveObject activeObject = activeObjectMeter.getOrNull();
        if (activeObject != null) {
            ProfileUtil.addProfile(activeObject
                    , new PiSocket((byte) 4, naming(bean)
                            , ProfileUtil.calculateStartTime(activeObject.startTime)
                    ));
        }

        if (ConfigCache.getBoolean("enable_socket_wrapper")) {
            return PlatformObjectCounter.getOutSocket(os, bean);
        }
        return os;
    }

    @Override
    public void close(Socket socket) {
        if (ConfigCache.getBoolean("enable_thread_kill_with_socket_close")) {
            activeObjectMeter.closeActiveSocket();
        }
    }

    @Override
    public void addProfileIfPossible(Socket bean) {
        if (bean == null) {
            return;
        }
        if (!ConfigCache.getBoolean("use_profile_socket_in_sql")) {
            return;
        }
        InetAddress inetAddress = bean.getInetAddress();
        if (inetAddress != null) {
            ProfileUtil.addProfile("SOCKET_STREAM [" + inetAddress.getHostAddress() + ":" + bean.getPort() + "]");
        }
    }

    /**
     * A failing toString is logged and replaced by a fixed label so the profile entry is still
     * made.
     */
    private String naming(Socket socket) {
        if (socket == null) {
            return "Socket[unconnected]";
        }
        try {
            return socket.toString();
        } catch (Exception e) {
            Logger.info("I001", e);
            return "Socket[unknown]";
        }
    }

    private String naming(Object bean) {
        if (bean instanceof SocketChannel) {
            SocketChannel channel = (SocketChannel) bean;
            return naming(channel.toString(), channel.validOps());
        } else {
            return bean != null ? bean.toString() : "SocketOrChannel is null";
        }
    }

    /**
     * Example: SocketChannel.validOps reports read, write and connect, so a channel's label is its
     * toString followed by ", Operation [RWC]".
     */
    private String naming(String str, int validOps) {
        StringBuilder sb = new StringBuilder(", Operation [");

        if ((validOps & SelectionKey.OP_READ) != 0) {
            sb.append("R");
        }
        if ((validOps & SelectionKey.OP_WRITE) != 0) {
            sb.append("W");
        }
        if ((validOps & SelectionKey.OP_CONNECT) != 0) {
            sb.append("C");
        }
        sb.append("]");
        return str + sb;
    }

    private String naming(SocketAddress endpoint) {
        if (endpoint == null) {
            return "SocketAddress[unconnected]";
        }
        try {
            return endpoint.toString();
        } catch (Exception e) {
            Logger.info("I001", e);
            return "SocketAddress[unknown]";
        }
    }

}
