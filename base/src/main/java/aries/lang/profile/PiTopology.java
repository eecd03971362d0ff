package aries.lang.profile;

import aries.enums.IncomingOutgoing;

/**
 * The two ends of a connection of the current thread, kept to tell the data server where a call went.
 */
public class PiTopology {
    public final IncomingOutgoing incomingOutgoing;
    public final byte kind;
    public String localAddress;
    public int localPort;
    public String remoteAddress;
    public int remotePort;

    public PiTopology(IncomingOutgoing incomingOutgoing, byte kind) {
        this.incomingOutgoing = incomingOutgoing;
        this.kind = kind;
    }
}
