package aries.control.handler.command;

import aries.base.ThreadStack;
import aries.base.config.ConfigCache;
import aries.base.vm.BucketManager;
import aries.base.vm.SocketInputStream;
import aries.base.vm.SocketOutputStream;
import aries.base.vm.SocketStream;
import aries.base.vm.SocketTrace;
import aries.base.vm.TraceInfoSocket;
import aries.control.handler.util.RequestHelper;
import aries.core.field.SocketsFields;
import aries.lang.BOOL;
import aries.lang.INT;
import aries.lang.LONG;
import aries.lang.TABLE;
import aries.lang.TINY_STRING;
import aries.lang.TMAP;
import aries.lang.TypeUtil;
import aries.lang.util.TypeConverter;
import aries.net.packet.ResponsePacket;
import aries.util.LongSet;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Socket打开的IO流处理器
 *
 */
public class AgentNowStatSockets {
    private final RequestHelper requestHelper = new RequestHelper();

    /**
     * 将Socket添加到TABLE中
     *
     * @param table           TABLE
     * @param traceInfoSocket Socket
     */
    @SuppressWarnings({"unchecked"})
    private void addRowSocket(TABLE table, TraceInfoSocket traceInfoSocket, Object socketHashCode) {
        if (!requestHelper.exist(table, socketHashCode, 9)) {
            // 原始java.net.Socket可能被回收
            if (traceInfoSocket.getSocket() != null) {
                int row = table.addRow();
                table.set(row, 0, new LONG(traceInfoSocket.key));
                table.set(row, 1, new LONG(traceInfoSocket.time));
                table.set(row, 2, TypeConverter.toSTRING(traceInfoSocket.getSocket().getInetAddress().getHostAddress()));
                table.set(row, 3, new INT(traceInfoSocket.getSocket().getPort()));
                table.set(row, 4, new INT(traceInfoSocket.getSocket().getLocalPort()));

                SocketStream socketStream = traceInfoSocket.getStream();
                if (socketStream instanceof SocketInputStream) {
                    SocketInputStream sis = (SocketInputStream) socketStream;

                    table.set(row, 5, new TINY_STRING("IN"));
                    table.set(row, 6, new LONG(sis.bytes));
                    if (sis.stack != null) {
                        table.set(row, 7, TypeConverter.toSTRING(ThreadStack.toString(sis.stack)));
                    }
                    if (sis.newStack) {
                        table.set(row, 8, new BOOL(true));
                    }

                } else if (socketStream instanceof SocketOutputStream) {
                    SocketOutputStream sos = (SocketOutputStream) socketStream;

                    table.set(row, 5, new TINY_STRING("OUT"));
                    table.set(row, 6, new LONG(sos.bytes));
                    if (sos.stack != null) {
                        table.set(row, 7, TypeConverter.toSTRING(ThreadStack.toString(sos.stack)));
                    }
                    if (sos.newStack) {
                        table.set(row, 8, new BOOL(true));
                    }
                }

                // 放入socket hash code
                table.set(row, 9, new INT(System.identityHashCode(socketHashCode)));
            }
        }
    }

    /**
     * 获取所有开启的IO流
     *
     * @return RP
     */
    @SuppressWarnings({"unchecked", "IfStatementWithIdenticalBranches"})
    public byte[] getList() {
        TABLE ret = TypeConverter.toTABLE(SocketsFields.names);
        ret.putProperty("start", new INT(0));
        int total;
        if (ConfigCache.getBoolean("enable_socket_wrapper_trace")) {
            total = SocketTrace.getLinkedBlockingQueue().size();
            ret.putProperty("total", new INT(total));
            LinkedBlockingQueue<TraceInfoSocket> queue = SocketTrace.getLinkedBlockingQueue();
            Iterator<TraceInfoSocket> iterator = queue.iterator();
            int i = 0;
            // 最大取量保护
            while (iterator.hasNext() && total > i) {
                TraceInfoSocket socket = iterator.next();
                Object innerSocket = socket.inner.get();
                if (innerSocket != null) {
                    addRowSocket(ret, socket, innerSocket);
                }
                i++;
            }
        } else {
            // socket原始
            total = BucketManager.SOCKET_OLD_BUCKET.size();
            TraceInfoSocket socket = BucketManager.SOCKET_OLD_BUCKET.getFirst();
            int i = 0;
            // 最大取量保护
            while (socket != null && total > i) {
                Object innerSocket = socket.inner.get();
                if (innerSocket != null) {
                    addRowSocket(ret, socket, innerSocket);
                }
                socket = socket.next;
                i++;
            }
        }

        ret.putProperty("total", new INT(total));
        return ret.toBytes();
    }

