/*
 * Wraps a RealtimeObjectRecord so recorders can set values under short keys. Floats and ints are
 * wrapped in FLOAT and INT, and other TYPE values are stored as given.
 */
package aries.runtime;

import aries.lang.FLOAT;
import aries.lang.INT;
import aries.lang.TYPE;
import aries.lang.record.RealtimeObjectRecord;

public class PerformanceData {

    private final RealtimeObjectRecord packet;

    public PerformanceData(RealtimeObjectRecord packet) {
        this.packet = packet;
    }

    public RealtimeObjectRecord getData() {
        return packet;
    }

    public void set(short key, float value) {
        packet.putValue(key, new FLOAT(value));
    }

    public void set(short key, int value) {
        packet.putValue(key, new INT(value));
    }

    public void set(short key, TYPE value) {
        packet.putValue(key, value);
    }
}
