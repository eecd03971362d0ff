/*
 * Bridges a command-level protocol to a byte-array request/response protocol by encoding and
 * decoding both directions for each connection. For a new connection, wrap builds a send target
 * that turns outgoing CommandRequests into arrays and decodes the peer's array replies into
 * response or failure callbacks. It hands that target to the command protocol and keeps the
 * request handler it returns. Each incoming array request is then decoded into a CommandRequest
 * and passed to that handler, together with per-request targets that encode the reply as a
 * one-byte status code, optionally followed by the body.
 */
package aries.nio;

import aries.net.CommandRequest;
import aries.net.CommandResponse;
import aries.util.BytesFromImmutableByteArray;
import aries.util.ImmutableByteArray;
import aries.util.ImmutableByteArrayFromBytes;
import aries.util.MergedImmutableByteArray;
import aries.util.SingleElementImmutableByteArray;
import aries.util.SubImmutableByteArray;

public class CommandToByteArrayRespondingAdapter {

    /**
     * Status code written as the first byte of every response array; a receiver that reads any
     * other value throws CriticalProtocolException.
     */
    private static final byte CODE_SUCCESS_NOT_NULL = 0x01;
    private static final byte CODE_SUCCESS_NULL = 0x02;
    private static final byte CODE_FAIL_NOT_AVAILABLE_KEY = 0x03;
    private static final byte CODE_FAIL_INTERNAL_ERROR = 0x05;

    private CommandToByteArrayRespondingAdapter() {
    }

    public static <T> ByteArrayRespondingProtocol<T> wrap(CommandProtocol<T> commandProtocol) {

        return (connectionHandle, arrayRequestTarget) -> {

            CommandRequestSendTarget<T> commandRequestSendTarget
                    = (sendPriority, commandRequest, timeOut, commandResponseHandler, requestFailHandler, commandFailureHandler) -> {
                        // The peer's response array for this request arrives in the callback and
                        // is decoded into exactly one of the response or failure handlers;
                        // requestFailHandler is passed through untouched.
                        ImmutableByteArray arrayRequest = wrapAsArrayRequest(commandRequest);
                        arrayRequestTarget.enqueue(sendPriority, arrayRequest, timeOut, (ImmutableByteArray arrayResponse) -> {
                            handleReceivedArrayResponse(arrayResponse, commandResponseHandler, commandFailureHandler);
                        }, requestFailHandler);
                    };

            // Called once per connection, before any request on it is decoded; the returned
            // handler serves every later request on that connection.
            CommandRequestReceiveHandler<T> commandRequestReceiveHandler = commandProtocol.handleNewConnectionAndGetRequestHandler(connectionHandle, commandRequestSendTarget);

            return (arrayRequest, requestorsTimeOut, arrayResponseTarget) -> {

                // Built anew for each incoming request, so that its response, with or without a
                // priority, goes to that request's own arrayResponseTarget.
                CommandResponseSendTarget<T> responseSendTarget = new CommandResponseSendTarget<T>() {
                    @Override
                    public void enqueue(CommandResponse commandResponse) {
                        ImmutableByteArray arrayResponse = wrapAsArrayResponse(commandResponse);
                        arrayResponseTarget.enqueue(arrayResponse);
                    }

                    @Override
                    public void enqueue(T priority, CommandResponse commandResponse) {
                        ImmutableByteArray arrayResponse = wrapAsArrayResponse(commandResponse);
                        arrayResponseTarget.enqueue(priority, arrayResponse);
                    }
                };

                CommandFailureSendTarget commandFailureSendTarget = new CommandFailureSendTarget() {
                    @Override
                    public void enqueNotAvailableKey() {
                        sendCodeOnlyResponse(CODE_FAIL_NOT_AVAILABLE_KEY);
                    }

                    @Override
                    public void enqueInternalError() {
                        sendCodeOnlyResponse(CODE_FAIL_INTERNAL_ERROR);
                    }

                    // Failures carry only the status byte and are enqueued without a priority.
                    private void sendCodeOnlyResponse(byte code) {
                        ImmutableByteArray codePart = SingleElementImmutableByteArray.create(code);
                        arrayResponseTarget.enqueue(codePart);
                    }
                };

                handleReceivedArrayRequest(arrayRequest, requestorsTimeOut, commandRequestReceiveHandler, responseSendTarget, commandFailureSendTarget);
            };
        };
    }

