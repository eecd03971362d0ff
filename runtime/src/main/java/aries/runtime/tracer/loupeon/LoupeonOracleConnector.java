/*
 * For Oracle JDBC statements, writes the trace id into the connection's end-to-end metrics and
 * records the id, the sequence and the server's instance name on the active object. All driver
 * calls go through methods found reflectively with ExternalDBProduct. Unlike the DB2 variant, a
 * failure only resets the recorded fields for that call and does not disable later calls.
 */
package aries.runtime.tracer.loupeon;

import aries.base.config.ConfigCache;
import aries.base.log.Logger;
import aries.runtime.tracer.ActiveObject;
import aries.runtime.tracer.impl.ExternalDBProduct;

import java.lang.reflect.Method;
import java.util.Properties;

public class LoupeonOracleConnector extends LoupeonConnector {
	private static final String INSTANCE_NAME = "INSTANCE_NAME";

	public void invoke(Object pstat, ActiveObject ao, int hash) {
		try {
			// Statements from other drivers are left alone, and the recorded fields are not
			// touched.
			if (!pstat.getClass().getName().contains("oracle.jdbc")) {
				return;
			}
			String guid = makeGuid(ao, hash);
			if (ConfigCache.getBoolean("enable_loupeon_oracle") && Logger.isTrace()) {
				Logger.trace("I001", "create guid for loupeon oracle = " + guid);
			}
			String key = makeKey(pstat);

			Method mtd = ExternalDBProduct.getMethod(key, pstat, "getConnection", new Class[0]);
			Object conn = mtd.invoke(pstat);

			mtd = ExternalDBProduct.getMethod(key, conn, "getServerSessionInfo", new Class[0]);
			Method setMetrics = ExternalDBProduct.getMethod(key, conn, "setEndToEndMetrics",
			        new Class[] { String[].class, short.class });
			Method getMetrics = ExternalDBProduct.getMethod(key, conn, "getEndToEndMetrics", new Class[0]);
			String[] metrics = getEndToEndMetrics(conn, getMetrics, appendGuid(guid, ao));
			// The sequence is cast to short, so a count of 70000 is sent as 4464.
			setMetrics.invoke(conn, metrics, Short.valueOf((short) ao.jdbc.sqlCount));

			ao.jdbc.guidOrNull = guid;
			ao.jdbc.runningSherpaOracleSequence = ao.jdbc.sqlCount;
			// Session info is read after the id has been recorded. If this call fails, the catch
			// sets the id back to null.
			Properties sessionInfo = (Properties) mtd.invoke(conn);
			ao.jdbc.runningSherpaOracleInstanceName = sessionInfo.getProperty("INSTANCE_NAME");
		} catch (Exception ignored) {
			Logger.debug("B010", ignored);

			ao.jdbc.guidOrNull = null;
			ao.jdbc.runningSherpaOracleSequence = -1;
			ao.jdbc.runningSherpaOracleInstanceName = "";

		}
	}

	/**
	 * If the driver returns a four-element String array, slot 1 is overwritten and the other three
	 * entries are kept. Anything else is replaced by a new array with only slot 1 set.
	 */
	private String[] getEndToEndMetrics(Object conn, Method getMetrics, String guid) throws Exception {
		String[] metrics = null;
		Object metricsObject = getMetrics.invoke(conn);
		if ((metricsObject instanceof String[])) {
			metrics = (String[]) metricsObject;
		}
		if ((metrics != null) && (4 == metrics.length)) {
			metrics[1] = guid;
		} else {
			metrics = new String[] { null, guid, null, null };
		}
		return metrics;
	}
}
