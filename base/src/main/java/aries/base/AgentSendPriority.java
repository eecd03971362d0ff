package aries.base;

/**
 * Priority of the data sent to the data server (AgentSendQueueManagerFactory): the essential data is never dropped
 * (the connection is closed when its queue is full), the losable data is dropped when its queue is full;
 * high goes before low.
 */
public enum AgentSendPriority {
    ESSENTIAL_HIGH,
    ESSENTIAL_LOW,
    LOSABLE_HIGH,
    LOSABLE_LOW
}
