/*
 * Frames a payload for the agent sender. The root raw-data type is marshalled as a 32-bit int,
 * merged ahead of the content and flattened into one byte array. The array is then handed to
 * AgentDataSenderKeeper, either through its queue or directly. Exceptions from
 * AgentDataSenderKeeper are logged under I013 rather than thrown, and enqueueSendingAndGetResult
 * reports them as false.
 */
package aries.base;

import aries.base.log.Logger;
import aries.util.BytesFromImmutableByteArray;
import aries.util.ImmutableByteArray;
import aries.util.Int32Marshaller;
import aries.util.MergedImmutableByteArray;

public class RawDataSender {

	private RawDataSender() {
	}

	/**
	 * Same as enqueueSendingAndGetResult but discards whether the data was queued.
	 */
	public static void enqueueSending(final AgentSendPriority priority, final int rootRawDataType, final ImmutableByteArray content) {
		RawDataSender.enqueueSendingAndGetResult(priority, rootRawDataType, content);
	}

	public static boolean enqueueSendingAndGetResult(final AgentSendPriority priority, final int rootRawDataType, final ImmutableByteArray content) {
		final byte[] body = RawDataSender.createRawDataBody(rootRawDataType, content);
		try {
			return AgentDataSenderKeeper.enqueueSendingRawDataAndGetResult(priority, body);
		} catch (Exception ignored) {
			Logger.info("I013", ignored);
			return false;
		}
	}

	public static void send(final AgentSendPriority priority, final int rootRawDataType, final ImmutableByteArray content) {
		final byte[] body = RawDataSender.createRawDataBody(rootRawDataType, content);
		try {
			AgentDataSenderKeeper.sendRawData(priority, body);
		} catch (Exception ignored) {
			Logger.info("I013", ignored);
		}
	}

	/**
	 * The body is the type bytes followed by the data bytes, in that order.
	 */
	private static byte[] createRawDataBody(final int rootRawDataType, final ImmutableByteArray dataPart) {
		final ImmutableByteArray typePart = Int32Marshaller.marshall(rootRawDataType);
		final ImmutableByteArray merged = MergedImmutableByteArray.create(typePart, dataPart);
		return BytesFromImmutableByteArray.create(merged);
	}
}
