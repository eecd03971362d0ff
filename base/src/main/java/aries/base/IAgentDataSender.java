package aries.base;

/**
 * Sends records and raw data to the data server (implemented by the control module).
 */
public interface IAgentDataSender {

    boolean enqueueSendingRecordAndGetResult(AgentSendPriority priority, byte[] recordBytes);

    boolean enqueueSendingRawDataAndGetResult(AgentSendPriority priority, byte[] requestBody);

    void sendRawData(AgentSendPriority priority, byte[] rawDataBytes);
}
