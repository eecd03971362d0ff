/*
 * Limits how often a wrapped recorder runs by remembering when it last ran and comparing the
 * elapsed milliseconds with the recorder's interval in seconds.
 */
package aries.runtime.recorder;

import aries.runtime.IPerformanceRecorder;
import aries.runtime.PerformanceData;

public class PerformanceRecorderProxy {
    private final IPerformanceRecorder recorder;
    private long lastTime;

    public PerformanceRecorderProxy(IPerformanceRecorder recorder) {
        this.recorder = recorder;
    }

    public void process(PerformanceData instance) {
        int i = recorder.interval();
        // A negative interval is treated as one second; zero lets the recorder run on every call.
        if (i < 0) {
            i = 1;
        }

        long now = System.currentTimeMillis();
        // Multiplying by 1000L does the arithmetic in long, so a large interval cannot overflow
        // int; for example, an interval of 30 runs once at least 30000 ms have passed.
        if (now - lastTime >= i * 1000L) {
            lastTime = now;
            recorder.process(instance);
        }
    }
}
