package aries.control;

/**
 * Records performance data passed through the processing pipeline.
 */
public interface IMetricRecorder {

    /**
     * Prepares the recorder.
     * @return true if the recorder needs data from the processing pipeline
     */
    default boolean prepare() {
        // Unless a recorder overrides this, it always asks for pipeline data.
        return true;
    }

    /**
     * Records one piece of performance data.
     */
    void process(PerformanceData data);

    /**
     * Recording interval in calls; the default of 1 records every call.
     */
    default int interval() {
        return 1;
    }

}
