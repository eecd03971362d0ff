package aries.base.core;

import aries.base.AgentSendPriority;
import aries.base.ErrorSender;
import aries.base.RawDataSender;
import aries.base.config.ConfigCache;
import aries.def.ErrorTypeDef;
import aries.util.RootRawDataType;

/**
 * Tells the data server about the agent's own state.
 */
public class AgentStatusSender {

    private AgentStatusSender() {
    }

    /**
     * The JVM is shutting down: with enable_agent_shutdown_event, send the event AGENT_SHUTDOWN (and wait for it)
     * while the connection is still there.
     */
    public static void shutdown() {
        if (!ConfigCache.getBoolean("enable_agent_shutdown_event")) {
            return;
        }
        RawDataSender.send(AgentSendPriority.ESSENTIAL_HIGH, RootRawDataType.ERROR,
                ErrorSender.marshallError(ErrorTypeDef.AGENT_SHUTDOWN, 0, 0L, 0));
    }
}
