/*
 * Periodically tells the server that a pending configuration exists. It does so only for agent
 * versions that support the feature, and only while the agent protocol is connected.
 */
package aries.control.recorder.pendingoption;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.SupportedServerVersionByAgentFeature;
import aries.control.config.PendingConfig;
import aries.control.nio.AgentProtocol;
import aries.control.recorder.active.RawDataFromAgentObjectOfControlModule;

public class PendingOptionCollector implements IMetricRecorder {
    private final String agentVersion;

    public PendingOptionCollector(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    @Override
    public boolean prepare() {
        // The feature check depends only on the agent version given to the constructor.
        return SupportedServerVersionByAgentFeature.supporting(agentVersion, (short) 2);
    }

    @Override
    public void process(PerformanceData instance) {
        if (!shouldSend()) {
            return;
        }

        // Because shouldSend already required a pending config, the marshalled flag is true unless
        // the config disappears between the two checks.
        RawDataSender.enqueueSending(
                AgentSendPriority.LOSABLE_HIGH,
                25,
                RawDataFromAgentObjectOfControlModule.marshallPendingOptionExistence(
                        PendingConfig.existsPendingConfig()
                )
        );
    }

    private boolean shouldSend() {
        if (!PendingConfig.existsPendingConfig()) {
            return false;
        }

        return AgentProtocol.isConnected();
    }

    @Override
    public int interval() {
        return 60;
    }
}
