package aries.nio;

/**
 * Priorities of FairDistributeSendQueueManagerFactory: responses go first, the other messages share the
 * connection part by part.
 */
public enum FairPriority {
    SESSION_RESPONSE,
    SESSION_REQUEST
}
