/*
 * Connects to a server and runs a byte stream protocol over the connection until the channel
 * closes or a stop is requested. The connect is non-blocking and waits in short select slices, so
 * the stopper can cut it short. Once connected, the channel is handed to a
 * ByteStreamReadWriteRunner run on the given executor. The caller's thread then polls until the
 * session ends, stops the runner and waits for it, and finally closes the channel.
 */
package aries.nio;

import aries.logger.CommonLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.Executor;

public class ByteStreamClient {

    private static final long STOPPER_CHECK_PERIOD = 100L;

    private ByteStreamClient() {
    }

    public static void run(Executor networkIOProcessor, InetSocketAddress serverAddress,
            int connectionTimeout, ByteStreamProtocol protocol,
            StopperV3 stopper) throws ConnectFailException {
        // Uses the 100 ms stopper check period as the select slice length.
        run(networkIOProcessor, serverAddress, connectionTimeout, (int) STOPPER_CHECK_PERIOD, protocol, stopper);
    }

    public static void run(Executor networkIOProcessor, InetSocketAddress serverAddress,
            int connectionTimeout, int selectionTimeout, ByteStreamProtocol protocol,
            StopperV3 stopper) throws ConnectFailException {
        SocketChannel channel = createChannelToConnect();
        try {
            // A stop during connecting returns quietly without an exception. A failed connect
            // throws ConnectFailException instead.
            boolean stopped = !connectChannel(channel, serverAddress, connectionTimeout, selectionTimeout, stopper);
            if (stopped) {
                return;
            }
            ByteStreamReadWriteRunner runner = createRunner(protocol);
            // The registration job is queued before the runner is started, and it runs on the
            // runner's first loop.
            runner.takeChannelWithOwnerShip(channel);
            networkIOProcessor.execute(runner);
            try {
                // The runner closes the channel on disconnection or error, which ends this loop.
                // The wait is always polled every 100 ms, whatever selectionTimeout is.
                while (channel.isOpen() && !stopper.isRequested()) {
                    ThreadUtil.sleep(STOPPER_CHECK_PERIOD);
                }
            } finally {
                // Waits for the runner to finish before the outer finally closes the channel, so
                // the channel is not closed while the runner still uses it.
                runner.requestStopAndWait();
            }
        } finally {
            closeChannel(channel);
        }
    }

    private static SocketChannel createChannelToConnect() throws ConnectFailException {
        try {
            return SocketChannel.open();
        } catch (IOException e) {
            throw new ConnectFailException(e.toString());
        }
    }

    private static boolean connectChannel(SocketChannel channel, InetSocketAddress serverAddress,
            int connectionTimeout, int selectionTimeout, StopperV3 stopper) throws ConnectFailException {
        try {
            channel.configureBlocking(false);
            try (Selector selector = Selector.open()) {
                channel.register(selector, SelectionKey.OP_CONNECT);
                // connect returns true when the connection completes at once, and then no select
                // or finishConnect is needed.
                boolean connecting = !channel.connect(serverAddress);
                if (connecting) {
                    boolean selected = selectCheckingStopper(selector, connectionTimeout, selectionTimeout, stopper);
                    // The stopper is checked before the select result, so a stop wins even if the
                    // connect became ready in the same slice.
                    if (stopper.isRequested()) {
                        return false;
                    }
                    if (!selected) {
                        throw new ConnectFailException("Selection is failed. may be connection time out");
                    }
                    channel.finishConnect();
                }
                return true;
            } catch (UnresolvedAddressException e) {
                throw new ConnectFailException(e.toString());
            }
        } catch (IOException e) {
            throw new ConnectFailException(e.toString());
        }
    }

    private static boolean selectCheckingStopper(Selector selector, int connectionTimeout, int selectionTimeout, StopperV3 stopper) throws IOException {
        // The connection timeout is split into whole slices by integer division. For example, 5000
        // / 100 gives 50 selects. A timeout shorter than one slice gives 0 selects and so a
        // connect failure. A zero selectionTimeout throws ArithmeticException.
        long loopCount = connectionTimeout / selectionTimeout;
        for (int i = 0; i < loopCount && !stopper.isRequested(); i++) {
            if (selector.select(selectionTimeout) > 0) {
                return true;
            }
        }
        return false;
    }

    private static ByteStreamReadWriteRunner createRunner(ByteStreamProtocol protocol) throws ConnectFailException {
        try {
            // Protocol crashes are only logged through CommonLogger.error, and selector timing
            // events are ignored.
            return new ByteStreamReadWriteRunner(protocol, CommonLogger::error, EmptySelectorEventListener.INSTANCE);
        } catch (IOException e) {
            throw new ConnectFailException(e.toString());
        }
    }

    /**
     * Close failures are logged rather than thrown, so they do not replace an exception already
     * leaving run.
     */
    private static void closeChannel(SocketChannel channel) {
        try {
            channel.close();
        } catch (IOException e) {
            CommonLogger.error(e);
        }
    }
}
