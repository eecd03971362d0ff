package aries.base;

/**
 * Holds the data sender of the control module; until it is set nothing is sent.
 */
public class AgentDataSenderKeeper {

    private static volatile IAgentDataSender sender = null;

    private AgentDataSenderKeeper() {
    }

    public static void set(IAgentDataSender impl) {
        sender = impl;
    }

    public static boolean enqueueSendingRecordAndGetResult(AgentSendPriority priority, byte[] recordBytes) {
        IAgentDataSender s = sender;
        return s != null && s.enqueueSendingRecordAndGetResult(priority, recordBytes);
    }

    public static boolean enqueueSendingRawDataAndGetResult(AgentSendPriority priority, byte[] requestBody) {
        IAgentDataSender s = sender;
        return s != null && s.enqueueSendingRawDataAndGetResult(priority, requestBody);
    }

    public static void sendRawData(AgentSendPriority priority, byte[] rawDataBytes) {
        IAgentDataSender s = sender;
        if (s != null) {
            s.sendRawData(priority, rawDataBytes);
        }
    }
}
