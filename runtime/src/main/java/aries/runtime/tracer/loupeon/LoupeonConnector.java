/*
 * Builds the identifier that the DB2 and Oracle subclasses attach to a driver connection. makeGuid
 * is called first, and appendGuid then adds the client's IPv4 address and login to its result.
 */
package aries.runtime.tracer.loupeon;

import aries.base.config.ConfigCache;
import aries.runtime.tracer.ActiveObject;

abstract class LoupeonConnector {

	String makeGuid(ActiveObject ao, int index) {
		StringBuilder guid = new StringBuilder();
		// The hex seconds are not padded, and the three fixed-width parts follow: an 8-digit
		// domain id, a 17-character txid with leading spaces turned into underscores (txid 255
		// gives 15 underscores and "ff"), and an 8-digit index.
		guid.append(Integer.toHexString((int) (System.currentTimeMillis() / 1000)));

		guid.append(String.format("%08x", Short.valueOf(ConfigCache.getShort("domain_id"))));
		guid.append(String.format("%17s", Long.toString(ao.txid, 16)).replace(' ', '_'));
		guid.append(String.format("%08x", Integer.valueOf(index)));

		return guid.toString();
	}

	String appendGuid(String guid, ActiveObject ao) {
		StringBuilder sb = new StringBuilder(guid);
		if (ao.ipaddr != null && 4 == ao.ipaddr.length) {
			for (byte b : ao.ipaddr) {
				sb.append(String.format("%02x", Byte.valueOf(b)));
			}
		}

		String login = ao.login;
		if (login != null) {
			// A login of 16 or more characters is cut to its first 15.
			if (login.length() < 16) {
				sb.append(login);
			} else {
				sb.append(login, 0, 15);
			}
		}

		return sb.toString();
	}

	/**
	 * The driver class name plus its class loader is the key handed to
	 * ExternalDBProduct.getMethod.
	 */
	String makeKey(Object conn) {
		return conn.getClass().getName() + "(" + conn.getClass().getClassLoader() + ")";
	}
}
