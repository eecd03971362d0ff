/*
 * Tags Oracle sessions with a Sherpa GUID through the driver's end-to-end metrics, calling the
 * driver by reflection. For statements whose class name contains oracle.jdbc, it builds the GUID
 * and writes it into slot 1 of the metrics array, with sqlCount as the sequence. It then records
 * the GUID, sequence and server INSTANCE_NAME in ao.jdbc, and resets those fields on any
 * exception.
 */
package aries.runtime.tracer.sherpa;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.ProfileUtil;
import aries.runtime.tracer.impl.ExternalDBProduct;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class SherpaOracleConnector extends AbstractSherpaConnector {

	private static final String INSTANCE_NAME = "INSTANCE_NAME";

	public void invoke(final Object stmt, final ActiveObject ao, final boolean useModule) {
		try {
			if (!(stmt.getClass().getName().contains("oracle.jdbc"))) {
				return;
			}
			
			// All four methods are looked up under the statement's key, even those invoked on the
			// connection.
			final String key = stmt.getClass().getName() + "(" + stmt.getClass().getClassLoader() + ")";
			final Method getCon = ExternalDBProduct.getMethod(key, stmt, "getConnection", new Class<?>[0]);
			final Object con = getCon.invoke(stmt);
			final Method getServerSessionInfo = ExternalDBProduct.getMethod(key, con, "getServerSessionInfo", new Class<?>[0]);
			final Method setEndToEndMetrics = ExternalDBProduct.getMethod(key, con, "setEndToEndMetrics", new Class<?>[] { String[].class, short.class });
			final Method getEndToEndMetrics = ExternalDBProduct.getMethod(key, con, "getEndToEndMetrics", new Class<?>[0]);
			// Unlike the base appendGuid, there is no time suffix and the service name is not
			// padded to 16. Names under 25 characters are kept whole, and longer ones are cut to
			// 24.
			final String guid = appendGuid(createGuid(ao), ao);

			final String[] endToEndMetrics = getEndToEndMetrics(con, getEndToEndMetrics, guid, useModule);
			setEndToEndMetrics.invoke(con, endToEndMetrics, (short) ao.jdbc.sqlCount);
			// Stored only after setEndToEndMetrics returns, so a failure there leaves the fields
			// reset rather than set.
			ao.jdbc.guidOrNull = guid;

			ao.jdbc.runningSherpaOracleSequence = ao.jdbc.sqlCount;
			// A missing INSTANCE_NAME property leaves the instance name null.
			ao.jdbc.runningSherpaOracleInstanceName = ((Properties) getServerSessionInfo.invoke(con)).getProperty(INSTANCE_NAME);
			
			if (ConfigCache.getBoolean("enable_profile_guid_for_sherpa")) {
				ProfileUtil.addProfile(sherpaLogMessage(ao.jdbc.runningSherpaOracleInstanceName, guid));
			}
		} catch (Exception e) {
			Logger.debug("B010", e);
			initializeSherpa(ao);
		}
	}

	private String appendGuid(final String guid, final ActiveObject ao) {
		StringBuilder str = new StringBuilder(guid);

		str.append(ipAddressFormat(ao));

		String serviceName = ao.serviceName;
		if (serviceName != null) {
			final int idx = serviceName.lastIndexOf("/");
			if (idx > -1) {
				serviceName = serviceName.substring(idx + 1);
			}
			if (serviceName.length() < 25) {
				str.append(serviceName);
			} else {
				str.append(serviceName, 0, 24);
			}
		}

		return str.toString();
	}

	private String[] getEndToEndMetrics(final Object con, final Method getEndToEndMetrics, final String guid, final boolean useModule) throws InvocationTargetException, IllegalAccessException {
		String[] endToEndMetrics = null;
		final Object result = getEndToEndMetrics.invoke(con);
		if (result instanceof String[]) {
			endToEndMetrics = (String[]) result;
		}

		// An existing four-slot array is reused and written in place, keeping its other slots;
		// with useModule, a null slot 3 gets a fixed module name. Any other result gets a new
		// array holding only the GUID and, with useModule, that name.
		if (endToEndMetrics != null && endToEndMetrics.length == 4) {
			endToEndMetrics[1] = guid;
			if(useModule) {
				endToEndMetrics[3] = endToEndMetrics[3] == null ? "Jennifer" : endToEndMetrics[3];
			}
			return endToEndMetrics;
		} else {
			if(useModule) {
				return new String[] { null, guid, null, "Jennifer"};
			}
			return new String[] { null, guid, null,	null };
		}
	}
}
