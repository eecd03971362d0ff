/*
 * Adapts a protocol that exchanges whole byte arrays to one that reads and writes single bytes, by
 * framing each array with a 4-byte length prefix decoded and encoded by BigEndianInteger. Incoming
 * bytes fill the 4-byte length part first, then a data array of that length, which goes to the
 * array handler once full. Outgoing arrays are taken one at a time from the array handler,
 * prefixed with their length, copied into a reusable buffer and handed out byte by byte. Each
 * connection gets its own handler, so framing state is never shared between connections.
 */
package aries.nio;

import aries.util.AllIterator;
import aries.util.Assertion;
import aries.util.ByteArrayVisitor;
import aries.util.ImmutableByteArray;
import aries.util.ImmutableByteArrayFromBytes;
import aries.util.MergedImmutableByteArray;

public class ByteArrayToStreamAdapter {

    private ByteArrayToStreamAdapter() {
    }

    public static ByteStreamProtocol wrap(ByteArrayExchangingProtocol arrayProtocol) {
        // Uses a default limit of 10000 bytes per array.
        return wrap(arrayProtocol, 10000);
    }

    public static ByteStreamProtocol wrap(ByteArrayExchangingProtocol arrayProtocol, int maxArraySize) {
        // Runs once per new connection: the array handler is created first, and the returned
        // stream handler keeps the framing state for that connection alone.
        return (handle, sendingReserveTarget) -> {
            final ByteArrayExchangingProtocolHandler arrayHandler
                    = arrayProtocol.handleNewConnectionAndGetHandler(handle, sendingReserveTarget);
            return new ByteStreamProtocolHandler() {

                // Reading state: the length part is full when readLengthCount is 4, and only then
                // is the data array allocated and counted by readDataCount.
                final byte[] readingLengthPart = new byte[4];
                int readLengthCount = 0;
                byte[] readingDataPartOrNull = null;
                int readDataCount = 0;

                @Override
                public void handleReceived(byte value) {
                    if (readLengthCount < 4) {
                        readingLengthPart[readLengthCount++] = value;
                        if (readLengthCount == 4) {
                            readDataCount = 0;
                            ImmutableByteArray lengthPart = ImmutableByteArrayFromBytes.wrap(readingLengthPart);
                            int length = BigEndianInteger.toInt(lengthPart);
                            // A negative length or one above maxArraySize throws
                            // CriticalProtocolException before any array is allocated.
                            if (length < 0 || length > maxArraySize) {
                                throw new CriticalProtocolException(String.format("Invalid length for array. length=%d, bytes=%s", length, lengthPart.toString()));
                            }
                            readingDataPartOrNull = new byte[length];
                        }
                    } else {
                        readingDataPartOrNull[readDataCount++] = value;
                    }
                    // Checked after both branches so that a zero-length frame is delivered as soon
                    // as its fourth length byte arrives. For example, a length of 3 delivers the
                    // array on the seventh byte, and the counters are then reset for the next
                    // frame.
                    if (readLengthCount == 4 && readDataCount == readingDataPartOrNull.length) {
                        arrayHandler.handleReceivedArray(ImmutableByteArrayFromBytes.wrap(readingDataPartOrNull));
                        readLengthCount = 0;
                        readingDataPartOrNull = null;
                        readDataCount = 0;
                    }
                }

                // The value -1 means no frame is in progress. Otherwise it holds the size of the
                // framed bytes in writing, which is the length part plus the data.
                int writingSizeOrN1 = -1;
                final byte[] writing = new byte[maxArraySize];
                int writtenLength = 0;

                @Override
                public boolean hasMoreByteToSend() {
                    // True while the current frame still has unsent bytes, or while the array
                    // handler has another array waiting.
                    return (writingSizeOrN1 != -1 && writtenLength < writingSizeOrN1) || arrayHandler.hasMoreArrayToSend();
                }

                @Override
                public byte popNextByteToSend() {
                    // A new frame is built only after the previous one has been fully handed out,
                    // so popArrayToSend is called once per frame. Callers should check
                    // hasMoreByteToSend first.
                    if (writingSizeOrN1 == -1) {
                        ImmutableByteArray dataPart = arrayHandler.popArrayToSend();
                        ImmutableByteArray lengthPart = BigEndianInteger.toBytes(dataPart.length());
                        ImmutableByteArray merged = MergedImmutableByteArray.create(lengthPart, dataPart);
                        copy(writing, merged);
                        writingSizeOrN1 = merged.length();
                        writtenLength = 0;
                    }
                    byte pop = writing[writtenLength++];
                    // For a 2-byte array the frame is 6 bytes long, so the sixth pop resets the
                    // marker to -1 and the next call starts a new frame.
                    if (writtenLength == writingSizeOrN1) {
                        writingSizeOrN1 = -1;
                    }
                    return pop;
                }
            };
        };
    }

    /**
     * Copies source into the start of destination in iteration order. The assertion requires
     * destination to be at least as long as source.
     */
    private static void copy(byte[] destination, ImmutableByteArray source) {
        Assertion.check(source.length() <= destination.length);
        AllIterator.iterate(source, new ByteArrayVisitor() {
            int i = 0;

            @Override
            public void visit(byte value) {
                destination[i++] = value;
            }
        });
    }
}
