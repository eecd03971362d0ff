/*
 * Holds an immutable record of one established data server session: the ids and options in force
 * when the server accepted it, plus the connection and request target to use with it.
 * AgentProtocol compares these fields with the live configuration every second and closes the
 * connection on any mismatch.
 */
package aries.control.nio;

import aries.base.AgentSendPriority;
import aries.nio.CommandRequestSendTarget;
import aries.nio.ConnectionHandle;

public class DataServerSession {
    /**
     * Holds the domain id passed to the constructor.
     */
    public final short sid;
    public final short instanceId;
    public final ConnectionHandle handle;
    public final CommandRequestSendTarget<AgentSendPriority> requestTarget;
    /**
     * 0 means the server sent no keep-alive timeout.
     */
    public final long keepAliveTimeOutOrZero;
    public final boolean enableNetworkEncrypt;
    public final String version;
    public final boolean isIgnoreAgentConfigFile;
    public final boolean collectStatisticOnAgent;

    public DataServerSession(short domainId, short instanceId, ConnectionHandle handle,
                             CommandRequestSendTarget<AgentSendPriority> requestTarget,
                             long keepAliveTimeOutOrZero,
                             boolean enableNetworkEncrypt,
                             String version, boolean isIgnoreAgentConfigFile,
                             boolean collectStatisticOnAgent
    ) {
        this.sid = domainId;
        this.instanceId = instanceId;
        this.handle = handle;
        this.requestTarget = requestTarget;
        this.keepAliveTimeOutOrZero = keepAliveTimeOutOrZero;
        this.enableNetworkEncrypt = enableNetworkEncrypt;
        this.version = version;
        this.isIgnoreAgentConfigFile = isIgnoreAgentConfigFile;
        this.collectStatisticOnAgent = collectStatisticOnAgent;
    }
}