    private static ImmutableByteArray wrapAsArrayRequest(CommandRequest commandRequest) {

        // Request layout, matching the decoder: the bytes from level1Key fill indexes 0-1,
        // level2Key fills index 2, and the body follows. Example: a 4-byte body yields a 7-byte
        // array whose body starts at index 3.
        ImmutableByteArray level1 = BigEndianShort.toBytes(commandRequest.level1Key);
        ImmutableByteArray level2 = SingleElementImmutableByteArray.create(commandRequest.level2Key);
        ImmutableByteArray body = ImmutableByteArrayFromBytes.wrap(commandRequest.body);

        return MergedImmutableByteArray.create(MergedImmutableByteArray.create(level1, level2), body);
    }

    private static void handleReceivedArrayResponse(ImmutableByteArray arrayResponse, CommandResponseReceiveHandler commandResponseHandler, CommandFailureReceiveHandler commandFailureHandler) {

        AssertReceivedArraySize.check(arrayResponse, 1);
        byte code = arrayResponse.get(0);
        if (code == CODE_SUCCESS_NOT_NULL) {
            // Everything after the status byte is the body, so a lone 0x01 decodes to a
            // zero-length body, not to null.
            byte[] body = createSubBytes(arrayResponse, 1, arrayResponse.length() - 1);
            commandResponseHandler.handle(new CommandResponse(body));
        } else if (code == CODE_SUCCESS_NULL) {
            commandResponseHandler.handle(new CommandResponse(null));
        } else if (code == CODE_FAIL_NOT_AVAILABLE_KEY) {
            commandFailureHandler.handleNotAvailableKey();
        } else if (code == CODE_FAIL_INTERNAL_ERROR) {
            commandFailureHandler.handleInternalError();
        } else {
            throw new CriticalProtocolException("code=" + code);
        }
    }

    private static <T> void handleReceivedArrayRequest(ImmutableByteArray arrayRequest, int requestorsTimeOut, CommandRequestReceiveHandler<T> commandRequestReceiveHandler, CommandResponseSendTarget<T> responseSendTarget, CommandFailureSendTarget commandFailureSendTarget) {

        AssertReceivedArraySize.check(arrayRequest, 3);
        // Bytes 0-1 give level1 and byte 2 gives level2; the body is the remaining length minus 3
        // bytes, which is zero for a 3-byte request.
        short level1 = BigEndianShort.toShort(SubImmutableByteArray.createWrapped(arrayRequest, 0, 2));
        byte level2 = arrayRequest.get(2);
        byte[] body = createSubBytes(arrayRequest, 3, arrayRequest.length() - 3);

        CommandRequest req = new CommandRequest(level1, level2, body);
        commandRequestReceiveHandler.handle(req, requestorsTimeOut, responseSendTarget, commandFailureSendTarget);
    }

    private static ImmutableByteArray wrapAsArrayResponse(CommandResponse commandResponse) {

        // A non-null body, even an empty one, is sent as 0x01 followed by its bytes; only a null
        // body becomes the single byte 0x02, which lets the receiver restore the null. Example:
        // body {7, 8} becomes {0x01, 7, 8}.
        if (commandResponse.nullableBody != null) {
            ImmutableByteArray code = SingleElementImmutableByteArray.create(CODE_SUCCESS_NOT_NULL);
            ImmutableByteArray body = ImmutableByteArrayFromBytes.wrap(commandResponse.nullableBody);
            return MergedImmutableByteArray.create(code, body);
        } else {
            return SingleElementImmutableByteArray.create(CODE_SUCCESS_NULL);
        }
    }

    /**
     * Turns a window of original into a byte array; used for both request and response bodies.
     */
    private static byte[] createSubBytes(ImmutableByteArray original, int offset, int length) {

        return BytesFromImmutableByteArray.create(SubImmutableByteArray.createWrapped(original, offset, length));
    }
}
