/*
 * A recorder fed PerformanceData; by default it is always prepared, with interval 1.
 */
package aries.runtime;

public interface IPerformanceRecorder {

    default boolean prepare() {
        return true;
    }

    void process(PerformanceData data);

    default int interval() {
        return 1;
    }
}
