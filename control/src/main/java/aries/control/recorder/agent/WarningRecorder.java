/*
 * Checks every interval whether the agent's dot-config file, when one is known, can be both read
 * and written, and if not queues a losable high-priority warning status of 1 under type 26.
 * Nothing is checked while AgentProtocol reports a disconnection, and prepare enables the recorder
 * only when SupportedServerVersionByAgentFeature accepts the agent version for feature code 3.
 */
package aries.control.recorder.agent;

import aries.base.AgentSendPriority;
import aries.base.RawDataSender;
import aries.base.util.AgentProperty;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;
import aries.control.SupportedServerVersionByAgentFeature;
import aries.control.nio.AgentProtocol;
import aries.control.recorder.active.RawDataFromAgentObjectOfControlModule;

import java.io.File;

public class WarningRecorder implements IMetricRecorder {

	private final String agentVersion;
	public WarningRecorder(String agentVersion) {
		this.agentVersion = agentVersion;
	}

	@Override
	public boolean prepare() {
		return SupportedServerVersionByAgentFeature.supporting(agentVersion, (short) 3);
	}

	@Override
	public void process(PerformanceData instance) {
		if (AgentProtocol.disConnected()) return;
		if (!permissionForDotConfigFile()) {
			RawDataSender.enqueueSending(AgentSendPriority.LOSABLE_HIGH, 
					26, 
					RawDataFromAgentObjectOfControlModule.marshallAgentWarningStatus(
							(byte) 1));
		}
	}
	
	/**
	 * A null file counts as having permission, so no warning is queued.
	 */
	private boolean permissionForDotConfigFile() {
		File file = AgentProperty.getInstance().getDotConfigFileOrNull();
		if (file != null) {
			return file.canRead() && file.canWrite();
		}
		return true;
	}

	@Override
	public int interval() {
		return 30;
	}
}
