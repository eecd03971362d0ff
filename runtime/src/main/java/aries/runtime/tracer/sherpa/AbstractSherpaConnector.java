/*
 * Builds the Sherpa GUID strings that connectors send to database sessions, and resets the related
 * fields of an active object.
 */
package aries.runtime.tracer.sherpa;

import aries.runtime.tracer.ActiveObject;

public class AbstractSherpaConnector {

	protected String sherpaLogMessage(final String instanceName, final String guid) {
		if (instanceName != null) {
			return "[Sherpa " + instanceName + "] " + guid;
		}
		return "[Sherpa Guid] " + guid;
	}
	
	protected String createGuid(ActiveObject ao) {
		final StringBuilder guid = new StringBuilder();
		// Epoch seconds in hex, then txid as 16 hex digits and sqlCount as 8; a txid of 255 gives
		// 00000000000000ff.
		guid.append(Integer.toHexString((int) (System.currentTimeMillis() / 1000L)));
		guid.append(String.format("%016x", ao.txid));
		guid.append(String.format("%08x", ao.jdbc.sqlCount));
		return guid.toString();
	}
	
	protected void initializeSherpa(ActiveObject ao) {
		ao.jdbc.guidOrNull = null;
		ao.jdbc.runningSherpaOracleSequence = -1;
		ao.jdbc.runningSherpaOracleInstanceName = "";
	}
	
	protected String ipAddressFormat(ActiveObject ao) {
		// A four-byte address gives two hex digits per byte, so bytes 1,2,3,4 give 01020304;
		// anything else gives eight zeros.
		if (ao.ipaddr != null && ao.ipaddr.length == 4) {
			StringBuilder ipaddrb = new StringBuilder();
			for (byte b : ao.ipaddr) {
				ipaddrb.append(String.format("%02x", b));
			}
			return ipaddrb.toString();
		}
		return String.format("%08x", 0);
	}
	
	protected String appendGuid(ActiveObject ao, long internalTime) {
		// Extends the prefix that createGuid stored in ao.jdbc.guidOrNull.
		StringBuilder guid = new StringBuilder(ao.jdbc.guidOrNull);

		guid.append(ipAddressFormat(ao));

		String txname = ao.serviceName;
		if(txname != null) {
			final int guidIdx = txname.lastIndexOf("/");
			if (guidIdx > -1) {
				txname = txname.substring(guidIdx + 1);
			}
			// Always 16 characters: /api/orders becomes orders padded with ten spaces, and longer
			// names keep their first 16.
			if (txname.length() < 17) {
				guid.append(String.format("%-16s", txname));
			} else {
				guid.append(txname, 0, 16);
			}
		}
		guid.append(String.format("%08x", internalTime));
		return guid.toString();
	}
}
