/*
 * Routes agent data to the data server through the async or sync sender, as a lazily created
 * singleton. Encryption is applied whenever an AES serializer is registered. Records and raw data
 * are tagged with level 1 and level 2 respectively.
 */
package aries.control.net;

import aries.base.AgentSendPriority;
import aries.base.IAgentDataSender;
import aries.control.AESBytesSerializerKeeper;

public class AgentDataSender implements IAgentDataSender {

	private static AgentDataSender instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AgentDataSender getInstance() {
		if (instance == null) {
			instance = new AgentDataSender();
		}
		return instance;
	}

	@Override
	public boolean enqueueSendingRecordAndGetResult(AgentSendPriority priority, byte[] recordBytes) {
		// A true result means only that a session existed and sending was started, not that the
		// data arrived.
		return AsyncAgentDataSender.sendIfSessionExist(priority, (byte) 1, recordBytes, isEnableNetworkEncrypt());
	}

	@Override
	public boolean enqueueSendingRawDataAndGetResult(AgentSendPriority priority, byte[] requestBody) {
		return AsyncAgentDataSender.sendIfSessionExist(priority, (byte) 2, requestBody, isEnableNetworkEncrypt());
	}

	@Override
	public void sendRawData(AgentSendPriority priority, byte[] rawDataBytes) {
		SyncAgentDataSender.sendIfSessionExist(priority, rawDataBytes, isEnableNetworkEncrypt());
	}

	protected static boolean isEnableNetworkEncrypt() {
		// The encryption decision is made on every send, so registering or clearing the serializer
		// takes effect immediately.
		return AESBytesSerializerKeeper.getOrNull() != null;
	}
}
