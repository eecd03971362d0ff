/*
 * Serializes a record with toBytes and queues it through AgentDataSenderKeeper. Any exception,
 * including one from serialization, is logged under I013 and reported as false.
 */
package aries.base;

import aries.base.log.Logger;
import aries.lang.record.IRecord;

public class RecordSender {

	private RecordSender() {
	}

	public static void enqueueSending(final AgentSendPriority priority, final IRecord record) {
		enqueueSendingAndGetResult(priority, record);
	}

	public static boolean enqueueSendingAndGetResult(final AgentSendPriority priority, final IRecord record) {
		try {
			return AgentDataSenderKeeper.enqueueSendingRecordAndGetResult(priority, record.toBytes());
		} catch (Exception ignored) {
			Logger.info("I013", ignored);
			return false;
		}
	}
}
