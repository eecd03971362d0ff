package aries.enums;

/**
 * Direction of a remote call seen by a transaction: none, a call coming in, a call going out, or an SQL call going
 * out.
 */
public enum IncomingOutgoing {
    NONE,
    INCOMING,
    OUTGOING,
    SQLOUTGOING
}
