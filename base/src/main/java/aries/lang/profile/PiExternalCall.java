package aries.lang.profile;

import java.util.HashMap;
import java.util.Map;

/**
 * A call to another system (HTTP, RMI, Redis, ...; xtype), named by namingHash.
 */
public class PiExternalCall extends PiData {
    public int stime;
    public int scpu;
    public int time;
    public int cpu;
    public byte xtype;
    public int namingHash;
    public int methodDescriptionHash;
    public int errTextKey;
    public String guidOrNull;
    public String param;
    public OutgoingRemoteCallInfoStatus outgoingRemoteCallInfo;
    /** What the tracers keep between the start and the end of the call to find the remote side (not sent). */
    public final Map<String, Object> referenceForTopology = new HashMap<String, Object>();

    public PiExternalCall(int stime, int scpu) {
        super((byte) 32);
        this.stime = stime;
        this.scpu = scpu;
    }

    public PiExternalCall(int stime, int scpu, int namingHash, int methodDescriptionHash) {
        this(stime, scpu);
        this.namingHash = namingHash;
        this.methodDescriptionHash = methodDescriptionHash;
    }
}