    /**
     * 按key查找Socket
     *
     * @param request RQ
     * @return RP
     */
    @SuppressWarnings({"unchecked"})
    public byte[] findSocketByKey(byte[] request) {
        // get parameter
        TMAP mapReq = (TMAP) TypeUtil.next(request, 0);

        // 参数
        long key = mapReq.longValue("key");

        TABLE ret = TypeConverter.toTABLE(SocketsFields.names);
        if (ConfigCache.getBoolean("enable_socket_wrapper_trace")) {
            LinkedBlockingQueue<TraceInfoSocket> queue = SocketTrace.getLinkedBlockingQueue();
            Iterator<TraceInfoSocket> iterator = queue.iterator();
            // 最大取量保护
            int total = SocketTrace.getLinkedBlockingQueue().size();
            int i = 0;
            while (iterator.hasNext() && total > i) {
                TraceInfoSocket socket = iterator.next();
                if (key == socket.key) {
                    addRowSocket(ret, socket, null);
                    break;
                }
                i++;
            }
        } else {
            // socket原始
            TraceInfoSocket socket = BucketManager.SOCKET_OLD_BUCKET.getFirst();
            int total = BucketManager.SOCKET_OLD_BUCKET.size();
            int i = 0;
            while (socket != null && total > i) {
                if (key == socket.key) {
                    addRowSocket(ret, socket, null);
                    break;
                }
                socket = socket.next;
                i++;
            }
        }

        return ret.toBytes();
    }

    /**
     * 将IO流下次使用时更新堆栈
     *
     * @return ResponsePacket.OK
     */
    @SuppressWarnings({"WhileLoopReplaceableByForEach"})
    public byte[] socketsNewStack(byte[] request) {
        // keys
        LongSet set = requestHelper.getKeys(request);
        if (set.isEmpty()) {
            return ResponsePacket.FAIL;
        }

        if (ConfigCache.getBoolean("enable_socket_wrapper_trace")) {
            LinkedBlockingQueue<TraceInfoSocket> queue = SocketTrace.getLinkedBlockingQueue();
            Iterator<TraceInfoSocket> iterator = queue.iterator();
            // 最大取量保护
            int total = SocketTrace.getLinkedBlockingQueue().size();
            int i = 0;
            while (iterator.hasNext() && total > i) {
                TraceInfoSocket socket = iterator.next();
                if (set.contains(socket.key)) {
                    newStack(socket, true);
                }
                i++;
            }
        } else {
            // socket原始
            TraceInfoSocket socket = BucketManager.SOCKET_OLD_BUCKET.getFirst();
            int total = BucketManager.SOCKET_OLD_BUCKET.size();
            int i = 0;
            while (socket != null && total > i) {
                if (set.contains(socket.key)) {
                    newStack(socket, true);
                }
                socket = socket.next;
                i++;
            }
        }
        return ResponsePacket.OK;
    }

    @SuppressWarnings({"AssignmentReplaceableWithOperatorAssignment", "ConstantConditions"})
    private void newStack(TraceInfoSocket socket, boolean newStack) {
        SocketStream socketStream = socket.getStream();
        if (socketStream instanceof SocketInputStream) {
            SocketInputStream sis = (SocketInputStream) socketStream;
            sis.newStack = newStack;
            sis.stack = null;
        } else if (socketStream instanceof SocketOutputStream) {
            SocketOutputStream sos = (SocketOutputStream) socketStream;
            sos.newStack = newStack;
            sos.stack = null;
        }
    }

    /**
     * 将所有IO流下次使用时更新堆栈
     *
     * @return ResponsePacket.OK
     */
    @SuppressWarnings({"WhileLoopReplaceableByForEach"})
    public byte[] socketsNewStackAll() {
        return socketsStack(true);
    }

    /**
     * 将所有IO流下次使用时不更新堆栈
     *
     * @return ResponsePacket.OK
     */
    @SuppressWarnings({"WhileLoopReplaceableByForEach"})
    public byte[] socketsStackClear() {
        return socketsStack(false);
    }

    /**
     * 将所有IO流下次使用时是否更新堆栈配置
     *
     * @param newStack 是否更新
     * @return ResponsePacket.OK
     */
    @SuppressWarnings({"WhileLoopReplaceableByForEach"})
    private byte[] socketsStack(boolean newStack) {
        if (ConfigCache.getBoolean("enable_socket_wrapper_trace")) {
            LinkedBlockingQueue<TraceInfoSocket> queue = SocketTrace.getLinkedBlockingQueue();
            Iterator<TraceInfoSocket> iterator = queue.iterator();
            // 最大取量保护
            int total = SocketTrace.getLinkedBlockingQueue().size();
            int i = 0;
            while (iterator.hasNext() && total > i) {
                TraceInfoSocket socket = iterator.next();
                newStack(socket, newStack);
                i++;
            }
        } else {
            // socket原始
            TraceInfoSocket socket = BucketManager.SOCKET_OLD_BUCKET.getFirst();
            int total = BucketManager.SOCKET_OLD_BUCKET.size();
            int i = 0;
            while (socket != null && total > i) {
                newStack(socket, newStack);
                socket = socket.next;
                i++;
            }
        }
        return ResponsePacket.OK;
    }
}
