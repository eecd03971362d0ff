/*
 * Marshals a transaction and sends it at LOSABLE_LOW priority. It is queued for background
 * sending, or sent directly in the calling thread when send_transaction_in_application_thread is
 * on.
 */
package aries.runtime.tracer.service;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.config.ConfigCache;
import aries.runtime.recorder.active.RawDataFromAgentObjectOfRuntimeModule;
import aries.util.ImmutableByteArray;

public class TransactionSender {

	public static void tryToSend(TransactionMarshalData msg ){
		boolean needSyncNow = ConfigCache.getBoolean("send_transaction_in_application_thread");
		ImmutableByteArray imb = RawDataFromAgentObjectOfRuntimeModule.marshallTransaction(msg);
		if(!needSyncNow){
			RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_LOW, 6, imb);
		} else {
			RawDataSender.send(AgentSendPriority.LOSABLE_LOW, 6, imb);
		}
	}
}
