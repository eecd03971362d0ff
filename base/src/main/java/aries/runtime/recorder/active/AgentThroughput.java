/*
 * Recorder that writes the agent's arrival rate, measured over a 30 window, into the shared
 * PerformanceData under key 601 each time its proxy lets it run.
 */
package aries.runtime.recorder.active;

import aries.runtime.IPerformanceRecorder;
import aries.runtime.PerformanceData;
import aries.runtime.tracer.AgentThroughputMeter;

public class AgentThroughput implements IPerformanceRecorder {
    /**
     * Passed to AgentThroughputMeter.getArrivalRate as the measurement window; it does not decide
     * how often process runs.
     */
    private static final int INTERVAL = 30;

    private final AgentThroughputMeter agentThroughputMeter;

    public AgentThroughput() {
        agentThroughputMeter = AgentThroughputMeter.getInstance();
    }

    @Override
    public void process(PerformanceData instance) {
        instance.set((short) 601, agentThroughputMeter.getArrivalRate(INTERVAL));
    }
}
