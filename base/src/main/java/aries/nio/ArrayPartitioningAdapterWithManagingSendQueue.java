package aries.nio;

import aries.util.ImmutableByteArray;
import aries.util.MergedImmutableByteArray;
import aries.util.SingleElementImmutableByteArray;
import aries.util.SubImmutableByteArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries messages of any length over an exchange of bounded arrays: each message is cut into parts of at most
 * partitionSize bytes, the parts of all messages wait in a SendQueueManager (which chooses the next by priority),
 * and the receiver joins the parts again.
 * <p>
 * A part on the wire: [int32 seq (big-endian)][byte 1 = last part of the message, 0 = more follow][bytes].
 * seq numbers the messages of one sender, so the parts of different messages may interleave.
 */
public class ArrayPartitioningAdapterWithManagingSendQueue {

    private static final int HEADER_SIZE = 5;
    private static final byte MORE = 0;
    private static final byte LAST = 1;

    private ArrayPartitioningAdapterWithManagingSendQueue() {
    }

    public static <T> ByteArrayExchangingProtocol wrap(ByteArrayExchangingProtocolUsingSendQueue<T> original, int partitionSize,
            SendQueueManagerFactory<T> sendQueueManagerFactory) {

        return (ConnectionHandle handle, SendingReserveTarget sendingReserveTarget) -> {

            final SendQueueManager<T> sendQueue = sendQueueManagerFactory.create();
            final AtomicInteger seqGenerator = new AtomicInteger(0);

            // the original may already send while it is created (e.g. the session creation request)
            final ByteArrayReceiveHandler originalHandler = original.handleNewConnectionAndGetHandler(handle, (priority, message) -> {
                int seq = seqGenerator.getAndIncrement() & Integer.MAX_VALUE;
                sendQueue.takeNewData(priority, seq, partition(message, partitionSize), handle);
                sendingReserveTarget.reserve();
            });

            return new ByteArrayExchangingProtocolHandler() {

                // parts received so far of the messages not yet complete, by seq
                final Map<Integer, List<ImmutableByteArray>> receiving = new HashMap<>();

                @Override
                public void handleReceivedArray(ImmutableByteArray array) {
                    AssertReceivedArraySize.check(array, HEADER_SIZE);
                    Integer seq = BigEndianInteger.toInt(array);
                    ImmutableByteArray part = SubImmutableByteArray.createWrapped(array, HEADER_SIZE, array.length() - HEADER_SIZE);
                    List<ImmutableByteArray> parts = receiving.get(seq);
                    if (parts == null) {
                        parts = new ArrayList<>();
                        receiving.put(seq, parts);
                    }
                    parts.add(part);
                    if (array.get(4) == LAST) {
                        receiving.remove(seq);
                        originalHandler.handleReceivedArray(parts.size() == 1 ? part
                                : MergedImmutableByteArray.create(parts.toArray(new ImmutableByteArray[0])));
                    }
                }

                @Override
                public boolean hasMoreArrayToSend() {
                    return sendQueue.hasPending();
                }

                @Override
                public ImmutableByteArray popArrayToSend() {
                    SequenceAndPart sequenceAndPart = sendQueue.extractPendingPart();
                    return MergedImmutableByteArray.create(BigEndianInteger.toBytes(sequenceAndPart.seq), sequenceAndPart.part);
                }
            };
        };
    }

    /**
     * @return the parts of the message, each with its mark (last or more); at least one part
     */
    private static ImmutableByteArray[] partition(ImmutableByteArray message, int partitionSize) {
        int count = Math.max(1, (message.length() + partitionSize - 1) / partitionSize);
        ImmutableByteArray[] parts = new ImmutableByteArray[count];
        for (int i = 0; i < count; i++) {
            int offset = i * partitionSize;
            ImmutableByteArray mark = SingleElementImmutableByteArray.create(i == count - 1 ? LAST : MORE);
            parts[i] = MergedImmutableByteArray.create(mark,
                    SubImmutableByteArray.createWrapped(message, offset, Math.min(partitionSize, message.length() - offset)));
        }
        return parts;
    }
}
