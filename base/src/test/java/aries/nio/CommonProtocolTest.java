package aries.nio;

import aries.net.CommandRequest;
import aries.net.CommandResponse;
import aries.net.NotAvailableCommandException;
import aries.nio.j5.CommonProtocol;
import aries.util.ElapsedTimeCalculator;
import aries.util.ManagedScheduler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The agent's side (ByteStreamClient) and a server (ByteStreamServer), both on CommonProtocol.
 */
@Timeout(20)
class CommonProtocolTest {

    static final ThreadFactory DAEMON = r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    };
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(DAEMON);
    static final ManagedScheduler SCHEDULER = new ManagedScheduler(Executors.newSingleThreadScheduledExecutor(DAEMON));
    static final ElapsedTimeCalculator ELAPSED = new ElapsedTimeCalculator(SCHEDULER, EXECUTOR);

    final CompletableFuture<CommandRequestSendTarget<FairPriority>> clientTarget = new CompletableFuture<>();
    final CompletableFuture<ConnectionHandle> clientHandle = new CompletableFuture<>();

    static ByteStreamProtocol wrap(CommandProtocol<FairPriority> p, long keepAliveTimeout) {
        return CommonProtocol.wrap(p, FairDistributeSendQueueManagerFactory.INSTANCE, ConstantTimeoutProvider.create(keepAliveTimeout),
                SCHEDULER, EXECUTOR, FairPriority.SESSION_RESPONSE, ELAPSED);
    }

    /** Answers every request with its own body, through the project's command layer. */
    final CommandProtocol<FairPriority> echoClient = (handle, target) -> {
        clientHandle.complete(handle);
        clientTarget.complete(target);
        return (request, timeout, responseTarget, failureTarget) -> responseTarget.enqueue(new CommandResponse(request.body));
    };

    CompletableFuture<Void> runClient(int port, long keepAliveTimeout) {
        return CompletableFuture.runAsync(() -> {
            try {
                ByteStreamClient.run(EXECUTOR, new InetSocketAddress("127.0.0.1", port), 3000, wrap(echoClient, keepAliveTimeout), () -> false);
            } catch (ConnectFailException e) {
                throw new IllegalStateException(e);
            }
        }, EXECUTOR);
    }

    static CommandResponse request(CommandRequestSendTarget<FairPriority> target, int level1, byte[] body, int timeout) throws Exception {
        return BlockingRequestUtil.receiveResponse(new CommandRequest((short) level1, (byte) 1, body), timeout, target, FairPriority.SESSION_REQUEST);
    }

    @Test
    void carriesSessionRequestsAndAnswersBothWaysAndNoticesTheClose() throws Exception {
        byte[] large = new byte[20000];
        new Random(5).nextBytes(large);
        CompletableFuture<byte[]> answerFromClient = new CompletableFuture<>();
        CommandProtocol<FairPriority> server = (handle, target) -> (request, timeout, responseTarget, failureTarget) -> {
            if (request.level1Key == 1) {
                // the session: answered, then the server asks the agent side
                responseTarget.enqueue(new CommandResponse(request.body));
                target.enqueue(FairPriority.SESSION_REQUEST, new CommandRequest((short) 721, (byte) 1, large), 5000,
                        response -> answerFromClient.complete(response.nullableBody), null, null);
            } else if (request.level1Key == 722) {
                responseTarget.enqueue(FairPriority.SESSION_RESPONSE, new CommandResponse(request.body));
            } else if (request.level1Key == 3) {
                failureTarget.enqueNotAvailableKey();
            } else {
                handle.requestToClose("closed by the server");
            }
        };
        StopperWithReason stopper = new StopperWithReason();
        CompletableFuture<Integer> port = new CompletableFuture<>();
        CompletableFuture<String> serverEnd = CompletableFuture.supplyAsync(() -> {
            try {
                return ByteStreamServer.run(EXECUTOR, "127.0.0.1", 0, wrap(server, 10000), (address, p) -> port.complete(p), stopper,
                        Throwable::printStackTrace, EmptySelectorEventListener.INSTANCE);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, EXECUTOR);
        CompletableFuture<Void> clientEnd = runClient(port.get(5, TimeUnit.SECONDS), 10000);
        CommandRequestSendTarget<FairPriority> target = clientTarget.get(5, TimeUnit.SECONDS);

        assertArrayEquals(new byte[]{1, 2, 3}, request(target, 1, new byte[]{1, 2, 3}, 5000).nullableBody);
        assertArrayEquals(large, answerFromClient.get(5, TimeUnit.SECONDS));
        assertArrayEquals(large, request(target, 722, large, 5000).nullableBody);
        assertThrows(NotAvailableCommandException.class, () -> request(target, 3, new byte[0], 5000));
        assertThrows(IOException.class, () -> request(target, 4, new byte[0], 0));
        clientEnd.get(5, TimeUnit.SECONDS);

        stopper.request("test end");
        assertEquals("test end", serverEnd.get(5, TimeUnit.SECONDS));
    }

    @Test
    void noticesASilentServer() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<Void> clientEnd = runClient(silent.getLocalPort(), 1500);
            try (Socket accepted = silent.accept()) {
                assertThrows(ResponseTimeOutException.class, () -> request(clientTarget.get(5, TimeUnit.SECONDS), 1, new byte[0], 300));
                clientEnd.get(5, TimeUnit.SECONDS);
                String reason = clientHandle.get().getCloseReasonOrNull();
                assertTrue(reason.startsWith("Keep alive timeout"), reason);
            }
        }
    }
}
