/*
 * Runs one selector loop on one thread that serves many socket channels. It reads incoming bytes
 * into each connection's protocol handler and writes the bytes each handler produces. Other
 * threads never change the selector or keys directly. They queue jobs to register a channel,
 * enable write interest or close a connection, and then wake the selector, and the loop runs those
 * jobs after handling the selected keys. Each key carries a Context with its buffers, handler and
 * close reason. Stopping is cooperative: a flag ends the loop, the remaining connections are
 * closed with a shutdown reason, and requestStopAndWait polls until run has finished.
 */
package aries.nio;

import aries.base.config.ConfigCache;
import aries.base.util.AgentThreadFactory;
import aries.logger.CommonLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ByteStreamReadWriteRunner implements Runnable {

    private static final int BUFFER_SIZE = 1024;

    /**
     * Shared by all runners. With a single thread, wake-up jobs sent through it run in the order
     * they were submitted.
     */
    private static final Executor WAKEUP_PROCESSOR = Executors.newSingleThreadExecutor(
            AgentThreadFactory.createFactory("WakeupProcessor", 10));

    private final ByteStreamProtocol protocol;
    private final CrashHandler crashHandlerForProtocol;
    private final Selector selector;

    private final SelectorEventListener selectorEventListener;

    private static class Context {

        /**
         * Held as Buffer and cast to ByteBuffer at each use. Each buffer is 1024 bytes per
         * connection.
         */
        final Buffer readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
        final Buffer writeBuffer = ByteBuffer.allocate(BUFFER_SIZE);

        final ByteStreamProtocolHandler handler;

        /**
         * Set just before the channel is closed, and readable through the connection handle's
         * getCloseReasonOrNull.
         */
        String closeReasonOrNull = null;

        Context(ByteStreamProtocolHandler handler) {
            this.handler = handler;
            // Flipping the empty buffer sets its limit to 0, so it has nothing remaining and the
            // first writable event fills it from the handler.
            writeBuffer.flip();
        }
    }

    private final ConcurrentLinkedQueue<Runnable> eventQueue = new ConcurrentLinkedQueue<>();

    private volatile boolean stopRequested = false;
    private volatile boolean runFinished = false;

    public ByteStreamReadWriteRunner(ByteStreamProtocol protocol, CrashHandler crashHandlerForProtocol, SelectorEventListener selectorEventListener) throws IOException {
        this.selectorEventListener = selectorEventListener;
        this.protocol = protocol;
        this.crashHandlerForProtocol = crashHandlerForProtocol;
        this.selector = Selector.open();
    }

    /**
     * When the config flag is set, the queueing and wake-up run on the shared wake-up thread
     * instead of the caller's thread. Either way the job itself runs on the selector thread.
     */
    private void enqueueJobAndWakeUpSelector(Runnable runnable) {
        if (ConfigCache.getBoolean("_use_wakeup_processor")) {
            WAKEUP_PROCESSOR.execute(() -> {
                eventQueue.offer(runnable);
                selector.wakeup();
            });
        } else {
            eventQueue.offer(runnable);
            selector.wakeup();
        }
    }

    @Override
    public void run() {
        try {
            while (!stopRequested && !Thread.currentThread().isInterrupted()) {
                selectorEventListener.onSelectStart();
                // The 100 ms timeout lets stopRequested and interruption be checked even when no
                // wake-up arrives.
                selector.select(100L);
                selectorEventListener.onSelectEnd();
                processSelectionAndEvents();
            }
            for (SelectionKey key : selector.keys()) {
                tryCloseConnection(key, "Shutting down");
            }
            selector.close();
        } catch (IOException e) {
            CommonLogger.error(e);
        } catch (RuntimeException e) {
            CommonLogger.error(e);
            // Runtime errors are logged and rethrown, and the finally block still sets
            // runFinished, so requestStopAndWait returns.
            throw e;
        } finally {
            runFinished = true;
        }
    }

    private void processSelectionAndEvents() {
        for (SelectionKey key : selector.selectedKeys()) {
            try {
                // Failures close the key through a queued job rather than at once. Because the
                // close job checks key validity, closing the same key twice does nothing the
                // second time.
                boolean detected = processSelectionAndIsDisconnectionDetected(key);
                if (detected) {
                    enqueueJobAndWakeUpSelector(createCloseJob(key, "Disconnection is detected while read/write"));
                }
            } catch (IOException e) {
                enqueueJobAndWakeUpSelector(createCloseJob(key, e.toString()));
            } catch (RuntimeException e) {
                crashHandlerForProtocol.handle(e);
                enqueueJobAndWakeUpSelector(createCloseJob(key, "RuntimeException detected: " + e));
            }
        }
        // Cleared so that handled keys are not processed again after the next select.
        selector.selectedKeys().clear();
        // Drains the queue, including close jobs queued earlier in this pass when the wake-up
        // processor is off. A failing job is logged and the remaining jobs still run.
        while (!eventQueue.isEmpty()) {
            try {
                eventQueue.poll().run();
            } catch (RuntimeException e) {
                CommonLogger.error(e);
            }
        }
    }

    /**
     * Registration happens on the selector thread. After this call the runner owns the channel and
     * closes it on failure or shutdown.
     */
    public void takeChannelWithOwnerShip(SocketChannel newChannel) {
        enqueueJobAndWakeUpSelector(() -> {
            handleNewChannel(newChannel);
        });
    }

    private void handleNewChannel(SocketChannel newChannel) {
        try {
            newChannel.configureBlocking(false);
            // Registered with no interest, so the key cannot be selected before the Context is
            // attached. Read interest is set only after that.
            SelectionKey key = newChannel.register(selector, 0);
            ByteStreamProtocolHandler protocolHandler;
            try {
                protocolHandler
                        = protocol.handleNewConnectionAndGetHandler(createConnectionHandler(key), createSendingReserveTarget(key));
            } catch (RuntimeException e) {
                crashHandlerForProtocol.handle(e);
                tryCloseChannel(newChannel);
                return;
            }
            key.attach(new Context(protocolHandler));
            key.interestOps(SelectionKey.OP_READ);
        } catch (IOException e) {
            CommonLogger.error(e);
            tryCloseChannel(newChannel);
        }
    }

    private ConnectionHandle createConnectionHandler(SelectionKey key) {
        Socket socket = ((SocketChannel) key.channel()).socket();
        ConnectionInfo ci = createConnectionInfoFromSocket(socket);
        return
                new ConnectionHandle() {
                    @Override
                    public boolean isConnected() {
                        // Closing the channel cancels the key, so this turns false once the
                        // connection has been closed.
                        return key.isValid();
                    }

                    // Only the first close request queues a job and keeps its reason, and later
                    // requests are ignored.
                    volatile boolean closeRequested = false;

                    @Override
                    public void requestToClose(String reason) {
                        if (!closeRequested) {
                            enqueueJobAndWakeUpSelector(createCloseJob(key, reason));
                            CommonLogger.debug("Closing connection is reserved: reason=" + reason + ",connection=" + ci);
                            closeRequested = true;
                        }
                    }

                    @Override
                    public ConnectionInfo getConnectionInfo() {
                        return ci;
                    }

                    @Override
                    public String getCloseReasonOrNull() {
                        // Returns null until the connection has been closed through
                        // tryCloseConnection.
                        return getContext(key).closeReasonOrNull;
                    }
                };
    }

    private ConnectionInfo createConnectionInfoFromSocket(Socket socket) {
        String localAddress = socket.getLocalAddress().getHostAddress();
        int localPort = socket.getLocalPort();
        InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
        String remoteAddress = remote.getAddress().getHostAddress();
        int remotePort = remote.getPort();
        return new ConnectionInfo(localAddress, localPort, remoteAddress, remotePort);
    }

    /**
     * Handlers call this when they have data to send. It enables write interest on the selector
     * thread.
     */
    private SendingReserveTarget createSendingReserveTarget(SelectionKey key) {
        return () -> {
            Runnable job = createWriteInterestReserveJob(key);
            enqueueJobAndWakeUpSelector(job);
        };
    }

    private static boolean processSelectionAndIsDisconnectionDetected(SelectionKey key) throws IOException {
        // A key that is both readable and writable is read first and then written in the same
        // pass. Detecting a disconnection skips the write.
        if (key.isReadable()) {
            boolean connected = tryReadAndHandleAndGetConnectivity(key);
            if (!connected) {
                return true;
            }
        }
        if (key.isWritable()) {
            boolean remaining = tryConsumeWriteAndGetRemaining(key);
            if (!remaining) {
                // With nothing left to send, write interest is dropped so the selector stops
                // waking for writability. It is turned back on through the sending reserve target.
                key.interestOps(SelectionKey.OP_READ);
            }
        }
        return false;
    }

    private static boolean tryReadAndHandleAndGetConnectivity(SelectionKey key) throws IOException {
        Context context = getContext(key);
        final Buffer buffer = context.readBuffer;
        // A read of -1 means end of stream and reports a disconnection. A read of 0 still counts
        // as connected and passes no bytes on.
        long read = readFromBuffer(key, buffer);
        if (read >= 0L) {
            // After the read, position equals the number of bytes read. Absolute get leaves the
            // position unchanged.
            int size = buffer.position();
            for (int i = 0; i < size; i++) {
                context.handler.handleReceived(((ByteBuffer) buffer).get(i));
            }
            return true;
        }
        return false;
    }

    private static long readFromBuffer(SelectionKey key, final Buffer buffer) throws IOException {
        buffer.clear();
        return ((SocketChannel) key.channel()).read((ByteBuffer) buffer);
    }

    private Runnable createWriteInterestReserveJob(SelectionKey key) {
        return
                () -> {
                    // The key may already have been cancelled by a close, and setting interest on
                    // a cancelled key would throw.
                    if (key.isValid()) {
                        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    }
                };
    }

    private static boolean tryConsumeWriteAndGetRemaining(SelectionKey key) throws IOException {
        Context context = getContext(key);
        final Buffer buffer = context.writeBuffer;
        ByteStreamProtocolHandler handler = context.handler;
        // The buffer is refilled from the handler only when the previous batch has been fully
        // written. A partial write keeps the leftover bytes for the next writable event. For
        // example, 3000 pending bytes go out as batches of 1024, 1024 and 952.
        if (!buffer.hasRemaining()) {
            buffer.clear();
            while (buffer.hasRemaining() && handler.hasMoreByteToSend()) {
                ((ByteBuffer) buffer).put(handler.popNextByteToSend());
            }
            buffer.flip();
        }
        ((SocketChannel) key.channel()).write((ByteBuffer) buffer);
        // True keeps write interest on, and false makes the caller switch back to read interest
        // only.
        return buffer.hasRemaining() || handler.hasMoreByteToSend();
    }

    private static Runnable createCloseJob(SelectionKey key, String reason) {
        return () -> {
            if (key.isValid()) {
                tryCloseConnection(key, reason);
            }
        };
    }

    private static void tryCloseConnection(SelectionKey key, String reason) {
        // The reason is stored before closing, so handle users see it once isConnected turns
        // false.
        getContext(key).closeReasonOrNull = reason;
        CommonLogger.debug("Connection is closed: reason=" + reason + ",socket=" + ((SocketChannel) key.channel()).socket());
        tryCloseChannel(key.channel());
    }

    private static void tryCloseChannel(SelectableChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            CommonLogger.error(e);
        }
    }

    private static Context getContext(SelectionKey key) {
        return (Context) key.attachment();
    }

    /**
     * Only run sets runFinished, so run must be executing on another thread. Calling this from the
     * runner's own thread, or before run has started, waits forever. The finish is polled every
     * 100 ms.
     */
    public void requestStopAndWait() {
        stopRequested = true;
        while (!runFinished) {
            ThreadUtil.sleep(100L);
        }
    }
}
