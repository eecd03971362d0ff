/*
 * Process-wide sender that queues deploy events and resources for transmission. The single
 * instance is created lazily in getInstance, under the class lock.
 */
package aries.control.tracer.impl.deploy;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.config.ConfigCache;
import aries.control.recorder.active.RawDataFromAgentObjectOfControlModule;
import aries.lang.record.DeployEvent;
import aries.lang.record.DeployResource;

public class DeployDataSender {

    private static DeployDataSender INSTANCE;

    public static synchronized DeployDataSender getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeployDataSender();
        }
        return INSTANCE;
    }

    private DeployDataSender() {
    }

    /**
     * Events are queued whatever the configuration, and the queue result is discarded.
     */
    public void sendEvent(DeployEvent event) {
        RawDataSender.enqueueSendingAndGetResult(
                AgentSendPriority.ESSENTIAL_LOW, 9, RawDataFromAgentObjectOfControlModule.DEPLOY_EVENT.marshall(event));
    }

    public boolean sendResource(DeployResource resource) {
        // Resources are sent only while enable_deploy_resource_trace is on. Otherwise false is
        // returned and nothing is queued.
        if (!ConfigCache.getBoolean("enable_deploy_resource_trace")) {
            return false;
        }
        return RawDataSender.enqueueSendingAndGetResult(
                AgentSendPriority.ESSENTIAL_LOW, 10, RawDataFromAgentObjectOfControlModule.DEPLOY_RESOURCE.marshall(resource));
    }
}
