/*
 * On each run, turns a raised out-of-memory flag into one error report of type 1003.
 */
package aries.control.recorder.memory;

import aries.base.ErrorSender;
import aries.base.InternalResourceMonitor;
import aries.base.PlatformObjectCounter;
import aries.control.IMetricRecorder;
import aries.control.PerformanceData;

public class OutOfMemory implements IMetricRecorder {
    @Override
    public void process(PerformanceData instance) {
        if (PlatformObjectCounter.out_of_memory) {
            InternalResourceMonitor.getInstance().setErrorType((short) 1003);
            ErrorSender.enqueueSending((short) 1003, 0, 0L, 0);
            // Clearing the flag after reporting means each raise is reported once, not again on
            // every later run.
            PlatformObjectCounter.out_of_memory = false;
        }
    }
}
