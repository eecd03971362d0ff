/*
 * Listens on a bound address and passes each accepted connection to one shared
 * ByteStreamReadWriteRunner run on the given executor. The accept loop runs on the caller's thread
 * and checks the stopper before each select of up to 100 ms. It returns the first stop reason it
 * finds. On any exit the runner is stopped and waited for, and then try-with-resources closes the
 * listening channel and the selector.
 */
package aries.nio;

import aries.logger.CommonLogger;
import aries.util.EmptyStringConsumer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

public class ByteStreamServer {

    public static String run(
            Executor networkIOProcessor,
            String bindAddress, int bindPort,
            ByteStreamProtocol protocol,
            BindEventHandler bindHandler,
            StopperWithReason stopper,
            CrashHandler crashHandlerForProtocol,
            SelectorEventListener selectorEventListener) throws IOException {
        // Uses a notifier that ignores accept failures.
        return run(networkIOProcessor, bindAddress, bindPort, protocol, bindHandler, stopper, crashHandlerForProtocol, selectorEventListener, EmptyStringConsumer.INSTANCE);
    }

    public static String run(
            Executor networkIOProcessor,
            String bindAddress, int bindPort,
            ByteStreamProtocol protocol,
            BindEventHandler bindHandler,
            StopperWithReason stopper,
            CrashHandler crashHandlerForProtocol,
            SelectorEventListener selectorEventListener,
            Consumer<String> selectorFailNotifier) throws IOException {
        try (Selector selector = Selector.open()) {
            try (ServerSocketChannel listeningChannel = ServerSocketChannel.open()) {
                // The runner is started before binding, so a bind failure still reaches the
                // finally that stops it.
                ByteStreamReadWriteRunner readWriteSelector = new ByteStreamReadWriteRunner(protocol, crashHandlerForProtocol, selectorEventListener);
                networkIOProcessor.execute(readWriteSelector);
                try {
                    ServerSocket socket
                            = listeningChannel.socket();
                    socket.bind(new InetSocketAddress(bindAddress, bindPort));
                    // Reports the address and port actually bound. With port 0, for example, this
                    // is the port the system chose.
                    bindHandler.handleEvent(socket.getInetAddress().toString(), socket.getLocalPort());
                    listeningChannel.configureBlocking(false);
                    listeningChannel.register(selector, SelectionKey.OP_ACCEPT);
                    while (true) {
                        String reasonOrNull = stopper.getFirstReasonOrNull();
                        if (reasonOrNull != null) {
                            // A stop is noticed within about one select timeout, 100 ms.
                            return reasonOrNull;
                        }
                        int selected = selector.select(100L);
                        if (selected > 0) {
                            // Only the accept key is registered, so clearing the selection and
                            // calling accept once is enough. In non-blocking mode, accept may
                            // return null when no connection is pending.
                            selector.selectedKeys().clear();
                            try {
                                SocketChannel newChannel = listeningChannel.accept();
                                takeChannelIfPossible(readWriteSelector, newChannel, selectorFailNotifier);
                            } catch (IOException e) {
                                CommonLogger.warn("Cannot accept client");
                                CommonLogger.warn(e);
                            }
                        }
                    }
                } finally {
                    readWriteSelector.requestStopAndWait();
                }
            }
        }
    }

    /**
     * A null channel is reported to the notifier instead of being handed to the runner. A non-null
     * channel becomes owned by the runner.
     */
    static void takeChannelIfPossible(ByteStreamReadWriteRunner readWriteSelector, SocketChannel newChannel, Consumer<String> selectorFailNotifier) {
        if (newChannel != null) {
            CommonLogger.debug("Client is accepted: " + newChannel.socket().toString());
            readWriteSelector.takeChannelWithOwnerShip(newChannel);
        } else {
            selectorFailNotifier.accept("Cannot accept client. No connection is available");
        }
    }
}
