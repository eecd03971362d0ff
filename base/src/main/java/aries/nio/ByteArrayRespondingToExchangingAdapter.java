package aries.nio;

import aries.util.ElapsedTimeCalculator;
import aries.util.ImmutableByteArray;
import aries.util.ManagedScheduler;
import aries.util.Mark;
import aries.util.MergedImmutableByteArray;
import aries.util.SingleElementImmutableByteArray;
import aries.util.SubImmutableByteArray;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries requests and their responses, both ways, as whole messages:
 * <pre>
 * request  = [byte 0][int32 request id][int32 requestor's timeout in ms, 0 = none][request bytes]
 * response = [byte 1][int32 id of the request answered][response bytes]
 * </pre>
 * (big-endian). The requests sent wait for their response; every checkingPeriod those past their timeout are
 * failed with handleTimeOut, and once the connection is closed all of them with handleClosed.
 */
public class ByteArrayRespondingToExchangingAdapter {

    private static final byte KIND_REQUEST = 0;
    private static final byte KIND_RESPONSE = 1;
    private static final int RESPONSE_HEADER_SIZE = 5;
    private static final int REQUEST_HEADER_SIZE = 9;

    private ByteArrayRespondingToExchangingAdapter() {
    }

    private static class PendingRequest {
        final int timeoutMillis;
        final Mark sentMark;
        final ByteArrayResponseReceiveHandler responseHandler;
        final RequestFailHandler failHandler;

        PendingRequest(int timeoutMillis, Mark sentMark, ByteArrayResponseReceiveHandler responseHandler, RequestFailHandler failHandler) {
            this.timeoutMillis = timeoutMillis;
            this.sentMark = sentMark;
            this.responseHandler = responseHandler;
            this.failHandler = failHandler;
        }

        boolean isTimedOut() {
            return timeoutMillis > 0 && sentMark.getDuration() > timeoutMillis;
        }
    }

    public static <T> ByteArrayExchangingProtocolUsingSendQueue<T> wrap(ByteArrayRespondingProtocol<T> original, ManagedScheduler scheduler,
            Executor timerJobExecutor, T responsePriority, ElapsedTimeCalculator elapsedTimeCalculator, int checkingPeriod) {

        return (ConnectionHandle handle, ByteArraySendTarget<T> sendTarget) -> {

            final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
            final AtomicInteger idGenerator = new AtomicInteger(0);
            final AtomicBoolean closed = new AtomicBoolean(false);

            ByteArrayRequestSendTarget<T> requestSendTarget = (priority, request, timeoutMillis, responseHandler, failHandler) -> {
                int id = idGenerator.getAndIncrement();
                pendingRequests.put(id, new PendingRequest(timeoutMillis, elapsedTimeCalculator.getCurrentMark(), responseHandler, failHandler));
                if (closed.get()) {
                    failIfPending(pendingRequests, id, false);
                    return;
                }
                ImmutableByteArray header = MergedImmutableByteArray.create(
                        SingleElementImmutableByteArray.create(KIND_REQUEST), BigEndianInteger.toBytes(id), BigEndianInteger.toBytes(timeoutMillis));
                sendTarget.enqueue(priority, MergedImmutableByteArray.create(header, request));
            };

            // periodic check of the requests waiting for their response
            scheduler.schedule(checkingPeriod, timerJobExecutor, new Runnable() {
                @Override
                public void run() {
                    if (handle.isConnected()) {
                        for (Map.Entry<Integer, PendingRequest> entry : pendingRequests.entrySet()) {
                            if (entry.getValue().isTimedOut()) {
                                failIfPending(pendingRequests, entry.getKey(), true);
                            }
                        }
                        scheduler.schedule(checkingPeriod, timerJobExecutor, this);
                    } else {
                        closed.set(true);
                        for (Integer id : pendingRequests.keySet()) {
                            failIfPending(pendingRequests, id, false);
                        }
                    }
                }
            });

            final ByteArrayRequestReceiveHandler<T> requestHandler = original.handleNewConnectionAndGetRequestHandler(handle, requestSendTarget);

            return (ImmutableByteArray message) -> {
                AssertReceivedArraySize.check(message, RESPONSE_HEADER_SIZE);
                byte kind = message.get(0);
                int id = BigEndianInteger.toInt(SubImmutableByteArray.createWrapped(message, 1, 4));
                if (kind == KIND_REQUEST) {
                    AssertReceivedArraySize.check(message, REQUEST_HEADER_SIZE);
                    int requestorsTimeOut = BigEndianInteger.toInt(SubImmutableByteArray.createWrapped(message, 5, 4));
                    ImmutableByteArray request = SubImmutableByteArray.createWrapped(message, REQUEST_HEADER_SIZE, message.length() - REQUEST_HEADER_SIZE);
                    final ImmutableByteArray responseHeader = MergedImmutableByteArray.create(
                            SingleElementImmutableByteArray.create(KIND_RESPONSE), BigEndianInteger.toBytes(id));
                    requestHandler.handle(request, requestorsTimeOut, new ByteArrayResponseSendTarget<T>() {
                        @Override
                        public void enqueue(ImmutableByteArray response) {
                            enqueue(responsePriority, response);
                        }

                        @Override
                        public void enqueue(T priority, ImmutableByteArray response) {
                            sendTarget.enqueue(priority, MergedImmutableByteArray.create(responseHeader, response));
                        }
                    });
                } else if (kind == KIND_RESPONSE) {
                    // a response after the timeout finds nothing
                    PendingRequest pending = pendingRequests.remove(id);
                    if (pending != null) {
                        pending.responseHandler.handle(
                                SubImmutableByteArray.createWrapped(message, RESPONSE_HEADER_SIZE, message.length() - RESPONSE_HEADER_SIZE));
                    }
                } else {
                    throw new CriticalProtocolException("Invalid message kind. kind=" + kind);
                }
            };
        };
    }

    private static void failIfPending(Map<Integer, PendingRequest> pendingRequests, Integer id, boolean timedOut) {
        PendingRequest pending = pendingRequests.remove(id);
        if (pending != null) {
            if (timedOut) {
                pending.failHandler.handleTimeOut();
            } else {
                pending.failHandler.handleClosed();
            }
        }
    }
}
