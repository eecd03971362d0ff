/*
 * Wraps a RealtimeObjectRecord and stores values into it by short key, boxing float and int into
 * FLOAT and INT.
 */
package aries.control;

import aries.lang.FLOAT;
import aries.lang.INT;
import aries.lang.TYPE;
import aries.lang.record.RealtimeObjectRecord;

public class PerformanceData {

	private RealtimeObjectRecord packet;
	
	public PerformanceData(RealtimeObjectRecord packet) {
		this.packet = packet;
	}
	
	public RealtimeObjectRecord getData() {
		return this.packet; 
	}
	
	public void set(short key, float value) {
		this.packet.putValue(key, new FLOAT(value));
	}
	
	public void set(short key, int value) {
		this.packet.putValue(key, new INT(value));
	}
	
	/**
	 * TYPE values go in as given; getData returns the same record these setters write to.
	 */
	public void set(short key, TYPE value) {
		this.packet.putValue(key, value);
	}

}
