/*
 * Adapts the agent context interface to the static connection state of AgentProtocol and to the
 * feature support table, through one eagerly created shared instance.
 */
package aries.control.context;

import aries.base.IAgentContext;
import aries.control.SupportedServerVersionByAgentFeature;
import aries.control.nio.AgentProtocol;
import aries.control.nio.DataServerSession;

public class AgentContextImpl implements IAgentContext {

    private static final AgentContextImpl INSTANCE = new AgentContextImpl();

    public static AgentContextImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean disConnected() {
        return AgentProtocol.disConnected();
    }

    @Override
    public boolean isConnected() {
        return AgentProtocol.isConnected();
    }

    @Override
    public String getServerVersionOrNull() {
        // Returns null when no data server session exists, for example before the first
        // connection.
        DataServerSession dataServerSession = AgentProtocol.getSessionOrNull();

        if (dataServerSession != null) {
            return dataServerSession.version;
        }

        return null;
    }

    @Override
    public boolean isSupport(String serverVersion, short agentFeature) {
        // Takes the version as given, so callers usually pass the result of
        // getServerVersionOrNull.
        return SupportedServerVersionByAgentFeature.supporting(serverVersion, agentFeature);
    }
}
