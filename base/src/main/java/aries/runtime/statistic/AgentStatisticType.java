/*
 * Maps statistic kinds to their root raw data type code; APPLICATION uses 29.
 */
package aries.runtime.statistic;

public enum AgentStatisticType {
    APPLICATION(29);

    final int rootRawDataType;

    AgentStatisticType(int rootRawDataType) {
        this.rootRawDataType = rootRawDataType;
    }
}
