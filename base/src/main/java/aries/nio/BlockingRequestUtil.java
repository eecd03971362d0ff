package aries.nio;

import aries.net.CommandRequest;
import aries.net.CommandResponse;
import aries.net.NotAvailableCommandException;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Sends a command request and waits for its response (not to be called on the connection's own threads).
 */
public class BlockingRequestUtil {

    private BlockingRequestUtil() {
    }

    public static <T> CommandResponse receiveResponse(CommandRequest request, int timeoutMillis, CommandRequestSendTarget<T> target, T priority)
            throws ResponseTimeOutException, IOException, NotAvailableCommandException, InternalErrorException, InterruptedException {

        final CompletableFuture<CommandResponse> result = new CompletableFuture<>();
        target.enqueue(priority, request, timeoutMillis, result::complete,
                new RequestFailHandler() {
                    @Override
                    public void handleTimeOut() {
                        result.completeExceptionally(new ResponseTimeOutException("No response within " + timeoutMillis + "ms: " + request));
                    }

                    @Override
                    public void handleClosed() {
                        result.completeExceptionally(new IOException("Connection is closed before the response: " + request));
                    }
                },
                new CommandFailureReceiveHandler() {
                    @Override
                    public void handleNotAvailableKey() {
                        result.completeExceptionally(new NotAvailableCommandException());
                    }

                    @Override
                    public void handleInternalError() {
                        result.completeExceptionally(new InternalErrorException("Internal error of the other side: " + request));
                    }
                });
        try {
            return result.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof ResponseTimeOutException) {
                throw (ResponseTimeOutException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof NotAvailableCommandException) {
                throw (NotAvailableCommandException) cause;
            } else {
                throw (InternalErrorException) cause;
            }
        }
    }
}
